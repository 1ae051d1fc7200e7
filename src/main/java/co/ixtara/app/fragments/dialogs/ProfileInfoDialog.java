/*
 * Base for profile-editing dialogs. It styles the shared title, submit and later views, and leaves
 * validation to subclasses through isValid. setEventHandlers and setValues work only after
 * onViewCreated here has looked up the buttons. On a valid submit, the registered OnSubmit
 * receives this dialog and mType, and then the dialog closes.
 */
package co.ixtara.app.fragments.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;

public abstract class ProfileInfoDialog extends DialogFragment {
  public static final int TYPE_BASIC_INFO = 1;
  public static final int TYPE_EXTENDED_INFO = 2;
  public static final int TYPE_EMAIL_PASSWORD = 3;
  public static final int TYPE_FACEBOOK = 4;
  public static final int TYPE_TWITTER = 5;
  public static final int TYPE_PHONE = 6;
  protected int mType;
  /**
   * Defaults to 0, which setValues treats as no reward.
   */
  private float mReward = 0;
  OnSubmit mOnSubmit;
  private TextView mLater;
  private TextView mSubmit;

  public ProfileInfoDialog() {
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TextView title = view.findViewById(R.id.title);
    mSubmit = view.findViewById(R.id.submit);
    mLater = view.findViewById(R.id.later);
    Typeface typeface = getResources().getFont(R.font.regular);
    title.setTypeface(typeface);
    mSubmit.setTypeface(typeface);
    mLater.setTypeface(typeface);
  }

  public void setReward(float reward) {
    mReward = reward;
  }

  /**
   * While isValid returns false, submit does nothing and the dialog stays open. The callback is
   * optional; dismissal happens either way once the input is valid.
   */
  protected void setEventHandlers() {
    mSubmit.setOnClickListener(
            view -> {
              if (isValid()) {
                if (mOnSubmit != null) {
                  mOnSubmit.onSubmit(ProfileInfoDialog.this, mType);
                }
                dismiss();
              }
            });
    mLater.setOnClickListener(view -> dismiss());
  }


  /**
   * With zero reward the submit label becomes the confirm string. Any other value keeps the
   * layout's text.
   */
  protected void setValues() {
    if (mReward == 0) {
      mSubmit.setText(R.string.confirm);
    }
  }

  protected abstract boolean isValid();

  public void setOnSubmit(OnSubmit onSubmit) {
    mOnSubmit = onSubmit;
  }

  public interface OnSubmit {
    void onSubmit(ProfileInfoDialog dialog, int type);
  }


}
