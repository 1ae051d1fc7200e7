/*
 * Bottom sheet for rating a book with stars and a comment. It either creates a new rating or edits
 * or deletes one passed in the arguments. The host sets the title and a RatingDialogEvents
 * listener before the view is built. Each button reports to the listener and dismisses. A flag
 * kept in the arguments makes a restored, already-closed sheet close again on resume.
 */
package co.ixtara.app.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.server.data.store.ResultRating;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class RatingDialogFragment extends BottomSheetDialogFragment {

  private RatingDialogEvents mDialogEvents;
  private String mTitle;
  private int mRateValue;
  private static final String EXTRA_RATING = "rating";
  private static final String EXTRA_DISMISSED = "dismissed";
  private ResultRating mRating;

  public RatingDialogFragment() {
    super();
  }

  /**
   * A null rating leaves the bundle empty, so the sheet opens in create mode.
   */
  public static RatingDialogFragment newInstance(ResultRating rating) {
    RatingDialogFragment fragment = new RatingDialogFragment();
    Bundle args = new Bundle();
    if (rating != null) args.putParcelable(EXTRA_RATING, rating);
    fragment.setArguments(args);
    return fragment;
  }

  public static RatingDialogFragment newInstance() {
    RatingDialogFragment fragment = new RatingDialogFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getArguments();
    // Arguments must be set, as both newInstance methods do. getArguments is used here, in
    // onResume and in onDismiss without a null check.
    if (extras.containsKey(EXTRA_RATING)) mRating = extras.getParcelable(EXTRA_RATING);
    setStyle(DialogFragment.STYLE_NO_TITLE, 0);
  }

  @Override
  public void onResume() {
    // onDismiss writes this flag into the arguments, which are restored with the fragment, so a
    // sheet that was already closed dismisses itself again.
    if (getArguments().containsKey(EXTRA_DISMISSED)) {
      dismiss();
    }
    super.onResume();
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_dialog_rating, container, false);
    RatingBar ratingBar = view.findViewById(R.id.rating_bar);
    TextView title = view.findViewById(R.id.title);
    EditText comment = view.findViewById(R.id.comment);
    TextView delete = view.findViewById(R.id.delete);
    TextView update = view.findViewById(R.id.update);
    title.setText(mTitle);
    // Mirrors the bar horizontally so the stars fill from the right.
    ratingBar.setScaleX(-1);
    update.setText(mRating == null ? R.string.submit : R.string.update);
    delete.setVisibility(mRating == null ? View.INVISIBLE : View.VISIBLE);
    if (mRating != null) {
      mRateValue = mRating.rate;
      comment.setText(mRating.comment);
    }
    // A rate of 0, which is also the value when there is no existing rating, shows 5 stars.
    ratingBar.setRating(mRateValue > 0 ? mRateValue : 5);
    update.setOnClickListener(view1 -> {
      if (mDialogEvents != null) {
        // Any fractional part of the rating is dropped, so 4.5 is sent as 4.
        mDialogEvents.onUpdate((int) ratingBar.getRating(), comment.getText().toString());
      }
      dismiss();
    });

    delete.setOnClickListener(view1 -> {
      if (mDialogEvents != null) {
        mDialogEvents.onDelete();
      }
      dismiss();
    });

    return view;
  }

  @Override
  public int getTheme() {
    return R.style.AppBottomSheetDialogTheme;
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    // Runs on every dismissal, including those after update or delete. The listener therefore sees
    // onUpdate or onDelete followed by onCancel.
    getArguments().putBoolean(EXTRA_DISMISSED, true);
    if (mDialogEvents != null) {
      mDialogEvents.onCancel();
    }
    super.onDismiss(dialog);
  }

  public interface RatingDialogEvents {
    void onUpdate(int rate, String comment);
    void onDelete();
    void onCancel();
  }

  public void setDialogEvents(RatingDialogEvents dialogEvents) {
    mDialogEvents = dialogEvents;
  }

  public void setBookTitle(String title) {
    mTitle = title;
  }
}
