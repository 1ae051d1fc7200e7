/*
 * Shows a store book in a bottom sheet dialog: title, first author, page count or reading time,
 * rating, a rounded cover over a blurred copy of it, and read and save buttons. setBook must be
 * called before the view is created; with no book the inflated layout is returned unbound.
 * onCreateView finds the views, starts a background fetch of the user's books that later fills
 * mCurrentUserBook, then setValues binds every part. Reading goes through OpenBookManager and
 * saving through LoginServer or BooksServer on a TaskRunner. EventBus events received between
 * onStart and onStop swap the buttons and progress bar or close the sheet.
 */
package co.ixtara.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.events.DownloadCompletedEvent;
import co.ixtara.app.events.ShowDownloadButtonEvent;
import co.ixtara.app.events.ShowDownloadProgressEvent;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.util.UserBooksUtil;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookDetailsBottomSheet extends BottomSheetDialogFragment {

    private TextView mTitleTv1;
    private ImageView mCoverHolder, mBackground, mCover, mSavedIcon;
    private ProgressBar mCoverHolderProgress;
    private TextView mCoverHolderTitle;

    protected TextView mRetailPriceTv, mPriceTv, mAuthor, mSubTitle;
    private TextView mReadButton, mInfo, mSavedText;
    private RatingBar mRating;
    /**
     * Book being shown, set by setBook; once onCreateView has passed its null guard, the helpers
     * dereference it without further checks.
     */
    private ResultBook mBook;
    private ImageView mSyncedBookIcon;
    /**
     * Held in a field because Picasso keeps targets only weakly, so a local target could be
     * collected before onBitmapLoaded runs.
     */
    private Target mCoverTarget;

    /**
     * The user's own record for mBook, matched by book id in getUserBooks. It stays null until
     * that background task finishes, or when the user has no such book; getBookToUserStatus and
     * handleReadButtonClick branch on it.
     */
    private Book mCurrentUserBook;
    private List<Book> mUserBooks = new ArrayList<>();

    ProgressBar mBookDownloadProgress;

    private LinearLayout mSaveButton;

    public void setBook(ResultBook book) {
        this.mBook = book;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, and with it mBook, across configuration changes, because the book
        // is passed through a setter rather than through fragment arguments.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.book_details_bottom_sheet, container, false);
        // Without a book nothing can be bound, so the bare layout is returned and no listeners are
        // attached.
        if (mBook == null)
            return view;

        // Started before the views are bound; its result arrives later, so code run from setValues
        // may still see mCurrentUserBook as null.
        getUserBooks();
        mCoverHolder = view.findViewById(R.id.bookCoverHolder);
        mCoverHolderProgress = view.findViewById(R.id.bookCoverHolderProgress);
        mCoverHolderTitle = view.findViewById(R.id.bookCoverHolderTitle);
        mTitleTv1 = view.findViewById(R.id.book_title1);
        mRetailPriceTv = view.findViewById(R.id.price_retail_textView);
        mPriceTv = view.findViewById(R.id.price);
        mAuthor = view.findViewById(R.id.book_author);
        mSubTitle = view.findViewById(R.id.book_subtitle);
        mInfo = view.findViewById(R.id.info);
        mRating = view.findViewById(R.id.book_rating);
        mBookDownloadProgress = view.findViewById(R.id.book_download_progress);
        mReadButton = view.findViewById(R.id.read_book_button);
        mSaveButton = view.findViewById(R.id.save_book_button);

        mBackground = view.findViewById(R.id.book_cover_background);
        mCover = view.findViewById(R.id.bookCover);
        mSavedIcon = view.findViewById(R.id.save_icon);
        mSavedText = view.findViewById(R.id.save_text);
        mSyncedBookIcon = view.findViewById(R.id.book_human_nurator);

        setValues();
        // A tap anywhere on the sheet opens the full details. MainActivity handles it itself,
        // while NativeStoreActivity receives the book through its static setter plus the id extra
        // and starts a new instance of itself; in either case the sheet then closes.
        view.setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).goToBookDetails(mBook);
            if (getActivity() instanceof NativeStoreActivity) {
                NativeStoreActivity.setsBook(mBook);
                Intent intent = new Intent(getContext(), NativeStoreActivity.class);
                intent.putExtra("book", mBook.bookId);
                if (getContext() != null)
                    getContext().startActivity(intent);
            }
            dismiss();
        });
        return view;
    }


    private void setReadButton() {
        if (getBookToUserStatus() == 2 || getBookToUserStatus() == 4 || mBook.price == 0)
            mReadButton.setText(Objects.equals(mBook.fileType, "mp3") ? getResources().getString(R.string.listen) : getResources().getString(R.string.read_now));
        else
            mReadButton.setText(Objects.equals(mBook.fileType, "mp3") ? getResources().getString(R.string.listen_sample) : getResources().getString(R.string.read_sample));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 drops the dialog title; the actual theme comes from
        // getTheme.
        setStyle(BottomSheetDialogFragment.STYLE_NO_TITLE, 0);
    }

    private void getUserBooks() {
        // The fetch runs off the main thread. The callback stores the whole list and keeps the
        // last entry whose id equals mBook.bookId.
        new TaskRunner().executeAsync(() -> UserBooksUtil.getBooksAndUpdateDb(getContext(), true)
                , userBooks -> {
                    mUserBooks = userBooks;
                    for (Book book : userBooks)
                        if (book.getBookId() == mBook.bookId)
                            mCurrentUserBook = book;
                });
    }

    protected void setValues() {
        // Bails out when the fragment is detached, since the helpers need getString, getResources
        // and ContextCompat with a live context.
        if (getContext() == null || getActivity() == null)
            return;

        setPriceAndTitle();
        setSubtitle();
        setFileTypeIcon();
        setNumberOfPagesAndReadingTime();
        setSavedState();
        setRatingAndCover();
        setButtonListeners();

    }

    private void setPriceAndTitle() {
        setPrice();
        mCoverHolderTitle.setText(mBook.title);
        mTitleTv1.setText(mBook.title);
        setAuthor();
    }

    private void setAuthor() {
        // Only the first author is shown; with an empty array the author view keeps whatever text
        // the layout gave it.
        if (mBook.authors.length > 0)
            mAuthor.setText(mBook.authors[0].name);
    }

    private void setSubtitle() {
        // The subtitle view is hidden even though its text is still filled in.
        mSubTitle.setVisibility(View.GONE);
        mSubTitle.setText(mBook.subTitle);
    }

    private void setFileTypeIcon() {
        // Synced and mp3 books both show this icon. fileType must be non-null because equals is
        // called on it.
        if (mBook.fileType.equals("sync") || mBook.fileType.equals("mp3"))
            mSyncedBookIcon.setVisibility(View.VISIBLE);
        else
            mSyncedBookIcon.setVisibility(View.GONE);
    }

    private void setNumberOfPagesAndReadingTime() {
        if (!bookIsMP3()) {
            if (mBook.numberOfPages != 0) {
                // Only the last two digits choose the word: 211 pages gives n = 11 and
                // R.string.page, 205 gives 5 and R.string.pages, and 300 gives 0 and
                // R.string.page.
                float n = mBook.numberOfPages % 100;
                String pagesText = ((n > 10 || n == 0) ? getString(R.string.page) : getString(R.string.pages));
                mInfo.setText(String.format("%s %s", mBook.numberOfPages, pagesText));
            } else mInfo.setText("");
        } else {
            mInfo.setText("");
        }
        // readingTime may hold the literal text "null", which is skipped like an empty value. For
        // an mp3 book mInfo was just cleared, so the result starts with the separator, for example
        // "|" then the time.
        if (!mBook.readingTime.equals("null") && !mBook.readingTime.isEmpty()) {
            mInfo.append("|");
            mInfo.append(mBook.readingTime);
        }
    }

    private void setSavedState() {
        // The saved state is read from the local database, not from the fetched user book list.
        if (DatabaseManager.getInstance(getContext()).isBookExist(mBook.bookId))
            setSavedText();
        else setUnsavedText();
    }

    private void setRatingAndCover() {
        // Set rating
        mRating.setRating(mBook.rating);
        // Init cover and holder
        String imageUrl = CoverUtil.getCoverUrl(mBook);
        // The tint is picked by book id modulo the array length; with five colours, book 12 would
        // use index 2. The same book therefore always gets the same placeholder colour.
        int color = CoverUtil.sTintColors[mBook.bookId % CoverUtil.sTintColors.length];
        mCoverHolder.setColorFilter(color);
        // The tinted placeholder, its title and its spinner stay visible until the cover bitmap
        // arrives.
        mCoverHolderTitle.setVisibility(View.VISIBLE);
        mCoverHolderProgress.setVisibility(View.VISIBLE);
        mCoverHolder.setVisibility(View.VISIBLE);
        mCover.setContentDescription(mBook.title);

        // Load cover and blurred background
        loadCoverImages(imageUrl);
    }

    private void loadCoverImages(String imageUrl) {
        if (getContext() == null)
            return;

        mCoverTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // On success the cover replaces the placeholder; a null bitmap leaves the
                // placeholder as it was.
                if (bitmap == null) {
                    return;
                }
                mCover.setImageBitmap(bitmap);
                mCoverHolderTitle.setVisibility(View.GONE);
                mCoverHolderProgress.setVisibility(View.GONE);
                mCoverHolder.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure the placeholder and spinner remain, and only a log line is written.
                Log.e("ERROR", "error loading: " + imageUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // The radius is a dimension resource truncated to whole pixels and is passed, together
        // with a grey colour, to RounderTransformer.
        int radius = (int) getContext().getResources().getDimension(R.dimen.main_books_cover_radius);
        Picasso.get().load(imageUrl).transform(new RounderTransformer(ContextCompat.getColor(getContext(), R.color.med_grey), radius)).into(mCoverTarget);

        // The same URL is loaded a second time with a blur of radius 100, straight into the
        // background view and independently of the cover target.
        List<Transformation> transformations = new ArrayList<>();
        transformations.add(new BlurTransformation(getContext(), 100));
        Picasso.get().load(imageUrl).transform(transformations).into(mBackground);
    }

    private void setButtonListeners() {
        mReadButton.setOnClickListener(v -> handleReadButtonClick());
        mSaveButton.setOnClickListener(view -> handleSaveButtonClick());
    }

    private void handleReadButtonClick() {
        // The buttons are replaced by the progress bar first; ShowDownloadButtonEvent restores
        // them and DownloadCompletedEvent closes the sheet.
        mBookDownloadProgress.setVisibility(View.VISIBLE);
        mReadButton.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.GONE);
        // Without a matching user record the store book is opened; otherwise the user's record is
        // opened. The sheet closes at once only when that record is already local, and otherwise
        // stays open showing progress.
        if (mCurrentUserBook == null)
            OpenBookManager.getsInstance().openBook(getContext(), mBook, null);
        else {
            OpenBookManager.getsInstance().openBook(getContext(), null, mCurrentUserBook);
            if (mCurrentUserBook.isLocal(getContext()))
                dismiss();
        }
    }

    private void handleSaveButtonClick() {
        // Register type 0 sends the user to AccountActivity instead of saving.
        if (LoginSharedPreferences.getInstance(getContext()).getUserRegisterType() == 0) {
            startAccountActivityWithType();
            return;
        }

        // The button toggles: a book already in the local database is deleted, and any other book
        // is saved.
        if (DatabaseManager.getInstance(getContext()).isBookExist(mBook.bookId))
            deleteBook();
        else
            saveBook(mBook.bookId);
    }

    private void startAccountActivityWithType() {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("continue", true);
        startActivity(intent);
    }

    private void setPrice() {
        if (getActivity() == null || getContext() == null)
            return;

        // Prices stay hidden; only the read button is shown
        mRetailPriceTv.setVisibility(View.INVISIBLE);
        mPriceTv.setVisibility(View.INVISIBLE);
        mReadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns 0, 1, 2 or 4. With no user record it returns 4 if BookAvailabilityHelper reports
     * mBook available, else 0. With a record it returns 2 when access is at least 1, otherwise 4
     * if the record is available, else 1; for example, a record with access 0 that is unavailable
     * gives 1. Callers treat 2 and 4 like a free book.
     */
    public int getBookToUserStatus() {
        if (mCurrentUserBook == null) {
            if (BookAvailabilityHelper.getsInstance(getContext()).isBookAvailable(mBook))
                return 4;
            else return 0;
        } else {
            if (mCurrentUserBook.getAccess() < 1) {
                if (BookAvailabilityHelper.getsInstance(getContext()).isBookAvailable(mCurrentUserBook))
                    return 4;
                else return 1;
            } else {
                return 2;
            }
        }
    }

    private void notInUserBooks() {
        if (getContext() == null)
            return;

        if (mBook.price >= mBook.retailPrice) {
            mRetailPriceTv.setVisibility(View.GONE);
        } else {
            mRetailPriceTv.setVisibility(View.VISIBLE);
        }
        String s = "<font color=#9A181B size=16>" + mBook.price + "</font>" + "<font color=#808080 size=8>" + " ر.س " + "</font> ";
        mPriceTv.setText(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY));

        mRetailPriceTv.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", mBook.retailPrice));

        if (mBook.price == 0) {
            mRetailPriceTv.setVisibility(View.GONE);
            mPriceTv.setText(getResources().getString(R.string.free));
            mPriceTv.setTextSize(14f);
            mPriceTv.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_green));
        }
    }

    private void owned() {
        if (getContext() == null)
            return;

        String s = "<font color=#9A181B size=16>" + mBook.price + "</font>" + "<font color=#808080 size=8>" + " ر.س " + "</font> ";
        mPriceTv.setText(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY));

        mRetailPriceTv.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", mBook.retailPrice));

        if (mBook.price >= mBook.retailPrice) {
            mRetailPriceTv.setVisibility(View.GONE);
        } else {
            mRetailPriceTv.setVisibility(View.VISIBLE);
        }

        if (mBook.price == 0) {
            mRetailPriceTv.setVisibility(View.GONE);
            mPriceTv.setText(getResources().getString(R.string.free));
            mPriceTv.setTextSize(14f);
            mPriceTv.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_green));
        }
    }

    /**
     * These handlers run on the main thread, and only while the sheet is registered between
     * onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowDownloadButtonEvent event) {
        mReadButton.setVisibility(View.VISIBLE);
        mSaveButton.setVisibility(View.VISIBLE);
        mBookDownloadProgress.setVisibility(View.GONE);

        // Clears every sticky event on the default bus, not only this type, so none is delivered
        // again when the sheet re-registers.
        EventBus.getDefault().removeAllStickyEvents();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowDownloadProgressEvent event) {
        mReadButton.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.GONE);
        mBookDownloadProgress.setVisibility(View.VISIBLE);

        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadCompletedEvent event) {

        // A finished download closes the sheet.
        dismiss();

        EventBus.getDefault().removeAllStickyEvents();
    }

    private void deleteBook() {
        if (getContext() == null)
            return;

        // Optimistic update: the unsaved look is shown before the request and switched back to
        // saved only when the call returns null. Any non-null response posts BooksUpdatedEvent.
        setUnsavedText();
        new TaskRunner().executeAsync(() -> BooksServer.getInstance(getContext()).deleteBook(mBook.bookId), response -> {
            // The callback may arrive after the sheet has closed, so it does nothing once
            // detached.
            if (getContext() == null)
                return;

            if (response == null)
                setSavedText();
            else
                EventBus.getDefault().post(new BooksUpdatedEvent());
        });
    }

    private void saveBook(int bookId) {
        if (getContext() == null)
            return;
        // Optimistic update, reverted unless the server answers with code 500
        setSavedText();
        // The same detached check guards this callback; when the save is kept, BooksUpdatedEvent
        // is posted.
        new TaskRunner().executeAsync(() -> LoginServer.getInstance(getContext()).saveBook(bookId), response -> {
            if (getContext() == null)
                return;

            if (response == null || response.getStatus().getCode() != 500)
                setUnsavedText();
            else
                EventBus.getDefault().post(new BooksUpdatedEvent());
        });
    }

    private void setSavedText() {
        if (getContext() == null)
            return;

        // The label and read button text change only for status 2 or 4 or a free book. Otherwise
        // only the icon switches to saved and mSavedText keeps its previous text.
        int bookToUserStatus = getBookToUserStatus();
        if (bookToUserStatus == 2 || bookToUserStatus == 4 || mBook.price == 0) {
            mSavedText.setText(getContext().getResources().getString(R.string.saved));
            mReadButton.setText(Objects.equals(mBook.fileType, "mp3") ? getResources().getString(R.string.continue_listening) : getResources().getString(R.string.continue_reading));
            mReadButton.setTextSize(12f);
        }
        mSavedIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_saved));
    }

    private void setUnsavedText() {
        if (getContext() == null)
            return;

        // Resets the icon, label and read button text whatever the book status.
        mSavedIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_save));
        mSavedText.setText(getResources().getString(R.string.save));
        mReadButton.setText(getResources().getString(R.string.start));
    }

    private boolean bookIsMP3() {
        return mBook.fileType.equals("mp3");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows onStart and onStop, so non-sticky events posted while the sheet is
        // stopped are not received.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }
}
