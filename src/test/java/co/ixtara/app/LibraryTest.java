package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.NotesAndMarks;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.StubServer;

/**
 * The library tab of a registered user: the books, book options, shelves, downloads, storage
 * management and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
public class LibraryTest {

    private StubServer server;
    private Context app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theLibraryListsSearchesFiltersAndSortsTheUsersBooks() {
        MainActivity main = openLibrary(106, 101, 103);
        RecyclerView list = main.findViewById(R.id.booksRv);
        assertEquals(List.of("The Quiet Harbor", "ظلال المدينة", "مدخل إلى الفلك"), titles(list));

        SearchView search = main.findViewById(R.id.search_view);
        search.setQuery("المنصور", false);
        AppDriver.idle(200);
        assertEquals(List.of("مدخل إلى الفلك"), titles(list));
        search.setQuery("ظلال", false);
        AppDriver.idle(200);
        assertEquals(List.of("ظلال المدينة"), titles(list));
        search.setQuery("", false);
        AppDriver.idle(200);

        main.findViewById(R.id.filter).performClick();
        AppDriver.idle(500);
        RecyclerView categories = main.getSupportFragmentManager().findFragmentByTag("filter").requireView().findViewById(R.id.list);
        clickRowWithText(categories, "أدب");
        AppDriver.idle(300);
        assertEquals(List.of("The Quiet Harbor", "ظلال المدينة"), titles(list));
        assertEquals("2 / 3", ((TextView) main.findViewById(R.id.category_books_number)).getText().toString());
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
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void pullingToRefreshBringsNewBooksAndTheServersNotesAndMarks() {
        long t0 = System.currentTimeMillis();
        MainActivity main = openLibrary(101);
        System.out.println("DBG open " + (System.currentTimeMillis() - t0));
        // Saved and marked on another device.
        LoginServer.getInstance(app).saveBook(103);
        BooksServer.getInstance(app).addMark(new NotesAndMarks(101, 10, 40, 1, "ملاحظة", 2, 0));

        pullToRefresh(main.findViewById(R.id.swipeRefresh));
        System.out.println("DBG pulled " + (System.currentTimeMillis() - t0));
        runStartedServices();
        System.out.println("DBG services " + (System.currentTimeMillis() - t0));

        AppDriver.waitFor("the new book", () -> titles(main.findViewById(R.id.booksRv)).size() == 2, 10000);
        System.out.println("DBG book " + (System.currentTimeMillis() - t0));
        AppDriver.waitFor("the server's mark", () -> marksOf(101) == 1, 10000);
        System.out.println("DBG marks " + (System.currentTimeMillis() - t0));
        assertEquals(1, server.calls("/get-notes-and-marks/0"));
    }

    @Test
    public void shelvesAreCreatedFilledRenamedOpenedEmptiedAndDeleted() {
        MainActivity main = openLibrary(101, 103);

        // Create: the strip's last cell.
        clickRowWithText(strip(main), main.getString(R.string.add_new_shelf));
        AppDriver.idle(300);
        View create = dialogView(main, "create_shelf");
        ((EditText) create.findViewById(R.id.shelf_name_et)).setText("للقراءة");
        create.findViewById(R.id.create_btn).performClick();
        AppDriver.waitFor("the new shelf", () -> AppDriver.texts(strip(main)).contains("للقراءة"), 10000);

        // Add a book from its options.
        bookOption(main, "مدخل إلى الفلك", R.id.add_to_shelf);
        AppDriver.idle(300);
        clickRowWithText(dialogView(main, "add_shelf").findViewById(R.id.shelves_rv), "للقراءة");
        AppDriver.waitFor("the shelf's book", () -> AppDriver.texts(strip(main)).contains("لديك كتاب واحد"), 10000);

        // Rename from a long press on the shelf.
        shelfOption(main, "للقراءة", R.id.rename);
        AppDriver.idle(300);
        View rename = dialogView(main, "create_shelf");
        ((EditText) rename.findViewById(R.id.shelf_name_et)).setText("الفلك");
        rename.findViewById(R.id.create_btn).performClick();
        AppDriver.waitFor("the new name", () -> AppDriver.texts(strip(main)).contains("الفلك"), 10000);

        // Open it and take the book off it.
        clickRowWithText(strip(main), "الفلك");
        AppDriver.waitFor("the shelf page", () -> titles(shelfList(main)).equals(List.of("مدخل إلى الفلك")), 10000);
        bookOption(main, shelfList(main), "مدخل إلى الفلك", R.id.remove_from_shelf);
        AppDriver.waitFor("the empty shelf", () -> ((TextView) main.findViewById(R.id.number_of_books)).getText().toString()
                .equals(main.getString(R.string.empty_shelf)), 10000);
        assertTrue(titles(shelfList(main)).isEmpty());

        // Tapping the empty shelf's text goes back to the library.
        main.findViewById(R.id.empty).performClick();
        AppDriver.idle(500);
        assertFalse(main.isFinishing());
        assertEquals(null, main.findViewById(R.id.shelf_title));
        AppDriver.waitFor("the emptied shelf in the strip", () -> AppDriver.texts(strip(main)).contains(main.getString(R.string.empty_shelf)), 10000);

        // Delete from a long press, confirmed.
        shelfOption(main, "الفلك", R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the shelf gone", () -> !AppDriver.texts(strip(main)).contains("الفلك"), 10000);
        assertEquals(1, server.calls("/delete-shelf/1"));
    }

    // ---- helpers ----

    /**
     * Starts the app; the anonymous user registers an e-mail account through the server, and the
     * server's answer is kept as the app keeps it after a log-in. The books are saved into the
     * user's library, one second apart, and the library tab is opened.
     */
    private MainActivity openLibrary(int... bookIds) {
        long t0 = System.currentTimeMillis();
        MainActivity main = AppDriver.startApp();
        System.out.println("DBG started " + (System.currentTimeMillis() - t0));
        ServerResponse registered = LoginServer.getInstance(app).register("Reader One", "reader@example.com", "secret1");
        LoginSharedPreferences.getInstance(app).setUser((ResultLoginUser) registered.getResults().get(0));
        for (int i = 0; i < bookIds.length; i++) {
            if (i > 0) pause(1100);
            assertEquals(500, LoginServer.getInstance(app).saveBook(bookIds[i]).getStatus().getCode());
        }
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_library);
        AppDriver.waitFor("the user's books", () -> main.findViewById(R.id.booksRv) != null
                && titles(main.findViewById(R.id.booksRv)).size() == bookIds.length, 10000);
        return main;
    }

    /** Titles of the book rows shown. */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        if (list == null || list.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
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
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 820, 0));
        assertTrue("the spinner runs", layout.isRefreshing());
        try {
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
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private int marksOf(int bookId) {
        try (Cursor cursor = DatabaseManager.getInstance(app).getNotesAndBookmarksList(bookId)) {
            return cursor.getCount();
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void select(PopupMenu menu, int itemId) {
        MenuItem item = menu.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }
}
