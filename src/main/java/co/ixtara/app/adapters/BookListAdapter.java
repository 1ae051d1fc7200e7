/*
 * Shows store books (ResultBook) in a RecyclerView using one of three cell layouts, with an
 * optional header layout at position 0. Callers fill the list returned by getBooks. A null entry
 * is drawn as a loading placeholder row. Each BookViewHolder binds one book: it resets visibility,
 * routes taps, loads the cover with Picasso and wires the save and read buttons. The read path
 * either opens the book through OpenBookManager or offers to fetch a newer file through
 * BooksServer and DownloadService. Save, read and update actions report back through the two
 * listener interfaces, so both listeners must be set before those buttons are used.
 */
package co.ixtara.app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.BookDetailsBottomSheet;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.books.ResultUpdatedFile;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "BookListAdapter";
    /**
     * Cell styles chosen by the caller. These are separate from the RecyclerView view types below,
     * which only tell the header apart from books.
     */
    public static final int TYPE_CELL_SMALL = 1;
    public static final int TYPE_CELL_LARGE = 2;
    public static final int TYPE_ROW_LARGE = 3;
    public static final int VIEW_TYPE_BOOK = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    private final boolean mHasHeader;
    private final int mHeaderResId;
    private final List<ResultBook> mBooks;
    private int mBookCellLayout;
    /**
     * Starts true. The adapter only stores and returns this flag for callers that page in more
     * books.
     */
    private boolean mCanLoadMore = true;
    private int type;
    private final Context mContext;
    private OnOpenBookListener mOnOpenBookListener;
    private OnSaveBookListener mOnSaveListener;

    public void setOnOpenBookListener(OnOpenBookListener onOpenBookListener) {
        mOnOpenBookListener = onOpenBookListener;
    }

    public void setOnSaveListener(OnSaveBookListener onSaveBookListener) {
        mOnSaveListener = onSaveBookListener;
    }

    public interface OnOpenBookListener {
        void onOpen();
    }

    public interface OnSaveBookListener {
        void onSave(ResultBook book);
    }
    /**
     * A headerResId of -1 means no header, so mHasHeader is false and every position maps directly
     * to a book.
     */
    public BookListAdapter(Context context, int type, int headerResId) {
        mHasHeader = headerResId != -1;
        mHeaderResId = headerResId;
        mBooks = new ArrayList<>();
        mContext = context;
        this.type = type;
        getItemView();
    }

    public BookListAdapter(Context context, int type) {
        this(context, type, -1);
    }

    /**
     * Maps type to a layout resource. The default label falls through to the large grid cell, so
     * an unknown type such as 7 gets book_grid_cell_fixed.
     */
    private void getItemView() {
        switch (type) {
            default:
            case TYPE_CELL_LARGE:
                mBookCellLayout = R.layout.book_grid_cell_fixed;
                break;
            case TYPE_CELL_SMALL:
                mBookCellLayout = R.layout.book_grid_cell_small;
                break;
            case TYPE_ROW_LARGE:
                mBookCellLayout = R.layout.book_row;
                break;
        }
    }

    /**
     * Views checked for null before use (title, subtitle, author, info, row progress, background,
     * save and read controls) exist only in some cell layouts. The cover, cover holder, progress
     * and rating views are used without checks in every bind, so each cell layout must contain
     * them.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        final DatabaseManager dbManager;
        final View root;
        final TextView bookTitleTv;
        final TextView subTitle;
        final TextView bookCoverTitleTv;
        final ImageView bookCoverImage;
        final ImageView bookCoverHolderImage;
        final View progressBar;
        final TextView bookAuthorTv;
        final RatingBar bookRating;
        final TextView bookPrice;
        final TextView bookRetailPrice;
        private final ImageView syncedBookIcon;
        private final ImageView mBackground;
        private final TextView mSaveTv;
        private final ImageView mSaveIcon;
        private final View mSaveButton;
        private final TextView mReadButton;
        final ProgressBar rowProgress;
        private final TextView infoTv;

        BookViewHolder(View v) {
            super(v);
            root = v;
            bookTitleTv = v.findViewById(R.id.book_list_titleTextView);
            subTitle = v.findViewById(R.id.sub_title);
            bookCoverTitleTv = v.findViewById(R.id.bookCoverHolderTitle);
            bookCoverImage = v.findViewById(R.id.bookCover);
            bookCoverHolderImage = v.findViewById(R.id.bookCoverHolder);
            progressBar = v.findViewById(R.id.bookCoverHolderProgress);
            bookAuthorTv = v.findViewById(R.id.book_list_authorTextView);
            infoTv = v.findViewById(R.id.info);
            bookRating = v.findViewById(R.id.ratingBar);
            bookPrice = v.findViewById(R.id.price_textView);
            bookRetailPrice = v.findViewById(R.id.price_retail_textView);
            syncedBookIcon = v.findViewById(R.id.book_human_nurator);
            mBackground = itemView.findViewById(R.id.book_background);
            mSaveTv = itemView.findViewById(R.id.save_tv);
            mSaveIcon = itemView.findViewById(R.id.save_icon);
            mSaveButton = itemView.findViewById(R.id.save);
            mReadButton = itemView.findViewById(R.id.read_btn);
            rowProgress = v.findViewById(R.id.row_progress);
            dbManager = DatabaseManager.getInstance(mContext);
        }

        /**
         * A null book marks a loading slot and shows only the row spinner. The visibility reset
         * runs first because a recycled holder may still carry the hidden state from a placeholder
         * bind.
         */
        public void bind(ResultBook book, int type) {
            if (book == null) {
                clearViewAndShowProgress();
                return;
            }
            initializeViewsVisibility(book);
            setupClickListener(book, type);
            setTitleSubtitleAndAuthor(book);
            setRatingAndCover(book);
            setupPrice(book);
            setupSaveButton(book);
            setupReadButton(book);
        }

        /**
         * Undoes what clearViewAndShowProgress hides. The cover title, spinner and holder image
         * are shown until the cover load succeeds.
         */
        private void initializeViewsVisibility(ResultBook book) {
            if (bookTitleTv != null) bookTitleTv.setVisibility(View.VISIBLE);
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            bookCoverImage.setVisibility(View.VISIBLE);
            bookCoverImage.setContentDescription(book.title);
            bookCoverHolderImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            bookRating.setVisibility(View.VISIBLE);
            if (bookAuthorTv != null) {
                bookAuthorTv.setVisibility(View.VISIBLE);
            }
            if (rowProgress != null) {
                rowProgress.setVisibility(View.GONE);
            }
            if (infoTv != null) {
                setInfo(book);
            }
        }

        /**
         * The lambda captures this bind's book and type, so a recycled holder's click always acts
         * on its latest bind. Both grid styles open a bottom sheet and the row style opens the
         * details screen.
         */
        private void setupClickListener(ResultBook book, int type) {
            root.setOnClickListener(v -> {
                if (type == TYPE_CELL_LARGE || type == TYPE_CELL_SMALL) {
                    showBookDetailsBottomSheet(book);
                } else {
                    openBookDetails(book);
                }
            });
        }

        /**
         * Casts mContext to AppCompatActivity, so grid cells need an adapter built with such an
         * activity as its context.
         */
        private void showBookDetailsBottomSheet(ResultBook book) {
            BookDetailsBottomSheet fragment = new BookDetailsBottomSheet();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            fragment.setBook(book);
            fragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "options");
        }

        /**
         * A subtitle holding the literal text "null" is shown as a single space. Only the first
         * author is displayed, and authors must be non-null for the length check.
         */
        private void setTitleSubtitleAndAuthor(ResultBook book) {
            if (bookTitleTv != null) bookTitleTv.setText(book.title);
            if (subTitle != null)
                subTitle.setText(Objects.equals(book.subTitle, "null") ? " " : book.subTitle);
            if (bookAuthorTv != null && book.authors.length > 0) {
                bookAuthorTv.setText(book.authors[0].name);
            }
        }

        /**
         * The holder image is tinted by bookId modulo the palette size, so a non-negative id gives
         * a stable colour per book. For example, with 5 colours, id 13 uses index 3.
         */
        private void setRatingAndCover(ResultBook book) {
            bookRating.setRating(book.rating);
            bookCoverTitleTv.setText(book.title);
            bookCoverHolderImage.setColorFilter(CoverUtil.sTintColors[(book.bookId) % CoverUtil.sTintColors.length]);

            String imageUrl = CoverUtil.getCoverUrl(book);
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            bookCoverHolderImage.setVisibility(View.VISIBLE);

            // The icon shows only for the "sync" and "mp3" file types. fileType must be non-null
            // here.
            if (syncedBookIcon != null) {
                syncedBookIcon.setVisibility(book.fileType.equals("sync") || book.fileType.equals("mp3") ? View.VISIBLE : View.GONE);
            }

            // With no URL, the tinted holder, cover title and spinner stay visible as the cover.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                loadCoverImages(imageUrl);
            }
        }

        /**
         * The cover gets a RounderTransformer built with the med_grey colour and the cover radius
         * dimension.
         */
        private void loadCoverImages(String imageUrl) {
            Picasso.get()
                    .load(imageUrl)
                    .transform(new RounderTransformer(ContextCompat.getColor(mContext, R.color.med_grey),
                            (int) mContext.getResources().getDimension(R.dimen.main_books_cover_radius)))
                    .into(bookCoverImage, new Callback() {
                        // On success the real cover covers the placeholder, so the title, spinner
                        // and tinted holder are hidden.
                        @Override
                        public void onSuccess() {
                            bookCoverTitleTv.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            bookCoverHolderImage.setVisibility(View.INVISIBLE);
                        }

                        // On failure only the spinner hides, leaving the tinted holder with the
                        // title as a fallback cover.
                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });

            // Only layouts with a background view get a second load of the same URL, blurred with
            // radius 100.
            if (mBackground != null) {
                Picasso.get()
                        .load(imageUrl)
                        .transform(new BlurTransformation(mContext, 100))
                        .into(mBackground);
            }
        }

        private void setupPrice(ResultBook book) {
        }

        /**
         * The icon and text are set from the database on every bind, because recycled holders may
         * show another book's state.
         */
        private void setupSaveButton(ResultBook book) {
            if (mSaveButton != null) {
                mSaveButton.setOnClickListener(v -> handleSaveButtonClick(book));
                setSaveButtonState(book);
            }
        }

        /**
         * Anonymous users are sent to the account screen and nothing is saved. Otherwise the icon
         * and text are flipped to the opposite of the current stored state. onSave receives the
         * book in both branches, so the listener must handle both adding and removing.
         */
        private void handleSaveButtonClick(ResultBook book) {
            LoginSharedPreferences sharedPreferences = LoginSharedPreferences.getInstance(mContext);
            if (sharedPreferences.isAnonymous()) {
                startAccountActivityWithType();
                return;
            }

            if (!DatabaseManager.getInstance(mContext).isBookExist(book.bookId)) {
                mSaveIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_saved));
                mSaveTv.setText(mContext.getResources().getString(R.string.saved));
                mOnSaveListener.onSave(book);
            } else {
                mSaveIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_save));
                mSaveTv.setText(mContext.getString(R.string.save));
                mOnSaveListener.onSave(book);
            }
        }

        /**
         * Reads the stored state through isBookExist and shows the saved or save icon and text to
         * match.
         */
        private void setSaveButtonState(ResultBook book) {
            if (DatabaseManager.getInstance(mContext).isBookExist(book.bookId)) {
                mSaveIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_saved));
                mSaveTv.setText(mContext.getString(R.string.saved));
            } else {
                mSaveIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_save));
                mSaveTv.setText(mContext.getString(R.string.save));
            }
        }

        private void setupReadButton(ResultBook book) {
            if (mReadButton != null) {
                mReadButton.setOnClickListener(v -> handleReadButtonClick(book));
            }
        }

        /**
         * A book missing from the user's books opens from the store record. An owned book goes
         * through the file-version check.
         */
        private void handleReadButtonClick(ResultBook book) {
            Book userBook = checkIfBookInUserBooks(book);
            if (userBook == null) {
                OpenBookManager.getsInstance().openBook(mContext, book, null);
                mOnOpenBookListener.onOpen();
            } else {
                handleUserBookExistence(userBook);
            }
        }

        /**
         * A latestFileId of 0, or one equal to fileId, means no newer file is recorded, so the
         * owned copy opens directly. For example, fileId 5 with latestFileId 7 shows the update
         * dialog.
         */
        private void handleUserBookExistence(Book userBook) {
            if (userBook.getLatestFileId() == 0 || userBook.getLatestFileId() == userBook.getFileId()) {
                OpenBookManager.getsInstance().openBook(mContext, null, userBook);
                mOnOpenBookListener.onOpen();
            } else {
                showUpdateBookDialog(userBook);
            }
        }

        /**
         * Yes starts the update and calls onOpen at once, without waiting for the download. No
         * opens the copy already stored.
         */
        private void showUpdateBookDialog(Book userBook) {
            new AlertDialog.Builder(mContext, R.style.AlertDialogCustom)
                    .setTitle(mContext.getString(R.string.download_book))
                    .setMessage(mContext.getString(R.string.update_book_message))
                    .setPositiveButton(
                            mContext.getString(R.string.yes),
                            (dialog, which) -> {
                                updateBook(userBook);
                                mOnOpenBookListener.onOpen();
                            })
                    .setNegativeButton(
                            mContext.getString(R.string.no),
                            (dialog, which) -> {
                                OpenBookManager.getsInstance().openBook(mContext, null, userBook);
                                mOnOpenBookListener.onOpen();
                            })
                    .show();
        }

        /**
         * Opens AccountActivity with the extra "type" set to 0.
         */
        private void startAccountActivityWithType() {
            Intent intent = new Intent(mContext, AccountActivity.class);
            intent.putExtra("type", 0);
            mContext.startActivity(intent);
        }

        /**
         * The page label depends on the last two digits of the page count. For 211, k is 11 and
         * R.string.page is used. For 205, k is 5 and R.string.pages is used. For 300, k is 0 and
         * R.string.page is used. mp3 books and zero pages leave the text empty before the reading
         * time is added.
         */
        private void setInfo(ResultBook book) {
            if (!book.fileType.equals("mp3")) {
                if (book.numberOfPages != 0) {
                    int k = book.numberOfPages % 100;
                    this.infoTv.setText(String.format("%s %s", book.numberOfPages,
                            k > 10 || k == 0 ? mContext.getString(R.string.page) : mContext.getString(R.string.pages)));
                } else {
                    this.infoTv.setText("");
                }
            } else {
                this.infoTv.setText("");
            }
            setReadingTime(book);
        }

        /**
         * A reading time that is null, "null" or empty adds nothing. Otherwise it is appended
         * after a "|" separator, but only when numberOfPages is nonzero.
         */
        private void setReadingTime(ResultBook book) {
            if (book.readingTime != null && !book.readingTime.equals("null") && !book.readingTime.isEmpty()) {
                if (book.numberOfPages != 0) {
                    this.infoTv.append("|");
                }
                this.infoTv.append(book.readingTime);
            }
        }

        /**
         * An active subscription wins over the price. Expiry is compared with the current epoch
         * second, and an expiry of 0 or below counts as none. For example, an expiry of 1000 with
         * now at 999 shows free plus the book price, then returns.
         */
        private void setPrice(ResultBook book) {
            bookPrice.setVisibility(View.VISIBLE);
            bookRetailPrice.setVisibility(View.VISIBLE);
            if (book.subscriptions != null) {
                long currentTimeStamp = Instant.now().getEpochSecond();
                for (int i = 0; i < book.subscriptions.length; i++) {
                    long expiryTimeStamp = book.subscriptions[i].getExpiry_date();
                    if (expiryTimeStamp > 0 && currentTimeStamp <= expiryTimeStamp) {
                        bookPrice.setText(mContext.getResources().getString(R.string.free));
                        bookPrice.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_green));
                        bookRetailPrice.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", book.price));
                        return;
                    }
                }
            }
            // The retail price shows only when it is above the selling price.
            if (book.price >= book.retailPrice) {
                bookRetailPrice.setVisibility(View.GONE);
            } else {
                bookRetailPrice.setVisibility(View.VISIBLE);
            }
            // A price of 0 shows the free text in green and hides the retail price.
            if (book.price == 0) {
                bookPrice.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_green));
                bookRetailPrice.setVisibility(View.GONE);
                bookPrice.setText(mContext.getString(R.string.free));
                bookPrice.setText(mContext.getResources().getString(R.string.free));
            } else {
                String priceHtml = "<font color=#9A181B size=16>" + book.price + "</font>" +
                        "<font color=#808080 size=8> ر.س </font> ";
                bookPrice.setText(HtmlCompat.fromHtml(priceHtml, HtmlCompat.FROM_HTML_MODE_LEGACY));
                bookRetailPrice.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", book.retailPrice));
            }
        }

        /**
         * Hides the content views and shows the row spinner if the layout has one. The next
         * non-null bind reverses this.
         */
        private void clearViewAndShowProgress() {
            if (rowProgress != null) {
                rowProgress.setVisibility(View.VISIBLE);
            }
            if (bookTitleTv != null) bookTitleTv.setVisibility(View.INVISIBLE);
            bookCoverTitleTv.setVisibility(View.INVISIBLE);
            bookCoverImage.setVisibility(View.INVISIBLE);
            bookCoverHolderImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            if (bookAuthorTv != null) bookAuthorTv.setVisibility(View.INVISIBLE);
            bookRating.setVisibility(View.INVISIBLE);
        }

        /**
         * Does a linear search by bookId and returns the first match. A null list from
         * UserBooksUtil is treated as no match.
         */
        private Book checkIfBookInUserBooks(ResultBook book) {
            List<Book> userBooks = UserBooksUtil.getBooksAndUpdateDb(mContext, false);
            if (userBooks == null) return null;
            for (Book userBook : userBooks) {
                if (userBook.getBookId() == book.bookId) {
                    return userBook;
                }
            }
            return null;
        }

        /**
         * Only the two known activity types are handled. With any other context the tap does
         * nothing. The book is handed to NativeStoreActivity through its static setter before
         * launch, and its id is passed as the "book" extra.
         */
        private void openBookDetails(ResultBook book) {
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).goToBookDetails(book);
            }
            
            if (mContext instanceof NativeStoreActivity) {
                NativeStoreActivity.setsBook(book);
                Intent intent = new Intent(mContext, NativeStoreActivity.class);
                intent.putExtra("book", book.bookId);
                mContext.startActivity(intent);
            }
        }

        /**
         * The ids are read before the async call. The first lambda asks the server for the file
         * update, and the second lambda handles the response.
         */
        private void updateBook(Book userBook) {
            int bookId = userBook.getBookId();
            int latestFileId = userBook.getLatestFileId();
            new TaskRunner().executeAsync(() -> {
                        BooksServer booksServer = BooksServer.getInstance(mContext);
                        return booksServer.updateBook(bookId, latestFileId);
                    },
                    (response) -> {
                        if (mContext == null) return;
                        if (response == null) {
                            Util.showToast(mContext, mContext.getResources().getString(R.string.error));
                            return;
                        }

                        // Status code 10 is reported as "book not found". Any other non-null
                        // response with results is read as holding an updated file in its first result.
                        if (response.getStatus().getCode() == 10) {
                            Util.showToast(mContext, mContext.getResources().getString(R.string.book_not_found_error));
                            return;
                        }

                        // A response with no results shows the generic error toast.
                        if (response.getResults().isEmpty()) {
                            Util.showToast(mContext, mContext.getResources().getString(R.string.error));
                            return;
                        }

                        // Uses the URL of the first result as the new path and saves it in the
                        // database. The download then starts with that same URL as its body URL.
                        userBook.setPath(((ResultUpdatedFile) response.getResults().get(0)).url);
                        DatabaseManager.getInstance(mContext).updateBook(userBook);
                        String url = userBook.getPath();
                        DownloadRequest downloadRequest = new DownloadRequest(userBook);
                        downloadRequest.setBodyUrl(url);
                        DownloadService.startDownload(mContext, downloadRequest);
                    });
        }
    }

    /**
     * The value is stored for canLoadMore to return.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        this.mCanLoadMore = canLoadMore;
    }

    /**
     * Returns the adapter's own list, not a copy. Callers that change it must notify the adapter
     * themselves.
     */
    public List<ResultBook> getBooks() {
        return mBooks;
    }

    /**
     * The header gets an anonymous ViewHolder subclass, because RecyclerView.ViewHolder is
     * abstract. Every other view type inflates mBookCellLayout into a BookViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mHeaderResId, parent, false)) {
            };
        }
        return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(mBookCellLayout, null, true));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header, when set, takes position 0, so the books start one position later.
        if (mHasHeader && position == 0) return;
        ((BookViewHolder) holder).bind(mBooks.get(mHasHeader ? position - 1 : position), type);
    }

    /**
     * Adds one slot for the header. For example, 10 books with a header give 11 items.
     */
    @Override
    public int getItemCount() {
        return mBooks.size() + (mHasHeader ? 1 : 0);
    }

    /**
     * Reports the flag last set by setCanLoadMore, or true if it was never set.
     */
    public boolean canLoadMore() {
        return mCanLoadMore;
    }

    /**
     * Only position 0 can be the header, and only when one was configured.
     */
    @Override
    public int getItemViewType(int position) {
        return mHasHeader && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_BOOK;
    }

    public void setType(int type) {
        // Only layouts inflated after this call change. Every book position reports VIEW_TYPE_BOOK,
        // so holders already inflated with the old layout can still be reused.
        this.type = type;
        getItemView();
    }

}
