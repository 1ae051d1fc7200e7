/*
 * Shows the books on one shelf of the user's library and lets the user open, update, download or
 * delete them, move them between shelves, and rename or delete the shelf itself. setShelf must
 * supply the shelf before the view is built. onCreateView then fills the header, loads the user's
 * books in the background, keeps those that belong to the shelf, and fetches the user's shelves
 * for the add-to-shelf dialog. Server calls run through TaskRunner, and changes are posted as
 * EventBus events so the library screen can reload. Download broadcasts received between onStart
 * and onStop drive the row progress bars and list reloads, while mUpdatedBookID carries a pending
 * open from updateBook through the following reload.
 */
package co.ixtara.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.IxtaraWidgetProvider;
import co.ixtara.app.adapters.ShelfBooksAdapter;
import co.ixtara.app.adapters.holders.LibraryBooksViewHolder;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.events.ReloadCategories;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.fragments.helpers.RecyclerItemClickListener;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.books.ResultUpdatedFile;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.swipeitem.OptionsItemsListener;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;
import co.ixtara.reader.api.BookStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShelfPageFragment extends Fragment implements RecyclerItemClickListener.OnItemClickListener {

    private static final String TAG = "ShelfPageFragment";

    /**
     * Runs the background work for this screen: loading books, shelf calls and deletions. Results
     * come back through the callbacks given to executeAsync.
     */
    TaskRunner mTaskRunner = new TaskRunner();

    private RecyclerView mBooksRv;
    private View mEmptyView;
    private TextView mTitle;
    private ShelfBooksAdapter mAdapter;
    /**
     * The shelf being shown, set through setShelf. Its numberOfBooks is decremented here when a
     * book is removed, so the caller's object changes too.
     */
    private ResultShelf mShelf;
    /**
     * Filled by getUserShelves and handed to AddToShelfDialogFragment. It stays empty until that
     * request succeeds, and onAddToShelf does nothing until then.
     */
    private ArrayList<ResultShelf> mUserShelves;
    /**
     * Holds the id of a book that should open once the next reload finishes; -1 means no book is
     * waiting.
     */
    private int mUpdatedBookID = -1;


    private TextView numberOfBooks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_shelf_page, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the rename
        // and delete items would not appear.
        setHasOptionsMenu(true);
        // The back arrow is tinted with SRC_ATOP so every opaque pixel takes the med_grey colour
        // while its transparent area stays clear.
        Drawable d = getResources().getDrawable(R.drawable.ic_arrow_forward);
        d.setColorFilter(getResources().getColor(R.color.med_grey), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(d);
        toolbar.setNavigationOnClickListener((view) -> getActivity().onBackPressed());
        mBooksRv = (RecyclerView) rootView.findViewById(R.id.booksRv);
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty);
        mEmptyView = rootView.findViewById(R.id.empty_view);
        mTitle = (TextView) rootView.findViewById(R.id.shelf_title);
        numberOfBooks = rootView.findViewById(R.id.number_of_books);
        mBooksRv.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManager).setSmoothScrollbarEnabled(true);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        mBooksRv.setLayoutManager(mLayoutManager);
        mBooksRv.setHasFixedSize(true);

        // Routes taps on rows to onItemClick. The row's options icon is filtered out there.
        mBooksRv.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
        mUserShelves = new ArrayList<>();

        // Tapping the empty-state text leaves the screen the same way the toolbar arrow does.
        emptyTextView.setOnClickListener(v -> {

            getActivity().onBackPressed();

        });

        // With no shelf set, the view is returned with only the click handlers wired; no title,
        // count or books are loaded.
        if (mShelf == null) {
            return rootView;
        }

        mTitle.setText(mShelf.name);

        setBooksCountLabel();

        if(mShelf.books == null) { // no books on the shelf yet: start with an empty adapter
            mAdapter = new ShelfBooksAdapter(getContext(), new ArrayList<>(), mSwipeListener, mShelf.id);
        } else{ // match the shelf's books against the user's books
            userBooksASync(mShelf.books, true);
        }
        getUserShelves();

        return rootView;
    }

    /**
     * Fetches every user book off the main thread, which also refreshes the local database, then
     * keeps the books whose bookId appears in userBooks. Each call builds a new ShelfBooksAdapter
     * and replaces the one on mBooksRv. The covers flag is passed straight to UserBooksUtil.
     */
    private void userBooksASync(ResultUserBook[] userBooks, boolean loadCover) {
        mTaskRunner.executeAsync( () -> UserBooksUtil.getBooksAndUpdateDb(getContext(), loadCover),
                (renewedBooks) -> {
                    // A null result leaves the current list and the empty view unchanged.
                    if (renewedBooks == null) return;
                    List<Book> newList = new ArrayList<>();

                    // Matching goes by shelf entry, then by loaded book, and every match is added.
                    // For example, shelf ids [7, 3] against loaded books [3, 5, 7] give [7, 3]
                    // before sorting, and book 5 is dropped.
                    for (ResultUserBook userBook : userBooks) {
                        for (int index = 0; index < renewedBooks.size(); index++) {
                            if (renewedBooks.get(index).getBookId() == userBook.bookId) {
                                newList.add(renewedBooks.get(index));
                            }
                        }
                    }

                    // The final order comes from Book's natural ordering, not from the shelf's
                    // order.
                    Collections.sort(newList);
                    ShelfBooksAdapter adapter = new ShelfBooksAdapter(getContext(), newList, mSwipeListener, mShelf.id);
                    mAdapter = adapter;
                    mBooksRv.setAdapter(adapter);
                    if (newList.isEmpty())
                        mEmptyView.setVisibility(View.VISIBLE);
                    else
                        mEmptyView.setVisibility(View.GONE);

                    // Only a reload that follows updateBook goes past this point.
                    if (mUpdatedBookID == -1)
                        return;

                    // The book is opened once its updated copy is in the list. Resetting the id
                    // stops later reloads from opening it again.
                    for (int i = 0; i < newList.size(); i++) {
                        if (newList.get(i).getBookId() == mUpdatedBookID) {
                            OpenBookManager.getsInstance().openBook(getContext(), null, newList.get(i));
                            mUpdatedBookID = -1;
                        }
                    }
                });
    }

    /**
     * Builds the count label from mShelf.numberOfBooks and shows or hides the empty view to match.
     * For 0 it shows only empty_shelf; for 1 and 2 it adds their own words; for 5 it gives have, a
     * space, "5", a space, then books. userBooksASync also sets the empty view, so whichever of
     * the two runs last decides what shows.
     */
    private void setBooksCountLabel() {

        numberOfBooks.setText(getResources().getString(R.string.have));

        if (mShelf.numberOfBooks == 0) {
            numberOfBooks.setText(getResources().getString(R.string.empty_shelf));
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            numberOfBooks.setText(getResources().getString(R.string.have));
            numberOfBooks.append(" ");
            if (mShelf.numberOfBooks == 1) {
                numberOfBooks.append(getResources().getString(R.string.one_book));
            } else if (mShelf.numberOfBooks == 2) {
                numberOfBooks.append(getResources().getString(R.string.two_books));
            } else {
                numberOfBooks.append(String.valueOf(mShelf.numberOfBooks));
            }

            // Only counts of three or more get the separate books word, because one_book and
            // two_books already carry it.
            if (mShelf.numberOfBooks >= 3) {
                numberOfBooks.append(" ");
                numberOfBooks.append(getResources().getString(R.string.books));
            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflating the menu while the fragment is not attached to an activity.
        if (!isAdded())
            return;

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_shelf_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Deleting the shelf asks first. Only the positive button calls deleteShelf; cancel just
        // closes the dialog.
        if (item.getItemId() == R.id.delete) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

            builder.setTitle(getString(R.string.delete_shelf_title));
            builder.setMessage(getString(R.string.confirm_delete_shelf))
                    .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                        deleteShelf();
                        dialog.dismiss();
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
                        dialog.dismiss();
                    });
            builder.show();

        } else if (item.getItemId() == R.id.rename) {

            // The rename dialog works on the shelf's id. On success only the toolbar title changes
            // here, and mShelf.name keeps its old value.
            new RenameShelfDialogFragment()
                    .setShelfId(mShelf.id)
                    .setOnSuccessListener(newShelfName -> {
                        mTitle.setText(newShelfName);
                        // Tells the library that the shelf changed.
                        EventBus.getDefault().post(new BooksUpdatedEvent());
                    })
                    .show(getActivity().getSupportFragmentManager(), "create_shelf");
        }
        // Both items fall through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }


    /**
     * The screen closes and the library reloads whatever the server returns, including null.
     */
    private void deleteShelf() {

        mTaskRunner.executeAsync(
                () -> BooksServer.getInstance(getContext()).deleteShelf(mShelf.id), (response) -> {
                    EventBus.getDefault().post(new BooksUpdatedEvent());
                    getActivity().onBackPressed();
                });
    }


    /**
     * Must be called before the view is created, because onCreateView reads mShelf once and
     * returns a bare view when it is null.
     */
    public void setShelf(ResultShelf shelf) {
        mShelf = shelf;
    }

    /**
     * Offered instead of the delete dialog while a book is still downloading. Confirming stops
     * that book's download through DownloadService; cancel does nothing.
     */
    private void showCancelDownloadDialog(Book book) {
        AlertDialog.Builder builder;
        try {
            builder = new AlertDialog.Builder(getActivity());
        } catch (NoSuchMethodError error) {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(getActivity().getString(R.string.stop_download_dialog_title));
        builder.setMessage(getActivity().getString(R.string.stop_download_dialog_message))
                .setPositiveButton(getActivity().getString(R.string.stop_download_dialog_ok_button), (dialog, i) -> {
                    DownloadService.stopDownload(getActivity(), book.getBookId());
                })
                .setNegativeButton(getActivity().getString(R.string.cancel), (dialog, i) -> {
                });
        builder.show();
    }

    /**
     * Deletes a book everywhere and then leaves the screen. A local copy loses its database row
     * (by file id), its book file and its cover file, and the home-screen widget is refreshed.
     * Whether or not the copy was local, the server delete runs last and its result is the
     * response.
     */
    private void deleteBook(Book book) {
        mTaskRunner.executeAsync(() -> {
            // A book without a local copy has only the server record to remove.
            if (!book.isLocal(getContext())) {
                return BooksServer.getInstance(getContext()).deleteBook(book.getBookId());
            }

            DatabaseManager.getInstance(getActivity()).deleteBook(book.getFileId());
            if (book.getPath() != null) new File(book.getPath()).delete();
            if (book.getCoverPath() != null) new File(book.getCoverPath()).delete();

            IxtaraWidgetProvider.forceUpdateWidget(getActivity());

            return BooksServer.getInstance(getContext()).deleteBook(book.getBookId());
        }, (response) -> {
            // The response is not checked, so both events are posted and the screen closes even
            // when the server call fails.
            EventBus.getDefault().post(new ReloadCategories());
            EventBus.getDefault().post(new BooksUpdatedEvent());
            getActivity().onBackPressed();
        });
    }

    /**
     * Handed to every ShelfBooksAdapter this screen creates. It carries out the actions chosen
     * from a row's options.
     */
    private final OptionsItemsListener mSwipeListener = new OptionsItemsListener() {

        @Override
        public void onDeleteBook(Book book, boolean doNeedtoShowStoppingDialog) {

            // The adapter sets this flag for a book that is still downloading. That case gets the
            // stop-download dialog, and nothing is deleted.
            if (doNeedtoShowStoppingDialog) {
                showCancelDownloadDialog(book);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getActivity().getString(R.string.delete_book_dialog_title));
            builder.setMessage(getActivity().getString(R.string.delete_book_dialog_message))
                    .setPositiveButton(getActivity().getString(R.string.ok), (dialog, i) -> {
                        deleteBook(book);
                    })
                    .setNegativeButton(getActivity().getString(R.string.cancel), (dialog, i) -> {
                    });
            builder.show();
        }

        @Override
        public void onAddToShelf(Book book) {
            // Does nothing while the shelves are still loading or the user has none.
            if (mUserShelves == null || mUserShelves.isEmpty()) return;

            AddToShelfDialogFragment fragment = new AddToShelfDialogFragment();
            fragment.setBook(book)
                    .setShelvesList(mUserShelves)
                    .show(getActivity().getSupportFragmentManager(), "add_shelf");
        }


        // Takes the book off the shelf being shown, not out of the library.
        @Override
        public void onRemoveShelf(Book book) {
            removeBookFromShelf(mShelf.id, book);
        }

        // The waiting dialog opened here is closed by the callback in openBookDetails.
        @Override
        public void onOpenDetails(Book book) {
            IxtaraWaitingDialog.show(getContext());
            openBookDetails(book);
        }

        @Override
        public void onDownload(Book book) {
            OpenBookManager.getsInstance().openBook(getContext(), null, book);
        }
    };

    /**
     * Fetches the book's store entry and opens NativeStoreActivity for it. The ResultBook is
     * handed over through the activity's static setter, and its bookId is also put in the intent
     * as the "book" extra. A null response, an empty result list or a first result of another type
     * all give the error toast.
     */
    private void openBookDetails(Book book) {
        mTaskRunner.executeAsync(
                () -> StoreServer.getInstance(getContext()).getBook(book.getBookId()), (response) -> {
                    IxtaraWaitingDialog.hide();
                    // The fragment may have been detached while the request ran. In that case the
                    // dialog is still hidden, but nothing else happens.
                    if (getContext() == null) return;
                    if (response == null) {
                        Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
                    } else {
                        if (response.getResults() != null && !response.getResults().isEmpty()) {
                            if (!(response.getResults().get(0) instanceof ResultBook)) {
                                Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
                                return;
                            }
                            ResultBook resultBook = (ResultBook) response.getResults().get(0);
                            NativeStoreActivity.setsBook(resultBook);
                            Intent intent = new Intent(getContext(), NativeStoreActivity.class);
                            intent.putExtra("book", resultBook.bookId);
                            getContext().startActivity(intent);
                        } else {
                            Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
                        }
                    }
                });
    }

    /**
     * On the 501 code the book leaves the adapter, the count drops by one and the label is
     * rebuilt. For example, 3 books become 2 and the label switches to two_books. Any other code
     * hides the dialog and shows nothing.
     */
    private void removeBookFromShelf(int shelf, Book book) {
        IxtaraWaitingDialog.show(getContext());
        mTaskRunner.executeAsync(
                () -> BooksServer.getInstance(getContext()).removeBookFromShelf(book.getBookId(), shelf), (response) -> {
                    IxtaraWaitingDialog.hide();
                    if (getContext() == null) return;
                    if (response == null) {
                        Util.showToast(getContext(), getResources().getString(R.string.error));
                    } else {
                        if (response.getStatus().getCode() == 501) { // 501 means RemovedBookFromShelf Successfully
                            Util.showToast(getContext(), getResources().getString(R.string.removed_successfully));
                            // mAdapter exists here because this path starts from a row's options,
                            // and rows only come from an adapter.
                            mAdapter.removeBook(book);
                            mAdapter.notifyDataSetChanged();
                            mShelf.numberOfBooks--;
                            setBooksCountLabel();
                            EventBus.getDefault().post(new BooksUpdatedEvent());

                        }
                    }
                });
    }

    /**
     * Appends every shelf the server returns to mUserShelves.
     */
    private void getUserShelves() {
        mTaskRunner.executeAsync(
                () -> BooksServer.getInstance(getContext()).getUserShelves(), (response) -> {
                    if (getContext() == null) return;

                    // A null response or null result list gives the error toast, but an empty list
                    // returns silently.
                    if (response == null || response.getResults() == null) {
                        Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
                    } else {
                        if (response.getResults().isEmpty()) {
                            return;
                        }
                        // The type of the first result decides whether the whole list is read as
                        // shelves.
                        if (!(response.getResults().get(0) instanceof ResultShelf)) {
                            Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
                            return;
                        }
                        for (int i = 0; i < response.getResults().size(); i++) {
                            mUserShelves.add(((ResultShelf) response.getResults().get(i)));
                        }
                    }
                });
    }

    /**
     * Opens the tapped book, or offers to fetch a newer file first.
     */
    @Override
    public void onItemClick(View view, int position, MotionEvent e) {
        // Taps on the row's options icon are left to the row itself.
        if (RecyclerItemClickListener.isViewClicked(view.findViewById(R.id.options_icon), e))
            return;

        LibraryBooksViewHolder holder = (LibraryBooksViewHolder) mBooksRv.getChildViewHolder(view);
        Book book = holder.getBook();
        book.isLocal(getContext());

        // A row that is still downloading cannot be opened, so the tap only shows a toast.
        if (holder.isDownloading()) {
            Util.showToast(getActivity(), getString(R.string.download_book_in_process));
        } else {

            // A latest file id of 0 means no newer file is known. For example, fileId 40 with
            // latestFileId 52 brings up the update dialog, while latestFileId 0 or 40 opens the
            // book directly. Answering no opens the current copy.
            if (book.getLatestFileId() != 0 && book.getLatestFileId() != book.getFileId()) {
                new android.app.AlertDialog.Builder(getContext(), R.style.AlertDialogCustom).setTitle(getContext().getString(R.string.download_book))
                        .setMessage(getContext().getString(R.string.update_book_message))
                        .setPositiveButton(getContext().getString(R.string.yes), (dialog, which) -> {
                            updateBook(book);
                        })
                        .setNegativeButton(getContext().getString(R.string.no), (dialog, which) -> {
                            OpenBookManager.getsInstance().openBook(getContext(), null, book);
                        }).show();
            } else
                OpenBookManager.getsInstance().openBook(getContext(), null, book);
        }
    }

    /**
     * Asks the server for the book's latest file. Status 10 means the book was not found.
     * Otherwise, given a result, the old file's database row and copy are dropped and the list is reloaded without covers.
     * That reload opens the book through mUpdatedBookID.
     */
    private void updateBook(Book book) {
        int id = book.getBookId();
        int lastUpdatedFileId = book.getLatestFileId();

        // This call uses its own TaskRunner instead of mTaskRunner.
        TaskRunner taskRunner = new TaskRunner();

        taskRunner.executeAsync(
                () -> BooksServer.getInstance(getContext()).updateBook(id, lastUpdatedFileId), (response) -> {
                    if (getContext() == null) return;
                    if (response == null) {
                        Util.showToast(getContext(), getContext().getResources().getString(R.string.error));

                    } else {
                        if (response.getStatus().getCode() == 10) {
                            Util.showToast(getContext(), getContext().getResources().getString(R.string.book_not_found_error));
                            return;
                        }

                        if (response.getResults() == null || response.getResults().isEmpty()) {
                            Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
                            return;
                        }

                        // Set before the reload so that the userBooksASync callback opens this
                        // book once it reappears in the list.
                        mUpdatedBookID = book.getBookId();
                        ResultUpdatedFile updatedFile = (ResultUpdatedFile) response.getResults().get(0);
                        // The database row is removed by the old file id, while BookStorage
                        // removes the stored copy by book id.
                        DatabaseManager.getInstance(getContext()).deleteBook(book.getFileId());
                        BookStorage.deleteBook(getContext(), id);
                        // The reload skips covers and calls userBooksASync, which opens the book.
                        loadBooks(false);

                    }
                });
    }

    /**
     * Receives progress broadcasts from the download service. Intents without a DownloadRequest
     * extra are ignored, and a missing progress value counts as 0.
     */
    private final BroadcastReceiver mDownloadServiceProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadRequest request = intent.getParcelableExtra("co.ixtara.app.download.extra.DOWNLOAD_REQUEST");
            if (request == null)
                return;

            int progress = intent.getIntExtra("co.ixtara.app.download.extra.DOWNLOAD_PROGRESS", 0);

            showDownloadProgress(request.getFileId(), progress);
        }
    };
    /**
     * Any finished download reloads the shelf with covers, whatever book it was for.
     */
    private final BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadBooks(true);
        }
    };

    /**
     * Only rows currently attached to mBooksRv are searched, matching on file id. The first
     * matching row gets the progress and the loop stops.
     */
    private void showDownloadProgress(int fileId, int progress) {
        if (mBooksRv == null) return;
        int count = mBooksRv.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mBooksRv.getChildAt(i);
            RecyclerView.ViewHolder row = mBooksRv.getChildViewHolder(view);
            if (!(row instanceof LibraryBooksViewHolder))
                continue;

            LibraryBooksViewHolder holder = (LibraryBooksViewHolder) row;
            if (holder.getBook().getFileId() == fileId) {
                holder.setDownloadProgress(progress);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregistering here balances the registration in onStart, so broadcasts only reach this
     * screen while it is started.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadCompleteReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadServiceProgressReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Both receivers listen on the local broadcast manager for the download service's result and
     * progress actions.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadCompleteReceiver,
                new IntentFilter("co.ixtara.app.download.broadcast.DOWNLOAD_RESULT"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadServiceProgressReceiver,
                new IntentFilter("co.ixtara.app.download.broadcast.DOWNLOAD_PROGRESS"));
    }

    /**
     * Does nothing while the fragment is detached or before a shelf with books has been set.
     */
    private void loadBooks(boolean loadCovers) {
        if (!isAdded()) return;
        if (mShelf != null && mShelf.books != null) userBooksASync(mShelf.books, loadCovers);
    }

}
