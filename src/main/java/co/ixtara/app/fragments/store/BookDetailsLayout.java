/*
 * Shows the details of one store book and lets the user save, buy, read, share or report it;
 * subclasses supply the purchase and payment screens through buyBook and setPaymentAndBalance.
 * onCreateView binds the views and starts a background load of the user's library, and refreshUI
 * fills the text, cover and rating widget from mBook, starts two loaders for related books and
 * ratings, and wires the click handlers. checkBookStatus matches mBook against the loaded library
 * to set mCurrentUserBook, which getBookToUserStatus and the open and save actions depend on. A
 * successful payment reloads the library with loadAllBooks false, and that callback starts the
 * download instead of only re-checking status. Subscriber methods react to events posted elsewhere
 * for download progress, balance and purchases, and the collapsing app bar offset drives a
 * two-stage fade of the header.
 */
package co.ixtara.app.fragments.store;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.adapters.BookListAdapter;
import co.ixtara.app.adapters.RatingsAdapter;
import co.ixtara.app.adapters.RecycleViewPadding;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.events.BookAddedEvent;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.events.BuyBookEvent;
import co.ixtara.app.events.CurrencyChangedEvent;
import co.ixtara.app.events.DownloadProgressEvent;
import co.ixtara.app.events.ShowDownloadButtonEvent;
import co.ixtara.app.events.ShowDownloadProgressEvent;
import co.ixtara.app.fragments.BookDetailsOptionsBottomSheet;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.ResultStatus;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;
import co.ixtara.app.widgets.BookRatingWidget;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The class receives the collapsing app bar's offset to fade the header and collapsed title, and
 * it receives the results of the two ServerResponseLoader instances it creates; it needs mBook
 * set, either before the view is created or later through setBook, before most methods do
 * anything.
 */
public abstract class BookDetailsLayout extends StoreFragment implements AppBarLayout.OnOffsetChangedListener, LoaderManager.LoaderCallbacks<ServerResponse> {
    private static final String TAG = "BookDetailsLayout";
    /**
     * Matched in onRequestPermissionsResult, so only the storage request made by checkPermission
     * leads to a screenshot.
     */
    private static final int REQUEST_CODE_PERMISSION = 123;
    /**
     * Loader ids passed to initLoader and destroyLoader; they share the values 1 and 2 with the
     * loader type constants, but onCreateLoader maps them explicitly.
     */
    static final int LOAD_RELATED_BOOKS = 1;
    static final int LOAD_RATINGS = 2;
    protected TextView mAuthor;
    protected TextView mSubTitle;
    protected TextView mPublisher;
    protected TextView mSeries;
    protected TextView mCategory;
    protected BookListAdapter mBookAdapter;
    /**
     * Stays null until the book is given; refreshUI, onResume and checkBookStatus return early
     * while it is null.
     */
    protected ResultBook mBook;
    /**
     * Replaced wholesale by the result of loadUserBooksAsync and then scanned by checkBookStatus
     * and downloadBook to find the entry for mBook.
     */
    protected List<Book> mUserBooks = new ArrayList<>();
    /**
     * Set by checkBookStatus to the library entry with mBook's id; when no entry matches, the
     * previous value is kept, and while it is null getBookToUserStatus can only return 0 or 4.
     */
    protected Book mCurrentUserBook;
    /**
     * True if the requested book is downloaded
     */
    boolean mBookDownloaded = false;
    /**
     * Download progress bar, shown while the book is being downloaded
     */
    ProgressBar mBookDownloadProgress;
    RecyclerView mLvRelatedItems;
    NestedScrollView nestedScrollView;
    /**
     * Re-read from StoreSettingsManager right before each store-credit payment, so the amount sent
     * is the latest stored balance.
     */
    protected ResultBalance mBalance;
    /**
     * Page size for both loader requests; each asks for at most this many items starting at offset
     * 0.
     */
    private static final int ITEMS_COUNT = 30;
    /**
     * Entity type keys, used both as the first argument to goToBookList and as switch labels when
     * mapping to intent extra names.
     */
    private static final String SERIES = "series";
    private static final String AUTHOR = "author";
    private static final String CATEGORY = "category";
    private static final String FONT_CLOSE = "</font>";
    /**
     * Parsed from the stored user id; stays -1 when parsing fails, and it is passed to the ratings
     * adapter and rating widget.
     */
    private int mUserId;
    private RatingsAdapter mRatingsAdapter;
    private static final String PUBLISHER = "publisher";
    /**
     * Formats a price with two decimals followed by a currency suffix, so 12.5 becomes "12.50"
     * plus the suffix; the default locale decides the decimal separator and digits.
     */
    private static final String RIYAL_FORMAT = "%1$1.2f ر.س";
    private LinearLayout mBuyBookButton;
    private ImageView mSavedIcon;
    private TextView mSavedText;
    private TextView mBuyBookTextView;
    private ImageView mSyncedBookIcon;
    private TextView mTitleTv1;
    private TextView mButton;
    private OpenBookManager mOpenBookManager;
    private TextView mCoverHolderTitle;
    private ImageView mCoverHolder;
    private TextView mRatingsNumber;
    private ImageView mCoverBackground;
    private ImageView mCover;
    private ExpandableTextView mDescription;
    private TextView mReadBookButton;
    private FrameLayout mTitleContainer;
    private FrameLayout mCoverContainer;
    private TextView mInfo;
    private BookRatingWidget mBookRatingWidget;
    protected TextView mPriceTv;
    protected TextView mRetailPriceTv;
    private ProgressBar mCoverHolderProgress;
    private TextView mTitleTv2;
    /**
     * When true, onResume and checkBookStatus leave the buttons as they are instead of calling
     * showDownloadButton, unless a download for this book is running.
     */
    protected boolean isShowDownloadProgress = false;
    private RatingBar mRating;


    @SuppressWarnings({"unchecked", "NullableProblems"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store_book_details, container, false);
        // With no access token stored, an anonymous account is registered so later server calls
        // have a user.
        if (LoginSharedPreferences.getInstance(getActivity()).getUserAccessToken() == null) {
            LoginHelper.getInstance(getActivity()).registerAnonymousUser();
        }
        mOpenBookManager = OpenBookManager.getsInstance();
        // Passing true makes the callback run checkBookStatus rather than start a download; the
        // result arrives asynchronously after the views below are bound.
        loadUserBooksAsync(true);
        mCoverHolder = (ImageView) view.findViewById(R.id.bookCoverHolder);
        mCoverHolderProgress = (ProgressBar) view.findViewById(R.id.bookCoverHolderProgress);
        mCoverHolderTitle = (TextView) view.findViewById(R.id.bookCoverHolderTitle);
        mLvRelatedItems = view.findViewById(R.id.lvRelatedItems);

        mRetailPriceTv = (TextView) view.findViewById(R.id.price_retail_textView);
        mPriceTv = (TextView) view.findViewById(R.id.price_textView);
        mTitleTv1 = view.findViewById(R.id.book_title1);
        mTitleTv2 = view.findViewById(R.id.book_title2);
        mButton = view.findViewById(R.id.button);


        mAuthor = (TextView) view.findViewById(R.id.book_author);
        mSubTitle = (TextView) view.findViewById(R.id.book_subtitle);
        mPublisher = (TextView) view.findViewById(R.id.book_publisher);
        mSeries = (TextView) view.findViewById(R.id.book_series);
        mCategory = (TextView) view.findViewById(R.id.book_categoryTv);
        mInfo = (TextView) view.findViewById(R.id.info);
        mBookDownloadProgress = (ProgressBar) view.findViewById(R.id.book_download_progress);
        mRating = (RatingBar) view.findViewById(R.id.book_rating);

        mSyncedBookIcon = (ImageView) view.findViewById(R.id.book_human_nurator);
        // Mirrors the rating bar horizontally, so the stars fill from the right side.
        mRating.setScaleX(-1);
        mBuyBookTextView = (TextView) view.findViewById(R.id.buy_book_textView);
        mBuyBookButton = (LinearLayout) view.findViewById(R.id.buy_book_button);
        mReadBookButton = (TextView) view.findViewById(R.id.read_book_button);
        mBookRatingWidget = view.findViewById(R.id.rating_widget);

        mCoverBackground = view.findViewById(R.id.book_cover_background);
        mCover = view.findViewById(R.id.bookCover);
        mDescription = view.findViewById(R.id.expand_text_view);
        mTitleContainer = view.findViewById(R.id.linearlayout_title);
        mCoverContainer = view.findViewById(R.id.frame);
        mSavedIcon = view.findViewById(R.id.save_icon);
        mSavedText = view.findViewById(R.id.save_text);
        mRatingsNumber = view.findViewById(R.id.ratingsNumber);
        nestedScrollView = view.findViewById(R.id.NestedScrollView);


        AppBarLayout appBarLayout = view.findViewById(R.id.appbar_layout);
        CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        requireActivity().setTitle("");
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);

        // The collapsed-bar title and button start fully transparent; handleAlphaOnTitle fades
        // them in only once the bar is more than 80% collapsed.
        mTitleTv2.setAlpha(0f);
        mButton.setAlpha(0f);

        collapsingToolbar.setTitleEnabled(false);
        // The back arrow is tinted black before use as the navigation icon; the null check skips
        // tinting if the drawable cannot be loaded.
        Drawable wrappedDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_forward, null);
        if (wrappedDrawable != null) {
            wrappedDrawable.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.black_, null), PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setNavigationIcon(wrappedDrawable);
        // From here on onOffsetChanged is called on every collapse or expand step of the app bar.
        appBarLayout.addOnOffsetChangedListener(this);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null)
                getActivity().onBackPressed();
        });

        mBookAdapter = new BookListAdapter(getActivity(), 2);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(RecyclerView.HORIZONTAL);
        manager.setSmoothScrollbarEnabled(false);
        // Reverse layout places the first related book at the opposite end of the horizontal list
        // from the default.
        manager.setReverseLayout(true);


        mLvRelatedItems.setLayoutManager(manager);
        mLvRelatedItems.addItemDecoration(new RecycleViewPadding((int) getResources().getDimension(R.dimen.item_padding_5)));
        // Tells RecyclerView its own size does not change with the adapter's content, so item
        // changes do not trigger a relayout of the list itself.
        mLvRelatedItems.setHasFixedSize(true);
        mLvRelatedItems.setAdapter(mBookAdapter);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        linearLayoutManager.setSmoothScrollbarEnabled(false);
        linearLayoutManager.setReverseLayout(true);

        // Starts at -1 so a missing or non-numeric stored id, where parseInt throws, leaves a
        // defined value.
        mUserId = -1;
        try {
            mUserId = Integer.parseInt(LoginSharedPreferences.getInstance(getActivity()).getUserId());
        } catch (Exception e) {
            Log.e(TAG, "onCreateView: Exception = ", e);
        }

        // The ratings adapter gets the current user id, which stays -1 if parsing failed above.
        mRatingsAdapter = new RatingsAdapter(mUserId);

        view.findViewById(R.id.save_book_button)
                .setOnClickListener(viv -> {
                    saveClicked();
                });

        view.findViewById(R.id.options_button)
                .setOnClickListener(viv -> {
                    BookDetailsOptionsBottomSheet bottomSheet = new BookDetailsOptionsBottomSheet();
                    // The bottom sheet is told the book is owned only when the status is 2;
                    // statuses 1 and 4 count as not owned.
                    bottomSheet.setOwned(getBookToUserStatus() ==2);
                    bottomSheet.setActionListener(new BookDetailsOptionsBottomSheet.ActionListener() {
                        @Override
                        public void onShare() {
                            shareBook();
                        }

                        @Override
                        public void onSave() {
                            saveClicked();
                        }

                        @Override
                        public void onBuy() {
                            handleBuyBookButtonClick();
                        }

                        @Override
                        public void onReport() {
                            checkPermission();
                        }
                    });
                    // Before showing, refreshUI and setPaymentAndBalance run so the sheet and the
                    // purchase data reflect the current mBook.
                    bottomSheet.setStyle(DialogFragment.STYLE_NO_TITLE, 0); // This line must be called before show.
                    refreshUI();
                    setPaymentAndBalance();
                    bottomSheet.setBook(mBook);
                    bottomSheet.show(requireActivity().getSupportFragmentManager(), "options");
                });


        // Without a book, the view is returned bare; setBook later calls refreshUI to fill it, and
        // logEvent is skipped because it reads mBook's fields.
        if (mBook == null) {
            return view;
        }
        logEvent();
        refreshUI();
        return view;
    }

    private void saveClicked() {
        // Register type 0 sends the user to the account screen with the "type" and "continue"
        // extras instead of saving or deleting.
        if (LoginSharedPreferences.getInstance(getContext()).getUserRegisterType() == 0) {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("type",0);
            intent.putExtra("continue", true);
            startActivity(intent);
            return;
        }
        // Whether the book is already in the local database decides the action: absent means save,
        // present means delete.
        if (mBook != null && !DatabaseManager
                .getInstance(getContext()).isBookExist(mBook.bookId)) { // not saved : save
            saveBook();
        } else { // saved : delete
            deleteBook();
        }
    }

    private void checkPermission() {
        if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is to be shown (the user declined before), the report is sent at
            // once without a screenshot. Otherwise permission is requested, and the result arrives
            // in onRequestPermissionsResult.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                sendEmail(null);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION
                );
            }
        } else {
            // Reached when the permission is held or the platform is API 29 or newer; without
            // mounted external storage the report goes out without a screenshot.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                takeScreenshot();
            } else {
                sendEmail(null);
            }
        }
    }

    private void takeScreenshot() {
        // Captures only the activity's content view, not the status bar or other window
        // decorations.
        View rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.setDrawingCacheEnabled(true);
        // The cached bitmap is copied before the cache is disabled, because disabling the drawing
        // cache discards the cached bitmap.
        Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        // Uses the app-specific external pictures folder and creates it on first use; a failed
        // mkdirs shows a toast and no report is sent.
        File imagesDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (imagesDir != null && !imagesDir.exists()) {
            if (imagesDir.mkdirs()) {
                saveScreenshot(screenshot, imagesDir);
            } else {
                Toast.makeText(getActivity(), "Failed to create directory", Toast.LENGTH_SHORT).show();
            }
        } else {
            saveScreenshot(screenshot, imagesDir);
        }
    }

    private void saveScreenshot(Bitmap screenshot, File imagesDir) {
        // The same file name is used each time, so every report overwrites the previous
        // screenshot.
        File imageFile = new File(imagesDir, "screenshot.png");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // The email is started only after the file is written and closed; an IOException shows
            // a toast and sends nothing.
            sendEmail(imageFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to save screenshot", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail(File screenshot) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.support_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_problem));
        if (screenshot != null) {
            // FileProvider needs this authority to match a provider declared in the app manifest,
            // and it produces a content URI that the mail app can read.
            Uri screenshotUri = FileProvider.getUriForFile(getActivity(), "co.ixtara.app.provider", screenshot);
            emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        }

        try {
            // A chooser lets the user pick the mail app; with no app able to handle ACTION_SEND,
            // the toast below is shown instead.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored here.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty grantResults array, as when the request is cancelled, counts as denied, and
            // then no report is sent.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeScreenshot();
            } else {
                Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void deleteBook() {
        // The button switches to unsaved before the server call and is switched back to saved only
        // when the response is null.
        setUnsavedButton();
        new TaskRunner().executeAsync(
                () -> BooksServer.getInstance(getContext()).deleteBook(mBook.bookId),
                response -> {
                    // The fragment may be detached by the time the call returns; the check
                    // prevents touching views or resources without a context.
                    if (getContext() == null) {
                        return;
                    }

                    if (response == null) {
                        setSavedButton();
                        return;
                    }
                    // On success, other listeners are told the user's book list changed.
                    EventBus.getDefault().post(new BooksUpdatedEvent());
                });

    }

    private void setSavedButton() {
        // Owned books (status 2) and free books get the shelf label; other books get the sample
        // label; the icon is the same in both cases.
        if (getBookToUserStatus() == 2 || mBook.price == 0) {
            mSavedText.setText(getResources().getString(R.string.saved_on_shelf));
        } else {
            mSavedText.setText(getResources().getString(R.string.saved_sample));
        }
        mSavedIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_saved));
    }

    private void setUnsavedButton() {
        if (getBookToUserStatus() == 2 || mBook.price == 0) {
            mSavedText.setText(getResources().getString(R.string.save_on_shelf));
        } else {
            mSavedText.setText(getResources().getString(R.string.save_sample));
        }
        mSavedIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_save));
    }

    private void saveBook() {
        // Anonymous users are sent to the account screen instead of saving.
        if (LoginSharedPreferences.getInstance(getContext()).isAnonymous()) {
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("type",0);
            intent.putExtra("continue", true);
            startActivity(intent);
            return;
        }

        // The saved state is shown before the server call; the callback decides whether it stays.
        setSavedButton();

        new TaskRunner().executeAsync(
                () -> LoginServer.getInstance(getContext()).saveBook(mBook.bookId),
                response -> {
                    // A response whose status code is 500 makes this callback post
                    // BooksUpdatedEvent and keep the saved state; any other response, or null,
                    // falls through.
                    if (response != null && response.getStatus().getCode() == 500) {

                        EventBus.getDefault().post(new BooksUpdatedEvent());
                        return;
                    }
                    if (getContext() == null) {
                        return;
                    }
                    // In every case not handled above, with a context present, the button returns
                    // to the unsaved state.
                    setUnsavedButton();
                });
    }

    private void logEvent() {
        // Records one analytics event per details view with the user, book, category, title, file
        // type and price, all as strings.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle param = new Bundle();
        param.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        param.putString("book_id", String.valueOf(mBook.bookId));
        param.putString("category_id", String.valueOf(mBook.categoryId));
        param.putString("book_name", String.valueOf(mBook.title));
        param.putString("type", String.valueOf(mBook.fileType));
        param.putString("price", String.valueOf(mBook.price));

        firebaseAnalytics.logEvent("view_book_details", param);
    }

    private void shareBook() {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        if (mBook == null) {
            return;
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The shared text is the title on one line and, on the next, a link built from the book
        // id.
        share.putExtra(Intent.EXTRA_TEXT,
                mBook.title + "\nhttp://bookstore.example/book/" + mBook.bookId + "/");
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, null));
    }

    void refreshUI() {
        if (getContext() == null) {
            return;
        }
        if (mBook == null) {
            return;
        }
        setValues();
        mBookRatingWidget.setAdapter(mRatingsAdapter);
        mBookRatingWidget.setHistogram(mBook.histogram);
        mBookRatingWidget.setFragmentManager(requireActivity().getSupportFragmentManager());

        // The rating widget gets the first author's name, or an empty string when the book lists
        // no authors.
        String auth = mBook.authors.length > 0 ? mBook.authors[0].name : "";
        mBookRatingWidget.setUserId(mUserId)
                .setBookData(mBook.bookId, mBook.title, mBook.subTitle, auth, mBook.rating,
                        mBook.coverThumbUrl);


        // The saved or unsaved state of the save button follows the local database on each
        // refresh.
        setSaveButton();


        // initLoader reuses an existing loader with the same id, so repeated refreshUI calls do
        // not start new requests; each loader keeps the book id it was created with.
        LoaderManager.getInstance(this).initLoader(LOAD_RELATED_BOOKS, null, this);
        LoaderManager.getInstance(this).initLoader(LOAD_RATINGS, null, this);
        // Handlers are set again on each refresh; setOnClickListener replaces the previous
        // listener, so clicks are not handled twice.
        setupEventHandlers();
        // Tapping the cover opens NativeStoreActivity with the cover thumbnail URL in the "cover"
        // extra.
        mCover.setOnClickListener(view ->
        {
            Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
            intent.putExtra("cover", mBook.coverThumbUrl);
            startActivity(intent);
        });
    }

    private void setSaveButton() {
        // Presence of the book id in the local database is the sole test for saved.
        if (DatabaseManager
                .getInstance(getContext()).isBookExist(mBook.bookId)) {
            setSavedButton();
        } else {
            setUnsavedButton();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing to refresh until a book has been set.
        if (mBook == null) {
            return;
        }

        // Re-matches the book against the library, since it may have been bought or downloaded
        // while the fragment was paused.
        checkBookStatus();

        if (DownloadService.isDownloadingBook(mBook.bookId)) {
            showDownloadProgress();
        } else if (!isShowDownloadProgress) {
            showDownloadButton();
        }

        setPrice();

        refreshUI();

    }

    /**
     * Binds every click handler that reads mBook, so it runs from refreshUI only after mBook is
     * known to be non-null.
     */
    protected void setupEventHandlers() {
        setupAuthorClickHandler();
        setupPublisherClickHandler();
        setupSeriesClickHandler();
        setupCategoryClickHandler();
        setupBuyBookButtonClickHandler();
        setupReadBookButtonClickHandler();
        setupMainButtonClickHandler();
    }

    private void setupAuthorClickHandler() {
        // Only the first author is used for navigation, even when the header shows two names.
        mAuthor.setOnClickListener(v -> handleEntityClick(AUTHOR, mBook.authors[0].name, mBook.authors[0].authorId, mBook.authors[0].name));
    }

    private void setupPublisherClickHandler() {
        mPublisher.setOnClickListener(v -> handleEntityClick(PUBLISHER, mBook.publisher, mBook.publisherId, mBook.publisher));
    }

    private void setupSeriesClickHandler() {
        mSeries.setOnClickListener(v -> {
            // Series navigation happens only inside MainActivity; in any other host the click does
            // nothing.
            if (getContext() instanceof MainActivity) {
                ((MainActivity) requireContext()).goToBookList(SERIES, String.valueOf(mBook.series[0].getSeries_id()), mBook.series[0].getTitle());
            }
        });
    }

    private void setupCategoryClickHandler() {
        mCategory.setOnClickListener(v -> handleEntityClick(CATEGORY, mBook.category, mBook.categoryId, mBook.category));
    }

    /**
     * Inside MainActivity the book list is shown in place; in any other host NativeStoreActivity
     * starts with id and title extras whose keys depend on the entity type.
     */
    private void handleEntityClick(String entityType, String entityName, int entityId, String entityTitle) {
        if (getContext() instanceof MainActivity) {
            ((MainActivity) requireContext()).goToBookList(entityType, String.valueOf(entityId), entityTitle);
        } else {
            Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
            intent.putExtra(getExtraKeyForEntity(entityType), entityId);
            intent.putExtra(getExtraTitleKeyForEntity(entityType), entityName);
            startActivity(intent);
        }
    }

    /**
     * Maps the entity type to its id extra key; the callers pass only AUTHOR, PUBLISHER or
     * CATEGORY, so the empty default is not reached from them.
     */
    private String getExtraKeyForEntity(String entityType) {
        switch (entityType) {
            case AUTHOR:
                return "author_id";
            case PUBLISHER:
                return "publisher_id";
            case CATEGORY:
                return "category_id";
            default:
                return "";
        }
    }

    private String getExtraTitleKeyForEntity(String entityType) {
        switch (entityType) {
            case AUTHOR:
                return "author_title";
            case PUBLISHER:
                return "publisher_title";
            case CATEGORY:
                return "category_title";
            default:
                return "";
        }
    }

    private void setupBuyBookButtonClickHandler() {
        mBuyBookButton.setOnClickListener(v -> handleBuyBookButtonClick());
    }

    private void handleBuyBookButtonClick() {
        StoreSettingsManager settingsManager = StoreSettingsManager.getInstance(getActivity());
        // The stored last refresh is compared in seconds and converted to whole minutes; for
        // example 959 seconds gives 15 minutes and buys at once, while 960 seconds gives 16 and
        // reloads first.
        long timeSinceLastUpdate = System.currentTimeMillis() / 1000 - settingsManager.getLastRefresh();
        long timeSinceLastUpdateInMinutes = timeSinceLastUpdate / 60;

        if (timeSinceLastUpdateInMinutes > 15) {
            // After balance and payment data reload, buyBook runs only if the fragment is still
            // attached.
            loadBalanceAndPayments(() -> {
                if (isAdded()) {
                    buyBook();
                }
            });
        } else {
            buyBook();
        }
    }

    private void setupReadBookButtonClickHandler() {
        mReadBookButton.setOnClickListener(v -> {
            // Opens the book through OpenBookManager with the matching library entry, which is
            // null when the user has none.
            mOpenBookManager.openBook(getContext(), mBook, mCurrentUserBook);
        });
    }

    private void setupMainButtonClickHandler() {
        mButton.setOnClickListener(v -> handleMainButtonClick());
    }

    private void handleMainButtonClick() {
        mOpenBookManager.openBook(getContext(), mBook, mCurrentUserBook);
    }

    /**
     * Subclasses start their purchase flow here; it is called from the buy button, the options
     * sheet, BuyBookEvent and credit-related payment failures.
     */
    protected abstract void buyBook();

    protected void makePaymentUsingBalance(final String method_id) {
        // The balance is refreshed from settings because its yqt value is sent with the payment.
        mBalance = StoreSettingsManager.getInstance(getActivity()).getBalance();

        new TaskRunner().executeAsync(
                () -> {
                    // Runs off the main thread; the server is given the book id, the balance value
                    // and the chosen payment method id.
                    ServerResponse response = StoreServer.getInstance(getActivity()).payViaStoreCredit(mBook.bookId, mBalance.yqt, method_id);
                    // Only a response with exactly one result is turned into a status; any other
                    // shape yields null, which handlePaymentStatus reports as an error.
                    if (response != null && response.getResults().size() == 1) {
                        return (ResultStatus) response.getResults().get(0);
                    }
                    return null;
                },
                status -> {
                    // The result is dropped if the fragment was detached while the payment was in
                    // progress.
                    if (!isAdded()) {
                        return;
                    }

                    handlePaymentStatus(status);

                });
    }

    protected void handlePaymentStatus(ResultStatus status) {
        // A null status shows an error toast and re-checks the book against the library already
        // loaded.
        if (status == null) {
            Util.showToast(getActivity(), getString(R.string.error));
            checkBookStatus(); // get new status
            return;
        }
        // SUCCESS and HAS_BOOK both count as owning the book; the comparison ignores letter case.
        if (status.status.equalsIgnoreCase("SUCCESS")
                || status.status.equalsIgnoreCase("HAS_BOOK")) {
            // Passing false makes the library-load callback call downloadBook, so a purchase leads
            // straight into a download or, for mp3, openSample.
            loadUserBooksAsync(false);
            loadBalanceAndPayments(null);
            // The sticky BookAddedEvent also reaches subscribers registered later; this fragment's
            // own handler clears sticky events and refreshes.
            EventBus.getDefault().postSticky(new BookAddedEvent(mBook.bookId));
            // Reloads the availability data that getBookToUserStatus uses for the temp-free
            // status.
            BookAvailabilityHelper.getsInstance(requireContext()
                    .getApplicationContext()).loadBooks();
        } else if (status.status.equalsIgnoreCase("CREDIT_CHANGED")
                || status.status.equalsIgnoreCase("NOT_ENOUGH_CREDIT")
                || status.status.equalsIgnoreCase("INVALID_METHOD_ID")) {
            Util.showToast(getActivity(), getString(R.string.error));
            // For credit or method errors, balance and payment methods reload and then the
            // purchase flow starts again.
            loadBalanceAndPayments(() -> buyBook());
        } else if (status.status.equalsIgnoreCase("PRICE_CHANGED")) {
            // A changed price gets its own branch, which fetches the book again so the new price
            // is shown.
            Util.showToast(getActivity(), getString(R.string.error));
            // Reload the book details from the server.
            reloadBook();
        } else {
            // Any other status string is treated as an error and only the status is re-checked.
            Util.showToast(getActivity(), getString(R.string.error));
            checkBookStatus(); // get new status
        }
    }

    // for new prices on books
    private void reloadBook() {
        // The waiting dialog is hidden before the isAdded check, so it is dismissed even if the
        // fragment has been detached.
        IxtaraWaitingDialog.show(getActivity());
        new TaskRunner().executeAsync(
                () -> {
                    int bookId = mBook.bookId;
                    // Takes the first result of the book request as the updated book; an empty
                    // list gives null.
                    ArrayList books =
                            StoreServer.getInstance(getActivity()).getBook(bookId).getResults();
                    if (!books.isEmpty()) {
                        return (ResultBook) books.get(0);
                    }
                    return null;
                }, mBook -> {
                    IxtaraWaitingDialog.hide();
                    if (!isAdded()) {
                        return;
                    }
                    // The lambda parameter shadows the field, so this assignment stores the
                    // fetched book before the UI is refreshed.
                    this.mBook = mBook;
                    refreshUI();
                });
    }

    /**
     * used to check if user already has the book in his library.
     */
    protected void checkBookStatus() {
        if (mBook == null) { // unlikely to happen
            return;
        }
        // Scans the entire library; if several entries share the id, the last one wins.
        for (Book book : mUserBooks) {
            if (book.getBookId() == mBook.bookId) {
                mCurrentUserBook = book;
                // Whether the book's file is present locally is recorded in mBookDownloaded.
                mBookDownloaded = book.isLocal(getContext());
            }
        }

        // Fetches the OpenBookManager instance again, so the field is set even if this runs before
        // onCreateView.
        mOpenBookManager = OpenBookManager.getsInstance();
        // A running download for this book takes priority over isShowDownloadProgress when
        // choosing which controls to show.
        if (DownloadService.isDownloadingBook(mBook.bookId)) {
            showDownloadProgress();
        } else if (!isShowDownloadProgress) {
            showDownloadButton();
        }

        setPrice();
    }

    private void setPrice() {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        // Resets the price area to one layout: buy button and both price texts hidden, both open
        // buttons labelled start-now in the call-to-action style, save controls shown.
        mBuyBookButton.setVisibility(View.GONE);
        mRetailPriceTv.setVisibility(View.GONE);
        mPriceTv.setVisibility(View.GONE);
        mButton.setText(getResources().getString(R.string.start_now));
        mReadBookButton.setText(getResources().getString(R.string.start_now));
        mReadBookButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.call_to_action, null));
        mReadBookButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        mSavedIcon.setVisibility(View.VISIBLE);
        mSavedText.setVisibility(View.VISIBLE);
        setSaveButton();
    }

    private void notInUserBooks() {
        handleRetailPriceVisibility();
        customizeReadBookButton();
        customizeBuyBookButton();
        customizePriceTextView();
        handleFreeBookCase();
        setSaveButton();
    }

    private void handleRetailPriceVisibility() {
        if (mBook.price >= mBook.retailPrice) {
            mRetailPriceTv.setVisibility(View.GONE);
        } else {
            mRetailPriceTv.setVisibility(View.VISIBLE);
        }
    }

    private void customizeReadBookButton() {
        mReadBookButton.setBackground(null);
        mReadBookButton.setTextColor(ResourcesCompat
                .getColor(getResources(), R.color.brand, null));
        mReadBookButton.setText(getResources().getString(R.string.start_now));

        mSavedText.setVisibility(View.GONE);
        mSavedIcon.setVisibility(View.GONE);

        if (mBook.price == 0) {
            customizeFreeBookCase();
        }


    }

    private void customizeFreeBookCase() {
        mRetailPriceTv.setVisibility(View.INVISIBLE);

        mPriceTv.setVisibility(View.VISIBLE); // used for showing if the book is free
        mPriceTv.setTextColor(ResourcesCompat
                .getColor(getResources(), R.color.primary_text_green, null));
        mPriceTv.setText(getResources().getString(R.string.free));

        mBuyBookButton.setVisibility(View.GONE);

        mSavedText.setVisibility(View.VISIBLE);
        mSavedIcon.setVisibility(View.VISIBLE);

        mReadBookButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.call_to_action, null));
        mReadBookButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        mButton.setText(getResources().getString(R.string.start_now));
        mReadBookButton.setText(getResources().getString(R.string.start_now));
    }

    private void customizeBuyBookButton() {
        mBuyBookButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.call_to_action, null));
        mBuyBookButton.setEnabled(true);
        mBuyBookTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        mButton.setText(getString(R.string.buy_now));
        mButton.append(" (");
        mButton.append(String.format(Locale.getDefault(), RIYAL_FORMAT, mBook.price));
        mButton.append(")");

        mBuyBookTextView.setText(getString(R.string.buy_now));
        mBuyBookTextView.append(" (");
        mBuyBookTextView.append(String.format(Locale.getDefault(), RIYAL_FORMAT, mBook.price));
        mBuyBookTextView.append(")");
    }

    private void customizePriceTextView() {
        mPriceTv.setVisibility(View.GONE);

    }

    private void handleFreeBookCase() {
        if (mBook.price == 0) {
            customizeFreeBookCase();
        }
    }


    private void owned() {

        mBuyBookButton.setVisibility(View.GONE);


        mButton.setText(getResources().getString(R.string.start_now));
        mReadBookButton.setText(getResources().getString(R.string.start_now));
        mReadBookButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.call_to_action, null));
        mReadBookButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        mRetailPriceTv.setText(String.format(Locale.getDefault(), RIYAL_FORMAT, mBook.retailPrice));

        if (mBook.price >= mBook.retailPrice) {
            mRetailPriceTv.setVisibility(View.GONE);
        } else {
            mRetailPriceTv.setVisibility(View.VISIBLE);
        }
        if (mBook.price == 0) {
            mPriceTv.setVisibility(View.VISIBLE);
            mPriceTv.setText(getResources().getString(R.string.free));
            mPriceTv.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_green));
        } else {
            mPriceTv.setVisibility(View.VISIBLE);
            String price = "<font color=#9A181B size=20>" + mBook.price + FONT_CLOSE +
                    "<font color=#808080 size=10> ر.س " + FONT_CLOSE + " ";
            mPriceTv.setText(HtmlCompat.fromHtml(price, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }


        mSavedIcon.setVisibility(View.VISIBLE);
        mSavedText.setVisibility(View.VISIBLE);
        setSaveButton();
    }

    private void tempFree(int index) {
        mPriceTv.setVisibility(View.VISIBLE);

        mPriceTv.setText(getResources().getString(R.string.free) + " " + getResources().getString(R.string.to) + " " + convertTime(mBook.subscriptions[index].getExpiry_date()));
        mPriceTv.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_green));

        mRetailPriceTv.setText(String.format(Locale.getDefault(), RIYAL_FORMAT, mBook.price));

        mBuyBookButton.setVisibility(View.GONE);

        mButton.setText(getResources().getString(R.string.start_now));

        mReadBookButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.call_to_action, null));
        mReadBookButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        mSavedIcon.setVisibility(View.VISIBLE);
        mSavedText.setVisibility(View.VISIBLE);
        setSaveButton();
    }


    /**
     * status
     *
     * @return 0: not in the user's books;
     * 1: in the user's books without full access.
     * 2: owner
     * 4: temp free
     */
    public int getBookToUserStatus() {
        // With no library entry, availability through BookAvailabilityHelper gives status 4,
        // otherwise 0.
        if (mCurrentUserBook == null) {
            if (BookAvailabilityHelper.getsInstance(getContext()).isBookAvailable(mBook)) {
                return 4;
            }
            return 0;
        } else {
            // An entry with access below 1 is temp free (4) if available and otherwise 1; access
            // of 1 or more means owned (2).
            if (mCurrentUserBook.getAccess() < 1) {
                if (BookAvailabilityHelper.getsInstance(getContext()).isBookAvailable(mCurrentUserBook)) {
                    return 4;
                }
                return 1;
            }
            return 2;
        }
    }


    public String convertTime(long time) {
        // The time is taken in seconds and multiplied by 1000 because Date expects milliseconds;
        // formatting uses the default locale and the device time zone.
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        return format.format(date);
    }

    void showDownloadProgress() {
        // During a download, the download progress bar replaces all open and buy buttons.
        mReadBookButton.setVisibility(View.GONE);
        mBuyBookButton.setVisibility(View.GONE);
        mBookDownloadProgress.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.GONE);
    }

    void showDownloadButton() {
        // Shows the buttons again and hides the progress bar; the setPrice call below then sets
        // the buy button back to GONE and restyles the open buttons.
        mButton.setVisibility(View.VISIBLE);
        mBuyBookButton.setVisibility(View.VISIBLE);
        mReadBookButton.setVisibility(View.VISIBLE);
        mBookDownloadProgress.setVisibility(View.GONE);
        setPrice();

    }

    /**
     * Subclasses load or show payment methods and balance; it is called before the options sheet
     * opens.
     */
    protected abstract void setPaymentAndBalance();

    protected void setValues() {
        // Each step below writes to views and resources, so nothing is set when the fragment has
        // no context or activity.
        if (shouldSkipSettingValues()) return;

        setTitles();
        applyNightModeColors();
        setSyncedBookIconVisibility();
        setInfoText();
        setDescription();
        setRating();
        loadCoverImages();
        hideCoverHolderViews();
    }

    private boolean shouldSkipSettingValues() {
        // Don't set values if context or activity is null
        return getContext() == null || getActivity() == null;
    }

    private void setTitles() {
        mCoverHolderTitle.setText(mBook.title);
        mTitleTv1.setText(mBook.title);
        mTitleTv2.setText(mBook.title);
    }

    private void applyNightModeColors() {
        // Only the night bits of uiMode are compared; any value other than night-yes, including
        // undefined, uses the light colours.
        int nightModeFlags =
                getContext().getResources().getConfiguration().uiMode &
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            lightColors();
        } else {
            nightColors();
        }
    }

    private void setSyncedBookIconVisibility() {
        // The icon shows for file types "sync" and "mp3"; a null file type hides it.
        if (mBook.fileType != null &&
                (mBook.fileType.equals("sync") || mBook.fileType.equals("mp3"))) {
            mSyncedBookIcon.setVisibility(View.VISIBLE);
        } else {
            mSyncedBookIcon.setVisibility(View.GONE);
        }
    }

    private void setInfoText() {
        if (!bookIsMP3()) {
            if (mBook.numberOfPages != 0) {
                final int MAX_NUM_FOR_STRING_SUFFIX = 100;
                // Picks the singular or plural label from the last two digits: 250 pages gives
                // remainder 50 and uses page, 105 gives 5 and uses pages, 200 gives 0 and uses
                // page, 3 uses pages.
                int remainderFromHundreds = mBook.numberOfPages % MAX_NUM_FOR_STRING_SUFFIX;
                final int MAX_FOR_PLURAL = 10;
                int stringResId = remainderFromHundreds > MAX_FOR_PLURAL || remainderFromHundreds == 0 ? R.string.page : R.string.pages;
                // The count is written first and the label after it, separated by one space.
                mInfo.setText(String.format("%s %s", mBook.numberOfPages, getString(stringResId)));
            } else {
                mInfo.setText("");
            }
        } else {
            mInfo.setText("");
        }

        setReadingTime();
    }

    private void setReadingTime() {
        // The reading time is skipped when it is null, empty or the literal text "null".
        if (mBook.readingTime != null && !mBook.readingTime.equals("null") && !mBook.readingTime.isEmpty()) {
            if (mBook.numberOfPages != 0) {
                // A separator is added only when a page count is non-zero.
                mInfo.append("|");
            }
            mInfo.append(mBook.readingTime);
        }
    }

    private void setDescription() {
        // Leading and trailing whitespace is removed before the text goes into the expandable
        // view.
        String description = mBook.description.trim();
        if (description.endsWith("\n")) {
            description = description.substring(0, description.length() - 1);
        }
        mDescription.setText(description.trim());
        Log.i(TAG, "setValues: description height = " + description.length());
    }

    private void setRating() {
        mRating.setRating(mBook.rating);
    }

    private void loadCoverImages() {
        String url = CoverUtil.getCoverUrl(mBook);
        // The placeholder tint is chosen by book id modulo the number of tint colours; with eight
        // colours, book 19 uses index 3.
        int color = CoverUtil.sTintColors[mBook.bookId % (CoverUtil.sTintColors.length)];
        mCoverHolder.setColorFilter(color);
        // The same URL is loaded twice: here into the cover with rounded corners using the grey
        // colour and cover radius.
        Picasso.get()
                .load(url)
                .transform(new RounderTransformer(ContextCompat.getColor(getContext(), R.color.med_grey),
                        (int) getContext().getResources().getDimension(R.dimen.main_books_cover_radius)))
                .into(mCover);
        // The second load fills the header background with a blurred copy of the cover, blur
        // radius 100.
        Picasso.get().load(url).transform(new BlurTransformation(getContext(), 100)).into(mCoverBackground);
    }

    private void hideCoverHolderViews() {
        // The placeholder views are hidden as soon as the loads are started, not when the images
        // arrive.
        mCoverHolderTitle.setVisibility(View.GONE);
        mCoverHolderProgress.setVisibility(View.GONE);
        mCoverHolder.setVisibility(View.GONE);
    }


    private void nightColors() {
        // At most two author names are shown; with no authors the author text is left as it was.
        if (mBook.authors.length > 0) {
            String text = "<font color=#E0E0E0>المؤلف:</font> " + "<font color=#798897>" + mBook.authors[0].name + FONT_CLOSE;
            if (mBook.authors.length > 1) {
                text += ",<font color=#798897>" + mBook.authors[1].name + FONT_CLOSE;
            }

            mAuthor.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        // A subtitle that is null or the literal text "null" hides the view and frees its space.
        if (mBook.subTitle != null && !mBook.subTitle.equals("null")) {
            mSubTitle.setText(mBook.subTitle);
        } else {
            mSubTitle.setVisibility(View.GONE);
        }

        // The publisher line shows the name followed by the year published in parentheses.
        String text = "<font color=#E0E0E0>الناشر:</font>" + " <font color=#798897>" + mBook.publisher + FONT_CLOSE
                + "<font color=#E0E0E0>" + String.format(" (%s) ", mBook.yearPublished) + FONT_CLOSE;
        mPublisher.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Without series the view becomes INVISIBLE, so unlike the subtitle it keeps its space in
        // the layout.
        if (mBook.series != null && mBook.series.length > 0) {
            String seriesText = "<font color=#E0E0E0>السلسلة:</font>" + " <font color=#798897>" + mBook.series[0].title + FONT_CLOSE;
            mSeries.setText(HtmlCompat.fromHtml(seriesText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            mSeries.setVisibility(View.INVISIBLE);
        }

        text = "<font color=#E0E0E0>التصنيف:</font>" + " <font color=#798897>" + mBook.category + FONT_CLOSE;
        mCategory.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private void lightColors() {
        if (mBook.authors.length > 0) {
            String text = "<font color=#404040>المؤلف:</font> " + "<font color=#004F6E>" + mBook.authors[0].name + FONT_CLOSE;
            if (mBook.authors.length > 1) {
                text += ",<font color=#798897>" + mBook.authors[1].name + FONT_CLOSE;
            }

            mAuthor.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        if (mBook.subTitle != null && !mBook.subTitle.equals("null")) {
            mSubTitle.setText(mBook.subTitle);
        } else {
            mSubTitle.setVisibility(View.GONE);
        }

        String text = "<font color=#404040>الناشر:</font>" + " <font color=#004F6E>" + mBook.publisher + FONT_CLOSE
                + "<font color=#404040>" + String.format(" (%s) ", mBook.yearPublished) + FONT_CLOSE;
        mPublisher.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));

        if (mBook.series != null && mBook.series.length > 0) {
            String seriesText = "<font color=#404040>السلسلة:</font>" + " <font color=#004F6E>" + mBook.series[0].title + FONT_CLOSE;
            mSeries.setText(HtmlCompat.fromHtml(seriesText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            mSeries.setVisibility(View.INVISIBLE);
        }

        text = "<font color=#404040>التصنيف:</font>" + " <font color=#004F6E>" + mBook.category + FONT_CLOSE;
        mCategory.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }


    /**
     * Loads the library off the main thread and updates the local database; the flag both goes to
     * the loader and picks the follow-up step in the callback.
     */
    protected void loadUserBooksAsync(final boolean loadAllBooks) {
        new TaskRunner().executeAsync(
                () -> {
                    // The background step returns null if the fragment is no longer attached.
                    if (isAdded() && getActivity() != null) {
                        return UserBooksUtil.getBooksAndUpdateDb(getActivity(), loadAllBooks);
                    }
                    return null;
                },
                mUserBooks -> {
                    if (!isAdded()) {
                        return;
                    }
                    // A null library result restarts MainActivity with CLEAR_TOP, removing the
                    // activities above it from the back stack.
                    if (mUserBooks == null) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        // The lambda parameter shadows the field, so this stores the loaded list
                        // in the field.
                        this.mUserBooks = mUserBooks;
                        // after a purchase the book is downloaded, otherwise only the status is refreshed
                        if (!loadAllBooks) {
                            downloadBook();
                        } else {
                            checkBookStatus();
                        }
                    }
                });
    }

    protected void downloadBook() {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        // Only the first library entry matching mBook's id is acted on; the method returns right
        // after it.
        for (Book book : mUserBooks) {
            if (book.getBookId() == mBook.bookId) {
                // mp3 books are opened as a sample through OpenBookManager; other types start a
                // full download of the entry's file.
                if (bookIsMP3()) {
                    mOpenBookManager.openSample(getContext(), book);
                } else
                    mOpenBookManager.downloadFullBook(getContext(), book.getFileId(), new DownloadRequest(book));
                return;
            }
        }

        // With no matching entry, the status is only refreshed, which shows the buttons again
        // unless a download is running.
        checkBookStatus();
    }

    private boolean bookIsMP3() {
        return mBook.fileType.equals("mp3");
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is zero when expanded and grows negative while collapsing, so its
        // absolute value over the total range gives 0 to 1.
        int scrollRange = appBarLayout.getTotalScrollRange();
        // If the total range and the offset are both 0, the float division gives NaN, every
        // comparison below is false, and the header stays fully visible.
        float percentage = (float) Math.abs(verticalOffset) / (float) scrollRange;

        handleAlphaOnTitle(percentage);

    }

    private void handleAlphaOnTitle(float percentage) {
        // First animation
        if (percentage > 0.6f) {
            // Between 60% and 80% the header fades linearly as 5 times (0.8 minus percentage): 0.6
            // gives 1, 0.7 gives 0.5, 0.8 gives 0.
            mTitleContainer.setAlpha(5 * (1 - (0.2f + percentage)));
            mCoverContainer.setAlpha(5 * (1 - (0.2f + percentage)));
        } else {
            mTitleContainer.setAlpha(1f);
            mCoverContainer.setAlpha(1f);
        }

        // Second animation
        if (percentage > 0.8f) {
            // Above 80% the collapsed title and button fade in as 1 minus 5 times (1 minus
            // percentage): 0.9 gives 0.5 and 1 gives 1.
            mTitleTv2.setAlpha(1 - 5 * (1 - percentage));
            mButton.setAlpha(1 - 5 * (1 - percentage));

        } else {
            mTitleTv2.setAlpha(0f);
            mButton.setAlpha(0f);
        }
        // Only a fully collapsed bar removes the header views from layout; any smaller collapse
        // shows them again.
        if (percentage == 1f) {
            mTitleContainer.setVisibility(View.GONE);
            mCoverContainer.setVisibility(View.GONE);
        } else {
            mTitleContainer.setVisibility(View.VISIBLE);
            mCoverContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Both loaders are destroyed before super.onDestroy so no result is delivered to a
        // destroyed fragment.
        LoaderManager.getInstance(this).destroyLoader(LOAD_RELATED_BOOKS);
        LoaderManager.getInstance(this).destroyLoader(LOAD_RATINGS);
        super.onDestroy();
    }

    @Override
    public Loader<ServerResponse> onCreateLoader(int id, Bundle args) {
        // Any id other than LOAD_RELATED_BOOKS gets a ratings loader, and both use mBook's id at
        // creation time.
        if (id == LOAD_RELATED_BOOKS) {
            return new ServerResponseLoader(getActivity(), mBook.bookId, ServerResponseLoader.TYPE_RELATED_BOOKS);
        }
        return new ServerResponseLoader(getActivity(), mBook.bookId, ServerResponseLoader.TYPE_RATINGS);
    }

    @Override
    public void onLoadFinished(Loader<ServerResponse> loader, ServerResponse data) {
        // A null response shows an error toast and leaves both lists unchanged.
        if (data == null) {
            Util.showToast(getActivity(), getString(R.string.error));
            return;
        }

        ServerResponseLoader serverResponseLoader = (ServerResponseLoader) loader;

        // The loader's type, not its id, decides which adapter's list is replaced.
        if (serverResponseLoader.mType != ServerResponseLoader.TYPE_RELATED_BOOKS) {
            List<ResultRating> items = mRatingsAdapter.getRatingItems();
            items.clear();
            for (co.ixtara.app.server.data.Result result : data.getResults()) {
                items.add((ResultRating) result);
            }

            mRatingsAdapter.notifyDataSetChanged();
            // The count shown comes from the book's histogram total, not from the number of
            // ratings loaded, which is capped at ITEMS_COUNT.
            mRatingsNumber.setText(MessageFormat.format("( {0} )", mBook.histogram.getTotal()));
        } else {
            // The related books fully replace the adapter's list before it is notified.
            List<ResultBook> items = mBookAdapter.getBooks();
            items.clear();
            for (co.ixtara.app.server.data.Result result : data.getResults()) {
                items.add((ResultBook) result);
            }
            mBookAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ServerResponse> loader) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadProgressEvent event) {
        // This event is removed as a sticky event before the book check, so progress for another
        // book is also consumed here.
        EventBus.getDefault().removeStickyEvent(event);
        // Progress switches the bar to determinate mode and is applied only to the book on screen.
        if (mBook.bookId == event.mBookId) {
            mBookDownloadProgress.setIndeterminate(false);
            mBookDownloadProgress.setProgress(event.mProgress);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrencyChangedEvent event) {
        // On a currency change the related-books list is redrawn, but only while attached.
        if (isAdded())
            mBookAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BalanceUpdatedEvent event) {
        // Removes every sticky event of any type, not only balance updates.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BuyBookEvent event) {
        // Starts the purchase flow and then clears all sticky events, including the one that
        // triggered this call.
        buyBook();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowDownloadButtonEvent event) {
        showDownloadButton();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowDownloadProgressEvent event) {
        showDownloadProgress();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookAddedEvent event) {
        // After all sticky events are cleared, the page is refreshed so it reflects the added
        // book.
        EventBus.getDefault().removeAllStickyEvents();

        refreshUI();

    }

    /**
     * Stores the book and refreshes at once; refreshUI returns early if the view is not ready.
     */
    public void setBook(ResultBook book) {
        mBook = book;
        refreshUI();
    }

    public void openBook() {
        // Falls back to the shared OpenBookManager instance when onCreateView has not set the
        // field yet.
        if (mOpenBookManager != null) {
            mOpenBookManager.openBook(getContext(), mBook, mCurrentUserBook);
        } else {
            OpenBookManager.getsInstance().openBook(getContext(), mBook, mCurrentUserBook);
        }
    }


    /**
     * Fetches either related books or ratings for one book id in the background, depending on the
     * type given at construction.
     */
    private static class ServerResponseLoader extends AsyncTaskLoader<ServerResponse> {
        public static final int TYPE_RELATED_BOOKS = 1;
        public static final int TYPE_RATINGS = 2;
        final int mBookId;

        private final int mType;
        private final Context context;

        public ServerResponseLoader(Context context, int id, int type) {
            super(context);
            this.context = context;
            mBookId = id;
            mType = type;
        }

        @Override
        protected void onStartLoading() {
            // Loads again each time the loader starts, because no earlier result is kept for
            // reuse.
            forceLoad();
        }

        @Override
        public void deliverResult(ServerResponse data) {
            // Results that arrive after the loader has stopped are dropped.
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        public ServerResponse loadInBackground() {
            // Any type other than TYPE_RELATED_BOOKS requests ratings; both requests ask for
            // ITEMS_COUNT items from offset 0.
            if (mType != TYPE_RELATED_BOOKS) {
                return BooksServer.getInstance(context).getBookRatings(mBookId, ITEMS_COUNT, 0);
            }
            return StoreServer.getInstance(context).getRelatedBooks(mBookId, ITEMS_COUNT, 0);
        }
    }
}
