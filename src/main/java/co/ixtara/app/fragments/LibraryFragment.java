/*
 * Shows the user's library as a list of books plus a row of shelves. Two loaders fetch the books:
 * local ones first, then the full set. mAllBooks holds the last loaded list, and mBooks is the
 * visible subset rebuilt from it by category, title search, the downloads-only switch and the
 * chosen sort. Every screen update mutates mBooks in place and calls notifyDataSetChanged on the
 * adapter that received it in onCreateView. Row taps and option callbacks open, download, update,
 * delete or show details for a book, mostly through TaskRunner jobs whose callbacks reload books
 * or shelves. Download broadcasts and EventBus events are registered in onStart and removed in
 * onStop.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ixtara.app.MainActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.IxtaraWidgetProvider;
import co.ixtara.app.adapters.LibraryAdapter;
import co.ixtara.app.adapters.holders.LibraryBooksViewHolder;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.events.BookAddedEvent;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.events.ClearSelectedCategory;
import co.ixtara.app.events.ReloadCategories;
import co.ixtara.app.fragments.dialogs.CategoryFilterDialog;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.fragments.helpers.RecyclerItemClickListener;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultUpdatedFile;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.services.LoadNotesAndMarksService;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.SettingsManager;
import co.ixtara.app.swipeitem.OptionsItemsListener;
import co.ixtara.app.swipeitem.ShelvesActionListener;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;
import co.ixtara.reader.api.BookStorage;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Row taps arrive through onItemClick, and both loaders report to onLoadFinished.
 */
public class LibraryFragment extends MainFragmentBase implements RecyclerItemClickListener.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Book>> {
	private static final String TAG = "LibraryFragment";
	/**
	 * Visible list handed to the adapter; it is final, so every filter clears and refills it
	 * instead of replacing it.
	 */
	@NonNull
	private final List<Book> mBooks = new LinkedList<>();
	/**
	 * Full result of the latest load, and the source every filter starts from.
	 */
	@NonNull
	private final List<Book> mAllBooks = new LinkedList<>();
	/**
	 * Creates a UserBooksLoader with localOnly true; LOAD_ALL_USER_BOOKS creates one with false.
	 */
	private static final int LOAD_LOCAL_USER_BOOKS = 1;
	private static final int LOAD_ALL_USER_BOOKS = 2;
	private LibraryAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private View mEmptyView;

	private SwipeRefreshLayout mSwipeRefresh;
	private View mCategoryFilterView;
	private TaskRunner mTaskRunner;
	private TextView mCategoryNameTv;
	private TextView mCategoryBooksTotalTv;
	private ImageView mFilterButton;
	private ImageView mSortButton;
	private SwitchCompat mShowDownloads;
	private TextView mDiscoverRufoof;
	private SettingsManager mSettingsManager;
	private SearchView mSearchView;
	private View mCategorySeparator;
	private CategoryFilterDialog mCategoryFilterDialog;
	private String[] mCategories;
	private String mCategoryFilter;
	/**
	 * Book from the latest row tap; isLargeFile reads it, so onItemClick sets it before the check.
	 */
	private Book mBook;
	private String mPath;
	/**
	 * -1 means no book is waiting. updateBook sets an id, and onLoadFinished opens that book once
	 * a reload contains it, then resets this to -1.
	 */
	private int mUpdatedBookID = -1;
	/**
	 * Shelf callbacks from the adapter; each change ends with getUserShelves so the shelf row is
	 * refetched.
	 */
	private final ShelvesActionListener mShelvesActionListener = new ShelvesActionListener() {
		@Override
		public void onAddShelf() {
			getUserShelves();
		}

		@Override
		public void onDelete(int pos) {
			// Deletion needs confirmation; pos is passed unchanged to deleteShelf, which hands it
			// to the server.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
			alertDialogBuilder.setTitle(getString(R.string.delete_shelf_title));
			alertDialogBuilder.setMessage(getString(R.string.confirm_delete_shelf));
			alertDialogBuilder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
				deleteShelf(pos);
				dialog.dismiss();
			});
			alertDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, id) ->
					dialog.dismiss()
			);
			alertDialogBuilder.show();
		}

		@Override
		public void onRename(int pos) {
			// pos goes unchanged to setShelfId, and a successful rename refetches the shelves.
			RenameShelfDialogFragment renameShelfDialogFragment = new RenameShelfDialogFragment();
			renameShelfDialogFragment.setShelfId(pos)
					.setOnSuccessListener(name -> getUserShelves())
					.show(getActivity().getSupportFragmentManager(), "create_shelf");
		}

		@Override
		public void onOpenShelf(ResultShelf shelf) {
			((MainActivity) getActivity()).goToShelfPage(shelf);
		}
	};
	private ArrayList<ResultShelf> mShelves = new ArrayList<>();
	private int mSortType = BooksComparator.SORT_TYPE_DEFAULT_SORT;
	/**
	 * Per-book option callbacks from the adapter's swipe or options menu.
	 */
	private final OptionsItemsListener mOptionsItemListener = new OptionsItemsListener() {
		@Override
		public void onDeleteBook(Book book, boolean downloading) {
			// A book still downloading gets the cancel-download dialog instead of deletion.
			if (downloading) {
				showCancelDownloadDialog(book);
			} else {
				// Only books with a stored audio file get a confirmation; any other book is
				// deleted at once.
				if (BookStorage.hasAudioFile(getContext(), book.getBookId())) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
					builder.setTitle(requireActivity().getString(R.string.delete_book_dialog_title));
					builder.setMessage(requireActivity().getString(R.string.delete_book_dialog_message));
					builder.setPositiveButton(requireActivity().getString(R.string.ok), (dialog, which) -> deleteBook(book));
					builder.setNegativeButton(requireActivity().getString(R.string.cancel), (dialog, which) -> {
					});
					builder.show();
				} else {
					deleteBook(book);
				}
			}
		}

		@Override
		public void onRemoveShelf(Book book) {

		}

		@Override
		public void onAddToShelf(Book book) {
			// With no shelves yet, the user creates one first, and success refetches the shelf
			// list.
			if (mAdapter.getShelves().isEmpty()) {
				CreateShelfDialogFragment createShelfDialogFragment = new CreateShelfDialogFragment();
				createShelfDialogFragment
						.setOnSuccessListener(LibraryFragment.this::getUserShelves)
						.show(getActivity().getSupportFragmentManager(), "create_shelf");
			} else {
				Log.i(TAG, "onAddToShelf: loadBooks");
				AddToShelfDialogFragment addToShelfDialogFragment = new AddToShelfDialogFragment();
				addToShelfDialogFragment
						.setBook(book)
						.setShelvesList(mAdapter.getShelves())
						.setOnAddSuccessListener(() -> {
							// After adding to a shelf, only the local loader reruns, along with a
							// shelf refetch.
							loadBooks(true);
							getUserShelves();
						})
						.show(getActivity().getSupportFragmentManager(), "add_shelf");
			}
		}

		@Override
		public void onOpenDetails(Book book) {
			// The waiting dialog shown here is hidden at the start of the openBookDetails
			// callback.
			IxtaraWaitingDialog.show(getContext());
			openBookDetails(book);
		}

		@Override
		public void onDownload(Book book) {
			// The prompt appears from 5 × 1024 × 1024 bytes upward. For example, 6,291,456 bytes
			// gives 6 and asks first, while 3,145,728 gives 3 and downloads directly.
			if ((book.getSize() / (1024 * 1024)) >= 5) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
				builder.setTitle(requireActivity().getString(R.string.download_book));
				builder.setMessage(requireActivity().getString(R.string.download_book_message));
				builder.setPositiveButton(requireActivity().getString(R.string.ok), (dialog, which) -> downloadBookToDevice(book));
				builder.setNegativeButton(requireActivity().getString(R.string.cancel), (dialog, which) -> {
				});
				builder.show();
			} else {
				downloadBookToDevice(book);
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_library, container, false);
		if (root == null) return null;
		mCategoryFilterView = root.findViewById(R.id.category_view);
		mCategorySeparator = root.findViewById(R.id.category_separator);
		mCategoryBooksTotalTv = root.findViewById(R.id.category_books_number);
		mCategoryNameTv = root.findViewById(R.id.category_name);
		mSwipeRefresh = root.findViewById(R.id.swipeRefresh);
		mRecyclerView = root.findViewById(R.id.booksRv);
		mEmptyView = root.findViewById(R.id.empty_view);
		mSortButton = root.findViewById(R.id.sort);
		mFilterButton = root.findViewById(R.id.filter);
		mShowDownloads = root.findViewById(R.id.show_downloads);
		mDiscoverRufoof = root.findViewById(R.id.dicover_rufoof);
		mSearchView = root.findViewById(R.id.search_view);
		// Routes every touch on a row to onItemClick.
		mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setSmoothScrollbarEnabled(true);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(manager);
		mRecyclerView.setHasFixedSize(true);
		mAdapter = new LibraryAdapter(getActivity(), mBooks, mShelves);
		mAdapter.setOptionsItemsListener(mOptionsItemListener);
		mAdapter.setShelvesActionsListener(mShelvesActionListener);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setClickable(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(RecyclerView.HORIZONTAL);
		layoutManager.setSmoothScrollbarEnabled(false);
		layoutManager.setReverseLayout(true);
		mCategoryFilterDialog = new CategoryFilterDialog();
		// A picked category is stored, then filterBooks rebuilds mBooks from mAllBooks with it.
		mCategoryFilterDialog.setListener(categoryName -> {
			setCategoryFilter(categoryName);
			setCategories(mCategories);
			filterBooks();
		});
		// Starts both loaders, sets the crash-report user id and fetches shelves. getUserShelves
		// also creates mTaskRunner, which later jobs reuse.
		loadBooks(false);
		logUser();
		getUserShelves();
		mSettingsManager = SettingsManager.getInstance(getContext());
		// Runs on whatever mAllBooks holds now; the loaders fill it asynchronously through
		// onLoadFinished.
		refreshList(mSettingsManager.isDownloadOnly());
		// Must follow the mSettingsManager assignment, because listeners reads the downloads-only
		// flag from it.
		listeners();
		root.findViewById(R.id.categories_exit).setOnClickListener(v -> clearCategoryFilter());
		return root;
	}

	/**
	 * No popup opens while the visible list is empty.
	 */
	private void showSortOptions() {
		if (mBooks.isEmpty()) return;
		PopupMenu popup = new PopupMenu(getContext(), mSortButton);
		popup.inflate(R.menu.user_books_sort_options);

		popup.setOnMenuItemClickListener(item -> {
			int id = item.getItemId();
			int sortingType = BooksComparator.SORT_TYPE_DEFAULT_SORT;
			if (id == R.id.sort_last_added) {
				sortingType = BooksComparator.SORT_TYPE_LAST_ADDED;
			} else if (id == R.id.sort_remaining_time) {
				sortingType = BooksComparator.SORT_TYPE_REMAINING_TIME;
			} else if (id == R.id.sort_last_read) {
				sortingType = BooksComparator.SORT_TYPE_LAST_READ;
			}
			mSortType = sortingType;
			// Sorts only the visible list; mSortType is stored so later rebuilds in
			// onLoadFinished, filterBooks and clearCategoryFilter apply the same order.
			Collections.sort(mBooks, new BooksComparator(sortingType));
			mAdapter.notifyDataSetChanged();
			// Each choice also sends a context broadcast carrying SORTING_USER_BOOKS_ACTION.
			requireContext().sendBroadcast(new Intent(SORTING_USER_BOOKS_ACTION));
			return false;
		});
		popup.show();
	}

	public static final String SORTING_USER_BOOKS_ACTION = "sortingUserBooks";

	/**
	 * Rebuilds mBooks from mAllBooks with no category filter and always sorts by last-read time,
	 * whatever mSortType holds.
	 */
	private void refreshList(boolean downloadsOnly) {
		mBooks.clear();
		if (downloadsOnly) {
			for (Book book : mAllBooks) {
				// In downloads-only mode a book must be local. The "mp3" and "sync" types must
				// also have a stored audio file.
				if (book.isLocal(getContext())) {
					if (book.getBookFileType().equals("mp3") || book.getBookFileType().equals("sync")) {
						if (BookStorage.hasAudioFile(getContext(), book.getBookId())) {
							mBooks.add(book);
						}
					} else {
						mBooks.add(book);
					}
				}
			}
		} else {
			mBooks.addAll(mAllBooks);
		}
		Collections.sort(mBooks, new BooksComparator());
		mAdapter.notifyDataSetChanged();
		checkEmptyView();
	}

	/**
	 * Swaps the list for the empty view whenever mBooks has no entries.
	 */
	private void checkEmptyView() {
		if (mBooks.isEmpty()) {
			mEmptyView.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates a new TaskRunner and stores it in mTaskRunner. openBookDetails, deleteBook,
	 * preformLogout, deleteShelf and getCategoriesFromDB reuse that field, so this has to run
	 * first, as onCreateView ensures.
	 */
	private void getUserShelves() {
		mTaskRunner = new TaskRunner();
		mTaskRunner.executeAsync(() -> BooksServer
				.getInstance(getContext())
				.getUserShelves(), response -> {
			// The result is dropped if the fragment has been detached meanwhile.
			if (!isAdded()) return;
			// A null response keeps the current shelves, while an empty result clears them.
			if (response == null || response.getResults() == null) {
				return;
			} else if (response.getResults().isEmpty()) {
				if (mAdapter != null) {
					mAdapter.getShelves().clear();
					mAdapter.notifyDataSetChanged();
				}
				return;
			}
			// Only the first result's type is checked; every result is then cast to ResultShelf.
			Result r = response.getResults().get(0);
			if (!(r instanceof ResultShelf)) {
				return;
			}
			ArrayList<ResultShelf> shelves = new ArrayList<>();
			for (int i = 0; i < response.getResults().size(); i++) {
				shelves.add((ResultShelf) response.getResults().get(i));
			}

			// The adapter's own list is refilled in place, and the field is then pointed at the
			// new list.
			mAdapter.getShelves().clear();
			mAdapter.getShelves().addAll(shelves);
			mAdapter.notifyDataSetChanged();
			mShelves = shelves;
		});
	}

	/**
	 * Tags crash reports with the stored user's id when a logged-in user exists.
	 */
	private void logUser() {
		ResultLoginUser user = LoginSharedPreferences.getInstance(getActivity()).getUser();
		if (user != null && user.user != null) {
			FirebaseCrashlytics.getInstance().setUserId(user.user.id);
		}
	}

	/**
	 * Searches all of mAllBooks, ignoring and hiding the category filter, and leaves the order
	 * unsorted. A blank or null query falls back to filterBooks.
	 */
	private void filterBooksByTitle(String title) {
		if (title == null || title.trim().isEmpty()) {
			filterBooks();
			return;
		}
		String filter = title;
		mBooks.clear();
		mCategoryFilterView.setVisibility(View.GONE);
		mCategorySeparator.setVisibility(View.GONE);
		boolean checked = SettingsManager.getInstance(getContext()).isDownloadOnly();
		for (Book book : mAllBooks) {
			String bookTitle = book.getTitle();
			if (bookTitle == null) {
				// A missing title or author becomes a single space, so contains never runs on
				// null.
				bookTitle = " ";
			} else {
				// The same letter replacement runs on the title, the author and the query. A name
				// written with either letter form then matches a query typed with the other.
				bookTitle = book.getTitle().replace("أ", "ا");
			}
			String author = book.getAuthor();
			if (author == null) {
				author = " ";
			} else {
				author = book.getAuthor().replace("أ", "ا");
			}
			filter = filter.replace("أ", "ا");
			if (bookTitle.contains(filter) || author.contains(filter)) {
				// Downloads-only here needs just isLocal, without the audio-file check that
				// refreshList uses.
				if (book.isLocal(getContext()) || !checked) {
					mBooks.add(book);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		checkEmptyView();
	}

	/**
	 * Destroying before init forces a fresh loader run instead of reusing a finished loader's
	 * cached result. With onlyLocalBooks false, the full loader starts 500 ms later, and its
	 * result replaces the local one in onLoadFinished.
	 */
	private void loadBooks(boolean onlyLocalBooks) {
		if (!isAdded()) return;
		mSwipeRefresh.setRefreshing(true);
		LoaderManager.getInstance(this).destroyLoader(LOAD_LOCAL_USER_BOOKS);
		LoaderManager.getInstance(this).initLoader(LOAD_LOCAL_USER_BOOKS, null, this);
		if (onlyLocalBooks) return;
		mRecyclerView.postDelayed(() -> {
			if (!isAdded()) return;
			mSwipeRefresh.setRefreshing(true);
			Log.i(TAG, "loadBooks: mSwipeRefresh");
			LoaderManager.getInstance(this).destroyLoader(LOAD_ALL_USER_BOOKS);
			LoaderManager.getInstance(this).initLoader(LOAD_ALL_USER_BOOKS, null, this);
		}, 500);
	}

	/**
	 * Taps below position 1 and taps on the options icon return early and never open a book.
	 */
	@Override
	public void onItemClick(View view, int position, MotionEvent event) {
		if (position < 1) return;
		ImageView optionsIconView = view.findViewById(R.id.options_icon);
		if (RecyclerItemClickListener.isViewClicked(optionsIconView, event)) {
			return;
		}
		LibraryBooksViewHolder holder = (LibraryBooksViewHolder) mRecyclerView.getChildViewHolder(view);
		final Book book = holder.getBook();
		final BookAvailabilityHelper bookAvailabilityHelper = BookAvailabilityHelper.getsInstance(getContext());
		bookAvailabilityHelper.isBookTemporaryFree(book.getSubscriptions());
		book.isLocal(getContext());
		// A downloading non-audio book only gets a toast; an audio book can still be opened
		// mid-download.
		if (holder.isDownloading() && !book.getBookFileType().equals("mp3")) {
			Util.showToast(getActivity(), getString(R.string.download_book_in_process));
			return;
		}
		mBook = book;
		// The checks run in order: first a large undownloaded file, then a newer server file,
		// otherwise the book opens directly.
		if (isLargeFile()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
			builder.setTitle(requireActivity().getString(R.string.download_book));
			builder.setMessage(requireActivity().getString(R.string.download_book_message));
			builder.setPositiveButton(requireActivity().getString(R.string.ok), (dialog, which) -> OpenBookManager
					.getsInstance()
					.openBook(getContext(), null, book));
			builder.setNegativeButton(requireActivity().getString(R.string.cancel), (dialog, which) -> {
			});
			builder.show();
		} else if (book.getLatestFileId() != 0 && (book.getLatestFileId() != book.getFileId())) {
			new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
					.setTitle(getContext().getString(R.string.download_book))
					.setMessage(getContext().getString(R.string.update_book_message))
					.setPositiveButton(getContext().getString(R.string.yes), (dialog, which) ->
							updateBook(book))
					.setNegativeButton(getContext().getString(R.string.no), (dialog, which) ->
							OpenBookManager.getsInstance().openBook(getContext(), null, book))
					.show();
		} else {
			OpenBookManager.getsInstance().openBook(getContext(), null, book);
		}
	}

	/**
	 * True only for a book that is not "mp3" or "sync", is not on the device, and is at least 5 ×
	 * 1024 × 1024 bytes.
	 */
	private boolean isLargeFile() {
		final Book book = mBook;
		boolean isAudioFile = book.getBookFileType().equals("mp3");
		boolean isPdfFile = book.getBookFileType().equals("sync");
		return !isAudioFile && !isPdfFile && !mBook.isLocal(getContext())
				&& (mBook.getSize() / (1024 * 1024)) >= 5;
	}

	/**
	 * Deletes the local record and copy of the old file and reloads everything, so the book comes back with
	 * its latest file. Status code 10 means the server did not find the book. Any other response
	 * is read as a ResultUpdatedFile in the first result; one without results is an error.
	 */
	private void updateBook(Book book) {
		int bookId = book.getBookId();
		int latestFileId = book.getLatestFileId();
		new TaskRunner().executeAsync(() ->
						BooksServer
								.getInstance(getContext())
								.updateBook(bookId, latestFileId),
				response -> {
					// A detached fragment has no context for toasts, so the result is dropped.
					if (getContext() == null) return;
					if (response == null) {
						Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
						return;
					}
					if (response.getStatus().getCode() == 10) {
						Util.showToast(getContext(), getContext().getResources().getString(R.string.book_not_found_error));
						return;
					}
					if (response.getResults().isEmpty()) {
						Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
						return;
					}
					// Must be set before loadBooks, so that onLoadFinished opens the book once it
					// returns with the new file.
					mUpdatedBookID = book.getBookId();
					mPath = ((ResultUpdatedFile) response.getResults().get(0)).url;
					// The database record is removed by the old file id and the stored copy by the
					// book id. The full reload then brings the book back.
					DatabaseManager.getInstance(getContext()).deleteBook(book.getFileId());
					BookStorage.deleteBook(getContext(), bookId);
					loadBooks(false);
				});
	}

	/**
	 * Only audio books are fetched by DownloadService, using the book path as the body URL. Any
	 * other type goes to OpenBookManager.
	 */
	private void downloadBookToDevice(Book book) {
		if (book.getBookFileType().equals("mp3")) {
			String url = book.getPath();
			DownloadRequest downloadRequest = new DownloadRequest(book);
			downloadRequest.setBodyUrl(url);
			DownloadService.startDownload(getContext(), downloadRequest);
			Util.showToast(getContext(), getContext().getString(R.string.download_progress));
		} else {
			OpenBookManager.getsInstance().openBook(getContext(), null, book);
		}
	}

	/**
	 * Runs on mTaskRunner, so getUserShelves must already have created it.
	 */
	private void openBookDetails(Book book) {
		mTaskRunner.executeAsync(() -> StoreServer.getInstance(getContext()).getBook(book.getBookId()),
				response -> {
					// Hidden first, so every branch below, including errors, closes the dialog
					// opened in onOpenDetails.
					IxtaraWaitingDialog.hide();
					if (getContext() == null) {
						return;
					}
					if (response == null) {
						Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
						return;
					}
					if (response.getResults() == null || response.getResults().isEmpty()) {
						Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
						return;
					}
					if (!(response.getResults().get(0) instanceof ResultBook)) {
						Util.showToast(getContext(), getContext().getResources().getString(R.string.error));
						return;
					}

					final ResultBook resultBook = (ResultBook) response.getResults().get(0);
					// The full ResultBook is passed through a static setter, and the intent
					// carries only the book id.
					NativeStoreActivity.setsBook(resultBook);
					Intent i = new Intent(getContext(), NativeStoreActivity.class);
					i.putExtra("book", resultBook.bookId);
					getContext().startActivity(i);
				}
		);
	}

	/**
	 * The background step removes the local database record, file, cover and widget state only for
	 * a local book. The server deletion runs in either case.
	 */
	private void deleteBook(final Book book) {
		mTaskRunner.executeAsync(() -> {
					if (book.isLocal(getContext())) {
						DatabaseManager.getInstance(getActivity()).deleteBook(book.getFileId());
						if (book.getPath() != null) {
							new File(book.getPath()).delete();
						}
						if (book.getCoverPath() != null) {
							new File(book.getCoverPath()).delete();
						}
						IxtaraWidgetProvider.forceUpdateWidget(getActivity());
					}
					return BooksServer.getInstance(getContext()).deleteBook(book.getBookId());
				},
				response -> {
					// The response is ignored. The local list, category listeners, other book
					// listeners and shelves are refreshed regardless of the outcome.
					Log.i(TAG, "deleteBook: loadBooks");
					loadBooks(true);
					EventBus.getDefault().post(new ReloadCategories());
					EventBus.getDefault().post(new BooksUpdatedEvent());
					getUserShelves();
					mSwipeRefresh.setRefreshing(true);
				});
	}

	/**
	 * Both loader ids are destroyed, so a new instance never picks up their results.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LoaderManager.getInstance(this).destroyLoader(LOAD_LOCAL_USER_BOOKS);
		LoaderManager.getInstance(this).destroyLoader(LOAD_ALL_USER_BOOKS);
	}

	/**
	 * Stopping the download is followed by a local reload, so the row loses its downloading state.
	 */
	private void showCancelDownloadDialog(final Book book) {
		AlertDialog.Builder builder;
		try {
			builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		} catch (NoSuchMethodError e) {
			builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		}
		builder.setTitle(requireActivity().getString(R.string.stop_download_dialog_title));
		builder.setMessage(requireActivity().getString(R.string.stop_download_dialog_message));
		builder.setPositiveButton(requireActivity().getString(R.string.stop_download_dialog_ok_button), (dialog, which) -> {
			DownloadService.stopDownload(getActivity(), book.getBookId());
			Log.i(TAG, "showCancelDownloadDialog: loadBooks");
			loadBooks(true);
		});
		builder.setNegativeButton(requireActivity().getString(R.string.cancel), (dialog, which) -> {
		});
		builder.show();
	}

	/**
	 * Forwards the file id and percentage, which defaults to 0, to the matching visible row. A
	 * broadcast without a request is ignored.
	 */
	private final BroadcastReceiver mDownloadServiceProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadRequest request = intent.getParcelableExtra("co.ixtara.app.download.extra.DOWNLOAD_REQUEST");
			if (request == null) return;
			int progress = intent.getIntExtra("co.ixtara.app.download.extra.DOWNLOAD_PROGRESS", 0);
			showDownloadProgress(request.getFileId(), progress);
		}
	};
	/**
	 * Each finished download reloads local books and tells category listeners to refresh.
	 */
	private final BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive: loadBooks");
			loadBooks(true);
			EventBus.getDefault().post(new ReloadCategories());
		}
	};

	/**
	 * Only rows currently attached to the RecyclerView are checked, and the first row whose file
	 * id matches is updated.
	 */
	private void showDownloadProgress(int fileId, int progress) {
		if (mRecyclerView == null) return;
		int childCount = mRecyclerView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = mRecyclerView.getChildAt(i);
			RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
			if (holder instanceof LibraryBooksViewHolder) {
				LibraryBooksViewHolder l = (LibraryBooksViewHolder) holder;
				if (l.getBook().getFileId() == fileId) {
					l.setDownloadProgress(progress);
					return;
				}
			}
		}
	}

	@NonNull
	@Override
	public Loader<List<Book>> onCreateLoader(int id, @Nullable Bundle args) {
		// Any id other than LOAD_ALL_USER_BOOKS gives a local-only loader.
		if (id == LOAD_ALL_USER_BOOKS) {
			return new UserBooksLoader(getActivity(), false);
		}
		return new UserBooksLoader(getActivity(), true);
	}

	/**
	 * Dismissing the dialog any other way finishes the activity. The logout button clears that
	 * dismiss listener first, so logging out does not also finish it.
	 */
	private void logout() {
		AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
				.setTitle(R.string.logout_dialog_title)
				.setMessage(R.string.logout_device_dialog_message)
				.create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.logout), (dialog1, which) -> {
			dialog.setOnDismissListener(null);
			preformLogout();
		});
		dialog.setOnDismissListener(dialog1 -> {
			if (isAdded()) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});
		dialog.show();
	}

	private void preformLogout() {
		if (!isAdded()) return;
		IxtaraWaitingDialog.show(getActivity());
		// Runs on mTaskRunner: server logout and then the local preferences logout; the result is
		// unused.
		mTaskRunner.executeAsync(() -> {
			LoginServer.getInstance(getContext()).logout();
			LoginSharedPreferences.getInstance(getContext()).logout(getActivity());
			return null;
		}, response -> {
			// The UI waits 3000 ms after the logout task has finished. It then registers an
			// anonymous user and restarts MainActivity.
			new Handler().postDelayed(() -> {
				IxtaraWaitingDialog.hide();
				if (!isAdded()) return;
				LoginHelper.getInstance(getContext()).registerAnonymousUser();
				Util.showToast(getActivity(), getString(R.string.logout_success));
				Intent intent = new Intent(getActivity(), MainActivity.class);
				// The current activity is finished before a fresh MainActivity starts, which
				// rebuilds the screen for the anonymous user.
				requireActivity().finish();
				startActivity(intent);
			}, 3000);
		});
	}

	/**
	 * A null list from the loader is treated as a failed session and opens the logout dialog.
	 */
	@Override
	public void onLoadFinished(@NonNull Loader<List<Book>> loader, List<Book> data) {
		mSwipeRefresh.setRefreshing(false);
		if (data == null) {
			logout();
			return;
		}
		// Both lists are replaced. The visible one then goes through the category filter,
		// downloads-only removal and the stored sort order.
		mBooks.clear();
		mAllBooks.clear();
		mAllBooks.addAll(data);
		mBooks.addAll(data);
		filterBooksByCategory();
		if (SettingsManager.getInstance(getContext()).isDownloadOnly()) {
			// The loop walks backwards so removing an index does not shift entries still to be
			// checked.
			for (int i = mBooks.size() - 1; i >= 0; i--) {
				if (!mBooks.get(i).isLocal(getContext())) {
					mBooks.remove(i);
				}
			}
		}
		Comparator<Book> comparator = new BooksComparator(mSortType);
		try {
			mBooks.sort(comparator);
		} catch (IllegalArgumentException ignored) {
		}
		mAdapter.notifyDataSetChanged();
		checkEmptyView();
		// Both loaders report here, so whichever result first contains the updated book opens it,
		// and the reset stops a second open.
		if (mUpdatedBookID != -1) {
			for (int i = 0; i < mAllBooks.size(); i++) {
				Book book = mAllBooks.get(i);
				if (book.getBookId() == mUpdatedBookID) {
					OpenBookManager.getsInstance().openBook(getContext(), null, mAllBooks.get(i));
					mUpdatedBookID = -1;
				}
			}
		}

	}

	/**
	 * Matches the parent category exactly, with a null category compared as a single space. An
	 * empty or null filter hides the category bar.
	 */
	private void filterBooksByCategory() {
		if (mCategoryFilter != null && !mCategoryFilter.isEmpty()) {
			mBooks.clear();
			for (Book book : mAllBooks) {
				String parentCategory = book.getParentCategory() == null ? " " : book.getParentCategory();
				if (parentCategory.equals(mCategoryFilter)) {
					mBooks.add(book);
				}
			}
			mCategoryFilterView.setVisibility(View.VISIBLE);
			mCategorySeparator.setVisibility(View.VISIBLE);
			// The count is taken before any downloads-only removal by the caller. For example, 3
			// matching books out of 20 show "3 / 20".
			mCategoryBooksTotalTv.setText(String.format(Locale.getDefault(), "%d / %d",
					mBooks.size(), mAllBooks.size()));
			mCategoryNameTv.setText(mCategoryFilter);
		} else if (mCategoryFilterView != null) {
			mCategoryFilterView.setVisibility(View.GONE);
			mCategorySeparator.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty string counts as no filter, as null does. The list is restored from mAllBooks
	 * without the downloads-only pass that filterBooks applies.
	 */
	private void clearCategoryFilter() {
		mCategoryFilter = "";
		mBooks.clear();
		mBooks.addAll(mAllBooks);
		mCategoryFilterView.setVisibility(View.GONE);
		mCategorySeparator.setVisibility(View.GONE);
		Collections.sort(mBooks, new BooksComparator(mSortType));
		mAdapter.notifyDataSetChanged();
		EventBus.getDefault().post(new ClearSelectedCategory());
		setTitle(getString(R.string.on_shelf));
	}

	/**
	 * Only stores the value; filterBooks or the next load applies it.
	 */
	public void setCategoryFilter(String categoryFilter) {
		this.mCategoryFilter = categoryFilter;
	}

	private void setTitle(CharSequence title) {
		requireActivity().setTitle(title);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<Book>> loader) {
	}

	/**
	 * Does nothing before onCreateView creates the adapter. The order is: all books, then
	 * category, then downloads-only, then sort.
	 */
	public void filterBooks() {
		if (mAdapter == null) {
			return;
		}
		mBooks.clear();
		mBooks.addAll(mAllBooks);
		boolean checked = SettingsManager.getInstance(getContext()).isDownloadOnly();
		filterBooksByCategory();
		if (checked) {
			for (int i = mBooks.size() - 1; i >= 0; i--) {
				if (!mBooks.get(i).isLocal(getContext())) {
					mBooks.remove(i);
				}
			}
		}
		Collections.sort(mBooks, new BooksComparator(mSortType));
		mAdapter.notifyDataSetChanged();
		checkEmptyView();
	}


	public void setCategories(String[] categories) {
		this.mCategories = categories;
	}

	/**
	 * Unregistering is wrapped, so a receiver that was never registered does not break onStop.
	 */
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
		try {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadCompleteReceiver);
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadServiceProgressReceiver);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Paired with onStop; events and download broadcasts arrive only while the fragment is
	 * started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadCompleteReceiver, new IntentFilter("co.ixtara.app.download.broadcast.DOWNLOAD_RESULT"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadServiceProgressReceiver, new IntentFilter("co.ixtara.app.download.broadcast.DOWNLOAD_PROGRESS"));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BookAddedEvent event) {
		Log.i(TAG, "onEvent: BookAddedEvent loadBooks");
		loadBooks(false);
		// Clears every sticky event on the default bus, not only this type.
		EventBus.getDefault().removeAllStickyEvents();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BooksUpdatedEvent event) {
		EventBus.getDefault().removeAllStickyEvents();
		loadBooks(false);
		getUserShelves();
	}

	/**
	 * Runs on mTaskRunner; the shelves are refetched whatever the server returns.
	 */
	private void deleteShelf(int pos) {
		mTaskRunner.executeAsync(() ->
						BooksServer.getInstance(getContext())
								.deleteShelf(pos),
				response -> getUserShelves());
	}

	void listeners() {
		mFilterButton.setOnClickListener(v -> getCategoriesFromDB());
		mSortButton.setOnClickListener(view -> {
			showSortOptions();
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				filterBooksByTitle(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				filterBooksByTitle(newText);
				return true;
			}
		});
		// Closing the search shows every book, without the downloads-only setting or the category
		// filter.
		mSearchView.setOnCloseListener(() -> {
			refreshList(false);
			return false;
		});
		// Setting the switch before attaching the listener keeps the initial state from triggering
		// a refresh.
		mShowDownloads.setChecked(mSettingsManager.isDownloadOnly());
		mShowDownloads.setOnCheckedChangeListener((buttonView, isChecked) -> {
			Log.i(TAG, "onCheckedChanged: ");
			mSettingsManager.setDownloadOnly(isChecked);
			refreshList(mSettingsManager.isDownloadOnly());
		});
		// Pull-to-refresh also starts loading notes and marks, then reruns both loaders and
		// refetches shelves.
		mSwipeRefresh.setOnRefreshListener(() -> {
			LoadNotesAndMarksService.startLoadingNotesAndMarks(getActivity());
			Log.i(TAG, "onCreateView: swipe refresh loadBooks");
			loadBooks(false);
			getUserShelves();
		});
		mDiscoverRufoof.setOnClickListener(view -> ((MainActivity) requireActivity()).goToMain());
	}

	/**
	 * The categories are read from the database on mTaskRunner. The dialog is shown through a
	 * transaction that first removes the same instance, so it can be shown again. An
	 * IllegalStateException from showing ends in a toast and a log entry.
	 */
	private void getCategoriesFromDB() {
		mTaskRunner.executeAsync(() -> DatabaseManager.getInstance(getContext()).getCategories(),
				categories -> {
					try {
						mCategories = categories;
						mCategoryFilterDialog.setCategories(mCategories)
								.show(getActivity().getSupportFragmentManager()
										.beginTransaction()
										.remove(mCategoryFilterDialog), "filter");
					} catch (IllegalStateException e) {
						if (getContext() != null) {
							Util.showToast(getContext(), getString(R.string.error));
						}
						Log.e(TAG, "getCategoriesFromDB: ", e);
					}
				});
	}

	/**
	 * Calls forceLoad on every start, so a started loader always queries again. Results are
	 * delivered only while the loader is started.
	 */
	private static class UserBooksLoader extends AsyncTaskLoader<List<Book>> {

		private final Activity mContext;
		private final boolean mLocalOnly;

		public UserBooksLoader(Activity context, boolean localOnly) {
			super(context);
			mContext = context;
			mLocalOnly = localOnly;
		}

		@Override
		protected void onStartLoading() {
			forceLoad();
		}

		@Override
		public void deliverResult(List<Book> data) {
			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		@Nullable
		@Override
		public List<Book> loadInBackground() {
			Log.i(TAG, "loadInBackground: getBooksAndUpdateDb");
			// The localOnly flag selects local or full loading, and a null return leads
			// onLoadFinished to the logout dialog.
			return UserBooksUtil.getBooksAndUpdateDb(mContext, mLocalOnly);
		}
	}

	/**
	 * The type picks the ordering: default 0 is last-read, and any unknown value also falls to
	 * last-read.
	 */
	public static class BooksComparator implements Comparator<Book> {
		static final int SORT_TYPE_LAST_ADDED = 1;
		static final int SORT_TYPE_LAST_READ = 2;
		static final int SORT_TYPE_REMAINING_TIME = 3;
		static final int SORT_TYPE_DEFAULT_SORT = 0;

		private int type = SORT_TYPE_DEFAULT_SORT;

		public BooksComparator(int type) {
			this.type = type;
		}

		public BooksComparator() {
		}

		@Override
		public int compare(Book o1, Book o2) {
			switch (type) {
				default:
				case SORT_TYPE_DEFAULT_SORT:
					return defaultSort(o1, o2);
				case SORT_TYPE_LAST_ADDED:
					return compareByAddingTime(o1, o2);
				case SORT_TYPE_LAST_READ:
					return compareByLastReadTime(o1, o2);
				case SORT_TYPE_REMAINING_TIME:
					return compareByRemainingTime(o1, o2);
			}
		}

		private int defaultSort(Book o1, Book o2) {
			return compareByLastReadTime(o1, o2);
		}

		/**
		 * Zero means no creation time. Such books come before dated ones, and dated ones go newest
		 * first: 200 vs 100 gives a negative result, so the first book leads. Ties go by title.
		 */
		private int compareByAddingTime(Book o1, Book o2) {
			int res;
			if (o1.getCreatedTimeStamp() == 0) {
				res = o2.getCreatedTimeStamp() == 0 ? o1.getTitle().compareTo(o2.getTitle()) : -1;
			} else {
				res = o2.getCreatedTimeStamp() == 0 ? 1 : Long.compare(o2.getCreatedTimeStamp(), o1.getCreatedTimeStamp());
			}
			if (res == 0) {
				res = o1.getTitle().compareTo(o2.getTitle());
			}
			return res;
		}

		/**
		 * Unopened books (0) go after opened ones, the reverse of the adding-time rule, and opened
		 * ones go most recent first. For example, 300 vs 100 gives 100 − 300 = −200, so the first
		 * book leads. Ties go by title.
		 */
		private int compareByLastReadTime(Book o1, Book o2) {
			int res;
			if (o1.getLastOpened() == 0) {
				res = o2.getLastOpened() == 0 ? o1.getTitle().compareTo(o2.getTitle()) : 1;
			} else {
				res = o2.getLastOpened() == 0 ? -1 : (o2.getLastOpened() - o1.getLastOpened());
			}
			if (res == 0) {
				res = o1.getTitle().compareTo(o2.getTitle());
			}
			return res;
		}

		/**
		 * Audio ("mp3") books come before all others. Inside each group, books go by ascending
		 * remaining value and then by title. For example, 40 vs 90 gives −50, so the 40 book comes
		 * first.
		 */
		private int compareByRemainingTime(Book o1, Book o2) {
			int res;
			if ("mp3".equals(o1.getBookFileType())) {
				if ("mp3".equals(o2.getBookFileType())) {
					res = o1.getRemaining() - o2.getRemaining();
					if (res == 0) {
						res = o1.getTitle().compareTo(o2.getTitle());
					}
				} else {
					res = -1;
				}
			} else {
				if ("mp3".equals(o2.getBookFileType())) {
					res = 1;
				} else {
					res = o1.getRemaining() - o2.getRemaining();
					if (res == 0) {
						res = o1.getTitle().compareTo(o2.getTitle());
					}
				}
			}
			return res;
		}
	}
}
