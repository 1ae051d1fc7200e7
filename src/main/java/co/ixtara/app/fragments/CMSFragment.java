/*
 * Builds a vertical list of store content sections, first from the JSON cached under the "CMS" key
 * and then from the server on every resume, with the user's own books held in a separate adapter
 * list. The subscription count decides both the subscribe banner and the subscribed flag sent with
 * the content request. A one-shot preference can open a rating dialog before that request. Between
 * onStart and onStop the fragment listens on EventBus for balance and book changes, on an
 * activity-level broadcast that re-sorts user books, and on a local broadcast that pushes download
 * progress into visible book rows.
 */
package co.ixtara.app.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.InnerActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.R;
import co.ixtara.app.adapters.CMSAdapter;
import co.ixtara.app.adapters.ContinueReadingAdapter;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.events.ReloadCategories;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultCMS;
import co.ixtara.app.server.data.subscription.ResultSubscription;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.RatingSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.CacheManager;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CMSFragment extends Fragment {

    private static final String TAG = "CMSFragment";

    private RecyclerView mCmsRecycler;
    private CMSAdapter mAdapter;
    private CacheManager cacheManager;
    private ProgressBar mProgressBar;
    /**
     * Shared runner for the content, user-book and delete requests; its callbacks write into the
     * adapter and the views.
     */
    TaskRunner mTaskRunner = new TaskRunner();

    /**
     * Set true when the fragment manager reports this fragment's view created and false when it is
     * destroyed, through the callbacks registered in onCreate.
     */
    private boolean isVisibleToUser;

    private LinearLayout mSubscribeBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callbacks are registered on the parent manager with recursive set to false, so they
        // see only fragments that manager holds directly; the identity checks below ignore every
        // other fragment.
        getParentFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f,
                                                      View v, Bundle savedInstanceState) {
                        if (f == CMSFragment.this) {
                            isVisibleToUser = true;
                        }
                    }
                    @Override
                    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                        if (f == CMSFragment.this) {
                            isVisibleToUser = false;
                        }
                    }
                },
                false
        );
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View v = inflater.inflate(R.layout.fragment_cms, container, false);

        mCmsRecycler = v.findViewById(R.id.cms_recycler);
        mSubscribeBanner = v.findViewById(R.id.subscribe_now);

        mProgressBar = v.findViewById(R.id.progress_bar);

        cacheManager = new CacheManager(getActivity());
        mAdapter = new CMSAdapter(getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mCmsRecycler.setLayoutManager(linearLayoutManager);
        mCmsRecycler.setNestedScrollingEnabled(true);
        mCmsRecycler.setAdapter(mAdapter);
        // Cached sections are shown before any network call so the list is not empty while
        // onResume fetches fresh content; user books load separately into the adapter's own list.
        initFromCache();

        loadUserBooks();

        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mAdapter.setOnOpenShelvesListener
                (((MainActivity) requireActivity())::goToShelves);

        // Toggles a book: one missing from the local database is saved on the server, one already
        // present is deleted.
        mAdapter.setOnSaveListener(book -> {
            if (!DatabaseManager.getInstance(getContext()).isBookExist(book.bookId)) {
                saveBook(book.bookId);
            } else {
                deleteBook(book);
            }
        });

        return v;
    }

    /**
     * Deletes on the server, then refreshes the local book table and posts events so category
     * screens reload and this fragment's BooksUpdatedEvent handler reloads user books.
     */
    private void deleteBook(ResultBook book) {
        mTaskRunner.executeAsync(() ->
                BooksServer.getInstance(getContext()).deleteBook(book.bookId), (response) -> {
            UserBooksUtil.getBooksAndUpdateDb(getContext(), false);
            EventBus.getDefault().post(new ReloadCategories());
            EventBus.getDefault().post(new BooksUpdatedEvent());
        });
    }

    private void saveBook(int bookId) {
        // Uses its own TaskRunner instance rather than the shared one; the refresh event is posted
        // only when the response carries status code 500, so any other response triggers no reload
        // here.
        new TaskRunner().executeAsync(() -> LoginServer.getInstance(getContext())
                .saveBook(bookId), (response) -> {
            if (response != null && response.getStatus().getCode() == 500) {
                EventBus.getDefault().post(new BooksUpdatedEvent());
            }
        });
    }

    /**
     * Example: subscriptions switched on and isUserSubscribed false shows the banner, which opens
     * the subscription screen; subscriptions switched off hide it whatever the user's state.
     */
    private void setSubscriptionStatus(boolean isUserSubscribed) {
        if (LoginSharedPreferences.getInstance(getContext()).isSubscriptionOn() && !isUserSubscribed) {
            mSubscribeBanner.setVisibility(View.VISIBLE);
            mSubscribeBanner.setOnClickListener((v) -> {
                startActivity(InnerActivity.getSubscriptionIntent(getContext(), false));
            });
        } else {
            mSubscribeBanner.setVisibility(View.GONE);
        }
    }

    private void initFromCache() {
        ArrayList<ResultCMS> cms = cacheManager.readJson("CMS");
        // A null read means nothing is cached yet, so the progress bar stays visible until getCms
        // delivers a response.
        if (cms == null) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        mAdapter.getList().clear();
        mAdapter.getList().addAll(cms);
        mAdapter.notifyDataSetChanged();
    }

    private void getCms() {
        boolean isUserSubscribed = false;
        ResultSubscription[] subscriptions = StoreSettingsManager.getInstance(getContext())
                .getBalance().subscriptions;
        // The user counts as subscribed only when more than one subscription entry exists: a null
        // array or a single entry leaves the flag false, while two entries set it true.
        if (subscriptions != null && subscriptions.length > 1) {
            isUserSubscribed = true;
        }
        setSubscriptionStatus(isUserSubscribed);

        // The rating check runs on each content load, but its preference flag is cleared before
        // the dialog opens, so the dialog appears once per time the flag is set.
        openReviewDialog();

        // The flag computed above is captured by the task and sent with the request; the callback
        // hides the progress bar whatever the response.
        mTaskRunner.executeAsync(new GetCmsRunningTask(isUserSubscribed), (response) -> {
            mProgressBar.setVisibility(View.GONE);
            // With no response, the adapter list is refilled from the cached sections.
            if (response == null) {
                ArrayList<ResultCMS> cms = cacheManager.readJson("CMS");
                if (cms == null) {
                    return;
                }

                mAdapter.getList().clear();
                mAdapter.getList().addAll(cms);
                return;
            }
            // A new list is built and filtered first, then swapped into the adapter in one step.
            ArrayList<ResultCMS> allResultCMS = new ArrayList<>();
            for (int i = 0; i < response.getResults().size(); i++) {
                ResultCMS resultCMS = (ResultCMS) response.getResults().get(i);

                // anonymous users don't get the user books section
                if (LoginSharedPreferences.getInstance(getContext()).isAnonymous() &&
                        resultCMS.type.equals("userBooks")) {
                   continue;
                }

                allResultCMS.add(resultCMS);
            }

            mAdapter.getList().clear();
            mAdapter.getList().addAll(allResultCMS);
            mAdapter.notifyDataSetChanged();
            // The filtered list is what gets cached, so for anonymous users the cache never holds
            // the userBooks section.
            cacheManager.writeJson(allResultCMS, "CMS");
        });
    }

    private void openReviewDialog() {
        if (LoginSharedPreferences.getInstance(getContext()).openReviewDialog()) {
            LoginSharedPreferences.getInstance(getContext()).setOpenReviewDialog(false);
            openRatingDialog();
        }
    }

    private void openRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        View v = getLayoutInflater().inflate(R.layout.rating_dialog, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        // Dismissing by back or outside touch resets the rate prompt for later; each button clears
        // this listener before dismissing so the reset does not overwrite the choice it just
        // stored.
        dialog.setOnDismissListener(dialogInterface -> RatingSharedPreferences.getInstance(getContext()).resetAppRateDialog());
        // Liking opens the store page and turns the rate prompt off; disliking opens an email
        // dialog and turns it off as well.
        v.findViewById(R.id.like_view).setOnClickListener(view -> {
            CMSFragment.this.openGooglePlayStore();
            RatingSharedPreferences.getInstance(getContext()).setShowRateDialog(false);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });
        v.findViewById(R.id.unlike_view).setOnClickListener(view -> {
            Util.showSendEmailDialog(getContext());
            RatingSharedPreferences.getInstance(getContext()).setShowRateDialog(false);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });
        // The never-ask option and its separator are hidden, leaving like, dislike and ask-later.
        v.findViewById(R.id.do_not_ask_view).setVisibility(View.GONE);
        v.findViewById(R.id.do_not_ask_view_separator).setVisibility(View.GONE);
        v.findViewById(R.id.ask_later_view).setOnClickListener(view -> {
            RatingSharedPreferences.getInstance(getContext()).resetAppRateDialog();
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void openGooglePlayStore() {
        // Returns when detached, since the package manager lookup needs a context.
        if (getContext() == null) return;

        final String appPackageName = "co.ixtara.app";
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName));

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = getContext().getPackageManager().queryIntentActivities(rateIntent, 0);
        // Only an activity from the Google Play package is targeted; the first such match launches
        // and the method returns.
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name);
                // open in its own task, reset if needed and cleared to the requested page
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                rateIntent.setComponent(componentName);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                startActivity(rateIntent);
                return;
            }
        }
        // if Google Play not present on device, open web browser
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=co.ixtara.app");
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(webIntent);
    }

    @Override
    public void onResume() {
        // Each resume refetches content and user books, so returning from another screen picks up
        // server changes; both run before super.onResume.
        getCms();
        loadUserBooks();
        super.onResume();
    }

    private void loadUserBooks() {
        // Skipped when not attached, since the request needs a context.
        if (!isAdded()) return;
        mTaskRunner.executeAsync(() -> UserBooksUtil.
                getBooksAndUpdateDb(getContext(), false), (list) -> {
            // A null result leaves the user books already shown in place.
            if (list == null) {
                return;
            }
            mAdapter.getUserBooks().clear();
            mAdapter.getUserBooks().addAll(list);
            mAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Callable for the content request; holding the subscribed flag in a final field fixes the
     * value used at submission time.
     */
    class GetCmsRunningTask implements Callable<ServerResponse> {

        private final boolean finalIsUserSubscribed;

        public GetCmsRunningTask(boolean isUserSubscribed) {
            this.finalIsUserSubscribed = isUserSubscribed;
        }

        @Override
        public ServerResponse call() {
            return StoreServer.getInstance(getContext()).getCMS(finalIsUserSubscribed);
        }
    }

    /**
     * Re-sorts the adapter's user books with the library comparator when the sortingUserBooks
     * broadcast arrives, then redraws; any exception is printed.
     */
    private final BroadcastReceiver sortingBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mAdapter == null) return;
                if (mAdapter.getUserBooks() == null) return;
                mAdapter.getUserBooks().sort(new LibraryFragment.BooksComparator());
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BalanceUpdatedEvent event) {
        // Clears every sticky event on the default bus, not only this type, so registering again
        // in the next onStart does not redeliver an update already handled.
        EventBus.getDefault().removeAllStickyEvents();

        // Same rule as getCms: more than one subscription entry means subscribed; getCms then
        // updates the banner again and reloads content for the new state.
        boolean isUserSubscribed = false;
        ResultSubscription[] subscriptions = StoreSettingsManager.getInstance(getContext())
                .getBalance().subscriptions;
        if (subscriptions != null && subscriptions.length > 1) {
            isUserSubscribed = true;
        }
        setSubscriptionStatus(isUserSubscribed);
        getCms();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BooksUpdatedEvent event) {
        // Also clears all sticky events, including any pending BalanceUpdatedEvent, before
        // reloading user books.
        EventBus.getDefault().removeAllStickyEvents();
        loadUserBooks();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sort receiver is registered on the activity rather than locally, so it hears system
        // broadcasts with this action; from API 33 the exported flag is passed explicitly.
        IntentFilter filter = new IntentFilter("sortingUserBooks");
        filter.setPriority(1000);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(sortingBroadCastReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            getActivity().registerReceiver(sortingBroadCastReceiver, filter);

        // Download progress arrives through LocalBroadcastManager, so only broadcasts sent within
        // this app's process reach it.
        IntentFilter downloadFilter = new IntentFilter("co.ixtara.app.download.broadcast.DOWNLOAD_PROGRESS");
        downloadFilter.setPriority(1000);
        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadServiceProgressReceiver,
                downloadFilter
        );

        // Paired with the unregister in onStop; a sticky BalanceUpdatedEvent posted earlier is
        // delivered as soon as this registers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Failures while unregistering are printed rather than thrown.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadServiceProgressReceiver);
            getActivity().unregisterReceiver(sortingBroadCastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Routes progress for one book id to its matching row on screen; rows scrolled out of view
     * receive nothing.
     */
    private final BroadcastReceiver mDownloadServiceProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadRequest downloadRequest = intent.getParcelableExtra("co.ixtara.app.download.extra.DOWNLOAD_REQUEST");
            if (downloadRequest == null) {
                return;
            }
            // A missing progress extra reads as 0; exactly 100 marks the download complete, and
            // any other value updates the progress display.
            int progress = intent.getIntExtra("co.ixtara.app.download.extra.DOWNLOAD_PROGRESS", 0);
            showDownloadProgress(downloadRequest.getBookId(), progress);
        }

        private void showDownloadProgress(int id, int progress) {
            try {
                if (mCmsRecycler == null) return;
                CMSAdapter.DownloadableBooksViewHolder holder = getBookHolderById(id);
                if (holder != null) {
                    if (progress == 100) {
                        holder.completeDownload();
                    } else {
                        holder.setDownloadProgress(progress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Scans only rows currently attached to the recycler: a user-books row is searched inside
        // its nested list, and a plain book row matches on its own id. The first match is
        // returned, otherwise null, and also null on any exception.
        private CMSAdapter.DownloadableBooksViewHolder getBookHolderById(int id) {
            try {
                if (mCmsRecycler == null) return null;
                CMSAdapter.DownloadableBooksViewHolder holder = null;

                int children = mCmsRecycler.getChildCount();
                for (int i = 0; i < children; i++) {
                    View child = mCmsRecycler.getChildAt(i);
                    RecyclerView.ViewHolder tempHolder = mCmsRecycler.getChildViewHolder(child);
                    if (tempHolder instanceof CMSAdapter.UserBooksViewHolder) {
                        holder = getUserBookHolderById(id, (CMSAdapter.UserBooksViewHolder) tempHolder);

                    } else if (tempHolder instanceof CMSAdapter.BookViewHolder) {
                        if (((CMSAdapter.BookViewHolder)tempHolder).getBookId() == id) {
                            holder = (CMSAdapter.BookViewHolder) tempHolder;
                        }
                    }
                    if (holder != null) {
                        return holder;
                    }
                }

                return holder;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Looks through the nested books recycler's attached children for a continue-reading
        // holder with this book id; null when the nested list is missing or nothing matches.
        private CMSAdapter.DownloadableBooksViewHolder getUserBookHolderById(int id,
                                                                             CMSAdapter.UserBooksViewHolder holder) {
            try {
                if (holder.books == null) return null;

                int children = holder.books.getChildCount();
                for (int j = 0; j < children; j++) {
                    View innerChild = holder.books.getChildAt(j);
                    RecyclerView.ViewHolder innerHolder = holder.books.getChildViewHolder(innerChild);
                    if (innerHolder instanceof ContinueReadingAdapter.ContinueReadingListViewHolder) {
                        ContinueReadingAdapter.ContinueReadingListViewHolder bookHolder =
                                (ContinueReadingAdapter.ContinueReadingListViewHolder) innerHolder;
                        if (bookHolder.getBookId() == id) {
                            return bookHolder;
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    };
}
