/*
 * Compound layout that inflates a rating section and shows a book's average score, a per-star
 * histogram and a preview list of user ratings taken from a RatingsAdapter. Callers fill it
 * through setters (book data, user id, fragment manager, adapter, histogram), and every change
 * notification from the adapter re-runs refreshUi to switch between the empty view and the ratings
 * view. Adding, editing and deleting the current user's rating go through RatingDialogFragment,
 * whose callbacks send the request to BooksServer off the main thread and then edit the adapter's
 * list in place, with the user's own rating held at index 0. A per-rating report action and an
 * app-store prompt after a successful rating also start here.
 */
package co.ixtara.app.widgets;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.adapters.RatingsAdapter;
import co.ixtara.app.fragments.dialogs.RatingDialogFragment;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.fragments.helpers.RecyclerItemClickListener;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultHistogram;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.RatingSharedPreferences;
import co.ixtara.app.util.Util;

import java.text.DecimalFormat;
import java.util.List;

public class BookRatingWidget extends LinearLayout implements RatingDialogFragment.RatingDialogEvents, RecyclerItemClickListener.OnItemClickListener {

    private static final String TAG = "BookRatingWidget";
    /**
     * Set by setBookData or setBookId; sent with add and remove requests and passed to the
     * all-ratings screen.
     */
    private int mBookId;
    private String mTitle;
    private String mSubTitle;
    private float mRate;
    private LayoutInflater mInflater;
    private String mCoverUrl;
    private String mAuthor;
    /**
     * Compared with the user_id of the first rating to decide whether that item belongs to the
     * current user.
     */
    private int mUserId;
    private RatingsAdapter mRatingsAdapter;
    private FragmentManager mFragmentManager;
    /**
     * Set in the attach and detach callbacks and read by the background-request callbacks before
     * they touch the adapter.
     */
    private boolean mDetached;
    RecyclerView mLvUserRatings;
    TextView mAddRating;
    TextView mAddRating2;
    View emptyView;
    private OnRatingsChangedListener mRatingsChangedListener;
    TextView mRatingTv;
    private Context mContext;

    ProgressBar rating_progress_5;
    ProgressBar rating_progress_4;
    ProgressBar rating_progress_3;
    ProgressBar rating_progress_2;
    ProgressBar rating_progress_1;
    View ratingView;
    TextView totalRatings;
    private ResultHistogram mHistogram;

    public BookRatingWidget(Context context) {
        super(context);
        initialize(context);
    }

    public BookRatingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BookRatingWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view and
     * can be found right after. Every setter that touches these views depends on this having run,
     * which all three constructors ensure.
     */
    private void initialize(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.rating_widget, this, true);
        mShowAllRatings = findViewById(R.id.show_all);
        mLvUserRatings = findViewById(R.id.lvRatings);
        mAddRating = findViewById(R.id.user_add_rating);
        mAddRating2 = findViewById(R.id.user_add_rating_2);
        mRatingTv = findViewById(R.id.rating_tv);
        emptyView = findViewById(R.id.empty_view);
        ratingView = findViewById(R.id.review_view);

        rating_progress_5 = findViewById(R.id.rating_progress_5);
        rating_progress_4 = findViewById(R.id.rating_progress_4);
        rating_progress_3 = findViewById(R.id.rating_progress_3);
        rating_progress_2 = findViewById(R.id.rating_progress_2);
        rating_progress_1 = findViewById(R.id.rating_progress_1);
        totalRatings = findViewById(R.id.number_of_ratings);

        // The extras are read when the click happens, so book data and the histogram set after
        // construction are what get sent; a histogram that was never set goes as a null extra.
        mShowAllRatings.setOnClickListener(view -> {
            Intent i = new Intent(mContext, NativeStoreActivity.class);
            i.putExtra("EXTRA_RATINGS_BOOK_ID", mBookId);
            i.putExtra("EXTRA_RATINGS_BOOK_TITLE", mTitle);
            i.putExtra("EXTRA_RATINGS_BOOK_SUBTITLE", mSubTitle);
            i.putExtra("EXTRA_RATINGS_BOOK_COVER", mCoverUrl);
            i.putExtra("EXTRA_RATINGS_HISTOGRAM", (Parcelable) mHistogram);
            i.putExtra("EXTRA_RATINGS_BOOK_AUTHOR", mAuthor);
            i.putExtra("EXTRA_RATINGS_BOOK_RATING", mRate);
            mContext.startActivity(i);
        });
        // When the view is drawn in the layout editor, the list setup and the dialog listeners are
        // skipped.
        if (!isInEditMode()) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManager.setSmoothScrollbarEnabled(false);
            layoutManager.setReverseLayout(false);
            mLvUserRatings.setLayoutManager(layoutManager);
            mLvUserRatings.setHasFixedSize(true);
            mLvUserRatings.addOnItemTouchListener(new RecyclerItemClickListener(mContext, this));
            mLvUserRatings.clearOnScrollListeners();
            // Both add buttons open an empty dialog, which starts a new rating instead of editing
            // an existing one.
            mAddRating.setOnClickListener(view -> showRatingDialog(RatingDialogFragment.newInstance()));
            mAddRating2.setOnClickListener(view -> showRatingDialog(RatingDialogFragment.newInstance()));
        }
    }

    /**
     * Registers an observer so that any notifyDataSetChanged on the adapter calls refreshUi, then
     * calls refreshUi once straight away. Each call adds an observer to the adapter it is given.
     */
    public void setAdapter(RatingsAdapter adapter) {
        mRatingsAdapter = adapter;
        mRatingsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshUi();
            }
        });
        mRatingsAdapter.setPreview(true);
        mLvUserRatings.setAdapter(mRatingsAdapter);
        refreshUi();

        // The report list has two entries: index 0 reports the comment (type 0) and index 1
        // reports the user (type 1).
        mRatingsAdapter.setOnReportListener(((user_id, book_id) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
            builder.setItems(new String[]{getResources().getString(R.string.report_comment), getResources().getString(R.string.report_user)}, (dialogInterface, i) -> {
                switch (i) {
                    case 0: //report_comment
                        callReport(user_id, book_id, 0);

                        break;
                    case 1: //report_user
                        callReport(user_id, book_id, 1);
                        break;
                }
            });
            builder.create().show();
        }));
    }

    /**
     * A reportType of 0 sends "comment" and any other value sends "user". A null response or a
     * non-zero status counts as failure.
     */
    private void callReport(int user_id, int book_id, int reportType) {
        // The waiting dialog appears before the request starts and is hidden in onPostExecute,
        // which runs on the main thread, whether the request succeeds or fails.
        IxtaraWaitingDialog.show(getContext());
        new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected ServerResponse doInBackground(Void... voids) {
                String target = null;
                if (reportType == 0)
                    target = "comment";
                else
                    target = "user";
                return BooksServer.getInstance(getContext()).report(String.valueOf(book_id), String.valueOf(user_id), target);
            }

            @Override
            protected void onPostExecute(ServerResponse response) {
                IxtaraWaitingDialog.hide();
                if (response == null || response.getStatus().getCode() != 0) {
                    Util.showToast(getContext(), getContext().getString(R.string.error));
                } else {
                    Util.showToast(getContext(), getContext().getString(R.string.send_report_success));
                }
            }
        }.execute();
    }

    /**
     * With no adapter yet, only the empty view is shown; the score and the "show all" link are
     * left unchanged.
     */
    private void refreshUi() {
        if (mRatingsAdapter == null) {
            emptyView.setVisibility(VISIBLE);
            ratingView.setVisibility(GONE);
        } else {
            if (mRatingsAdapter.getRatingItems().size() > 0) {
                showRatings();
            } else {
                hideRatings();
            }
            // "Show all" is visible only when the adapter's item count differs from the size of
            // its rating list. For example, 7 ratings with an item count of 3 show the link, and 3
            // with 3 hide it.
            mShowAllRatings.setVisibility(mRatingsAdapter.getRatingItems().size() != mRatingsAdapter.getItemCount() ? VISIBLE : GONE);

            // "#.#" keeps at most one decimal place and drops a trailing zero: 3.0 becomes "3" and
            // 4.56 becomes "4.6".
            DecimalFormat format = new DecimalFormat("#.#");
            mRatingTv.setText(format.format(mRate));
        }
    }

    private void hideRatings() {
        emptyView.setVisibility(VISIBLE);
        ratingView.setVisibility(GONE);
    }

    private void showRatings() {
        emptyView.setVisibility(GONE);
        ratingView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the button's space in the layout. The button is hidden when the first
        // rating is the current user's, because that rating is edited by tapping it (see
        // onItemClick).
        mAddRating.setVisibility(mRatingsAdapter.getRatingItems().get(0).user_id == mUserId ? INVISIBLE : VISIBLE);
    }

    /**
     * Returns this so the setters can be chained.
     */
    public BookRatingWidget setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        return this;
    }

    public BookRatingWidget setUserId(int userId) {
        mUserId = userId;
        return this;
    }

    /**
     * A fragment manager is needed to show the dialog; without one, a toast is shown and nothing
     * opens.
     */
    private void showRatingDialog(RatingDialogFragment dialog) {
        if (mFragmentManager == null) {
            Util.showToast(getContext(), "عذراً, حاول مرة أخرى");
            return;
        }
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.setDialogEvents(this);
        dialog.setBookTitle(mTitle);
        dialog.show(mFragmentManager, "rating-dialog");
    }

    @Override
    public void onUpdate(int rate, String review) {
        IxtaraWaitingDialog.show(mContext);
        new TaskRunner().executeAsync(() -> BooksServer.getInstance(mContext).addRating(mBookId, rate, review), (response) -> {
            IxtaraWaitingDialog.hide();
            // The waiting dialog is hidden before this check, so it closes even when the view has
            // left the window; only the list update and the prompt are skipped.
            if (mDetached) return;
            if (response != null && response.getStatus().getCode() == 0) {
                List<ResultRating> ratings = mRatingsAdapter.getRatingItems();
                if (ratings.size() > 0 && ratings.get(0).user_id == mUserId)
                    ratings.remove(0);
                ratings.add(0, new ResultRating(mBookId, mUserId, rate, review, null, LoginSharedPreferences.getInstance(mContext).getDisplayName(mContext)));
                mRatingsAdapter.notifyDataSetChanged();
                if (mRatingsChangedListener != null) mRatingsChangedListener.onRatingsChanged();
                openRatingDialog();
            } else {
                Util.showToast(mContext, mContext.getString(R.string.error));
            }
        });
    }

    /**
     * Closing the dialog any other way resets the prompt through the dismiss listener. The like
     * and unlike buttons turn the prompt off and remove that listener before dismissing, so the
     * reset does not undo their choice. The "do not ask" option and its separator are hidden.
     */
    private void openRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        View dialogView = mInflater.inflate(R.layout.rating_dialog, null);
        builder.setView(dialogView);

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(dialogInterface -> RatingSharedPreferences.getInstance(getContext()).resetAppRateDialog());

        View yesButton = dialogView.findViewById(R.id.like_view);
        yesButton.setOnClickListener(view -> {
            openGooglePlayStore();
            RatingSharedPreferences.getInstance(getContext()).setShowRateDialog(false);
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        });

        View noButton = dialogView.findViewById(R.id.unlike_view);
        noButton.setOnClickListener(view -> {
            Util.showSendEmailDialog(getContext());
            RatingSharedPreferences.getInstance(getContext()).setShowRateDialog(false);
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        });

        LinearLayout noAskButton = dialogView.findViewById(R.id.do_not_ask_view);
        noAskButton.setVisibility(GONE);
        dialogView.findViewById(R.id.do_not_ask_view_separator).setVisibility(GONE);
        View noNowButton = dialogView.findViewById(R.id.ask_later_view);
        noNowButton.setOnClickListener(view -> {
            RatingSharedPreferences.getInstance(getContext()).resetAppRateDialog();
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        });

        alertDialog.show();
    }

    /**
     * Looks through the activities that handle the market URI. If one belongs to the
     * com.android.vending package, the intent targets that activity directly, adding new-task and
     * clear-top flags. If none does, the store's web page is opened instead.
     */
    private void openGooglePlayStore() {
        if (getContext() == null) return;
        final String appPackageName = "co.ixtara.app";
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = getContext().getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                getContext().startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }
        if (!marketFound) {
            Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
            getContext().startActivity(webIntent);
        }
    }

    /**
     * Unlike onUpdate, only status code 501 counts as success here. On success, the first rating
     * is removed if it belongs to the current user, and the adapter and the listener are notified.
     */
    @Override
    public void onDelete() {
        IxtaraWaitingDialog.show(mContext);
        new TaskRunner().executeAsync(() -> BooksServer.getInstance(mContext).removeRating(mBookId), (response) -> {
            IxtaraWaitingDialog.hide();
            if (mDetached) return;
            if (response != null && response.getStatus().getCode() == 501) {
                List<ResultRating> ratings = mRatingsAdapter.getRatingItems();
                if (ratings.size() > 0 && ratings.get(0).user_id == mUserId)
                    ratings.remove(0);
                mRatingsAdapter.notifyDataSetChanged();
                if (mRatingsChangedListener != null) mRatingsChangedListener.onRatingsChanged();
            } else {
                Util.showToast(mContext, mContext.getString(R.string.error));
            }
        });
    }

    @Override
    public void onCancel() {
        // no-op
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDetached = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetached = false;
    }

    /**
     * Only a tap on the first item opens the dialog, and only when that rating is the current
     * user's; the dialog is then prefilled with the rating so it can be edited or deleted.
     */
    @Override
    public void onItemClick(View view, int position, MotionEvent e) {
        if (position != 0) return;
        ResultRating rate = mRatingsAdapter.getRatingItems().get(0);
        if (rate.user_id != mUserId) return;
        RatingDialogFragment dlg = RatingDialogFragment.newInstance(rate);
        showRatingDialog(dlg);
    }

    TextView mShowAllRatings;

    /**
     * Changes only the id; title, author, cover and rating keep their earlier values.
     */
    public BookRatingWidget setBookId(int bookId) {
        mBookId = bookId;
        return this;
    }

    /**
     * Stores the values without refreshing the view; the new rate appears on the next refreshUi,
     * for example after setAdapter or an adapter change.
     */
    public void setBookData(int id, String title, String
            subTitle, String author, float rate, String coverUrl) {
        mBookId = id;
        mTitle = title;
        mSubTitle = subTitle;
        mAuthor = author;
        mRate = rate;
        mCoverUrl = coverUrl;
    }

    /**
     * The histogram must not be null because it is read right away. Each bar's maximum is the
     * total count, so a bar shows that star's share: with a total of 20 and 8 five-star ratings,
     * the top bar is 40% full.
     */
    public void setHistogram(ResultHistogram histogram) {
        this.mHistogram = histogram;
        totalRatings.setText(mHistogram.getTotal() + " " + getResources().getString(R.string.rate));
        rating_progress_5.setMax(mHistogram.getTotal());
        rating_progress_4.setMax(mHistogram.getTotal());
        rating_progress_3.setMax(mHistogram.getTotal());
        rating_progress_2.setMax(mHistogram.getTotal());
        rating_progress_1.setMax(mHistogram.getTotal());
        rating_progress_5.setProgress(mHistogram.getRate_5());
        rating_progress_4.setProgress(mHistogram.getRate_4());
        rating_progress_3.setProgress(mHistogram.getRate_3());
        rating_progress_2.setProgress(mHistogram.getRate_2());
        rating_progress_1.setProgress(mHistogram.getRate_1());
    }

    /**
     * Called after a rating is successfully added, updated or deleted, once the adapter has been
     * notified.
     */
    public interface OnRatingsChangedListener {
        void onRatingsChanged();
    }
}
