/*
 * Shows one store screen, picked from the launching intent's extras. onCreate checks the extras in
 * a fixed order and builds a single fragment for the first route that matches. The routes are book
 * details, a book list by category, tag, author, publisher, collection or search query, ratings,
 * cover image, purchase, web checkout or subscription. That fragment goes into the fragment
 * container. Book details come from one of two places. With EXTRA_BOOK, they come from the static
 * sBook, which the caller sets through setsBook. With EXTRA_BOOK_ID, a background server fetch
 * adds the fragment when it returns. The book id is kept in mBookId so crash reports can include
 * it.
 */
package co.ixtara.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.CoverImageFragment;
import co.ixtara.app.fragments.PurchaseBookFragment;
import co.ixtara.app.fragments.SubscriptionFragment;
import co.ixtara.app.fragments.WebCheckoutFragment;
import co.ixtara.app.fragments.store.BookDetailsFragment;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.fragments.store.RatingsFragment;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultCollection;
import co.ixtara.app.server.data.store.ResultHistogram;
import co.ixtara.app.server.store.StoreServer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NativeStoreActivity extends BaseActivity {

    /**
     * Used only as the prefix of the Crashlytics log line.
     */
    private static final String TAG = NativeStoreActivity.class.getSimpleName();
    //web checkout equivalent
    public final static String EXTRA_CHECKOUT_TOKEN = "extra_checkout_token";
    /**
     * Sent together with EXTRA_CHECKOUT_TOKEN and handed to WebCheckoutFragment.setId; it is read
     * only on the checkout route.
     */
    public final static String EXTRA_ID = "EXTRA_ID";
    //book details
    public final static String EXTRA_BOOK = "book";
    /**
     * Read as an int with default -1. When present it takes priority over EXTRA_BOOK for mBookId,
     * but the route chain checks EXTRA_BOOK first.
     */
    public final static String EXTRA_BOOK_ID = "book_id";
    //end book details
    //category
    public final static String EXTRA_CATEGORY_ID = "category_id";
    /**
     * The category route needs both the id and the title extras. If either is missing, the checks
     * fall through to the tag route and the routes after it.
     */
    public final static String EXTRA_CATEGORY_TITLE = "category_title";
    //end category
    //tag
    public final static String EXTRA_TAG = "tag";
    //end tag
    //author
    public final static String EXTRA_AUTHOR_ID = "author_id";
    /**
     * Like the category route, the author route is taken only when both the id and the title
     * extras are present.
     */
    public final static String EXTRA_AUTHOR_TITLE = "author_title";
    //end author
    //publisher
    public final static String EXTRA_PUBLISHER_ID = "publisher_id";
    /**
     * The publisher title is read only after the id extra has matched; a missing title reaches
     * setBrowseValues as null.
     */
    public final static String EXTRA_PUBLISHER_TITLE = "publisher_title";
    //end publisher
    //collections
    public final static String EXTRA_COLLECTION = "extra_collection";
    //book ratings
    public final static String EXTRA_RATINGS_BOOK_ID = "EXTRA_RATINGS_BOOK_ID";
    /**
     * Only EXTRA_RATINGS_BOOK_ID selects the ratings route. The other ratings extras are optional
     * and arrive as null when absent.
     */
    public final static String EXTRA_RATINGS_BOOK_TITLE = "EXTRA_RATINGS_BOOK_TITLE";
    public final static String EXTRA_RATINGS_BOOK_SUBTITLE = "EXTRA_RATINGS_BOOK_SUBTITLE";
    public final static String EXTRA_RATINGS_BOOK_AUTHOR = "EXTRA_RATINGS_BOOK_AUTHOR";
    /**
     * Read as a float with default 0.0f, so a missing rating shows as zero.
     */
    public final static String EXTRA_RATINGS_BOOK_RATING = "EXTRA_RATINGS_BOOK_RATING";
    public final static String EXTRA_RATINGS_BOOK_COVER = "EXTRA_RATINGS_BOOK_COVER";
    public final static String EXTRA_RATINGS_BOOK_HISTOGRAM = "EXTRA_RATINGS_HISTOGRAM";
    //end book ratings
    //subscription
    public static final String EXTRA_TOPOFF = "extra_topoff";
    /**
     * Boolean flag read only when EXTRA_TYPE is TYPE_SUBSCRIPTION; it defaults to false.
     */
    public static final String EXTRA_END_SAMPLE = "end_sample";
    //end subscription
    public static final String EXTRA_TYPE = "extra_type";
    /**
     * Values for EXTRA_TYPE. Only TYPE_SUBSCRIPTION builds a fragment here; 1, 2 and any unknown
     * value leave the container empty.
     */
    public static final int TYPE_SUBSCRIPTION = 0;
    public static final int TYPE_SUBSCRIPTION_DETAILS = 1;
    public static final int TYPE_AUDIO_PLAYER = 2;
    //cover image
    public final static String EXTRA_COVER_URL = "cover";
    //end cover image
    //query
    public final static String EXTRA_QUERY = "query";
    // end query
    public static final String EXTRA_BUY_BOOK = "buy_book";
    /**
     * Key inside the nested "bundle" extra, not on the intent itself; EXTRA_BUY_BOOK alone selects
     * the purchase route.
     */
    public static final String EXTRA_PURCHASE_BOOK = "purchase_book";
    public static final String EXTRA_COUPON_CODE = "coupon_code";
    /**
     * Unlike the other purchase keys, the cover URL is read directly from the intent rather than
     * from the nested bundle.
     */
    public static final String EXTRA_BOOK_COVER_URL = "EXTRA_BOOK_COVER_URL";
    public static final String EXTRA_BOOK_FILE_ID = "EXTRA_BOOK_FILE_ID";
    /**
     * Static handoff slot for the book shown with EXTRA_BOOK. Only the presence of that extra is
     * checked, never its value, so the caller must call setsBook before starting the activity.
     * Being static, the slot is shared by every instance in the process and is not cleared here.
     */
    private static ResultBook sBook;
    /**
     * Stays 0 unless a book extra was present; it is only used as the book_id crash key.
     */
    private int mBookId;

    public static ResultBook getsBook() {
        return sBook;
    }

    public static void setsBook(ResultBook book) {
        sBook = book;
    }

    @Override
    protected void doCrashlyticsLogs() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Adds the book id as a crash report key next to the intent dump below.
        crashlytics.setCustomKey("book_id", mBookId);
        // The tag and the intent's toString are joined with no separator, e.g.
        // "E/NativeStoreActivityIntent { ... }".
        crashlytics.log("E/" + TAG + (getIntent() == null ? "null" : getIntent().toString()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_store_nobar); //must be called before getting the widgets
        Intent intent = getIntent();
        // This block only records mBookId for crash logs. EXTRA_BOOK_ID wins, and EXTRA_BOOK sets
        // the id only if sBook was already set.
        if (intent.hasExtra(EXTRA_BOOK) || intent.hasExtra(EXTRA_COVER_URL)
                || intent.hasExtra(EXTRA_BOOK_ID) || intent.hasExtra(EXTRA_RATINGS_BOOK_ID) ||
                intent.hasExtra(EXTRA_TYPE)) {
            setContentView(R.layout.activity_native_store_nobar);
            if (intent.hasExtra(EXTRA_BOOK_ID))
                mBookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);
            else if (intent.hasExtra(EXTRA_BOOK))
                if (getsBook() != null)
                    mBookId = getsBook().bookId;

        }
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment by
        // itself, so returning here avoids stacking a second copy on top.
        Fragment f = fm.findFragmentById(R.id.fragmentContainer);
        if (f != null)
            return;
        // The order of this chain decides the screen. The first matching extra wins, so an intent
        // carrying both EXTRA_BOOK and EXTRA_TAG shows book details.
        if (intent.hasExtra(EXTRA_BOOK)) {
            // When sBook is null, f stays null and nothing is added, leaving the screen empty.
            if (getsBook() != null) {
                BookDetailsFragment fragment = new BookDetailsFragment();
                fragment.setBook(NativeStoreActivity.getsBook());
                f = fragment;
            }
        } else if (intent.hasExtra(EXTRA_BOOK_ID)) {
            // The fetch runs in the background, so f stays null here and nothing is committed at
            // the end of onCreate; the callback adds the fragment later.
            getBookByIdOpenBookDetails(intent.getIntExtra(EXTRA_BOOK_ID, -1));
        } else if (intent.hasExtra(EXTRA_CATEGORY_ID) && intent.hasExtra(EXTRA_CATEGORY_TITLE)) {
            String categoryTitle = intent.getStringExtra(EXTRA_CATEGORY_TITLE);
            int categoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, -1);
            BookListFragment fragment = new BookListFragment();
            // The numeric id is passed as a string, e.g. category 12 becomes "12", with the title
            // used for display.
            fragment.setBrowseValues("category", String.valueOf(categoryId), categoryTitle);
            f = fragment;
        } else if (intent.hasExtra(EXTRA_TAG)) {
            String tag = intent.getStringExtra(EXTRA_TAG);
            BookListFragment fragment = new BookListFragment();
            // A tag has no separate id, so the same string is passed as both query value and
            // title.
            fragment.setBrowseValues("tag", tag, tag);
            f = fragment;
        } else if (intent.hasExtra(EXTRA_AUTHOR_ID) && intent.hasExtra(EXTRA_AUTHOR_TITLE)) {
            String authorTitle = intent.getStringExtra(EXTRA_AUTHOR_TITLE);
            int authorId = intent.getIntExtra(EXTRA_AUTHOR_ID, -1);
            BookListFragment fragment = new BookListFragment();
            fragment.setBrowseValues("author", String.valueOf(authorId), authorTitle);
            f = fragment;
        } else if (intent.hasExtra(EXTRA_PUBLISHER_ID) && intent.hasExtra(EXTRA_PUBLISHER_ID)) {
            BookListFragment fragment = new BookListFragment();
            String publisherTitle = intent.getStringExtra(EXTRA_PUBLISHER_TITLE);
            int publisherId = intent.getIntExtra(EXTRA_PUBLISHER_ID, -1);
            fragment.setBrowseValues("publisher", String.valueOf(publisherId), publisherTitle);
            f = fragment;
        } else if (intent.hasExtra(EXTRA_COLLECTION)) {
            BookListFragment fragment = new BookListFragment();
            ResultCollection collection =
                    getIntent().getParcelableExtra(EXTRA_COLLECTION);
            // A null parcel still adds an empty BookListFragment. With no collectionQuery, only
            // the preloaded books are set, without browse values.
            if (collection != null) {
                if (collection.collectionQuery != null)
                    fragment.setBrowseValues(collection.collectionQuery.getType(),
                            collection.collectionQuery.getQuery(),
                            collection.collectionQuery.getSort(),
                            collection.collectionQuery.getSort_order(),
                            collection.collectionName);
                fragment.setBooks(collection.books);
            }
            f = fragment;
        } else if (intent.hasExtra(EXTRA_QUERY)) {
            String query = intent.getStringExtra(EXTRA_QUERY);
            BookListFragment fragment = new BookListFragment();
            // Uses the four-string overload with the query passed twice and the fixed values "all"
            // and "1".
            fragment.setBrowseValues("all", "1", query, query);
            f = fragment;
        } else if (intent.hasExtra(EXTRA_RATINGS_BOOK_ID)) {
            int bookId = intent.getIntExtra(EXTRA_RATINGS_BOOK_ID, -1);
            String bookTitle = intent.getStringExtra(EXTRA_RATINGS_BOOK_TITLE);
            String bookSubtitle = intent.getStringExtra(EXTRA_RATINGS_BOOK_SUBTITLE);
            String bookAuthor = intent.getStringExtra(EXTRA_RATINGS_BOOK_AUTHOR);
            String bookCover = intent.getStringExtra(EXTRA_RATINGS_BOOK_COVER);
            // May be null when the caller sends no histogram; it is handed to the fragment as is.
            ResultHistogram histogram =
                    intent.getParcelableExtra(EXTRA_RATINGS_BOOK_HISTOGRAM);
            float rating = intent.getFloatExtra(EXTRA_RATINGS_BOOK_RATING, 0.0f);
            RatingsFragment fragment = new RatingsFragment();
            fragment.setBookData(bookId, bookTitle, bookSubtitle, bookAuthor, rating, bookCover,
                    histogram);
            f = fragment;
        } else if (intent.hasExtra(EXTRA_COVER_URL)) {
            String url = intent.getStringExtra(EXTRA_COVER_URL);
            CoverImageFragment fragment = new CoverImageFragment();
            fragment.setImageUrl(url);
            f = fragment;
        }
        //eventually purchase
        else if (intent.hasExtra(EXTRA_BUY_BOOK)) {
            PurchaseBookFragment fragment = new PurchaseBookFragment();
            // If the nested bundle is missing, the fragment is added without a book. A missing
            // file id reads as 0 and is passed as "0".
            Bundle bookBundle = getIntent().getBundleExtra("bundle");
            if (bookBundle != null)
                fragment.setmBook((Book) bookBundle.getParcelable(EXTRA_PURCHASE_BOOK),
                        String.valueOf(bookBundle.getInt(EXTRA_BOOK_FILE_ID)),
                        getIntent().getStringExtra(EXTRA_BOOK_COVER_URL));
            f = fragment;
        } else if (intent.hasExtra(EXTRA_CHECKOUT_TOKEN)) {
            WebCheckoutFragment fragment = new WebCheckoutFragment();
            fragment.setToken(intent.getStringExtra(EXTRA_CHECKOUT_TOKEN));
            fragment.setId(intent.getStringExtra(EXTRA_ID));
            f = fragment;
        }
        //subscription types
        else if (intent.hasExtra(EXTRA_TYPE)) {
            // With default -1, a non-int value falls into the default branch and no fragment is
            // shown.
            int type = intent.getIntExtra(EXTRA_TYPE, -1);
            switch (type) {
                case TYPE_SUBSCRIPTION:
                    setContentView(R.layout.activity_native_store_nobar);
                    // The end-of-sample flag is applied through a setter that returns the
                    // fragment, so it can be assigned in one expression.
                    f = new SubscriptionFragment()
                            .setShowEndSampleFlag(intent.getBooleanExtra(EXTRA_END_SAMPLE, false));
                    break;
                case TYPE_SUBSCRIPTION_DETAILS:
                    break;
                default:
                    break;
            }

        }

        // f is null when no route matched, or when the chosen route produced nothing, such as a
        // null sBook or a non-subscription type.
        if (f != null) {
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, (Fragment) f).commit();
        }
    }

    /**
     * Fetches one book by id through StoreServer on a background task and, in the result callback,
     * adds a BookDetailsFragment for it.
     */
    private void getBookByIdOpenBookDetails(int bookId) {
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> StoreServer.getInstance(NativeStoreActivity.this).getBook(bookId), response -> {
            // A null response means the fetch produced nothing, and the screen stays empty.
            if (response == null)
                return;
            // Takes the first element of the results list as the requested book.
            ResultBook book = (ResultBook) response.getResults().get(0);
            BookDetailsFragment fragment = new BookDetailsFragment();
            fragment.setBook(book);
            // The user may have left the screen meanwhile; the book is then shown on return.
            getSupportFragmentManager().beginTransaction().
                    add(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button finishes the activity directly instead of popping a fragment
        // back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
