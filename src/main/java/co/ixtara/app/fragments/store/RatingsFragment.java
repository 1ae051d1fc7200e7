/*
 * Shows a single book's ratings screen: a collapsing header with the cover, average and per-star
 * histogram, above a paged list of user ratings. onCreateView builds the header from data passed
 * in through setBookData and starts page 0. Each page is fetched by ServerResponseLoader and
 * appended to the adapter in onLoadFinished; scrolling to the end requests the next page.
 * mPendingPage lets onStart restart a fetch that onStop destroyed. Adding or deleting the user's
 * own rating goes through RatingDialogFragment callbacks, which call the server on AsyncTasks and
 * then patch the first list item in place.
 */
package co.ixtara.app.fragments.store;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.adapters.EndlessRecyclerOnScrollListener;
import co.ixtara.app.adapters.RatingsAdapter;
import co.ixtara.app.fragments.dialogs.RatingDialogFragment;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultHistogram;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.RatingSharedPreferences;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.util.Util;
import co.ixtara.app.widgets.BookRatingWidget;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class RatingsFragment extends StoreFragment implements LoaderManager.LoaderCallbacks<ServerResponse>, AppBarLayout.OnOffsetChangedListener, RatingDialogFragment.RatingDialogEvents {

    private static final String TAG = "RatingsFragment";
    private static final String EXTRA_PAGE_NUMBER = "page_number";
    private static final String EXTRA_BOOK_ID = "book_id";

    /**
     * Loader id shared by every page request; only one ratings loader exists at a time.
     */
    private static final int LOAD_RATINGS = 100;
    /**
     * Page size sent to the server, and also the test for whether more pages may exist: a page
     * shorter than this ends paging.
     */
    private static final int BOOK_PAGE_COUNT = 30;

    /**
     * Last page successfully appended, set from the loader in onLoadFinished; the next scroll
     * fetch asks for mPage + 1.
     */
    private int mPage = 0;
    private int mBookId;
    private String mTitle;
    private float mRate;
    private String mCoverUrl;

    private RatingsAdapter mAdapter;
    private BookRatingWidget.OnRatingsChangedListener mRatingsChangedListener;

    private View mDetailsContainer;
    private ResultHistogram mHistogram;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local-only
     * target could be collected before the cover arrives.
     */
    private Target mCoverTarget;
    /**
     * Page whose load has started but not yet finished, or -1 when none; onStart uses it to resume
     * a load that onStop cancelled.
     */
    private int mPendingPage = -1;

    public void setBookId(int bookId) {
        mBookId = bookId;
    }

    /**
     * Header data must be set before the view is created, since onCreateView reads these fields
     * once; storeId and author are accepted but not kept.
     */
    public void setBookData(int bookId, String title, String storeId, String author, float rate, String coverUrl, ResultHistogram histogram) {
        mBookId = bookId;
        mTitle = title;
        mRate = rate;
        mCoverUrl = coverUrl;
        mHistogram = histogram;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Only the book id is written to the saved state, so after recreation the title, rating,
        // cover and histogram are whatever the setters provided again.
        setRetainInstance(false);

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_BOOK_ID)) {
            mBookId = savedInstanceState.getInt(EXTRA_BOOK_ID);
        }

        View view = inflater.inflate(R.layout.fragment_rating_list, container, false);

        // no valid book id was provided
        if (mBookId == -1) {
            // Closes the hosting activity and returns an empty layout, so none of the list, header
            // or loading setup below runs.
            getActivity().finish();
            return view;
        }

        final AppBarLayout appBar = view.findViewById(R.id.appbar_layout);
        TextView addRate = view.findViewById(R.id.addRate);
        mDetailsContainer = view.findViewById(R.id.details_container);

        rating_progress_5 = view.findViewById(R.id.rating_progress_5);
        rating_progress_4 = view.findViewById(R.id.rating_progress_4);
        rating_progress_3 = view.findViewById(R.id.rating_progress_3);
        rating_progress_2 = view.findViewById(R.id.rating_progress_2);
        rating_progress_1 = view.findViewById(R.id.rating_progress_1);
        totalRatings = view.findViewById(R.id.number_of_ratings);

        // Must follow the five progress-bar lookups above, because setHistogram writes to those
        // fields.
        setHistogram();

        CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        getActivity().setTitle("");

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        collapsingToolbar.setTitleEnabled(false);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_forward);
        upArrow.setColorFilter(getResources().getColor(R.color.med_grey), PorterDuff.Mode.SRC_ATOP);

        toolbar.setNavigationIcon(upArrow);
        appBar.addOnOffsetChangedListener(this);

        final RecyclerView booksList = view.findViewById(R.id.lvBooks);
        final TextView bookTitle = view.findViewById(R.id.book_title);
        final TextView ratingText = view.findViewById(R.id.rating_tv);
        final RatingBar ratingBar = view.findViewById(R.id.book_rating);
        final ImageView cover = view.findViewById(R.id.bookCover);
        final ImageView bookCoverBackground = view.findViewById(R.id.book_cover_background);
        final TextView mCoverHolderTitle = view.findViewById(R.id.bookCoverHolderTitle);
        final View mCoverHolderProgress = view.findViewById(R.id.bookCoverHolderProgress);
        final ImageView mCoverHolder = view.findViewById(R.id.bookCoverHolder);

        bookTitle.setText(mTitle);
        ratingBar.setRating(mRate);
        // One decimal place with trailing zeros dropped, for example 4.36 shows as "4.4" and 3.0
        // as "3".
        ratingText.setText(new DecimalFormat("#.#").format(mRate));
        // The adapter owns the rating list that onLoadFinished appends to and that onUpdate and
        // onDelete edit at index 0.
        mAdapter = new RatingsAdapter(-1);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        booksList.setLayoutManager(layoutManager);
        booksList.setHasFixedSize(true);
        booksList.setAdapter(mAdapter);

        addRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RatingDialogFragment dialogFragment = RatingDialogFragment.newInstance();
                showRatingDialog(dialogFragment);
            }
        });

        // Clears any listener left from an earlier view so only one endless-scroll listener
        // triggers page loads.
        booksList.clearOnScrollListeners();
        booksList.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                // canLoadMore is false once a short page arrived, which stops requests past the
                // last page.
                if (mAdapter.canLoadMore()) {
                    loadRatings(mPage + 1);
                }
            }
        });

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The cover placeholders stay visible when no bitmap arrives, and the same holds
                // for onBitmapFailed, which only logs.
                if (bitmap == null) {
                    return;
                }

                cover.setImageBitmap(bitmap);

                mCoverHolderTitle.setVisibility(View.GONE);
                mCoverHolderProgress.setVisibility(View.GONE);
                mCoverHolder.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e("ERROR", "error loading: " + mCoverUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        mCoverTarget = target;
        // The same URL is loaded twice, rounded into the cover target and blurred into the header
        // background.
        Picasso.get().load(mCoverUrl).transform(new RounderTransformer(ContextCompat.getColor(getContext(), R.color.med_grey), 10)).into(target);

        //load cover image as background
        Picasso.get().load(mCoverUrl).transform(new BlurTransformation(getContext())).into(bookCoverBackground);
        // The dialog shown here is hidden in onLoadFinished when the first page arrives.
        IxtaraWaitingDialog.show(getActivity());
        loadRatings(mPage);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_BOOK_ID, mBookId);
    }

    /**
     * Requests one page through the loader, doing nothing if the fragment is detached.
     */
    private void loadRatings(int page) {
        if (!isAdded()) {
            return;
        }
        // initLoader reuses an existing loader with the same id and ignores new arguments, so the
        // old loader is destroyed first to make the new page number take effect.
        LoaderManager.getInstance(this).destroyLoader(LOAD_RATINGS);

        // Recorded before the load starts so that, if onStop destroys the loader, onStart can ask
        // for the same page again.
        mPendingPage = page;
        Bundle args = new Bundle();
        args.putInt(EXTRA_PAGE_NUMBER, page);
        args.putInt(EXTRA_BOOK_ID, mBookId);

        LoaderManager.getInstance(this).initLoader(LOAD_RATINGS, args, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the in-flight page request; mPendingPage still holds the page so onStart can
        // restart it.
        LoaderManager.getInstance(this).destroyLoader(LOAD_RATINGS);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts only when a page was pending and no loader survived, which avoids a duplicate
        // request when the loader still exists.
        if (mPendingPage >= 0 && LoaderManager.getInstance(this).getLoader(LOAD_RATINGS) == null) {
            loadRatings(mPendingPage);
        }
    }

    @NonNull
    @Override
    public Loader<ServerResponse> onCreateLoader(int id, @Nullable Bundle args) {
        // Both values come from the Bundle built in loadRatings.
        final int page = args.getInt(EXTRA_PAGE_NUMBER, 0);
        final int bookId = args.getInt(EXTRA_BOOK_ID, 0);
        return new ServerResponseLoader(getActivity(), bookId, page);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ServerResponse> loader, ServerResponse serverResponse) {
        // dismiss loading dialog
        IxtaraWaitingDialog.hide();
        // Cleared before the isAdded check so that a result arriving while detached does not cause
        // another restart in onStart.
        mPendingPage = -1;
        if (!isAdded()) {
            return;
        }

        if (serverResponse == null || serverResponse.getStatus().getCode() != 0) {
            Util.showToast(getActivity(), getString(R.string.error));
            return;
        }

        ArrayList<Result> results = serverResponse.getResults();
        // The page number is read from the loader rather than from mPendingPage, so mPage always
        // matches the page whose rows were just appended.
        mPage = ((ServerResponseLoader) loader).mPage;
        final List<ResultRating> mRatingList = mAdapter.getRatingItems();
        for (Result r : results) {
            mRatingList.add((ResultRating) r);
        }
        mAdapter.notifyDataSetChanged();
        // For example 30 rows means another page may exist, while 12 rows marks the last page.
        mAdapter.setCanLoadMore(results.size() == BOOK_PAGE_COUNT);
        // The report listener is set again on every page; each report calls the server with the
        // book id, the reported user's id and the "comment" type.
        mAdapter.setOnReportListener(new RatingsAdapter.OnReportListener() {
            @Override
            public void onReport(final int user_id, final int book_id) {
                IxtaraWaitingDialog.show(getContext());
                new AsyncTask<Void, Void, ServerResponse>() {
                    @Override
                    protected ServerResponse doInBackground(Void... params) {
                        ServerResponse response = BooksServer.getInstance(getContext()).report(String.valueOf(book_id), String.valueOf(user_id), "comment");
                        return response;
                    }

                    @Override
                    protected void onPostExecute(ServerResponse response) {
                        IxtaraWaitingDialog.hide();
                        if (response == null || response.getStatus().getCode() != 0) {
                            Util.showToast(getContext(), getContext().getString(R.string.error));
                            return;
                        }
                        Util.showToast(getContext(), getContext().getString(R.string.send_report_success));
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ServerResponse> loader) {
    }


    @Override
    public void setCouponCode(String couponCode) {

    }


    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        // verticalOffset runs from 0 when expanded down to minus the scroll range when fully
        // collapsed, so this gives 0 to 1.
        float currentScrollPercentage = Math.abs(verticalOffset) / (float) totalScrollRange;
        handleAlphaOnTitle(currentScrollPercentage);
    }

    private void handleAlphaOnTitle(float percentage) {
        Log.i(TAG, "handleAlphaOnTitle: percentage = " + percentage);
        // Above 60% collapsed the details fade: at 0.7 the alpha is (1 - 0.9) * 5 = 0.5, and it
        // reaches 0 at 0.8. At exactly 0.6 the formula gives 1.0, so there is no jump at the
        // threshold.
        if (percentage > 0.6f) {
            float alpha = 1 - (percentage + 0.20f);
            mDetailsContainer.setAlpha(alpha * 5);
        } else {
            mDetailsContainer.setAlpha(1.0f);
        }
    }

    /**
     * This fragment is registered as the dialog's event receiver, so onUpdate, onCancel and
     * onDelete are called back from it.
     */
    private void showRatingDialog(RatingDialogFragment ratingDialogFragment) {
        ratingDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        ratingDialogFragment.setDialogEvents(this);
        ratingDialogFragment.setBookTitle(mTitle);
        ratingDialogFragment.show(getActivity().getSupportFragmentManager(), "rating-dialog");
    }

    /**
     * Sends the new rating and, on status 0, inserts it at the top of the list as the current
     * user's entry. It then notifies the listener and asks whether the user likes the app.
     */
    @Override
    public void onUpdate(final int rating, final String comment) {
        IxtaraWaitingDialog.show(getContext());
        new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse response = BooksServer.getInstance(getContext()).addRating(mBookId, rating, comment);
                return response;
            }

            @Override
            protected void onPostExecute(ServerResponse response) {
                IxtaraWaitingDialog.hide();
                if (!isAdded()) {
                    return;
                }
                if (response != null && response.getStatus().getCode() == 0) {
                    // The user id is stored as a string and parsed here; onDelete compares against
                    // this same id when it removes the first row.
                    int user_id = Integer.parseInt(LoginSharedPreferences.getInstance(getActivity()).getUserId());
                    mAdapter.getRatingItems().add(0, new ResultRating(mBookId, user_id, rating, comment, null, LoginSharedPreferences.getInstance(getContext()).getDisplayName(getContext())));
                    mAdapter.notifyDataSetChanged();
                    if (mRatingsChangedListener != null) {
                        mRatingsChangedListener.onRatingsChanged();
                    }
                    openRatingDialog();
                } else {
                    Util.showToast(getContext(), getContext().getString(R.string.error));
                }
            }
        }.execute();
    }

    /**
     * Builds the like / dislike / ask-later prompt. Dismissing it any other way resets the
     * app-rating prompt through the dismiss listener.
     */
    private void openRatingDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);

        View dialogView = getLayoutInflater().inflate(R.layout.rating_dialog, null);
        alertDialogBuilder.setView(dialogView);
        final AlertDialog dialog = alertDialogBuilder.create();

        dialog.setOnDismissListener(dialogInterface -> {
            RatingSharedPreferences.getInstance(getContext()).resetAppRateDialog();
        });

        dialogView.findViewById(R.id.like_view).setOnClickListener(view -> {
            openGooglePlayStore();
            RatingSharedPreferences.getInstance(getContext()).setShowRateDialog(false);
            // The dismiss listener is removed before dismissing so its reset does not undo
            // setShowRateDialog(false).
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        dialogView.findViewById(R.id.unlike_view).setOnClickListener(view -> {
            Util.showSendEmailDialog(getContext());
            RatingSharedPreferences.getInstance(getContext()).setShowRateDialog(false);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        // The "do not ask" option and its separator are hidden in this prompt.
        dialogView.findViewById(R.id.do_not_ask_view).setVisibility(View.GONE);
        dialogView.findViewById(R.id.do_not_ask_view_separator).setVisibility(View.GONE);

        dialogView.findViewById(R.id.ask_later_view).setOnClickListener(view -> {
            RatingSharedPreferences.getInstance(getContext()).resetAppRateDialog();
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Opens the app's store page, preferring the installed store app and otherwise falling back to
     * the web page in a browser.
     */
    private void openGooglePlayStore() {
        if (getContext() == null) {
            return;
        }

        String marketUrl = "market://details?id=co.ixtara.app";
        String playStoreUrl = "https://play.google.com/store/apps/details?id=co.ixtara.app";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);

        // Targets the matching store package explicitly so the market URI is not offered to other
        // handlers. It starts as a new task and clears activities above it.
        for (ResolveInfo info : infoList) {
            String packageName = info.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                startActivity(intent);
                return;
            }
        }

        Uri uri = Uri.parse(playStoreUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDelete() {
        IxtaraWaitingDialog.show(getContext());
        new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected ServerResponse doInBackground(Void... params) {
                ServerResponse response = BooksServer.getInstance(getContext()).removeRating(mBookId);
                return response;
            }

            @Override
            protected void onPostExecute(ServerResponse response) {
                IxtaraWaitingDialog.hide();
                // Status 501 is what this code takes as a successful removal, unlike the 0 checked
                // elsewhere.
                if (response != null && response.getStatus().getCode() == 501) {
                    int user_id = Integer.parseInt(LoginSharedPreferences.getInstance(getActivity()).getUserId());
                    final List<ResultRating> mRatingList = mAdapter.getRatingItems();
                    // Removes only the first row, and only if it belongs to the current user,
                    // because onUpdate inserts the user's own rating at index 0.
                    if ((mRatingList.size() > 0) && (mRatingList.get(0).user_id == user_id)) {
                        mRatingList.remove(0);
                    }
                    mAdapter.notifyDataSetChanged();
                    if (mRatingsChangedListener != null) {
                        mRatingsChangedListener.onRatingsChanged();
                    }
                } else {
                    Util.showToast(getContext(), getContext().getString(R.string.error));
                }
            }
        }.execute();
    }

    /**
     * Each bar's maximum is the total count, so a bar shows its star's share; for example a total
     * of 40 with 10 five-star ratings fills a quarter of the top bar. It does nothing when no
     * histogram was set.
     */
    public void setHistogram() {
        if (mHistogram == null) {
            return;
        }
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

    ProgressBar rating_progress_1;
    ProgressBar rating_progress_2;
    ProgressBar rating_progress_3;
    ProgressBar rating_progress_4;
    ProgressBar rating_progress_5;
    TextView totalRatings;


    /**
     * Static, so it keeps no reference to the fragment; it fetches one ratings page for the given
     * book.
     */
    private static class ServerResponseLoader extends AsyncTaskLoader<ServerResponse> {

        private final int mPage;
        private final int mBookId;

        public ServerResponseLoader(Context context, int bookId, int page) {
            super(context);
            mBookId = bookId;
            mPage = page;
        }

        @Override
        protected void onStartLoading() {
            // Starts a fresh network fetch every time the loader starts, with no caching of an
            // earlier result.
            forceLoad();
        }

        @Override
        public void deliverResult(ServerResponse serverResponse) {
            // Results that complete after the loader was stopped are dropped rather than
            // delivered.
            if (isStarted()) {
                super.deliverResult(serverResponse);
            }
        }

        @Override
        public ServerResponse loadInBackground() {
            return BooksServer.getInstance(getContext()).getBookRatings(mBookId, BOOK_PAGE_COUNT, mPage);
        }
    }
}
