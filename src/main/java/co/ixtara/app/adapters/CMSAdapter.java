/*
 * Renders a store home feed in a RecyclerView, with one row per ResultCMS entry chosen by that
 * entry's type string: banner lists, book collections, the user's own books, single featured books
 * and authors. getItemViewType maps the type string to a view-type constant, onCreateViewHolder
 * inflates the matching layout for that constant, and onBindViewHolder casts the holder back and
 * hands it the entry's data. Callers fill the live lists returned by getList and getUserBooks and
 * then notify the adapter. The save and open-shelves listeners are called directly by the rows, so
 * they must be set before users can tap. Book rows also implement download-progress hooks and can
 * fetch and download a newer file for a book the user already has.
 */
package co.ixtara.app.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultUpdatedFile;
import co.ixtara.app.server.data.store.ResultAuthor;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultCMS;
import co.ixtara.app.server.data.store.ResultCMSAuthor;
import co.ixtara.app.server.data.store.ResultCMSBook;
import co.ixtara.app.server.data.store.ResultCollection;
import co.ixtara.app.server.data.store.ResultStoreBanner;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.util.Util;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class CMSAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type constants returned by getItemViewType; EMPTY_VIEW covers every type string the
     * switch does not know.
     */
    private static final int TYPE_USER_BOOKS = 0;
    private static final int TYPE_BANNER = 1;
    private static final int TYPE_COLLECTION = 2;
    private static final int TYPE_BOOK = 3;
    private static final int TYPE_AUTHOR = 4;
    private static final int EMPTY_VIEW = 99;
    /**
     * Formats argument 1 as a float with two decimals, then a fixed currency suffix; for example
     * 12.5 becomes "12.50" plus the suffix, using the default locale's digits.
     */
    private static final String RIYAL_FORMAT = "%1$1.2f ر.س";
    private final Context mContext;

    /**
     * Feed entries in display order; the adapter position indexes straight into this list, both
     * for the view type and for the data bound.
     */
    private final ArrayList<ResultCMS> mList;

    /**
     * The user's local books, shared by every row: the user-books row lists them, and book rows
     * search them to decide whether to open the store copy or the local one.
     */
    private final ArrayList<Book> mUserBooks;
    private OnSaveBookListener mOnSaveListener;
    private OnOpenShelvesListener mOnOpenShelvesListener;

    public interface OnSaveBookListener {
        void onSave(ResultBook book);
    }

    public interface OnOpenShelvesListener {
        void onOpen();
    }

    public void setOnSaveListener(OnSaveBookListener listener) {
        mOnSaveListener = listener;
    }

    public void setOnOpenShelvesListener(OnOpenShelvesListener listener) {
        mOnOpenShelvesListener = listener;
    }

    /**
     * Returns the live list, not a copy, so after changing it callers must call a notify method.
     */
    public List<ResultCMS> getList() {
        return this.mList;
    }

    /**
     * Also the live list; book rows read it on each read-button tap, so changes show up without
     * rebinding those rows.
     */
    public List<Book> getUserBooks() {
        return this.mUserBooks;
    }

    public CMSAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<>();
        mUserBooks = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType only ever comes from getItemViewType. Any value not matched here, EMPTY_VIEW
        // included, gets the header layout with a holder that binds nothing.
        switch (viewType){
            case TYPE_USER_BOOKS:
                return new UserBooksViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.continue_reading_row, parent,false));
            case TYPE_BANNER:
                return new BannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cms_banner_item, parent,false));
            case TYPE_COLLECTION:
                return new CollectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_row, parent,false));
            case TYPE_BOOK:
                return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.book_cms_item, parent,false));
            case TYPE_AUTHOR:
                return new AuthorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.author_cms_item, parent,false));
            default:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_cms_item, parent,false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Switches on the same strings as getItemViewType, so each cast matches the holder created
        // for this position. Banners get the whole results array and the user-books row reads
        // mUserBooks instead of entry data; an unknown type binds nothing.
        switch (mList.get(position).getType()){
            case "banners":
                ((BannerViewHolder) holder).bind(mList.get(position).getResults());
                break;
            case "collection":
                ((CollectionViewHolder) holder).bind(mList.get(position).getResult());
                break;
            case "userBooks":
                ((UserBooksViewHolder) holder).bind();
                break;
            case "book":
                ((BookViewHolder) holder).bind(mList.get(position).getResult());
                break;
            case "author":
                ((AuthorViewHolder) holder).bind(mList.get(position).getResult());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with onBindViewHolder. The match is exact and case-sensitive, so
        // "Book" gives EMPTY_VIEW.
        switch (mList.get(position).getType()){
            case "banners":
                return TYPE_BANNER;
            case "collection":
                return TYPE_COLLECTION;
            case "userBooks":
                return TYPE_USER_BOOKS;
            case "book":
                return TYPE_BOOK;
            case "author":
                return TYPE_AUTHOR;
            default:
                return EMPTY_VIEW;
        }
    }

    /**
     * Placeholder holder for unknown entry types; it holds no views to fill.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Row holding a nested vertical list of banners. A new BannerAdapterCMS is attached on every
     * bind.
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {

        RecyclerView bannersRv;

        public BannerViewHolder(View itemView) {
            super(itemView);

            bannersRv = itemView.findViewById(R.id.banners_rv);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManager.setSmoothScrollbarEnabled(true);
            // Reverse layout on a vertical list lays items out from the bottom, so the first
            // banner ends up lowest.
            layoutManager.setReverseLayout(true);

            // getDimension returns pixels as a float, truncated here to a whole pixel count for
            // the spacing decoration.
            int paddingPixels = (int) mContext.getResources().getDimension(R.dimen.item_padding_10);
            RecycleViewPadding padding = new RecycleViewPadding(paddingPixels);
            bannersRv.addItemDecoration(padding);
            bannersRv.setLayoutManager(layoutManager);
            bannersRv.setNestedScrollingEnabled(true);
        }

        /**
         * Copies the generic Result array into a typed array. Every element must be a
         * ResultStoreBanner or the cast throws; an empty array gives an empty banner list.
         */
        void bind(Result[] results) {
            ResultStoreBanner[] resultStoreBannersWitType = new ResultStoreBanner[results.length];
            for (int i = 0; i < results.length; i++) {
                resultStoreBannersWitType[i] = (ResultStoreBanner) results[i];
            }
            BannerAdapterCMS bannerAdapterCMS = new BannerAdapterCMS(resultStoreBannersWitType, mContext);
            bannersRv.setAdapter(bannerAdapterCMS);
        }

    }

    /**
     * Row showing one collection as a horizontal strip of books. Its BookListAdapter is created
     * once per holder and refilled on each bind.
     */
    public class CollectionViewHolder extends RecyclerView.ViewHolder {

        final RecyclerView books;
        final TextView title;
        final View header;
        final BookListAdapter adapter;

        CollectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.collection_title);
            header = itemView.findViewById(R.id.collection_header);
            books = itemView.findViewById(R.id.collection_books_rv);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            layoutManager.setSmoothScrollbarEnabled(false);
            // Horizontal with reverse layout, so the first book sits at the right edge and the
            // strip scrolls toward the left.
            layoutManager.setReverseLayout(true);

            adapter = new BookListAdapter(mContext, 2);
            int paddingPixels = (int) mContext.getResources().getDimension(R.dimen.item_padding_5);
            RecycleViewPadding padding = new RecycleViewPadding(paddingPixels);
            books.addItemDecoration(padding);
            books.setLayoutManager(layoutManager);
            books.setNestedScrollingEnabled(false);
            books.setAdapter(adapter);

        }

        public void bind(Result result) {
            // A result that is not a ResultCollection is ignored, and the row keeps the title,
            // books and header action from its previous bind.
            if(!(result instanceof ResultCollection)){
                return;
            }
            ResultCollection resultCollection = (ResultCollection) result;
            title.setText(resultCollection.collectionName);
            // Replaced on every bind so the tap uses this collection. The new BookListFragment
            // gets the books already loaded, plus browse type, query, sort, order and name when a
            // query exists. mContext must be a MainActivity or the cast throws.
            header.setOnClickListener(v -> {
                BookListFragment bookListFragment = new BookListFragment();
                if (resultCollection.collectionQuery != null) {
                    bookListFragment.setBrowseValues(resultCollection.collectionQuery.getType(), resultCollection.collectionQuery.getQuery(), resultCollection.collectionQuery.getSort(), resultCollection.collectionQuery.getSort_order(), resultCollection.collectionName);
                }
                bookListFragment.setBooks(resultCollection.books);
                ((MainActivity) mContext).goToBookList(bookListFragment);
            });
            // Clearing and refilling the adapter's own list, then notifyDataSetChanged, reuses the
            // adapter instead of building a new one per bind.
            adapter.getBooks().clear();
            adapter.getBooks().addAll(Arrays.asList(resultCollection.books));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * "Continue reading" row that lists mUserBooks in a horizontal strip and hides itself when
     * there are none.
     */
    public class UserBooksViewHolder extends RecyclerView.ViewHolder {

        private final View mItemView;
        ContinueReadingAdapter adapter;
        public final RecyclerView books;

        UserBooksViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            books = itemView.findViewById(R.id.saved_books_rv);
            View header = itemView.findViewById(R.id.collection_header);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            layoutManager.setSmoothScrollbarEnabled(false);
            layoutManager.setReverseLayout(true);

            adapter = new ContinueReadingAdapter(mContext);
            int paddingPixels = (int) mContext.getResources().getDimension(R.dimen.item_padding_5);
            RecycleViewPadding padding = new RecycleViewPadding(paddingPixels);
            books.addItemDecoration(padding);
            books.setLayoutManager(layoutManager);
            books.setNestedScrollingEnabled(false);
            books.setAdapter(adapter);


            // A tap on the header only forwards to the open-shelves listener, which must already
            // be set.
            header.setOnClickListener(v -> {
                mOnOpenShelvesListener.onOpen();
            });
        }

        /**
         * Clears first so the row never keeps books from an earlier bind. With no user books, the
         * whole row view is set GONE instead of showing an empty strip.
         */
        public void bind() {
            adapter.getBooks().clear();
            if(mUserBooks == null || mUserBooks.isEmpty()){
                mItemView.setVisibility(View.GONE);
            }else {
                mItemView.setVisibility(View.VISIBLE);
                adapter.getBooks().addAll(mUserBooks);
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Declares the hooks a download-progress owner can call on a row: set progress, mark it
     * complete, read the book id it shows, and build a Book for a downloaded file path.
     */
    public abstract static class DownloadableBooksViewHolder extends RecyclerView.ViewHolder {
        protected DownloadableBooksViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void setDownloadProgress(int progress);

        public abstract void completeDownload();

        public abstract int getBookId();

        public abstract Book getBook(String filePath);
    }

    /**
     * Row for one featured store book: cover, blurred background, rating, info line, and read and
     * save buttons, plus the download hooks.
     */
    public class BookViewHolder extends DownloadableBooksViewHolder {

        private final TextView title, author;
        private final ImageView cover;
        private final ProgressBar progressBar;
        private final ImageView bookCoverHolderImage;
        private final TextView bookCoverTitleTv;
        private final ProgressBar downloadProgressBar;
        private final TextView mReadButton;
        private final ImageView mBackground;
        private final RatingBar mRatingBar;
        private final ImageView mSaveIcon;
        private final TextView bookRetailPrice;
        private final TextView bookPrice;
        private final View mSaveButton;
        private final TextView mSaveTv;
        private final TextView mInfo;
        private final ImageView mHumanNarrator;
        /**
         * Set on each bind; getBookId and getBook read it, so they are only valid after the row
         * has been bound.
         */
        private ResultBook resultBook;
        /**
         * Kept in a field because Picasso holds Target objects weakly; this also lets the next
         * bind cancel the previous cover load.
         */
        private Target coverTarget;

        @SuppressLint("SetTextI18n")
        BookViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.author = itemView.findViewById(R.id.author);
            this.cover = itemView.findViewById(R.id.bookCover);

            this.bookCoverTitleTv = itemView.findViewById(R.id.bookCoverHolderTitle);
            this.progressBar = itemView.findViewById(R.id.bookCoverHolderProgress);
            this.bookCoverHolderImage = itemView.findViewById(R.id.bookCoverHolder);
            this.downloadProgressBar = itemView.findViewById(R.id.book_download_progress);
            this.mReadButton = itemView.findViewById(R.id.read_btn);
            this.mBackground = itemView.findViewById(R.id.book_background);
            this.mRatingBar = itemView.findViewById(R.id.ratingBar);
            this.mInfo = itemView.findViewById(R.id.info);
            this.mSaveTv = itemView.findViewById(R.id.save_tv);
            this.mSaveIcon = itemView.findViewById(R.id.save_icon);
            this.mSaveButton = itemView.findViewById(R.id.save);
            this.mHumanNarrator = itemView.findViewById(R.id.book_human_nurator);
            this.bookPrice = itemView.findViewById(R.id.price_textView);
            this.bookRetailPrice = itemView.findViewById(R.id.price_retail_textView);
        }

        @SuppressLint("SetTextI18n")
        public void bind(Result result){

            ResultCMSBook resultCMSBook = (ResultCMSBook) result;

            resultBook = resultCMSBook.book;
            setTitleAndAuthor(resultBook);
            setHumanNarratorVisibility(resultBook);
            setPriceIfJarir(resultBook);
            setInfoText(resultBook);
            setRatingAndCover(resultBook);
            setOnClickListener(resultBook);
            setReadButtonClickListener(resultBook);
            setSaveButtonClickListener(resultBook);
        }

        private void setTitleAndAuthor(ResultBook resultBook) {
            title.setText(resultBook.title);
            // Only the first author is shown. With no authors, the author text is cleared.
            if (resultBook.authors.length > 0) {
                author.setText(resultBook.authors[0].name);
            } else {
                author.setText("");
            }
        }

        private void setHumanNarratorVisibility(ResultBook resultBook) {
            // The narrator icon is hidden only for "epub"; any other file type shows it. fileType
            // must be non-null for equals.
            mHumanNarrator.setVisibility(resultBook.fileType.equals("epub") ? View.GONE : View.VISIBLE);
        }

        @SuppressLint("SetTextI18n")
        private void setPriceIfJarir(ResultBook resultBook) {
        }

        @SuppressLint("SetTextI18n")
        private void setInfoText(ResultBook resultBook) {
            // mp3 books show no page count. Otherwise the line becomes "<pages> <word> | ", and a
            // zero page count leaves it empty, so the reading time may end up shown alone.
            if (!resultBook.fileType.equals("mp3")) {
                if (resultBook.numberOfPages != 0) {
                    // Only the last two digits pick the word: 215 gives 15, above 10, so
                    // R.string.page; 203 gives 3, so R.string.pages; 300 gives 0, so page; 110
                    // gives exactly 10, so pages.
                    float pageNumbers = resultBook.numberOfPages % 100;
                    this.mInfo.setText(String.format("%s %s", resultBook.numberOfPages,
                            (pageNumbers > 10 || pageNumbers == 0) ? mContext.getString(R.string.page) :
                                    mContext.getString(R.string.pages)));
                    this.mInfo.append(" | ");
                } else {
                    this.mInfo.setText("");
                }
            } else {
                this.mInfo.setText("");
            }
            // The literal text "null" counts as missing, as does an empty string. readingTime
            // itself must be non-null.
            if (!resultBook.readingTime.equals("null") && !resultBook.readingTime.isEmpty()) {
                this.mInfo.append(resultBook.readingTime);
            }
        }

        private void setRatingAndCover(ResultBook resultBook) {
            // Holders are recycled, so both the old cover target and the old background request
            // are cancelled. Otherwise an earlier book's image could land on this row after
            // scrolling.
            mRatingBar.setRating(resultBook.rating);
            if (coverTarget != null) {
                Picasso.get().cancelRequest(coverTarget);
            }
            Picasso.get().cancelRequest(mBackground);
            cover.setImageDrawable(null);
            mBackground.setImageDrawable(null);
            // The placeholder title, spinner and image are shown again for the new book. They stay
            // up if the cover URL is null or empty.
            bookCoverTitleTv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            bookCoverHolderImage.setVisibility(View.VISIBLE);
            String coverUrl = CoverUtil.getCoverUrl(resultBook);
            if (coverUrl != null && !coverUrl.isEmpty()) {
                loadCoverImages(coverUrl);
            }
        }

        private void loadCoverImages(String coverUrl) {
            // Only a loaded bitmap hides the placeholder. A failure just logs the URL, so the
            // placeholder stays visible.
            coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    if(bitmap == null) return;
                    cover.setImageBitmap(bitmap);
                    bookCoverTitleTv.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    bookCoverHolderImage.setVisibility(View.GONE);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    Log.e("ERROR", "error loading: " + coverUrl);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    Log.d("Picasso target", "onPrepareLoad");
                }
            };
            // The same URL is loaded twice: a rounded copy with a grey colour and the dimen radius
            // into the cover target, and a blurred copy (radius 100) straight into the background
            // view. Picasso tracks that view for cancelRequest.
            int radius = (int) mContext.getResources().getDimension(R.dimen.main_books_cover_radius);
            Picasso.get().load(coverUrl).transform(new RounderTransformer(ContextCompat.getColor(mContext, R.color.med_grey), radius)).into(coverTarget);
            Picasso.get().load(coverUrl).transform(new BlurTransformation(mContext, 100)).into(mBackground);
        }

        private void setOnClickListener(ResultBook resultBook) {
            itemView.setOnClickListener(v -> {
                // Only a MainActivity context opens book details; in any other context the tap
                // does nothing.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).goToBookDetails(resultBook);
                }
            });
        }

        private void setReadButtonClickListener(ResultBook resultBook) {
            mReadButton.setOnClickListener(v -> {
                // A book not among the user's books opens from the store data; a local copy goes
                // through the update check.
                Book foundBook = checkIfBookInUserBooks(resultBook);
                if (foundBook == null) {
                    OpenBookManager.getsInstance().openBook(mContext, resultBook, null);
                } else {
                    handleUserBookExistence(foundBook);
                }
            });
        }

        private void handleUserBookExistence(Book foundBook) {
            // A latest file id of 0 means no newer file is known. For example, fileId 5 and
            // latestFileId 7 show the update dialog, while latestFileId 0 or 5 opens the local
            // copy.
            if (foundBook.getLatestFileId() != 0 && foundBook.getLatestFileId() != foundBook.getFileId()) {
                showUpdateBookDialog(foundBook);
            } else {
                OpenBookManager.getsInstance().openBook(mContext, null, foundBook);
            }
        }

        private void showUpdateBookDialog(Book foundBook) {
            // Yes starts updateBook, which fetches and downloads the newer file. No opens the copy
            // already on the device.
            new AlertDialog.Builder(mContext, R.style.AlertDialogCustom)
                    .setTitle(mContext.getString(R.string.download_book))
                    .setMessage(mContext.getString(R.string.update_book_message))
                    .setPositiveButton(mContext.getString(R.string.yes), (dialog, which) -> updateBook(foundBook))
                    .setNegativeButton(mContext.getString(R.string.no), (dialog, which) ->
                            OpenBookManager.getsInstance().openBook(mContext, null, foundBook)).show();
        }

        @SuppressLint("SetTextI18n")
        private void setSaveButtonClickListener(ResultBook resultBook) {
            mSaveButton.setOnClickListener(v -> handleSaveButtonClick(resultBook));
        }

        @SuppressLint("SetTextI18n")
        private void handleSaveButtonClick(ResultBook resultBook) {
            // Anonymous users are sent to AccountActivity instead of saving.
            if (LoginSharedPreferences.getInstance(mContext).isAnonymous()) {
                startAccountActivityWithType();
                return;
            }
            // The icon and label flip from the database state read before the listener runs: a
            // book not yet stored shows "saved", a stored one shows "save". Both branches hand the
            // book to the save listener.
            DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
            if (!dbManager.isBookExist(resultBook.bookId)) {
                mSaveIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_saved));
                mSaveTv.setText(mContext.getResources().getString(R.string.saved));
                mOnSaveListener.onSave(resultBook);
            } else {
                mSaveIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_save));
                mSaveTv.setText(mContext.getString(R.string.save));
                mOnSaveListener.onSave(resultBook);
            }
        }

        private void startAccountActivityWithType() {
            Intent startAccount = new Intent(mContext, AccountActivity.class);
            // The "type" extra is always 0 here; AccountActivity reads it.
            startAccount.putExtra("type", 0);
            mContext.startActivity(startAccount);
        }

        @SuppressLint("SetTextI18n")
        private void
        setPrice(ResultBook resultBook) {
            bookPrice.setVisibility(View.VISIBLE);
            bookRetailPrice.setVisibility(View.VISIBLE);
            if (resultBook.subscriptions != null) {
                for (int i = 0; i < resultBook.subscriptions.length; i++) {
                    if (resultBook.subscriptions[i].getExpiry_date() > 0) {

                        bookPrice.setText(mContext.getResources().getString(R.string.free));
                        bookPrice.append(" ");
                        bookPrice.append(mContext.getResources().getString(R.string.to));
                        bookPrice.append(" ");
                        bookPrice.append(convertTime(resultBook.subscriptions[i].getExpiry_date()));

                        bookPrice.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_green));
                        bookRetailPrice.setText(String.format(Locale.getDefault(), RIYAL_FORMAT, resultBook.price));
                        return;
                    }
                }
            }

            if (resultBook.price >= resultBook.retailPrice) {
                bookRetailPrice.setVisibility(View.INVISIBLE);
            } else {
                bookRetailPrice.setVisibility(View.VISIBLE);
            }
            // A zero price shows "free" in green and forces the retail line visible, even when
            // retailPrice is not above 0.
            if (resultBook.price == 0) {
                bookPrice.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_green));
                bookRetailPrice.setVisibility(View.VISIBLE);
                bookPrice.setText(mContext.getString(R.string.free));
                bookPrice.setText(mContext.getResources().getString(R.string.free));
                bookRetailPrice.setText(String.format(Locale.getDefault(), RIYAL_FORMAT, resultBook.retailPrice));
            } else {
                // Nonzero prices are built as legacy HTML so the number and currency suffix get
                // separate font colours.
                String priceValue = "<font color=#9A181B size=16>" + resultBook.price + "</font><font color=#808080 size=8> ر.س </font> ";
                bookPrice.setText(HtmlCompat.fromHtml(priceValue, HtmlCompat.FROM_HTML_MODE_LEGACY));
                bookRetailPrice.setText(String.format(Locale.getDefault(), RIYAL_FORMAT, resultBook.retailPrice));
            }
        }


        /**
         * The expiry is taken as seconds since the epoch; multiplying by 1000 gives the
         * milliseconds Date expects. It is shown as year/month/day in the default locale.
         */
        public String convertTime(long expiry_date) {
            Date date = new Date((long) expiry_date * 1000);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            return simpleDateFormat.format(date);
        }

        /**
         * Asks BooksServer off the main thread for the book's latest file. The callback stops with
         * a toast on a null result, on status code 10 (book-not-found message) or on no results.
         * Otherwise the first result's URL becomes the book's path, is written to the database,
         * and a download of that URL starts.
         */
        private void updateBook(Book mBook) {
            int bookId = mBook.getBookId();
            int fileId = mBook.getLatestFileId();
            new TaskRunner()
                    .executeAsync(() -> BooksServer.getInstance(mContext).updateBook(bookId, fileId),
                            result -> {
                                if (mContext == null) return;
                                if (result == null) {
                                    Util.showToast(mContext, mContext.getResources().getString(R.string.error));
                                    return;
                                }
                                if (result.getStatus().getCode() == 10) {
                                    Util.showToast(mContext, mContext.getResources().getString(R.string.book_not_found_error));
                                    return;
                                }
                                if (result.getResults().isEmpty()) {
                                    Util.showToast(mContext, mContext.getResources().getString(R.string.error));
                                    return;
                                }
                                mBook.setPath(((ResultUpdatedFile) result.getResults().get(0)).url);
                                DatabaseManager.getInstance(mContext).updateBook(mBook);
                                String path = mBook.getPath();
                                DownloadRequest downloadRequest = new DownloadRequest(mBook);
                                downloadRequest.setBodyUrl(path);
                                DownloadService.startDownload(mContext, downloadRequest);
                            });
        }

        /**
         * Linear search by book id; returns the first matching local book, or null when none
         * matches.
         */
        private Book checkIfBookInUserBooks(ResultBook book) {
            for (Book userBook : mUserBooks) {
                if (userBook.getBookId() == book.bookId) {
                    return userBook;
                }
            }
            return null;
        }

        @Override
        public void setDownloadProgress(int progress) {
            this.downloadProgressBar.setVisibility(View.VISIBLE);
            this.mReadButton.setVisibility(View.INVISIBLE);
            this.mSaveButton.setVisibility(View.INVISIBLE);
            if (progress > 0 && progress < 100) {
                this.downloadProgressBar.setIndeterminate(false);
                this.downloadProgressBar.setProgress(progress);
                this.downloadProgressBar.setRotation(180);
            } else {
                this.downloadProgressBar.setIndeterminate(true);
            }
        }

        @Override
        public void completeDownload() {
            this.downloadProgressBar.setVisibility(View.GONE);
            this.mReadButton.setVisibility(View.VISIBLE);
            this.mSaveButton.setVisibility(View.VISIBLE);
        }

        @Override
        public int getBookId() {
            return resultBook.bookId;
        }

        @Override
        public Book getBook(String path) {
            Book book = new Book(mContext, path, resultBook);
            book.setCoverPath(resultBook.coverThumbUrl);
            book.setBookFileType(resultBook.fileType);
            return book;
        }
    }

    /**
     * Row for one author: name, description, picture and an optional header; a tap browses that
     * author's books.
     */
    public class AuthorViewHolder extends RecyclerView.ViewHolder {

        private final TextView mOptionalHeader;
        private final ImageView mImageView;
        private final TextView mDescription;
        private final TextView mName;
        private ResultAuthor mAuthor;

        AuthorViewHolder(View itemView) {
            super(itemView);

            mName = itemView.findViewById(R.id.name);
            mDescription = itemView.findViewById(R.id.description);
            mImageView = itemView.findViewById(R.id.profile_picture);
            mOptionalHeader = itemView.findViewById(R.id.optional_header);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            layoutManager.setSmoothScrollbarEnabled(false);
            layoutManager.setReverseLayout(true);

            // Set once in the constructor, it reads mAuthor when tapped, so it always browses the
            // author from the latest bind. mContext must be a MainActivity.
            itemView.setOnClickListener(v -> {
                BookListFragment bookListFragment = new BookListFragment();
                bookListFragment.setBrowseValues("author", String.valueOf(mAuthor.authorId), mAuthor.name);
                ((MainActivity) mContext).goToBookList(bookListFragment);
            });

        }

        public void bind(Result result) {
            ResultCMSAuthor resultCollection = (ResultCMSAuthor) result;
            mAuthor = resultCollection.author;
            // The header shows only for non-null, non-empty text. The name colour checks just
            // null, so an empty header is hidden yet still gives the dark grey name.
            mOptionalHeader.setVisibility(resultCollection.header != null && !resultCollection.header.isEmpty() ?
                    View.VISIBLE : View.GONE);

            if (resultCollection.header == null) {
                mName.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
            } else {
                mName.setTextColor(ContextCompat.getColor(mContext, R.color.dark_grey));
            }
            if (resultCollection.header != null) {
                // A null header leaves the old text in place, but the view is hidden by then.
                mOptionalHeader.setText(resultCollection.header);
            }
            mName.setText(mAuthor.name);
            mDescription.setText(mAuthor.description);
            // An empty image URL loads nothing, so a recycled row keeps its previous picture. A
            // failed load shows the empty-profile drawable.
            if (!mAuthor.image.isEmpty()) {
                Picasso.get().load(mAuthor.image).error(R.drawable.empty_profile).into(mImageView);
            }
        }
    }
}
