/*
 * Shows a paged, server-backed list of store books for one browse type and query, either as a
 * three-column grid or as a single column. The caller sets the browse values, and optionally
 * preset books, before the view is created. onCreateView then builds the adapter and either shows
 * the preset books or fetches the first page; an endless-scroll listener fetches more while the
 * last page was full. Each fetch runs through TaskRunner, with fetchBooksFromServer as the work
 * and handleServerResponse as the callback. The chosen layout is stored in LoginSharedPreferences
 * and toggled from the toolbar icon.
 */
package co.ixtara.app.fragments.store;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.adapters.BookListAdapter;
import co.ixtara.app.adapters.EndlessRecyclerOnScrollListener;
import co.ixtara.app.adapters.RecycleViewPadding;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.events.ReloadCategories;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.RecyclerItemView;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BookListFragment extends Fragment {

    private static final String TAG = "BookListFragment";

    /**
     * Page size sent to the server. A page that returns exactly this many books is taken to mean
     * more may follow.
     */
    private static final int BOOK_PAGE_COUNT = 30;
    private BookListAdapter mBooksAdapter;
    private RecyclerView lvBooks;
    private LinearLayout mEmptyView;
    private String type = "";
    private String query = "";
    private String sort = "";
    private String sortOrder = "";
    private String searchQuery = "";
    private String mTitle;
    private GridLayoutManager layoutManager;
    private ImageView mBack;
    private TextView mTitleTv;
    /**
     * Page number that fetchBooksFromServer sends. It starts at 0 and grows by one after each
     * response handled as non-empty.
     */
    private int mPage = 0;
    /**
     * Holds the layout the next toggle switches to, not the one shown: GRID while the single
     * column is visible, CARD while the grid is.
     */
    private RecyclerItemView mRecyclerItemView;
    private ProgressBar mProgressBar;
    private ImageView mDisplayType;
    /**
     * Optional preset books; when non-empty they are shown directly and the first fetch is
     * skipped.
     */
    private ResultBook[] mBooks;


    public BookListFragment() {
        // Required empty public constructor
    }


    /**
     * Sets the values used by the fetch, the title and the analytics event. Call it before the
     * view is created, since onCreateView uses them at once. This overload takes the sort field
     * and order from the caller.
     */
    public void setBrowseValues(String type, String query, String sort, String orderBy, String title) {
        this.type = type;
        this.query = query;
        this.sort = sort;
        this.sortOrder = orderBy;
        this.mTitle = title;

    }

    /**
     * Defaults the sort to "reads" in "desc" order and leaves searchQuery unchanged.
     */
    public void setBrowseValues(String type, String query, String title) {
        this.type = type;
        this.query = query;
        this.sort = "reads";
        this.sortOrder = "desc";
        this.mTitle = title;
    }

    /**
     * Uses the same sort defaults, but also sets searchQuery, which makes fetchBooksFromServer use
     * the search form of browse.
     */
    public void setBrowseValues(String type, String query, String searchTitle, String title) {
        this.type = type;
        this.query = query;
        this.sort = "reads";
        this.sortOrder = "desc";
        this.searchQuery = searchTitle;
        this.mTitle = title;
    }

    public void setBooks(ResultBook[] books) {
        mBooks = books;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_store_list, container, false);
        lvBooks = rootView.findViewById(R.id.lvBooks);
        mEmptyView = rootView.findViewById(R.id.empty_view);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        mDisplayType = rootView.findViewById(R.id.display_type);
        mBack = rootView.findViewById(R.id.back);
        mTitleTv = rootView.findViewById(R.id.title);

        refreshUi();

        setTypeIcon();

        // A listener, even an empty one, makes the toolbar clickable, so taps on it are consumed
        // there and do not reach views underneath.
        rootView.findViewById(R.id.tool_bar).setOnClickListener((v) -> {
        });

        logBookListEvent();

        return rootView;
    }

    /**
     * Logs view_book_listing with the user id plus one extra parameter, whose key is the browse
     * type and whose value is the query. Nothing is logged once the fragment has no context.
     */
    private void logBookListEvent() {
        if (getContext() == null) return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString(type, query);
        mFirebaseAnalytics.logEvent("view_book_listing", bundle);

    }

    /**
     * setAdapter has to run first, because the book list and the scroll listener both use the
     * adapter and layout manager it creates.
     */
    private void refreshUi() {
        setHasOptionsMenu(true);
        setAdapter();
        requireActivity().setTitle(mTitle);
        mTitleTv.setText(mTitle);
        requireActivity().setTitle(mTitle);

        mBack.setOnClickListener(view -> {
            if (getActivity() != null)
                getActivity().onBackPressed();
        });

        final List<ResultBook> books = mBooksAdapter.getBooks();
        if (mBooks != null && mBooks.length > 0) {
            mProgressBar.setVisibility(View.GONE);
            books.addAll(Arrays.asList(mBooks));
            mBooksAdapter.notifyDataSetChanged();
        } else {
            loadBooks(0);
        }
        // Fires near the end of the list. Further pages are requested only while the adapter
        // allows it, and updateBooksAdapter sets that from the size of the last page.
        lvBooks.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (mBooksAdapter.canLoadMore()) {
                    loadBooks(mPage);
                }
            }


        });
    }

    private void loadBooks(int page) {
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(this::fetchBooksFromServer, this::handleServerResponse);
    }

    /**
     * A non-empty searchQuery is passed as an extra argument to browse; otherwise the plain browse
     * is called. Both forms send mPage and BOOK_PAGE_COUNT.
     */
    private ServerResponse fetchBooksFromServer() {
        if (searchQuery != null && !searchQuery.isEmpty()) {
            return StoreServer.getInstance(getContext()).browse(type, query, sort, sortOrder, String.valueOf(mPage), BOOK_PAGE_COUNT, searchQuery);
        } else {
            return StoreServer.getInstance(getContext()).browse(type, query, sort, sortOrder, String.valueOf(mPage), BOOK_PAGE_COUNT);
        }
    }

    private void handleServerResponse(ServerResponse response) {
        mProgressBar.setVisibility(View.GONE);

        if (response == null) {
            handleNullResponse();
            return;
        }


        final ArrayList<Result> bookList = response.getResults();
        // && binds tighter than ||, so an empty result shows the empty view only when no books are
        // listed yet. An empty later page goes to handleNonEmptyResults instead: it keeps the
        // list, advances mPage and turns loading off, since 0 is not 30.
        if (bookList == null || bookList.isEmpty() && mBooksAdapter.getBooks().isEmpty()) {
            handleEmptyResults();
        } else {
            handleNonEmptyResults(bookList);
        }
    }

    private void handleNullResponse() {
        if (getActivity() != null) {
            Util.showToast(getActivity(), getString(R.string.error));
        }

        mEmptyView.setVisibility(View.VISIBLE);
        lvBooks.setVisibility(View.GONE);
    }

    private void handleEmptyResults() {
        mEmptyView.setVisibility(View.VISIBLE);
        lvBooks.setVisibility(View.GONE);
    }

    private void handleNonEmptyResults(ArrayList<Result> bookList) {
        mEmptyView.setVisibility(View.GONE);
        lvBooks.setVisibility(View.VISIBLE);
        List<ResultBook> convertedBookList = extractResultBooks(bookList);
        mPage++;
        updateBooksAdapter(convertedBookList);
    }

    /**
     * Each Result is cast to ResultBook, so a response holding any other Result type throws
     * ClassCastException here.
     */
    private List<ResultBook> extractResultBooks(ArrayList<Result> bookList) {
        List<ResultBook> convertedBookList = new ArrayList<>();
        for (Result result : bookList) {
            convertedBookList.add((ResultBook) result);
        }
        return convertedBookList;
    }

    /**
     * Skips books whose id is already listed, comparing ids as strings. Paging is decided from the
     * size of the raw page before filtering: 30 books with 5 already present adds 25 and keeps
     * loading on, while 12 books turns it off.
     */
    private void updateBooksAdapter(List<ResultBook> newBooks) {
        final List<ResultBook> books = mBooksAdapter.getBooks();
        final List<String> bookIds = getBookIds(books);

        for (ResultBook newBook : newBooks) {
            if (!bookIds.contains(String.valueOf(newBook.bookId))) {
                books.add(newBook);
            }
        }

        mBooksAdapter.notifyDataSetChanged();
        mBooksAdapter.setCanLoadMore(newBooks.size() == BOOK_PAGE_COUNT);

    }

    private List<String> getBookIds(List<ResultBook> books) {
        List<String> bookIds = new ArrayList<>();
        for (ResultBook book : books) {
            bookIds.add(String.valueOf(book.bookId));
        }
        return bookIds;
    }

    /**
     * A preference value of 0 means the three-column grid with adapter type 1; any other value
     * means one column with adapter type 3 and 42-unit padding. The padding is added only when no
     * decoration exists and removed at index 0, so this fragment keeps at most one decoration
     * attached.
     */
    private void setAdapter() {

        final int recyclerViewType = LoginSharedPreferences.getInstance(requireActivity()).getRecyclerItemView();


        // Always reports right-to-left layout, so grid columns fill from the right.
        layoutManager = new GridLayoutManager(getActivity(), 3) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };

        if (recyclerViewType != 0) {
            mRecyclerItemView = RecyclerItemView.CARD;
            layoutManager.setSpanCount(1);
            if (lvBooks.getItemDecorationCount() == 0)
                lvBooks.addItemDecoration(new RecycleViewPadding(42));
            mBooksAdapter = new BookListAdapter(getActivity(), 3);
            mRecyclerItemView = RecyclerItemView.GRID;

        } else {
            mRecyclerItemView = RecyclerItemView.GRID;
            layoutManager.setSpanCount(3);
            if (lvBooks.getItemDecorationCount() >= 1) {
                lvBooks.removeItemDecoration(lvBooks.getItemDecorationAt(0));
            }
            mBooksAdapter = new BookListAdapter(getActivity(), 1);
            mRecyclerItemView = RecyclerItemView.CARD;
        }
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        lvBooks.setLayoutManager(layoutManager);
        lvBooks.setHasFixedSize(true);
        lvBooks.setAdapter(mBooksAdapter);

        // Acts as a toggle: a book missing from the local database is saved on the server, and one
        // already there is deleted.
        mBooksAdapter.setOnSaveListener(book -> {
            if (!DatabaseManager.getInstance(getContext()).isBookExist(book.bookId)) {
                saveBook(book.bookId);
            } else {
                deleteBook(book);
            }
        });

        // Shows the waiting dialog and hides it after 5000 ms, whatever happens to the book in the
        // meantime.
        mBooksAdapter.setOnOpenBookListener(() -> {
            IxtaraWaitingDialog.show(getContext());
            new Handler().postDelayed(IxtaraWaitingDialog::hide, 5000);
        });


    }

    /**
     * Flips between the two layouts and writes 0 or 2 to the preference so setAdapter and
     * setTypeIcon pick the same layout next time. It reattaches the adapter so the type change
     * takes effect, and sets the icon to the layout the next tap will show.
     */
    public void changeRecyclerItemView() {
        switch (mRecyclerItemView) {
            case GRID:
                LoginSharedPreferences.getInstance(getActivity()).setRecyclerItemView(0);
                if (lvBooks.getItemDecorationCount() >= 1) {
                    lvBooks.removeItemDecoration(lvBooks.getItemDecorationAt(0));
                }

                layoutManager.setSpanCount(3);
                lvBooks.setLayoutManager(layoutManager);
                mBooksAdapter.setType(1);
                lvBooks.setAdapter(mBooksAdapter);
                mBooksAdapter.notifyDataSetChanged();
                mRecyclerItemView = RecyclerItemView.CARD;
                mDisplayType.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_list));

                break;
            default:
                LoginSharedPreferences.getInstance(getActivity()).setRecyclerItemView(2);
                layoutManager.setSpanCount(1);
                if (lvBooks.getItemDecorationCount() == 0)
                    lvBooks.addItemDecoration(new RecycleViewPadding(42));

                lvBooks.setLayoutManager(layoutManager);
                mBooksAdapter.setType(3);
                lvBooks.setAdapter(mBooksAdapter);
                mBooksAdapter.notifyDataSetChanged();
                mRecyclerItemView = RecyclerItemView.GRID;
                mDisplayType.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_grid));

                break;
        }
        mBooksAdapter.notifyDataSetChanged();
    }

    /**
     * Once the server call returns, whatever its result, the local book database is refreshed and
     * both ReloadCategories and BooksUpdatedEvent are posted.
     */
    private void deleteBook(ResultBook resultBook) {
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> BooksServer.getInstance(getContext()).deleteBook(resultBook.bookId), (response) -> {
            Log.i(TAG, "deleteBook: loadBooks");
            UserBooksUtil.getBooksAndUpdateDb(getContext(), false);
            EventBus.getDefault().post(new ReloadCategories());
            EventBus.getDefault().post(new BooksUpdatedEvent());
        });
    }

    /**
     * BooksUpdatedEvent is posted only when the response carries status code 500; a null response
     * or any other code posts nothing.
     */
    private void saveBook(int bookId) {
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> LoginServer.getInstance(getContext()).saveBook(bookId), (response) -> {
            if (response != null) {
                if (response.getStatus().getCode() == 500) {
                    EventBus.getDefault().post(new BooksUpdatedEvent());
                }
            }
        });
    }

    /**
     * The icon names the layout a tap switches to: the grid icon while the single column is shown,
     * the list icon while the grid is.
     */
    private void setTypeIcon() {
        int recyclerView = LoginSharedPreferences.getInstance(getActivity()).getRecyclerItemView();
        if (recyclerView != 0) {
            mDisplayType.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_grid));
        } else {
            mDisplayType.setImageDrawable(ContextCompat.getDrawable(requireContext(),R.drawable.ic_list));
        }
        mDisplayType.setOnClickListener(view -> changeRecyclerItemView());
    }


    public String getTitle() {
        return mTitle;
    }

    public String getQuery() {
        return query;
    }

    public String getType() {
        return type;
    }
}
