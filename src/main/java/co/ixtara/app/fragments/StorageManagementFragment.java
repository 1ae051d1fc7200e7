/*
 * Lists the user's books that still have a file in the app's internal files folder, and deletes
 * them singly or in groups. An AsyncTaskLoader fetches the books off the main thread while a
 * waiting dialog is shown. onLoadFinished keeps only the books whose id names a .ixtara file,
 * sorts them and hands them to the adapter. mBooks keeps that list so deleteBook can find a book
 * by id. Deleting a book removes its database row, then its book file and cover file. The empty
 * view is recomputed after each change.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.adapters.StorageManagementAdapter;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.util.UserBooksUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists downloaded books whose .ixtara file is still in the book storage. A tap deletes one book
 * after confirmation. Long press enters multi-select deletion.
 */
public class StorageManagementFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Book>> {
    /**
     * Loader id, used both to start the loader and to destroy it in onDestroy.
     */
    private static final int LOAD_USER_BOOKS = 111;
    private static final String TAG = "FileManagementFragment";
    /**
     * The filtered, sorted list from the last load; deleteBook looks up books only here, not in
     * the adapter.
     */
    private final ArrayList<Book> mBooks = new ArrayList<>();
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    private StorageManagementAdapter mAdapter;
    private LinearLayout mEmptyMsg;
    /**
     * Non-null exactly while multi-select is active; during that time a tap toggles selection
     * instead of opening the delete dialog.
     */
    private ActionMode actionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_list, container, false);
        // Without an activity, the bare view is returned and neither the adapter nor the loader is
        // set up.
        if (getActivity() == null) return view;

        getActivity().setTitle(getResources().getString(R.string.file_management));
        RecyclerView bookList = view.findViewById(R.id.lvBooks);

        mEmptyMsg = view.findViewById(R.id.empty_view);
        view.findViewById(R.id.tool_bar).setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        bookList.setItemAnimator(new DefaultItemAnimator());
        bookList.setLayoutManager(linearLayoutManager);
        bookList.setHasFixedSize(true);

        mAdapter = new StorageManagementAdapter(getContext());
        bookList.setAdapter(mAdapter);

        // The dialog stays up until onLoadFinished hides it; the layout's own progress bar is
        // hidden so only the dialog shows.
        IxtaraWaitingDialog.show(getContext());
        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of starting a new one.
        LoaderManager.getInstance(this).initLoader(LOAD_USER_BOOKS, null, this);


        mAdapter.setOnBookSelectedListener(new StorageManagementAdapter.OnBookSelectedListener() {
            @Override
            public void onItemClicked(int bookId, int position) {
                if (actionMode == null) {
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                            .setTitle(R.string.delete_book_dialog_title)
                            .setMessage(R.string.delete_book_dialog_message)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, (dialog, which) -> {
                                if (deleteBook(bookId)) {
                                    // The adapter row is removed only if deleteBook found the
                                    // book; position is the adapter position captured at click
                                    // time.
                                    mAdapter.removeItem(position);
                                    mEmptyMsg.setVisibility(mAdapter.getBooks().isEmpty() ? View.VISIBLE : View.GONE);
                                }
                            })
                            .show();
                } else {
                    toggleSelection(position, bookId);
                }
            }

            @Override
            public boolean onItemLongClicked(int bookId, int position) {
                if (getActivity() == null) return false;
                if (actionMode == null) {
                    // Only the first long press starts the action mode; later long presses just
                    // toggle selection.
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }
                toggleSelection(position, bookId);
                return false;
            }
        });
        return view;
    }

    /**
     * Requires actionMode to be non-null, which both callers ensure. Selecting one item and
     * tapping it again gives a count of 0, so the mode is finished. onDestroyActionMode then
     * clears the selection and resets actionMode.
     */
    private void toggleSelection(int pos, int bookId) {
        mAdapter.toggleSelection(pos, bookId);
        int count = mAdapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    private boolean deleteBook(int bookId) {
        Book deletedBook = null;
        // The scan does not stop at a match, so if two books share an id the last one wins.
        for (int i = 0; i < mBooks.size(); i++) {
            if (mBooks.get(i).getBookId() == bookId) {
                deletedBook = mBooks.get(i);
            }
        }
        // An unknown id deletes nothing and returns false, so the caller keeps the row.
        if (deletedBook == null) return false;

        // The database row is keyed by file id, not by the book id used for lookup.
        DatabaseManager.getInstance(getActivity()).deleteBook(deletedBook.getFileId());

        // Results of the file deletes are not checked, so true is returned even when a file could
        // not be removed.
        if (deletedBook.getPath() != null)
            new File(deletedBook.getPath()).delete();
        if (deletedBook.getCoverPath() != null)
            new File(deletedBook.getCoverPath()).delete();

        // In the single-tap path this runs before the adapter row is removed, so the caller checks
        // for emptiness again afterwards.
        if (mAdapter.getBooks().isEmpty())
            mEmptyMsg.setVisibility(View.VISIBLE);
        else
            mEmptyMsg.setVisibility(View.GONE);


        return true;
    }

    @NonNull
    @Override
    public Loader<List<Book>> onCreateLoader(int i, @Nullable Bundle bundle) {
        // The loader id and bundle are ignored; only one loader kind exists.
        return new UserBooksLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Book>> loader, @Nullable List<Book> books) {
        IxtaraWaitingDialog.hide();

        // A null list leaves the current list and adapter unchanged.
        if (books == null)
            return;

        mBooks.clear();

        // Keeps only books whose book id matches a file in the book storage. A file named
        // 1234.ixtara keeps the book with book id 1234.
        ArrayList<Integer> filesList = getStorageFilesIds();
        for (int i = 0; i < books.size(); i++) {
            for (int storageFile : filesList) {
                if (books.get(i).getBookId() == storageFile) {
                    mBooks.add(books.get(i));
                }
            }
        }


        filterDownloadedBooks();

    }

    private ArrayList<Integer> getStorageFilesIds() {
        // Book storage is the app's internal files directory.
        String folderPath = getContext().getFilesDir().getPath();

        File ixtaraFolder = new File(folderPath);
        File[] fileList = ixtaraFolder.listFiles();
        ArrayList<Integer> filesIdsList = new ArrayList<Integer>();

        // listFiles() returns null when the folder does not exist yet
        if (fileList == null)
            return filesIdsList;

        for (File file : fileList) {
            if (file.getName().endsWith(".ixtara")) {
                // Takes the part before the first dot, e.g. "1234.ixtara" gives "1234". A
                // non-numeric prefix makes parseInt throw NumberFormatException.
                String fileId = file.getName().split("\\.")[0];
                filesIdsList.add(Integer.parseInt(fileId));
            }
        }
        return filesIdsList;
    }

    private void filterDownloadedBooks() {

        // Larger books come first, and books of equal size are ordered by title.
        Collections.sort(mBooks, new BooksComparator());

        if (mBooks.isEmpty())
            mEmptyMsg.setVisibility(View.VISIBLE);
        else
            mEmptyMsg.setVisibility(View.GONE);

        mAdapter.setBooks(mBooks);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onLoaderReset(@NonNull Loader<List<Book>> loader) {

    }

    @Override
    public void onDestroy() {
        // Destroying the loader here stops later results from being delivered to this fragment.
        LoaderManager.getInstance(this).destroyLoader(LOAD_USER_BOOKS);
        super.onDestroy();
    }

    /**
     * Keeps no cached result, so each start of the loader runs a new background load.
     */
    private static class UserBooksLoader extends AsyncTaskLoader<List<Book>> {
        private final Activity mContext;

        public UserBooksLoader(Activity context) {
            super(context);
            mContext = context;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public void deliverResult(@Nullable List<Book> data) {
            // Results that arrive while the loader is stopped are dropped instead of being
            // delivered.
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Nullable
        @Override
        public List<Book> loadInBackground() {
            return UserBooksUtil.getBooksAndUpdateDb(mContext, true);
        }
    }

    public static class BooksComparator implements Comparator<Book> {
        @Override
        public int compare(Book book, Book book2) {
            //first compare by size
            int diff = book2.getSize() - book.getSize();
            if (diff == 0)
                return book.getTitle().compareTo(book2.getTitle());
            else
                return diff;
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed when the mode is
            // invalidated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_remove) {
                // Each selected book is deleted from the database and disk first; the adapter rows
                // are then removed in one call.
                for (int i = 0; i < mAdapter.getSelectedBooks().size(); i++) {
                    deleteBook(((Book) mAdapter.getSelectedBooks().get(i)).getBookId());
                }
                mAdapter.removeItems(mAdapter.getSelectedItems());
                mEmptyMsg.setVisibility(mAdapter.getBooks().isEmpty() ? View.VISIBLE : View.GONE);
                // Finishing the mode triggers onDestroyActionMode, which clears the selection.
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (back key, count reaching 0, or deletion) and brings taps
            // back to single-delete mode.
            mAdapter.clearSelection();
            actionMode = null;
        }
    }

}
