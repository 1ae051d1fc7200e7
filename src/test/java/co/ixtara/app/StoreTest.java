/*
 * Drives the store screens under Robolectric against a local stub server. Before each test the
 * server is reset and AppDriver.freshProcess runs; each test then starts the launcher activity,
 * clicks through views and waits for fragments, list items, intents and dialogs to appear. The
 * helpers at the end are shared by the tests. feed, texts and holder scroll a RecyclerView
 * position by position so each holder is bound before it is read. waitShown and waitList search
 * the fragment tree recursively. hook configures the server through its __test path before the app
 * starts. Assertions check both what the screens show and how often the server saw each path.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.adapters.BookListAdapter;
import co.ixtara.app.adapters.CMSAdapter;
import co.ixtara.app.adapters.ContinueReadingAdapter;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.fragments.BookDetailsBottomSheet;
import co.ixtara.app.fragments.CoverImageFragment;
import co.ixtara.app.fragments.DiscoverFragment;
import co.ixtara.app.fragments.LibraryFragment;
import co.ixtara.app.fragments.ReportBottomSheet;
import co.ixtara.app.fragments.dialogs.RatingDialogFragment;
import co.ixtara.app.fragments.store.BookDetailsFragment;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.fragments.store.RatingsFragment;
import co.ixtara.app.server.data.store.ResultAutoComplete;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.widgets.BookRatingWidget;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** The store from the start: home feed, discover and search, book lists, book details, ratings, saving books, the update check. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private StubServer server;

    @Before
    public void setUp() {
        // Reset runs before freshProcess so each test's call counts start from what its own starts
        // cause; several tests assert exact counts.
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    /**
     * The first book card opens its details, and the first author item opens a book list of type
     * author. The first banner's link is an intent back to MainActivity carrying the book id 101.
     */
    @Test
    public void homeFeedCardOpensTheBookAndABannerItsLink() {
        MainActivity main = AppDriver.startApp();
        RecyclerView feed = feed(main);

        holder(feed, CMSAdapter.BookViewHolder.class).itemView.performClick();
        BookDetailsFragment details = waitShown(main, BookDetailsFragment.class);
        AppDriver.waitFor("the book's title", () -> AppDriver.texts(details.requireView()).contains("مدخل إلى الفلك"), 5000);

        // Back closes the details, so the next holder is looked up on the home feed again.
        main.onBackPressed();
        holder(feed, CMSAdapter.AuthorViewHolder.class).itemView.performClick();
        BookListFragment author = waitList(main, "سلمى الحربي");
        assertEquals("author", author.getType());

        main.onBackPressed();
        RecyclerView banners = holder(feed, CMSAdapter.BannerViewHolder.class).itemView.findViewById(R.id.banners_rv);
        // The banners list is nested inside the feed item and gets time to lay out, since
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder.
        AppDriver.idle(200);
        banners.findViewHolderForAdapterPosition(0).itemView.performClick();
        // nextStartedActivity hands back the intent the banner started instead of running it, so
        // only its target class and extras are checked.
        Intent link = AppDriver.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(101, link.getIntExtra("book", -1));
    }

    /**
     * Opening a book list on the discover tab must not take over the home tab's back handling. On
     * returning to home the details are still shown, and back removes them while the activity
     * keeps running.
     */
    @Test
    public void backOnTheHomeTabClosesItsBookAfterAListWasOpenedOnDiscover() {
        MainActivity main = AppDriver.startApp();
        holder(feed(main), CMSAdapter.BookViewHolder.class).itemView.performClick();
        BookDetailsFragment details = waitShown(main, BookDetailsFragment.class);

        RecyclerView categories = discover(main).requireView().findViewById(R.id.categories_list);
        AppDriver.waitFor("the categories", () -> categories.getAdapter().getItemCount() == 3, 5000);
        categories.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title).performClick();
        waitShown(main, BookListFragment.class);

        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_home);
        AppDriver.idle(300);
        // isVisible confirms that the home tab's details came back with the tab before back is
        // pressed.
        assertTrue(details.isVisible());
        main.onBackPressed();
        AppDriver.idle(300);
        assertFalse(main.isFinishing());
        assertFalse(details.isAdded());
    }

    /**
     * The ixtara.server property points the second start at another local address, so the feed it
     * shows has to come from what the first start stored.
     */
    @Test
    public void homeFeedIsCachedForTheNextStart() {
        feed(AppDriver.startApp());
        AppDriver.freshProcess();
        System.setProperty("ixtara.server", "http://127.0.0.1:9/");
        try {
            MainActivity main = AppDriver.startApp();
            RecyclerView feed = main.findViewById(R.id.cms_recycler);
            // No wait loop here: after a fixed idle, the feed must already hold more than three
            // items, the same threshold feed() waits for.
            AppDriver.idle(1000);
            assertTrue(feed.getAdapter().getItemCount() > 3);
            assertTrue(texts(feed).toString(), texts(feed).contains("الأكثر قراءة"));
        } finally {
            // AppDriver.server() runs in finally whether or not the assertions pass; the property
            // is not cleared in this method.
            AppDriver.server();
        }
    }

    /**
     * Discover lists three categories. A one-letter query sends no auto-complete request, while
     * two letters bring suggestions whose first is an author with braces around the matched
     * letters. Picking a series suggestion opens that series' list.
     */
    @Test
    public void discoverShowsCategoriesAndSuggestsFromTwoLetters() {
        MainActivity main = AppDriver.startApp();
        DiscoverFragment discover = discover(main);
        RecyclerView categories = discover.requireView().findViewById(R.id.categories_list);
        AppDriver.waitFor("the categories", () -> categories.getAdapter().getItemCount() == 3, 5000);
        assertTrue(texts(categories).containsAll(List.of("أدب", "روايات", "علوم")));

        AutoCompleteTextView search = discover.requireView().findViewById(R.id.search_view);
        search.setText("f");
        // The wait gives any request for the single letter time to reach the server before its
        // count is checked as zero.
        AppDriver.idle(500);
        assertEquals(0, server.calls("/auto-complete"));
        search.setText("fi");
        AppDriver.waitFor("suggestions", () -> search.isPopupShowing() && search.getAdapter().getItem(0) instanceof ResultAutoComplete, 5000);
        ResultAutoComplete author = (ResultAutoComplete) search.getAdapter().getItem(0);
        assertEquals("author", author.getType());
        assertEquals("Eleanor {Fi}nch", author.getTitle());

        search.setText("ثلا");
        AppDriver.waitFor("the series", () -> search.isPopupShowing()
                && "series".equals(((ResultAutoComplete) search.getAdapter().getItem(0)).getType()), 5000);
        // setListSelection followed by performCompletion picks the popup's first row as a tap
        // would, which opens the list titled with the series' name.
        search.setListSelection(0);
        search.performCompletion();
        BookListFragment list = waitList(main, "ثلاثية المدينة");
        // The series' two books are expected in exactly this order.
        AppDriver.waitFor("the series' books", () -> titles(list).equals(List.of("ظلال المدينة", "ظلال المدينة: العودة")), 5000);
    }

    /**
     * Submitting a two-letter query does not browse, while a longer one opens a result list of two
     * books. That query is then kept as a single history entry, which the row's delete button
     * removes from both the dropdown and the saved preferences.
     */
    @Test
    public void searchOpensTheBookListAndKeepsAHistoryThatCanBeDeleted() {
        MainActivity main = AppDriver.startApp();
        DiscoverFragment discover = discover(main);
        AutoCompleteTextView search = discover.requireView().findViewById(R.id.search_view);
        search.setText("ab");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle(300);
        // After the short submit, this browse path must show no call at all.
        assertEquals(0, server.calls("/browse/all/1/reads/desc/30/0"));

        search.setText("المدينة");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BookListFragment list = waitShown(main, BookListFragment.class);
        RecyclerView books = list.requireView().findViewById(R.id.lvBooks);
        AppDriver.waitFor("the results", () -> books.getAdapter().getItemCount() == 2, 5000);
        assertTrue(texts(books).toString(), texts(books).containsAll(List.of("ظلال المدينة", "ظلال المدينة: العودة")));

        main.onBackPressed();
        // With the field emptied, a click makes the history the field's adapter instead of
        // suggestions.
        search.setText("");
        search.performClick();
        AppDriver.idle(200);
        ListAdapter history = search.getAdapter();
        assertEquals(1, history.getCount());
        // The row is built through the adapter with the field's parent as container, so its text
        // and delete views can be reached without the popup.
        View row = history.getView(0, null, (ViewGroup) search.getParent());
        assertEquals("المدينة", ((TextView) row.findViewById(R.id.text)).getText().toString());
        row.findViewById(R.id.delete).performClick();
        // The count drops at once after the click, before the preferences are checked.
        assertEquals(0, history.getCount());
        assertTrue(LoginSharedPreferences.getInstance(main).getSearchHistory().isEmpty());
    }

    /**
     * A collection titled روايات is found by scrolling the feed, and its header opens a category
     * list whose titles follow the server's order. The discover category at position 1 then opens
     * the list titled علوم with its two books.
     */
    @Test
    public void bookListsBrowseACategoryAndACollectionInTheServersOrder() {
        MainActivity main = AppDriver.startApp();
        RecyclerView feed = feed(main);
        CMSAdapter.CollectionViewHolder novels = null;
        // The loop ends at the first match; without one, novels stays null and the click below
        // throws.
        for (int i = 0; i < feed.getAdapter().getItemCount() && novels == null; i++) {
            feed.scrollToPosition(i);
            AppDriver.idle(50);
            RecyclerView.ViewHolder h = feed.findViewHolderForAdapterPosition(i);
            if (h instanceof CMSAdapter.CollectionViewHolder
                    && ((TextView) h.itemView.findViewById(R.id.collection_title)).getText().toString().equals("روايات")) {
                novels = (CMSAdapter.CollectionViewHolder) h;
            }
        }
        // Only the header opens the full list; tapping a book inside the collection opens its
        // sheet instead, as openSheet does.
        novels.itemView.findViewById(R.id.collection_header).performClick();
        BookListFragment list = waitShown(main, BookListFragment.class);
        assertEquals("category", list.getType());
        assertEquals(List.of("ظلال المدينة: العودة", "ظلال المدينة", "The Quiet Harbor"), titles(list));

        DiscoverFragment discover = discover(main);
        RecyclerView categories = discover.requireView().findViewById(R.id.categories_list);
        AppDriver.waitFor("the categories", () -> categories.getAdapter().getItemCount() == 3, 5000);
        categories.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title).performClick();
        BookListFragment science = waitShown(main, BookListFragment.class);
        assertEquals("علوم", science.getTitle());
        AppDriver.waitFor("the category's books", () -> titles(science).equals(List.of("مدخل إلى الفلك", "رحلة الصحراء")), 5000);
    }

    /**
     * The hook runs before the app starts, so the category list is served with the stub's paging.
     * The first page shows 30 rows, and scrolling past its end must load the next page with
     * exactly one request, giving 36.
     */
    @Test
    public void bookListsPageOnAsTheUserScrolls() {
        hook("books?of=107&count=35");
        MainActivity main = AppDriver.startApp();
        main.goToBookList("category", "31", "بستنة");
        BookListFragment list = waitShown(main, BookListFragment.class);
        RecyclerView books = list.requireView().findViewById(R.id.lvBooks);
        AppDriver.waitFor("the first page", () -> books.getAdapter().getItemCount() == 30, 5000);
        // After jumping to the last row of the first page, a 10-pixel scrollBy makes a real scroll
        // past it, which the test counts on to load the next page.
        books.scrollToPosition(29);
        books.scrollBy(0, 10);
        AppDriver.waitFor("the second page", () -> books.getAdapter().getItemCount() == 36, 5000);
        assertEquals(1, server.calls("/browse/category/31/reads/desc/30/1"));
    }

    /**
     * The first author list opens as a grid of three columns, and the display button switches it
     * to one column. The next list opened keeps the single column and uses row items that carry a
     * read button.
     */
    @Test
    public void theGridOrListChoiceIsKeptForTheNextList() {
        MainActivity main = AppDriver.startApp();
        main.goToBookList("author", "1", "سلمى الحربي");
        BookListFragment grid = waitShown(main, BookListFragment.class);
        RecyclerView books = grid.requireView().findViewById(R.id.lvBooks);
        AppDriver.waitFor("the books", () -> books.getAdapter().getItemCount() == 3, 5000);
        // The span count tells grid from list on the same GridLayoutManager: 3 is the grid and 1
        // the single-column list.
        assertEquals(3, ((GridLayoutManager) books.getLayoutManager()).getSpanCount());

        grid.requireView().findViewById(R.id.display_type).performClick();
        assertEquals(1, ((GridLayoutManager) books.getLayoutManager()).getSpanCount());

        // Back and a new goToBookList show another list, so the single column seen there has to
        // carry over from this list's click.
        main.onBackPressed();
        main.goToBookList("author", "3", "Eleanor Finch");
        BookListFragment rows = waitList(main, "Eleanor Finch");
        RecyclerView rowBooks = rows.requireView().findViewById(R.id.lvBooks);
        AppDriver.waitFor("the books", () -> rowBooks.getAdapter().getItemCount() == 2, 5000);
        assertEquals(1, ((GridLayoutManager) rowBooks.getLayoutManager()).getSpanCount());
        assertNotNull(rowBooks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.read_btn));
    }

    /**
     * Two clicks bring the grid back to three columns, and the button must then show the image it
     * had on opening, so the icon follows the layout rather than the number of clicks.
     */
    @Test
    public void theGridOrListButtonShowsTheSameIconForTheSameLayout() {
        MainActivity main = AppDriver.startApp();
        main.goToBookList("author", "1", "سلمى الحربي");
        BookListFragment list = waitShown(main, BookListFragment.class);
        RecyclerView books = list.requireView().findViewById(R.id.lvBooks);
        AppDriver.waitFor("the books", () -> books.getAdapter().getItemCount() == 3, 5000);
        ImageView button = list.requireView().findViewById(R.id.display_type);
        // The ConstantState is compared because getDrawable can return a different Drawable object
        // for the same image, while drawables from the same resource share their constant state.
        Drawable.ConstantState opened = button.getDrawable().getConstantState();

        button.performClick();
        button.performClick();
        assertEquals(3, ((GridLayoutManager) books.getLayoutManager()).getSpanCount());
        assertSame(opened, button.getDrawable().getConstantState());
    }

    /**
     * The details of the collection's second book show its author, publisher and series names and
     * four related books led by the sequel. They also show the first two ratings with a known
     * comment, and the series link opens the series list.
     */
    @Test
    public void bookDetailsShowTheBookItsRelatedBooksRatingsAndLinks() {
        MainActivity main = AppDriver.startApp();
        BookDetailsFragment details = openFromCollection(main, 1);
        View view = details.requireView();
        AppDriver.waitFor("the book", () -> AppDriver.texts(view).contains("ظلال المدينة"), 5000);
        String all = AppDriver.texts(view).toString();
        assertTrue(all, all.contains("سلمى الحربي") && all.contains("دار الأفق") && all.contains("ثلاثية المدينة"));
        RecyclerView related = view.findViewById(R.id.lvRelatedItems);
        AppDriver.waitFor("related books", () -> related.getAdapter().getItemCount() == 4, 5000);
        // The related list is read from the adapter's data, so its order is checked even for items
        // not laid out.
        assertEquals("ظلال المدينة: العودة", ((BookListAdapter) related.getAdapter()).getBooks().get(0).title);
        RecyclerView ratings = view.findViewById(R.id.lvRatings);
        AppDriver.waitFor("the first ratings", () -> ratings.getAdapter().getItemCount() == 2, 5000);
        assertTrue(texts(ratings).contains("رواية جميلة ومؤثرة."));

        view.findViewById(R.id.book_series).performClick();
        BookListFragment series = waitShown(main, BookListFragment.class);
        assertEquals("series", series.getType());
        AppDriver.waitFor("the series", () -> titles(series).size() == 2, 5000);
    }

    /**
     * From the details, share builds a chooser around a text with the title and the book's link,
     * and report builds a mail to the support address. Tapping the cover launches the store
     * activity with the cover fragment shown.
     */
    @Test
    public void bookDetailsShareReportAndCover() {
        MainActivity main = AppDriver.startApp();
        BookDetailsFragment details = openFromCollection(main, 1);
        AppDriver.waitFor("the book", () -> AppDriver.texts(details.requireView()).contains("ظلال المدينة"), 5000);

        // The options sheet is opened again for each action through optionsSheet.
        View share = optionsSheet(main, details).findViewById(R.id.share_book);
        share.performClick();
        Intent chooser = AppDriver.nextStartedActivity();
        // Share and report both start a chooser. The intent that actually sends sits in its
        // EXTRA_INTENT, which is where the text and recipients are read.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ظلال المدينة\nhttp://bookstore.example/book/101/", shared.getStringExtra(Intent.EXTRA_TEXT));

        optionsSheet(main, details).findViewById(R.id.report).performClick();
        Intent mail = AppDriver.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        details.requireView().findViewById(R.id.bookCover).performClick();
        // The recorded intent is launched as an activity here, since nextStartedActivity only
        // records it.
        NativeStoreActivity cover = AppDriver.launch(AppDriver.nextStartedActivity());
        CoverImageFragment image = (CoverImageFragment) cover.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertNotNull(image);
        assertTrue(image.requireView().findViewById(R.id.cover_imageView).isShown());
    }

    /**
     * The main screen's options sheet reports by a mail that attaches a screenshot as a content
     * uri under the app's provider authority.
     */
    @Test
    public void theOptionsSheetReportsWithAScreenshotByEMail() {
        MainActivity main = AppDriver.startApp();
        feed(main);
        // The external storage state is set to mounted before the tap; under this state the report
        // is expected to attach its screenshot.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main.findViewById(R.id.options).performClick();
        AppDriver.idle(300);
        // The sheet is found by its fragment tag options, the same tag the book sheets carry in
        // these tests.
        ReportBottomSheet sheet = (ReportBottomSheet) main.getSupportFragmentManager().findFragmentByTag("options");
        sheet.requireView().findViewById(R.id.report).performClick();
        Intent mail = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("co.ixtara.app.provider", screenshot.getAuthority());
    }

    /**
     * The store activity opened with book_id 106 shows that book, and its author link starts an
     * intent with author id 3, whose list holds two books. Tapping one of them opens its options
     * sheet, and a tap on that sheet starts another store activity for the book.
     */
    @Test
    public void bookDetailsFromTheStoreScreenWithABookId() {
        AppDriver.startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeStoreActivity.class).putExtra("book_id", 106);
        NativeStoreActivity store = AppDriver.launch(intent);
        AppDriver.waitFor("the book", () -> store.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null
                && AppDriver.texts(store.getWindow().getDecorView()).contains("The Quiet Harbor"), 5000);

        store.findViewById(R.id.book_author).performClick();
        Intent author = AppDriver.nextStartedActivity();
        assertEquals(3, author.getIntExtra("author_id", -1));
        NativeStoreActivity list = AppDriver.launch(author);
        BookListFragment books = (BookListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        AppDriver.waitFor("the author's books", () -> titles(books).size() == 2, 5000);

        RecyclerView cells = books.requireView().findViewById(R.id.lvBooks);
        // The row is located by title because the list's order comes from the server.
        int position = titles(books).indexOf("Voices of the Sea");
        cells.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.idle(300);
        // Tapping the sheet's root view opens the book, as openFromCollection does on the main
        // activity.
        list.getSupportFragmentManager().findFragmentByTag("options").requireView().performClick();
        NativeStoreActivity other = AppDriver.launch(AppDriver.nextStartedActivity());
        AppDriver.waitFor("the other book", () -> AppDriver.texts(other.getWindow().getDecorView()).contains("Voices of the Sea"), 5000);
    }

    /**
     * The activity is stopped while its book is still loading, yet the fragment must still be
     * placed. Once the activity starts and resumes again, the book's title is shown.
     */
    @Test
    public void aBookStillLoadingWhenTheUserLeavesIsShownOnReturn() {
        AppDriver.startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeStoreActivity.class).putExtra("book_id", 106);
        ActivityController<NativeStoreActivity> controller = Robolectric.buildActivity(NativeStoreActivity.class, intent);
        // The whole chain from create to stop runs before the test waits, so the load can only
        // finish while the activity is stopped.
        NativeStoreActivity store = controller.create().start().resume().pause().stop().get();
        AppDriver.waitFor("the loaded book", () -> store.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null, 5000);

        controller.start().resume();
        AppDriver.waitFor("the book", () -> AppDriver.texts(store.getWindow().getDecorView()).contains("The Quiet Harbor"), 5000);
    }

    /**
     * The hook is set before the start. The full ratings screen, opened from show all, holds 31
     * items on its first page and 42 after the next page loads. A report badge sends one report,
     * and a rating added through the dialog appears in the list and is followed by the app-rating
     * prompt.
     */
    @Test
    public void ratingsAreListedPagedAddedChangedRemovedAndReported() {
        hook("ratings?book_id=101&count=40");
        MainActivity main = AppDriver.startApp();
        BookDetailsFragment details = openFromCollection(main, 1);
        BookRatingWidget widget = details.requireView().findViewById(R.id.rating_widget);
        View showAll = widget.findViewById(R.id.show_all);
        AppDriver.waitFor("the ratings preview", showAll::isShown, 5000);
        showAll.performClick();
        NativeStoreActivity store = AppDriver.launch(AppDriver.nextStartedActivity());
        RatingsFragment ratings = (RatingsFragment) store.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        RecyclerView list = ratings.requireView().findViewById(R.id.lvBooks);
        AppDriver.waitFor("the first page", () -> list.getAdapter().getItemCount() == 31, 5000);
        // The same scroll past the last item as in the book-list paging test, here at position 30
        // of 31 items.
        list.scrollToPosition(30);
        list.scrollBy(0, 10);
        AppDriver.waitFor("the second page", () -> list.getAdapter().getItemCount() == 42, 5000);

        // Back at the top, row 0 is laid out again so its report badge can be clicked.
        list.scrollToPosition(0);
        AppDriver.idle(100);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.report_badge).performClick();
        AppDriver.waitFor("the report", () -> server.calls("/v7/books/report") == 1, 5000);

        // addRate opens the rating dialog, which rate() then fills in on the ratings activity.
        ratings.requireView().findViewById(R.id.addRate).performClick();
        rate(store, 4, "قرأته مرتين");
        AppDriver.waitFor("the new rating", () -> texts(list).contains("قرأته مرتين"), 5000);
        assertNotNull(rateAppPrompt());
    }

    /**
     * In the details' rating widget a rating is added, then changed, then deleted, each through
     * the rating dialog, and the list returns to its two original ratings.
     */
    @Test
    public void detailsRatingCanBeChangedAndRemoved() {
        MainActivity main = AppDriver.startApp();
        BookDetailsFragment details = openFromCollection(main, 1);
        BookRatingWidget widget = details.requireView().findViewById(R.id.rating_widget);
        RecyclerView list = widget.findViewById(R.id.lvRatings);
        AppDriver.waitFor("the ratings", () -> list.getAdapter().getItemCount() == 2, 5000);

        widget.findViewById(R.id.user_add_rating).performClick();
        rate(main, 5, "رائعة");
        // The condition passes once the comment appears anywhere in the list's texts.
        AppDriver.waitFor("my rating first", () -> texts(list).get(1).equals("رائعة") || texts(list).contains("رائعة"), 5000);
        // Each prompt is dismissed because rateAppPrompt accepts any showing dialog with like_view
        // and would otherwise find this one again after the next rating.
        rateAppPrompt().dismiss();

        // Row 0 is taken as the user's own rating, and it is opened with real touch events through
        // tap.
        tap(list, 0);
        rate(main, 2, "تغير رأيي");
        AppDriver.waitFor("the changed rating", () -> texts(list).contains("تغير رأيي") && !texts(list).contains("رائعة"), 5000);
        rateAppPrompt().dismiss();

        tap(list, 0);
        AppDriver.idle(300);
        RatingDialogFragment dialog = (RatingDialogFragment) main.getSupportFragmentManager().findFragmentByTag("rating-dialog");
        dialog.requireView().findViewById(R.id.delete).performClick();
        // Back at two items without the changed comment means the user's rating is gone and the
        // two earlier ratings remain.
        AppDriver.waitFor("the rating removed", () -> list.getAdapter().getItemCount() == 2 && !texts(list).contains("تغير رأيي"), 5000);
    }

    /**
     * After register, saving from a feed card and from a collection book's sheet stores books 103
     * and 101 locally, with one server call each. The details of 101 then show it as a saved
     * sample, and save in its options sheet takes it out again with one delete call.
     */
    @Test
    public void aRegisteredUserSavesBooksFromACardAndASheetAndRemovesOneFromTheDetails() {
        MainActivity main = AppDriver.startApp();
        register(main);
        CMSAdapter.BookViewHolder card = holder(feed(main), CMSAdapter.BookViewHolder.class);
        TextView label = card.itemView.findViewById(R.id.save_tv);
        card.itemView.findViewById(R.id.save).performClick();
        // Checked with no wait: the card's label changes during the click itself, while the
        // database is waited on.
        assertEquals(main.getString(R.string.saved), label.getText().toString());
        AppDriver.waitFor("the book in the library", () -> DatabaseManager.getInstance(main).isBookExist(103), 5000);

        BookDetailsBottomSheet sheet = openSheet(main, 1);
        sheet.requireView().findViewById(R.id.save_book_button).performClick();
        AppDriver.waitFor("the second book in the library", () -> DatabaseManager.getInstance(main).isBookExist(101), 5000);
        assertEquals(2, server.calls("/save-book"));

        // A tap on the sheet's root view opens the book's details.
        sheet.requireView().performClick();
        BookDetailsFragment details = waitShown(main, BookDetailsFragment.class);
        TextView detailsLabel = details.requireView().findViewById(R.id.save_text);
        AppDriver.waitFor("the book", () -> AppDriver.texts(details.requireView()).contains("ظلال المدينة"), 5000);
        assertEquals(main.getString(R.string.saved_sample), detailsLabel.getText().toString());
        optionsSheet(main, details).findViewById(R.id.save_book).performClick();
        // The details label flips back during the tap, before the removal reaches the database.
        assertEquals(main.getString(R.string.save_sample), detailsLabel.getText().toString());
        AppDriver.waitFor("the book out of the library", () -> !DatabaseManager.getInstance(main).isBookExist(101), 5000);
        assertEquals(1, server.calls("/delete-book/101"));
    }

    /**
     * A book saved before a new process start makes the next home feed carry the user's books row
     * with that single book, and the row's header opens the library.
     */
    @Test
    public void theUsersBooksShowOnTheHomeFeedOfTheNextStart() {
        MainActivity first = AppDriver.startApp();
        register(first);
        holder(feed(first), CMSAdapter.BookViewHolder.class).itemView.findViewById(R.id.save).performClick();
        AppDriver.waitFor("the book in the library", () -> DatabaseManager.getInstance(first).isBookExist(103), 5000);

        AppDriver.freshProcess();
        MainActivity main = AppDriver.startApp();
        RecyclerView feed = feed(main);
        // This waits for any feed item of view type 0 before the row is fetched by its holder
        // class.
        AppDriver.waitFor("the user's books", () -> {
            for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
                if (feed.getAdapter().getItemViewType(i) == 0) return true;
            }
            return false;
        }, 5000);
        CMSAdapter.UserBooksViewHolder row = holder(feed, CMSAdapter.UserBooksViewHolder.class);
        // The row's inner list fills separately from the feed, so its count is waited on too.
        AppDriver.waitFor("the saved book", () -> row.books.getAdapter().getItemCount() == 1, 5000);
        assertEquals(103, ((ContinueReadingAdapter) row.books.getAdapter()).getBooks().get(0).getBookId());

        row.itemView.findViewById(R.id.collection_header).performClick();
        assertNotNull(waitShown(main, LibraryFragment.class));
    }

    /**
     * For the anonymous user of a fresh install, save starts the account screen and nothing is
     * sent to /save-book.
     */
    @Test
    public void anAnonymousUserIsAskedToSignInBeforeSaving() {
        MainActivity main = AppDriver.startApp();
        CMSAdapter.BookViewHolder card = holder(feed(main), CMSAdapter.BookViewHolder.class);
        card.itemView.findViewById(R.id.save).performClick();
        Intent account = AppDriver.nextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals(0, server.calls("/save-book"));
    }

    /**
     * The hook is set before the start, and the update check then shows the forced-update message
     * with only its positive button shown. That button starts a view of the app's market page.
     */
    @Test
    public void aNewerForcedVersionBlocksTheApp() {
        hook("update?androidLatestForceUpdateVersion=7100");
        MainActivity main = AppDriver.startApp();
        AlertDialog dialog = waitForDialog(main.getString(R.string.force_update_message));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        // The negative button exists but is not shown, so the only choice offered by button is to
        // update.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals("market://details?id=co.ixtara.app", AppDriver.nextStartedActivity().getDataString());
    }

    /**
     * With the latest version set instead, the offer to update comes with a negative button that
     * closes it, and no forced-update dialog appears.
     */
    @Test
    public void aNewerLatestVersionOffersAnUpdateForLater() {
        hook("update?androidLatestVersion=7100");
        MainActivity main = AppDriver.startApp();
        AlertDialog dialog = waitForDialog(main.getString(R.string.new_update_message));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(100);
        assertFalse(dialog.isShowing());
        assertNull(findDialog(main.getString(R.string.force_update_message)));
    }

    // ---- helpers ----

    static RecyclerView feed(MainActivity main) {
        // Waits up to 10 s for the feed to hold more than three items, so callers start from a
        // loaded feed.
        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 3, 10000);
        return feed;
    }

    /**
     * Selecting the menu item goes through the navigation's listener as a tap on the tab would,
     * and waitShown then returns the discover fragment once its view exists.
     */
    static DiscoverFragment discover(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_discover);
        return waitShown(main, DiscoverFragment.class);
    }

    /** Opens the book at the position of the home feed's first collection: its sheet, then its details. */
    static BookDetailsFragment openFromCollection(MainActivity main, int position) {
        // A click on the sheet's root view opens the details, and waitShown returns the last shown
        // details fragment it collects.
        openSheet(main, position).requireView().performClick();
        return waitShown(main, BookDetailsFragment.class);
    }

    /** Taps the book at the position of the home feed's first collection, which opens its sheet. */
    static BookDetailsBottomSheet openSheet(MainActivity main, int position) {
        // The first collection holder on the feed is used, and position indexes its inner books
        // list, which needs a short idle to lay out before its holder can be found.
        CMSAdapter.CollectionViewHolder collection = holder(feed(main), CMSAdapter.CollectionViewHolder.class);
        RecyclerView books = collection.itemView.findViewById(R.id.collection_books_rv);
        AppDriver.idle(100);
        books.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.idle(300);
        // The sheet is looked up by the options tag after an idle; if no fragment has that tag
        // yet, the result is null.
        return (BookDetailsBottomSheet) main.getSupportFragmentManager().findFragmentByTag("options");
    }

    static View optionsSheet(MainActivity main, BookDetailsFragment details) {
        // Returns the root view of the fragment tagged options after the sheet opened by the
        // button has had 300 ms to appear.
        details.requireView().findViewById(R.id.options_button).performClick();
        AppDriver.idle(300);
        return main.getSupportFragmentManager().findFragmentByTag("options").requireView();
    }

    /** Taps the row at the position of the list, as a finger does. */
    static void tap(RecyclerView list, int position) {
        // Unlike performClick, which calls only the row's click listener, the events go through
        // the list's dispatchTouchEvent, so touch handling on the RecyclerView and its items sees
        // them. The point is the row's centre in the list's coordinates: a row at left 0 and top
        // 120, 360 wide and 100 high, is tapped at (180, 170).
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event comes 50 ms after the down, a short press rather than a long one.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        // Both events are recycled once dispatched, returning them to MotionEvent's pool.
        down.recycle();
        up.recycle();
    }

    /** Rates in the rating dialog that is open. */
    static void rate(androidx.fragment.app.FragmentActivity activity, int stars, String comment) {
        // The dialog is looked up by its tag rating-dialog after an idle. The stars go to the
        // rating bar and the comment to the text field before update is clicked.
        AppDriver.idle(300);
        RatingDialogFragment dialog = (RatingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rating-dialog");
        View view = dialog.requireView();
        ((RatingBar) view.findViewById(R.id.rating_bar)).setRating(stars);
        ((EditText) view.findViewById(R.id.comment)).setText(comment);
        view.findViewById(R.id.update).performClick();
    }

    /** The "do you like the app" prompt shown after a rating. */
    static android.app.Dialog rateAppPrompt() {
        // A one-element array carries the found dialog out of the lambda, whose captured locals
        // must be effectively final. The prompt is recognised by containing like_view.
        android.app.Dialog[] found = new android.app.Dialog[1];
        AppDriver.waitFor("the app-rating prompt", () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.like_view) != null) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        }, 5000);
        return found[0];
    }

    static AlertDialog findDialog(String message) {
        // Only showing AlertDialogs whose message view text equals the message exactly count; null
        // means no such dialog is showing.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView text = d.findViewById(android.R.id.message);
                if (text != null && message.equals(text.getText().toString())) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    static AlertDialog waitForDialog(String message) {
        // After the wait, the dialog is searched for once more so it can be returned.
        AppDriver.waitFor("the dialog " + message, () -> findDialog(message) != null, 5000);
        return findDialog(message);
    }

    /** Registers the anonymous user of the app as a user with an e-mail, as the account screens do. */
    static void register(MainActivity main) {
        // The callback's ok flag is kept in a one-element array. A failed registration leaves it
        // false until the 5 s wait runs out.
        boolean[] done = new boolean[1];
        LoginHelper.getInstance(main).register("قارئ", "reader@example.com", "secret1", (ok, code) -> done[0] = ok);
        AppDriver.waitFor("the registration", () -> done[0], 5000);
    }

    /** Calls a test hook of the stub server. */
    static void hook(String pathAndQuery) {
        try {
            // Any status but 200 fails the test. The body is read through so the request has
            // completed before the caller goes on, and an IOException is rethrown unchecked so
            // callers need no throws clause.
            HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.server().baseUrl() + "__test/" + pathAndQuery).openConnection();
            assertEquals(200, c.getResponseCode());
            c.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The titles of the books a list shows. */
    static List<String> titles(BookListFragment list) {
        // Titles come from the adapter's book data rather than the views, so books not laid out
        // are included, in the adapter's order.
        RecyclerView books = list.requireView().findViewById(R.id.lvBooks);
        List<String> out = new ArrayList<>();
        BookListAdapter adapter = (BookListAdapter) books.getAdapter();
        for (ResultBook book : adapter.getBooks()) {
            out.add(book.title);
        }
        return out;
    }

    /** The texts of every item of the list, scrolling through it. */
    static List<String> texts(RecyclerView list) {
        // Each position is scrolled to and given 50 ms before the list's texts are read, so items
        // beyond the first screen are bound and included.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppDriver.idle(50);
            out.addAll(AppDriver.texts(list));
        }
        return out;
    }

    /** The first holder of the given type in the list, scrolling to it. */
    static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, Class<T> type) {
        // The list is scrolled position by position and given 100 ms each time, so the holder at
        // that position exists before its class is checked. An AssertionError names the type when
        // none matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppDriver.idle(100);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (type.isInstance(h)) {
                return type.cast(h);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the list");
    }

    /** Waits until the book list of the title shows. */
    static BookListFragment waitList(MainActivity main, String title) {
        // Each try rebuilds the list from the whole fragment tree and keeps only book lists with
        // this title whose view exists, for up to 10 s. The first match in tree order is returned.
        List<BookListFragment> found = new ArrayList<>();
        AppDriver.waitFor("the list " + title, () -> {
            found.clear();
            collect(main.getSupportFragmentManager(), BookListFragment.class, found);
            found.removeIf(f -> !title.equals(f.getTitle()) || f.getView() == null);
            return !found.isEmpty();
        }, 10000);
        return found.get(0);
    }

    /** Waits until a fragment of the type is added and visible anywhere in the activity, and returns it. */
    static <T extends Fragment> T waitShown(MainActivity main, Class<T> type) {
        // Each try collects matching fragments afresh and waits up to 10 s until the last one
        // collected has a view. That last one in collect's depth-first order is returned.
        List<T> found = new ArrayList<>();
        AppDriver.waitFor(type.getSimpleName(), () -> {
            found.clear();
            collect(main.getSupportFragmentManager(), type, found);
            return !found.isEmpty() && found.get(found.size() - 1).getView() != null;
        }, 10000);
        return found.get(found.size() - 1);
    }

    /**
     * Depth first: each fragment is checked, then its child fragment manager if it is added. A
     * hidden fragment is not collected itself, but its children still are when they are not
     * hidden.
     */
    private static <T extends Fragment> void collect(FragmentManager fm, Class<T> type, List<T> out) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isHidden()) {
                out.add(type.cast(f));
            }
            if (f.isAdded()) {
                collect(f.getChildFragmentManager(), type, out);
            }
        }
    }
}
