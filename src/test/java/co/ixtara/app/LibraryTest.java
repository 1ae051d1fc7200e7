/*
 * Robolectric tests that drive the library tab of MainActivity against a StubServer reached
 * through AppDriver. Each test begins in setUp with a reset server and a fresh process. It then
 * registers a user, saves or buys books on the server, and opens the library tab. It drives the UI
 * with synthetic touches, popup-menu picks and dialog buttons, then polls with AppDriver.waitFor
 * for the rows, the database, stored files or the server's per-path call counts. Services the app
 * starts do not run by themselves: runStartedServices hands each started intent to one kept
 * controller per class, so a test calls it or runDownload after any action that starts a service.
 * Activity starts are read back through AppDriver.nextStartedActivity, which consumes them, so
 * started and waitForStarted drain that queue as they look.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RemoteViews;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ixtara.app.adapters.holders.LibraryBooksViewHolder;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.database.data.NotesAndMarks;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.ResultStatus;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import sessions.SessionDatabase;

import stubserver.StubServer;

/**
 * The library tab of a registered user: the books, book options, shelves, downloads, storage
 * management and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi", shadows = LibraryTest.WidgetUpdatesByProvider.class)
public class LibraryTest {

    /**
     * Android applies an update addressed to a widget provider to each of its widgets;
     * Robolectric's widget manager drops it. This applies it as Android does.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetUpdatesByProvider extends ShadowAppWidgetManager {
        /**
         * Routes an update addressed to a provider to the id-array overload, using the ids the
         * shadow holds for that provider, so each widget made by createWidget for
         * IxtaraWidgetProvider gets the views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Used both to register the account and in the test-hook queries, so the server's balance and
     * old-file hooks act on the same account the app is logged in with.
     */
    private static final String EMAIL = "reader@example.com";
    /** The key the reader keeps for a file that came without one (a sample). */
    private static final String ZERO_KEY = "AAAAAAAAAAAAAAAAAAAAAA==";

    /**
     * Reset before every test; its calls(path) counts let the tests check how many requests a path
     * received, such as one delete request or two full-body downloads.
     */
    private StubServer server;
    private Context app;
    /**
     * One controller per service class, so later starts reach the same instance as on a device;
     * for example, the stop of a download is delivered to the DownloadService that is copying.
     * JUnit makes a new test instance per method, so each test begins with an empty map.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and incremented before each startCommand, so the first start id
     * handed out is 1 and ids keep rising across service classes.
     */
    private int startId;

    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        // Comes before the application is read, so that app is the application of the new process
        // and not the one the previous test used.
        AppDriver.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // A device with room for books.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    /**
     * Saving order sets each book's time added: 106 first, then 101, then 103. The last-added sort
     * is expected to reverse that, giving 103, 101, 106.
     */
    @Test
    public void theLibraryListsSearchesFiltersAndSortsTheUsersBooks() {
        MainActivity main = startRegistered();
        // Saved a second apart, so each has its own time added.
        save(106);
        pause(1100);
        save(101);
        pause(1100);
        save(103);
        openLibraryTab(main, 3);
        RecyclerView list = main.findViewById(R.id.booksRv);
        assertEquals(List.of("The Quiet Harbor", "ظلال المدينة", "مدخل إلى الفلك"), titles(list));

        SearchView search = main.findViewById(R.id.search_view);
        // The query matches none of the shown titles, yet one row stays, so the search covers more
        // than the title text on the row.
        search.setQuery("المنصور", false);
        AppDriver.idle(200);
        assertEquals(List.of("مدخل إلى الفلك"), titles(list));
        search.setQuery("ظلال", false);
        AppDriver.idle(200);
        assertEquals(List.of("ظلال المدينة"), titles(list));
        // An empty query must bring all three rows back in their first order, not leave the last
        // filter applied.
        search.setQuery("", false);
        AppDriver.idle(200);
        assertEquals(List.of("The Quiet Harbor", "ظلال المدينة", "مدخل إلى الفلك"), titles(list));

        main.findViewById(R.id.filter).performClick();
        AppDriver.idle(500);
        // The category list lives in the fragment tagged "filter"; its rows are found by their
        // text, and the category is applied as soon as one is clicked.
        RecyclerView categories = main.getSupportFragmentManager().findFragmentByTag("filter").requireView().findViewById(R.id.list);
        clickRowWithText(categories, "أدب");
        AppDriver.idle(300);
        assertEquals(List.of("The Quiet Harbor", "ظلال المدينة"), titles(list));
        // The counter reads shown over total: two of the three books are in the chosen category.
        assertEquals("2 / 3", ((TextView) main.findViewById(R.id.category_books_number)).getText().toString());
        // Leaving the category screen drops the filter, so all three rows return.
        main.findViewById(R.id.categories_exit).performClick();
        AppDriver.idle(200);
        assertEquals(3, titles(list).size());

        main.findViewById(R.id.sort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        select(sort, R.id.sort_last_added);
        AppDriver.idle(200);
        assertEquals(List.of("مدخل إلى الفلك", "ظلال المدينة", "The Quiet Harbor"), titles(list));

        ((SwitchCompat) main.findViewById(R.id.show_downloads)).setChecked(true);
        AppDriver.idle(200);
        // No book has been downloaded yet, so the downloads-only list has no rows and the empty
        // view shows instead.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void pullingToRefreshBringsNewBooksAndTheServersNotesAndMarks() {
        MainActivity main = openLibrary(101);
        // Saved and marked on another device.
        LoginServer.getInstance(app).saveBook(103);
        BooksServer.getInstance(app).addMark(new NotesAndMarks(101, 10, 40, 1, "ملاحظة", 2, 0));

        pullToRefresh(main.findViewById(R.id.swipeRefresh));
        // The refresh starts its work as services; they run only once this hands them their
        // intents.
        runStartedServices();

        AppDriver.waitFor("the new book", () -> titles(main.findViewById(R.id.booksRv)).size() == 2, 10000);
        AppDriver.waitFor("the server's mark", () -> marksOf(101) == 1, 10000);
        // The notes-and-marks fetch must happen exactly once for a refresh.
        assertEquals(1, server.calls("/get-notes-and-marks/0"));
    }

    @Test
    public void aRefreshKeepsShowingOnlyDownloadedBooks() {
        MainActivity main = openLibrary(101);
        ((SwitchCompat) main.findViewById(R.id.show_downloads)).setChecked(true);
        AppDriver.idle(200);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefresh);
        pullToRefresh(refresh);
        runStartedServices();
        AppDriver.waitFor("the refresh", () -> !refresh.isRefreshing(), 10000);
        AppDriver.idle(1000);
        assertEquals(List.of(), titles(main.findViewById(R.id.booksRv)));
    }

    @Test
    public void shelvesAreCreatedFilledRenamedOpenedEmptiedAndDeleted() {
        MainActivity main = openLibrary(101, 103);

        // Create: the strip's last cell. An empty name is refused on the spot.
        clickRowWithText(strip(main), main.getString(R.string.add_new_shelf));
        AppDriver.idle(300);
        View create = dialogView(main, "create_shelf");
        create.findViewById(R.id.create_btn).performClick();
        AppDriver.idle(300);
        assertNotNull(((EditText) create.findViewById(R.id.shelf_name_et)).getError());
        // An empty name is caught before any request, so the server never receives a create call.
        assertEquals(0, server.calls("/create-shelf"));
        ((EditText) create.findViewById(R.id.shelf_name_et)).setText("للقراءة");
        create.findViewById(R.id.create_btn).performClick();
        AppDriver.waitFor("the new shelf", () -> AppDriver.texts(strip(main)).contains("للقراءة"), 10000);

        // Add a book from its options.
        bookOption(main, "مدخل إلى الفلك", R.id.add_to_shelf);
        AppDriver.idle(300);
        clickRowWithText(dialogView(main, "add_shelf").findViewById(R.id.shelves_rv), "للقراءة");
        // The strip's count text for a shelf that holds one book confirms that the book was added.
        AppDriver.waitFor("the shelf's book", () -> AppDriver.texts(strip(main)).contains("لديك كتاب واحد"), 10000);

        // Rename from a long press on the shelf.
        shelfOption(main, "للقراءة", R.id.rename);
        AppDriver.idle(300);
        // Renaming reuses the dialog tagged "create_shelf", so the same name field and button are
        // driven again.
        View rename = dialogView(main, "create_shelf");
        ((EditText) rename.findViewById(R.id.shelf_name_et)).setText("الفلك");
        rename.findViewById(R.id.create_btn).performClick();
        AppDriver.waitFor("the new name", () -> AppDriver.texts(strip(main)).contains("الفلك"), 10000);

        // Open it and take the book off it.
        clickRowWithText(strip(main), "الفلك");
        // The shelf page has its own book list inside library_fragment_container, which shelfList
        // looks up each time because the page is created after the click.
        AppDriver.waitFor("the shelf page", () -> titles(shelfList(main)).equals(List.of("مدخل إلى الفلك")), 10000);
        bookOption(main, shelfList(main), "مدخل إلى الفلك", R.id.remove_from_shelf);
        AppDriver.waitFor("the empty shelf", () -> ((TextView) main.findViewById(R.id.number_of_books)).getText().toString()
                .equals(main.getString(R.string.empty_shelf)), 10000);
        assertTrue(titles(shelfList(main)).isEmpty());

        // Tapping the empty shelf's text goes back to the library.
        main.findViewById(R.id.empty).performClick();
        AppDriver.idle(500);
        assertFalse(main.isFinishing());
        // With the shelf page closed, its title view no longer exists in the activity.
        assertEquals(null, main.findViewById(R.id.shelf_title));
        AppDriver.waitFor("the emptied shelf in the strip", () -> AppDriver.texts(strip(main)).contains(main.getString(R.string.empty_shelf)), 10000);

        // Delete from a long press, confirmed.
        shelfOption(main, "الفلك", R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the shelf gone", () -> !AppDriver.texts(strip(main)).contains("الفلك"), 10000);
        // Deleting needs the positive button of the confirm dialog; the test checks the delete
        // request reached the server once.
        assertEquals(1, server.calls("/delete-shelf/1"));
    }

    @Test
    public void tappingABookDownloadsTheFullBookOrItsSampleStoresAndOpensIt() {
        MainActivity main = startRegistered();
        buy(101);
        save(106);
        openLibraryTab(main, 2);
        RecyclerView list = main.findViewById(R.id.booksRv);

        // Owned: the full book, with its key.
        tap(list, "ظلال المدينة");
        // Tapping only starts DownloadService; the download happens when runDownload delivers that
        // start.
        runDownload();
        assertEquals(101, waitForReader().getIntExtra("bookId", -1));
        assertTrue(stored(101).isFile());
        // A full book stores a key of its own, which must differ from the key kept for samples.
        assertNotNull(storedKey(101));
        assertNotEquals(ZERO_KEY, storedKey(101));
        assertEquals(1, server.calls("/files/1101/full.body"));

        // Only saved: the sample.
        tap(list, "The Quiet Harbor");
        runDownload();
        assertEquals(106, waitForReader().getIntExtra("bookId", -1));
        assertEquals(ZERO_KEY, storedKey(106));
        assertEquals(1, server.calls("/files/1106/sample"));

        // The rows are downloaded books now.
        ((SwitchCompat) main.findViewById(R.id.show_downloads)).setChecked(true);
        AppDriver.waitFor("the downloaded books", () -> titles(list).size() == 2, 5000);
        row(list, "ظلال المدينة").findViewById(R.id.options_icon).performClick();
        // A downloaded book's options must not offer the download item again.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.download).isVisible());

        // A downloaded book opens without another download.
        tap(list, "ظلال المدينة");
        assertEquals(101, waitForReader().getIntExtra("bookId", -1));
        // The counts are the same as after the first download, so opening the stored book sent no
        // new request.
        assertEquals(1, server.calls("/file/download-v2"));
        assertEquals(1, server.calls("/files/1101/full.body"));
    }

    @Test
    public void aCancelledDownloadStoresAndOpensNothing() {
        // Slowing every full-body response keeps the download running long enough for the row to
        // show progress and for the stop to reach it.
        server.throttle("/full.body", 2500);
        MainActivity main = startRegistered();
        buy(101);
        openLibraryTab(main, 1);
        RecyclerView list = main.findViewById(R.id.booksRv);

        tap(list, "ظلال المدينة");
        runDownload();
        AppDriver.waitFor("the download's progress on its row", () -> downloading(list, "ظلال المدينة"), 10000);
        // Picking delete on a book whose download is running asks to stop the download instead of
        // deleting the book.
        bookOption(main, "ظلال المدينة", R.id.delete);
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.stop_download_dialog_title), shadowOf(stop).getTitle().toString());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stop goes out as a service start, so it must be delivered to the running
        // DownloadService instance kept in services.
        runStartedServices();

        AppDriver.waitFor("the row without progress", () -> !downloading(list, "ظلال المدينة"), 10000);
        // Gives a late write or reader start time to show up before the checks that nothing was
        // stored or opened.
        AppDriver.idle(1500);
        assertFalse(stored(101).isFile());
        assertNull(storedKey(101));
        assertNull(startedReader());
        assertEquals(List.of("ظلال المدينة"), titles(list));
        // Stopping a download must not delete the book from the server library; the row stays.
        assertEquals(0, server.calls("/delete-book/101"));
    }

    @Test
    public void aDownloadThatEndsFirstLetsTheOtherFinish() {
        server.throttle("/files/1101/full.body", 500);
        MainActivity main = startRegistered();
        buy(101);
        save(106);
        openLibraryTab(main, 2);
        RecyclerView list = main.findViewById(R.id.booksRv);

        tap(list, "ظلال المدينة");
        runDownload();
        AppDriver.waitFor("the first download's progress", () -> downloading(list, "ظلال المدينة"), 10000);
        tap(list, "The Quiet Harbor");
        runDownload();
        // started drains every queued start and keeps only the last match. These two waits see 106
        // and then 101 only because the throttle delays 101's reader start until after the first
        // wait has drained 106's.
        assertEquals(106, waitForReader().getIntExtra("bookId", -1));
        assertEquals(101, waitForReader().getIntExtra("bookId", -1));
        assertTrue(stored(101).isFile());
    }

    @Test
    public void aStoppedDownloadOfTheBoughtBookKeepsItsSample() {
        MainActivity main = startRegistered();
        save(106);
        openLibraryTab(main, 1);
        RecyclerView list = main.findViewById(R.id.booksRv);
        tap(list, "The Quiet Harbor");
        runDownload();
        waitForReader();
        // The purchase happens on the server after the sample is stored, so the app learns of it
        // only through the refreshes that follow.
        buy(106);
        // A refresh stores the new access; the list shows it from the load after it.
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefresh);
        pullToRefresh(refresh);
        runStartedServices();
        // An access value of 1.0 in the database marks the purchase as stored.
        AppDriver.waitFor("the bought book stored", () -> DatabaseManager.getInstance(app).getBook(106).getAccess() == 1.0, 10000);
        pullToRefresh(refresh);
        runStartedServices();
        AppDriver.waitFor("the bought book on the row", () -> ((LibraryBooksViewHolder) list.getChildViewHolder(row(list, "The Quiet Harbor"))).getBook().getAccess() == 1.0, 10000);

        server.throttle("/full.body", 2500);
        tap(list, "The Quiet Harbor");
        runDownload();
        AppDriver.waitFor("the download's progress on its row", () -> downloading(list, "The Quiet Harbor"), 10000);
        bookOption(main, "The Quiet Harbor", R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStartedServices();
        AppDriver.waitFor("the row without progress", () -> !downloading(list, "The Quiet Harbor"), 10000);
        // The copy loop sees the stop once its next piece arrives.
        AppDriver.idle(4000);
        // Stopping the full download of a bought book must leave the earlier sample file and its
        // ZERO_KEY in place.
        assertTrue(stored(106).isFile());
        assertEquals(ZERO_KEY, storedKey(106));
    }

    @Test
    public void bookOptionsOpenDetailsFetchANewerFileAndDeleteTheDownload() {
        MainActivity main = startRegistered();
        buy(101);
        save(103);
        openLibraryTab(main, 2);
        RecyclerView list = main.findViewById(R.id.booksRv);
        tap(list, "ظلال المدينة");
        runDownload();
        waitForReader();
        // The book got a new file since the user's downloaded copy.
        testHook("old-file?book_id=101&email=" + EMAIL);
        // A refresh stores the server's file ids; the list shows them from the load after it.
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefresh);
        pullToRefresh(refresh);
        runStartedServices();
        AppDriver.waitFor("the newer file stored", () -> outdated(DatabaseManager.getInstance(app).getBook(101)), 10000);
        pullToRefresh(refresh);
        runStartedServices();
        AppDriver.waitFor("the newer file on the row", () -> outdated(((LibraryBooksViewHolder) list.getChildViewHolder(row(list, "ظلال المدينة"))).getBook()), 10000);

        bookOption(main, "مدخل إلى الفلك", R.id.details);
        Intent details = waitForStarted(NativeStoreActivity.class.getName());
        // The details item starts NativeStoreActivity with the book id under the "book" extra.
        assertEquals(103, details.getIntExtra("book", -1));

        tap(list, "ظلال المدينة");
        // Tapping a book whose file is outdated asks before downloading the newer file.
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_book_message), shadowOf(update).getMessage().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runDownload();
        assertEquals(101, waitForReader().getIntExtra("bookId", -1));
        assertEquals(1, server.calls("/user-book/file/update"));
        // There are two full-body requests: the first download and the one after the update was
        // confirmed.
        assertEquals(2, server.calls("/files/1101/full.body"));
        assertTrue(stored(101).isFile());

        // Deleting the downloaded book takes its file and row.
        bookOption(main, "ظلال المدينة", R.id.delete);
        AppDriver.waitFor("the deleted book's row to go", () -> titles(list).equals(List.of("مدخل إلى الفلك")), 10000);
        assertFalse(stored(101).isFile());
        assertNull(DatabaseManager.getInstance(app).getBook(101));
        // Unlike stopping a download, deleting a downloaded book removes its file and database row
        // and sends the delete request once.
        assertEquals(1, server.calls("/delete-book/101"));
    }

    @Test
    public void storageManagementListsDownloadedFilesKeepsThemOnReturnAndDeletesOne() {
        MainActivity main = startRegistered();
        buy(101);
        buy(106);
        save(103);
        openLibraryTab(main, 3);
        RecyclerView list = main.findViewById(R.id.booksRv);
        for (String title : new String[]{"ظلال المدينة", "The Quiet Harbor"}) {
            tap(list, title);
            runDownload();
            waitForReader();
        }

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_user_profile);
        AppDriver.waitFor("the profile", () -> main.findViewById(R.id.file_management_container) != null, 10000);
        main.findViewById(R.id.file_management_container).performClick();
        // The app's start of InnerActivity is only recorded, so the test builds that activity from
        // the started intent and runs it through setup itself.
        ActivityController<InnerActivity> files = Robolectric.buildActivity(InnerActivity.class,
                waitForStarted(InnerActivity.class.getName())).setup();
        RecyclerView rows = files.get().findViewById(R.id.lvBooks);
        AppDriver.waitFor("the downloaded files", () -> AppDriver.texts(rows).containsAll(List.of("ظلال المدينة", "The Quiet Harbor")), 10000);
        // The book that was only saved was never downloaded, so it has no file to manage.
        assertFalse(AppDriver.texts(rows).contains("مدخل إلى الفلك"));
        // Sizes, largest first.
        assertEquals("1.76 MB", ((TextView) rows.getChildAt(0).findViewById(R.id.book_grid_size)).getText().toString());
        assertEquals("1.43 MB", ((TextView) rows.getChildAt(1).findViewById(R.id.book_grid_size)).getText().toString());

        // Away and back.
        files.pause().stop();
        // Stopping and restarting the activity must keep both rows, not empty or duplicate the
        // list.
        files.restart().start().resume();
        AppDriver.idle(1500);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(AppDriver.texts(rows).containsAll(List.of("ظلال المدينة", "The Quiet Harbor")));

        row(rows, "The Quiet Harbor").performClick();
        // Confirming the delete removes only the chosen book's file; the other download stays on
        // disk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(500);
        assertFalse(AppDriver.texts(rows).contains("The Quiet Harbor"));
        assertTrue(AppDriver.texts(rows).contains("ظلال المدينة"));
        assertFalse(stored(106).isFile());
        assertTrue(stored(101).isFile());
    }

    @Test
    public void theHomeScreenWidgetShowsTheLibrarysCoversAndOpensTheBooks() {
        openLibrary(101, 103);
        // The library's rows keep the covers on the device.
        AppDriver.waitFor("the covers kept", () -> coverKept(101) && coverKept(103), 10000);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget makes the provider update it; through WidgetUpdatesByProvider that
        // update reaches this widget id.
        int widgetId = widgets.createWidget(IxtaraWidgetProvider.class, R.layout.app_widget);
        View widget = widgets.getViewFor(widgetId);

        // Slot one is drawn at the far end, slot two next to it.
        ImageView first = widget.findViewById(R.id.fourth_book);
        ImageView second = widget.findViewById(R.id.third_book);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertNotNull(first.getDrawable());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertNotNull(second.getDrawable());
        // With two books only two slots are filled, and the others are hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.sec_book).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.first_book).getVisibility());

        second.performClick();
        Intent open = waitForStarted(MainActivity.class.getName());
        // The second slot's cover opens MainActivity with book 103 in EXTRA_BOOK.
        assertEquals(103, open.getIntExtra(MainActivity.EXTRA_BOOK, -1));
    }

    // ---- helpers ----

    /**
     * Starts the app; its anonymous user registers an e-mail account through the server, and the
     * server's answer is kept as the app keeps it after a log-in.
     */
    private MainActivity startRegistered() {
        MainActivity main = AppDriver.startApp();
        // register returns the server's response directly; its first result is the ResultLoginUser
        // that setUser stores.
        ServerResponse registered = LoginServer.getInstance(app).register("Reader One", EMAIL, "secret1");
        LoginSharedPreferences.getInstance(app).setUser((ResultLoginUser) registered.getResults().get(0));
        return main;
    }

    /** Saves the book into the user's library, as the save button does. */
    private void save(int bookId) {
        assertEquals(500, LoginServer.getInstance(app).saveBook(bookId).getStatus().getCode());
    }

    /** Buys the book with store credit that the test gives the user. */
    private void buy(int bookId) {
        try {
            // The hook credits the account and returns the new balance as JSON, and the whole
            // balance is offered as the payment amount.
            double balance = new JSONObject(testHook("balance?amount=50&email=" + EMAIL)).getDouble("balance");
            ServerResponse paid = StoreServer.getInstance(app).payViaStoreCredit(bookId, (float) balance, "");
            assertEquals(ResultStatus.STATUS_SUCCESS, ((ResultStatus) paid.getResults().get(0)).status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String testHook(String pathAndQuery) {
        try {
            // Requests under the server's "__test/" path, asserts an HTTP 200 and returns the body
            // as UTF-8 text. An IOException becomes an IllegalStateException so that callers need
            // no checked exception.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "__test/" + pathAndQuery).openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the library tab and waits for its book rows. */
    private static void openLibraryTab(MainActivity main, int books) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_library);
        try {
            // Waits for an exact row count; on timeout, the rethrown error adds the titles
            // actually shown.
            AppDriver.waitFor("the user's books", () -> titles(main.findViewById(R.id.booksRv)).size() == books, 10000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + titles(main.findViewById(R.id.booksRv)));
        }
    }

    private MainActivity openLibrary(int... bookIds) {
        // Books are saved in argument order, which sets their time added and so the order of any
        // last-added sort.
        MainActivity main = startRegistered();
        for (int bookId : bookIds) {
            save(bookId);
        }
        openLibraryTab(main, bookIds.length);
        return main;
    }

    /** Taps a book row away from its options icon, once the list has settled. */
    private static void tap(RecyclerView list, String title) {
        // refreshes that the last download or cover started land first
        AppDriver.idle(500);
        // A row found while updates are pending may move, so the touch is aimed only once the
        // adapter and layout are settled.
        AppDriver.waitFor("the list to settle", () -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested(), 5000);
        View text = row(list, title).findViewById(R.id.book_list_titleTextView);
        int[] at = new int[2];
        int[] origin = new int[2];
        text.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Touch point is the title's centre in the list's coordinates. For example, a title at
        // window (40, 300) with width 200 and height 40, in a list at (0, 200), gives x = 40 + 100
        // = 140 and y = 100 + 20 = 120. This keeps the tap off the options icon.
        float x = at[0] - origin[0] + text.getWidth() / 2f;
        float y = at[1] - origin[1] + text.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share one down time and come 50 ms apart, and go to the list so its item
        // touch handling sees a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(100);
    }

    private static boolean downloading(RecyclerView list, String title) {
        // The row's progress bar is visible only while its download runs.
        return row(list, title).findViewById(R.id.download_book_progressBar).getVisibility() == View.VISIBLE;
    }

    /** Waits until the app started the download service, and runs it. */
    private void runDownload() {
        // Each poll also runs any other service started by then, since runStartedServices drains
        // every pending start.
        AppDriver.waitFor("the download to start", () -> runStartedServices().contains(DownloadService.class), 10000);
    }

    private static Intent waitForReader() {
        // The reader activity is named by string because the test refers to it only by its class
        // name.
        return waitForStarted("co.ixtara.reader.ReaderActivity");
    }

    /** The reader activity the app started last, or null. */
    private static Intent startedReader() {
        return started("co.ixtara.reader.ReaderActivity");
    }

    /** The last of the activities the app started since the last look that is of this class, or null. */
    private static Intent started(String className) {
        Intent intent;
        Intent found = null;
        while ((intent = AppDriver.nextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className)) {
                found = intent;
            }
        }
        return found;
    }

    private static Intent waitForStarted(String className) {
        Intent[] found = new Intent[1];
        // The lambda cannot assign a local variable, so the match is kept in a one-element array.
        AppDriver.waitFor(className, () -> (found[0] = started(className)) != null, 10000);
        return found[0];
    }

    private boolean coverKept(int bookId) {
        Book book = DatabaseManager.getInstance(app).getBook(bookId);
        // The book must exist, have a cover path, and have a file at that path.
        return book != null && book.getCoverPath() != null && new File(book.getCoverPath()).isFile();
    }

    private static boolean outdated(Book book) {
        // A book is outdated when the latest file id the server reported differs from the id of
        // the downloaded file.
        return book.getLatestFileId() != book.getFileId();
    }

    private File stored(int bookId) {
        // The file is named after the book id, for example 101.ixtara in the app's files
        // directory.
        return new File(app.getFilesDir(), bookId + ".ixtara");
    }

    /** The key the reader keeps for a stored book, or null. */
    private String storedKey(int bookId) {
        SQLiteDatabase db = SessionDatabase.getInstance(app).getReadableDatabase();
        // Reads the book_key table of the reader's session database. The first row's key is
        // returned, or null when there is no row.
        try (Cursor cursor = db.query("book_key", new String[]{"key"}, "book_id = ?", new String[]{String.valueOf(bookId)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Titles of the book rows shown. */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // A missing or hidden list reads as no books, so switching to an empty downloads-only view
        // yields an empty list.
        if (list == null || list.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the attached child views are read, so a row outside the laid-out area is not
            // counted. Children without a title view are skipped.
            TextView title = list.getChildAt(i).findViewById(R.id.book_list_titleTextView);
            if (title != null) out.add(title.getText().toString());
        }
        return out;
    }

    /** The shelves strip at the top of the library. */
    private static RecyclerView strip(MainActivity main) {
        return main.findViewById(R.id.shelves_rv);
    }

    /** The book list of the open shelf page, or null. */
    private static RecyclerView shelfList(MainActivity main) {
        View page = main.findViewById(R.id.library_fragment_container);
        return page == null ? null : page.findViewById(R.id.booksRv);
    }

    private static View dialogView(MainActivity main, String tag) {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when no fragment has that tag, rather than with a null
        // dereference.
        assertNotNull("dialog " + tag, dialog);
        return dialog.requireView();
    }

    private static void bookOption(MainActivity main, String title, int itemId) {
        bookOption(main, main.findViewById(R.id.booksRv), title, itemId);
    }

    /** Opens the options of the book's row and picks the item. */
    private static void bookOption(MainActivity main, RecyclerView list, String title, int itemId) {
        row(list, title).findViewById(R.id.options_icon).performClick();
        select(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    /** Long-presses the shelf in the strip and picks the item. */
    private static void shelfOption(MainActivity main, String name, int itemId) {
        row(strip(main), name).performLongClick();
        select(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first child whose texts contain the text is returned; otherwise the error lists
            // every row's texts.
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    private static void clickRowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    /**
     * Pulls the list down from its top. The gesture starts the spinner; its listener is told when
     * the spinner's settling animation ends, which needs drawn frames that Robolectric does not
     * make, so it is told here once the spinner runs.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Starts 20 px from the top and moves ten times by 80 px, 20 ms apart, ending at y 820: an
        // 800 px pull.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 820, 0));
        assertTrue("the spinner runs", layout.isRefreshing());
        try {
            // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh.
            // This ties the helper to that field's name in the library.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the services the app started, as Android does: one instance of each, handed every
     * start in order.
     */
    private List<Class<?>> runStartedServices() {
        List<Class<?>> started = new ArrayList<>();
        Intent intent;
        // Drains every start the shadow application recorded, in order. The same class may appear
        // more than once in the returned list.
        while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // The controller is built and created once per class; each start then sets its
                // intent and calls startCommand with the next start id.
                services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create()).withIntent(intent).startCommand(0, ++startId);
                started.add(cls);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    private int marksOf(int bookId) {
        // The count of the cursor's rows is the number of notes and marks stored for the book.
        try (Cursor cursor = DatabaseManager.getInstance(app).getNotesAndBookmarksList(bookId)) {
            return cursor.getCount();
        }
    }

    private static void pause(long millis) {
        try {
            // Sleeps the real thread; an interrupt is not swallowed but restored on the thread.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void select(PopupMenu menu, int itemId) {
        MenuItem item = menu.getMenu().findItem(itemId);
        // A hidden item would fail here, so a test cannot pick an option the menu does not show.
        assertTrue(item.isVisible());
        // Calls the popup's item listener directly through the shadow, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }
}
