/*
 * Shows the user's ledger as a paged list that loads more as it scrolls. onCreateView builds a new
 * adapter each time the view is created. Because the instance is retained, it copies the items and
 * the can-load-more flag from the previous adapter, and only the very first creation shows the
 * waiting dialog and starts a load. Each load recreates loader id 1 with the page number in a
 * bundle. ServerResponseLoader then fetches that page in the background, and onLoadFinished
 * filters the results, appends them, records the page and decides whether more pages exist. A
 * CurrencyChangedEvent received while the fragment is started rebinds every row.
 */
package co.ixtara.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.adapters.EndlessRecyclerOnScrollListener;
import co.ixtara.app.adapters.LedgerAdapter;
import co.ixtara.app.adapters.RecycleViewPadding;
import co.ixtara.app.events.CurrencyChangedEvent;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultLedgerItem;
import co.ixtara.app.server.data.store.ResultTransaction;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserTransactionsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<ServerResponse> {

    private static final String TAG = "UserTransactionsFragment";
    private static final String EXTRA_PAGE_NUMBER = "EXTRA_PAGE_NUMBER";
    private static final int LOAD_TRANSACTIONS = 1;
    /**
     * Page size sent to the server and used to judge whether more pages exist: a full page of 30
     * keeps loading on, while a page of 12 stops it.
     */
    private static final int BOOK_PAGE_COUNT = 30;


    private LedgerAdapter mLedgerAdapter;
    /**
     * Index of the last page appended to the list. It is set from the loader only after a valid
     * response, so after a failed load the next scroll asks for the same mPage + 1 again.
     */
    private int mPage = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The retained instance keeps mLedgerAdapter and mPage across configuration changes, and
        // the adapter hand-over below depends on that.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_user_transactions,
                container, false);

        setHasOptionsMenu(true);

        RecyclerView recyclerView = view.findViewById(R.id.lvBooks);

        getActivity().setTitle(getString(R.string.ledger));

        // On a recreated view the old adapter still holds the loaded rows; copying them and the
        // flag into the new adapter avoids fetching again from page 0.
        LedgerAdapter previousAdapter = mLedgerAdapter;
        mLedgerAdapter = new LedgerAdapter(getActivity());
        if (previousAdapter != null) {
            mLedgerAdapter.getLedgerItems().addAll(previousAdapter.getLedgerItems());
            mLedgerAdapter.setCanLoadMore(previousAdapter.canLoadMore());
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecycleViewPadding((int)getResources().getDimension(R.dimen.item_padding_5)));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mLedgerAdapter);
        // Scrolling near the end asks for the page after the last one loaded, and only while the
        // adapter still allows more.
        recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (mLedgerAdapter.canLoadMore()) {
                    loadTransactions(mPage + 1);
                }
            }
        });

        // A null previous adapter means this is the first creation, so the list is empty and page
        // 0 must be fetched.
        if (previousAdapter == null) {
            IxtaraWaitingDialog.show(getActivity());

            loadTransactions(mPage);
        }

        return view;
    }

    private void loadTransactions(int page) {
        // LoaderManager.getInstance(this) needs an attached fragment, so a call made after
        // detaching (for example from a late scroll callback) does nothing.
        if (!isAdded()) return;

        // initLoader reuses an existing loader with the same id and ignores the new arguments.
        // Destroying it first forces a fresh loader for the requested page instead of redelivering
        // the old page.
        LoaderManager.getInstance(this).destroyLoader(LOAD_TRANSACTIONS);
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_PAGE_NUMBER, page);

        LoaderManager.getInstance(this).initLoader(LOAD_TRANSACTIONS, bundle,this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrencyChangedEvent event) {
        // Rebinds all rows after the currency changes; skipped when the fragment is not attached.
        if (isAdded())
            mLedgerAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<ServerResponse> onCreateLoader(int id, Bundle args) {
        // Falls back to page 0 when the bundle has no page number.
        int page = args.getInt(EXTRA_PAGE_NUMBER, 0);
        return new ServerResponseLoader(getActivity(), page);
    }

    @Override
    public void onLoadFinished(Loader<ServerResponse> loader, ServerResponse data) {
        // Hidden on every result, including later pages where the dialog was never shown and
        // results arriving after the fragment detaches.
        IxtaraWaitingDialog.hide();

        if (!isAdded()) return;

        if (data != null && data.getResults() != null) {
            if (data.getResults().isEmpty()) {
                // An empty first page means the user has no ledger at all, so the screen closes.
                // An empty later page means the end of the ledger.
                if (((ServerResponseLoader) loader).mPage == 0) {
                    Util.showToast(getActivity(), getString(R.string.no_ledger_items));
                    getActivity().finish();
                } else {
                    mLedgerAdapter.setCanLoadMore(false);
                    mLedgerAdapter.notifyDataSetChanged();
                }

                return;
            }

            ArrayList<Result> results = data.getResults();

            // Only the first result's type is checked; the loop below casts every element. On this
            // error path, mPage is the last page loaded, so a failure on the first load (mPage
            // still 0) closes the screen.
            if (!(results.get(0) instanceof ResultLedgerItem)) {
                Util.showToast(getActivity(), getString(R.string.error));
                if (mPage == 0)
                    getActivity().finish();
                return;
            }

            // The page is taken from the loader that produced this data, so mPage advances only
            // once a page's results are known to be valid.
            mPage = ((ServerResponseLoader)loader).mPage;

            ArrayList<Result> ledgers = data.getResults();
            List<ResultLedgerItem> items = new ArrayList<>();

            // Transactions of type REWARD or UNMAPPED are left out; items whose source is not a
            // ResultTransaction are always kept.
            for (Result item : ledgers) {
                ResultLedgerItem ledgerItem = (ResultLedgerItem)item;
                if (ledgerItem.source instanceof ResultTransaction) {
                    ResultTransaction transaction = (ResultTransaction) ledgerItem.source;
                    if (!transaction.type.equals("REWARD") && !transaction.type.equals("UNMAPPED"))
                        items.add(ledgerItem);
                } else {
                    items.add(ledgerItem);
                }
            }

            mLedgerAdapter.getLedgerItems().addAll(items);
            mLedgerAdapter.notifyDataSetChanged();
            // Uses the unfiltered count: 30 results that include 5 rewards add 25 rows but still
            // allow the next page.
            mLedgerAdapter.setCanLoadMore(ledgers.size() == BOOK_PAGE_COUNT);
        } else {
            Util.showToast(getActivity(), getString(R.string.error));
            if (mPage == 0)
                getActivity().finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<ServerResponse> loader) {

    }

    /**
     * Each instance fetches one fixed page, and onLoadFinished reads that page number back from
     * it.
     */
    private static class ServerResponseLoader extends AsyncTaskLoader<ServerResponse> {

        private final Context mContext;
        private final int mPage;
        /**
         * Set once a result reaches a started loader, so a later restart does not fetch the same
         * page again.
         */
        private boolean mDelivered;

        public ServerResponseLoader(Context context, int page) {
            super(context);
            this.mContext = context;
            this.mPage = page;
        }

        @Override
        protected void onStartLoading() {
            // Fetches on start unless a result was already delivered.
            if (!mDelivered)
                forceLoad();
        }

        @Override
        public void deliverResult(ServerResponse data) {
            // A result that arrives while the loader is stopped is dropped and mDelivered stays
            // false, so the next onStartLoading fetches again.
            if (isStarted()) {
                mDelivered = true;
                super.deliverResult(data);
            }
        }

        @Override
        public ServerResponse loadInBackground() {
            // A blocking server call, run on the loader's background thread.
            return StoreServer.getInstance(mContext).getUserTransactions(BOOK_PAGE_COUNT, mPage);
        }
    }
}
