/*
 * Robolectric tests for how the app routes incoming web links and pushed notifications to its
 * screens. setUp resets the stub server and simulates a fresh process before each test. openLink
 * then feeds a browser-style VIEW intent to LoadingActivity, waits for it to finish, and returns
 * the intent it started; the test launches MainActivity with that intent and checks which fragment
 * appears. The notification tests build OneSignal's objects through reflection on non-public
 * constructors and call the handlers the app left in OneSignal's static fields, the way the SDK
 * itself would.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import co.ixtara.app.fragments.store.BookDetailsFragment;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.fragments.store.WebViewFragment;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Links started on the launcher (https://bookstore.example/&lt;type&gt;/&lt;id&gt;/&lt;title&gt;), pushed
 * notifications as OneSignal hands them to the app, and the web pages links open.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * Stub backend shared through AppDriver; it is reset in setUp before every test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void aBookLinkOnAFreshInstallOpensTheBook() {
        // The id in the second path segment must reach the "book" int extra; the default of -1
        // makes a missing extra fail the assertion.
        Intent next = openLink("https://bookstore.example/book/103/مدخل-إلى-الفلك");
        assertEquals(103, next.getIntExtra("book", -1));
        MainActivity main = AppDriver.launch(next);
        BookDetailsFragment details = StoreTest.waitShown(main, BookDetailsFragment.class);
        // Waits up to 5000 ms for the book's title to appear in the details view.
        AppDriver.waitFor("the book", () -> AppDriver.texts(details.requireView()).contains("مدخل إلى الفلك"), 5000);
    }

    @Test
    public void authorCategoryPublisherAndSeriesLinksOpenTheirBooksOnce() {
        // The app is started once, then each row gets its own freshProcess so every link opens as
        // a new launch.
        AppDriver.startApp();
        // Each row holds the link, the expected list type, the expected query and the screen title
        // passed to waitList. Both series rows use different link shapes but must resolve to
        // series 1 with an empty title.
        String[][] links = {
                {"https://bookstore.example/author/3/Eleanor-Finch", "author", "3", "Eleanor Finch"},
                {"https://bookstore.example/category/2/علوم", "category", "2", "علوم"},
                {"https://bookstore.example/publisher/2/Harbor-Press", "publisher", "2", "Harbor Press"},
                {"https://bookstore.example/series/series/1", "series", "1", ""},
                {"https://bookstore.example/site/series=1", "series", "1", ""},
        };
        for (String[] link : links) {
            AppDriver.freshProcess();
            Intent next = openLink(link[0]);
            // openLink already took the first started intent, so null here means the launcher
            // started exactly one screen.
            assertNull("the link opens one screen", AppDriver.nextStartedActivity());
            MainActivity main = AppDriver.launch(next);
            BookListFragment list = StoreTest.waitList(main, link[3]);
            // The link is the assertion message, so a failure names the row that broke.
            assertEquals(link[0], link[1], list.getType());
            assertEquals(link[0], link[2], list.getQuery());
            AppDriver.waitFor("the books of " + link[0], () -> !StoreTest.titles(list).isEmpty(), 5000);
        }
    }

    @Test
    public void aLinkWithABadIdOpensTheHomeScreen() {
        AppDriver.startApp();
        AppDriver.freshProcess();
        // "latest" is not a numeric id, so the launcher must fall back to MainActivity with null
        // or empty extras.
        Intent next = openLink("https://bookstore.example/book/latest/title");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getExtras() == null || next.getExtras().isEmpty());
    }

    @Test
    public void siteLinksOpenTheirPagesAndOtherLinksAWebPage() {
        AppDriver.startApp();
        AppDriver.freshProcess();
        // The about page is expected to start InnerActivity rather than show inside MainActivity.
        MainActivity about = AppDriver.launch(openLink("https://bookstore.example/site/about"));
        Intent inner = AppDriver.nextStartedActivity();
        assertEquals(InnerActivity.class.getName(), inner.getComponent().getClassName());
        about.finish();

        AppDriver.freshProcess();
        MainActivity terms = AppDriver.launch(openLink("https://bookstore.example/site/terms"));
        // The terms link must load its own URL in the WebViewFragment.
        assertEquals("https://bookstore.example/site/terms", loadedUrl(terms));

        AppDriver.freshProcess();
        MainActivity page = AppDriver.launch(openLink("https://bookstore.example/blog/7/notes"));
        // Any other path opens as a web page; only the path suffix is checked, and the URL itself
        // is the failure message.
        assertTrue(loadedUrl(page), loadedUrl(page).endsWith("/blog/7/notes"));
    }

    @Test
    public void anOpenedNotificationRoutesLikeALink() throws Exception {
        AppDriver.startApp();
        OSNotification notification = notification(payload(new JSONObject().put("bookId", "104")));
        // Reads the opened-handler the app registered, straight from OneSignal's static field.
        OneSignal.OSNotificationOpenedHandler handler = oneSignalField("notificationOpenedHandler");
        handler.notificationOpened(new OSNotificationOpenedResult(notification,
                new OSNotificationAction(OSNotificationAction.ActionType.Opened, null)));

        // The test expects the first intent returned to be the book and the second to be the home
        // screen.
        Intent book = AppDriver.nextStartedActivity();
        Intent home = AppDriver.nextStartedActivity();
        // assertEquals requires exactly these two flags on the home intent, while the book intent
        // only needs NEW_TASK among its flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue((book.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MainActivity main = AppDriver.launch(book);
        BookDetailsFragment details = StoreTest.waitShown(main, BookDetailsFragment.class);
        AppDriver.waitFor("the book", () -> AppDriver.texts(details.requireView()).contains("حكايات الجدة"), 5000);
    }

    @Test
    public void aReceivedNotificationIsShown() throws Exception {
        AppDriver.startApp();
        Context app = RuntimeEnvironment.getApplication();
        JSONObject payload = payload(new JSONObject().put("bookId", "104"));
        // OSNotificationController is not public, so its constructor and event are reached by
        // reflection.
        Class<?> controllerClass = Class.forName("com.onesignal.OSNotificationController");
        Constructor<?> create = controllerClass.getDeclaredConstructor(Context.class, OSNotification.class, JSONObject.class,
                boolean.class, boolean.class, Long.class);
        create.setAccessible(true);
        // The last argument is a time in seconds, e.g. 12345 ms gives 12.
        Object controller = create.newInstance(app, notification(payload), payload, false, true,
                System.currentTimeMillis() / 1000);
        OSNotificationReceivedEvent event = (OSNotificationReceivedEvent) controllerClass.getMethod("getNotificationReceivedEvent").invoke(controller);

        // Calling the registered receive handler with the app context stands in for a push
        // arriving.
        OneSignal.OSRemoteNotificationReceivedHandler extension = oneSignalField("remoteNotificationReceivedHandler");
        extension.remoteNotificationReceived(app, event);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until exactly one notification has been posted, then checks that its title is the
        // payload's title.
        AppDriver.waitFor("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1, 5000);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals("كتاب جديد", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // ---- helpers ----

    /** Starts the launcher with a VIEW intent of the link, as a browser does, and returns the screen it opens. */
    static Intent openLink(String link) {
        // VIEW plus BROWSABLE is how a browser sends the link, aimed explicitly at
        // LoadingActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setClassName(RuntimeEnvironment.getApplication(), LoadingActivity.class.getName());
        // setup() runs the activity through create, start and resume.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, view).setup().get();
        // The launcher finishes once it has forwarded the link; the timeout is 20000 ms.
        AppDriver.waitFor("the launcher to open " + link, loading::isFinishing, 20000);
        return AppDriver.nextStartedActivity();
    }

    /**
     * Waits for the WebViewFragment and returns the last URL its shadow WebView was asked to load,
     * without any real page load.
     */
    static String loadedUrl(MainActivity main) {
        WebViewFragment page = StoreTest.waitShown(main, WebViewFragment.class);
        WebView web = page.requireView().findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** A push as OneSignal receives it: title, body and the "custom" field with its id and additional data. */
    static JSONObject payload(JSONObject data) throws JSONException {
        // "custom" carries the push id under "i" and the extra data under "a", and it is stored as
        // a JSON string rather than a nested object.
        JSONObject custom = new JSONObject().put("i", "5b1e0c2a-push").put("a", data);
        return new JSONObject().put("title", "كتاب جديد").put("alert", "اقرأه الآن").put("custom", custom.toString());
    }

    /** The SDK's notification object built from a push payload, as OneSignal builds it (its constructor is the SDK's own). */
    static OSNotification notification(JSONObject payload) throws ReflectiveOperationException {
        // The constructor is not public, hence setAccessible.
        Constructor<OSNotification> create = OSNotification.class.getDeclaredConstructor(JSONObject.class);
        create.setAccessible(true);
        return create.newInstance(payload);
    }

    /** A handler the app registered with OneSignal, as the SDK holds it. */
    @SuppressWarnings("unchecked")
    static <T> T oneSignalField(String name) throws ReflectiveOperationException {
        // The fields are static, so get(null) reads them; the unchecked cast means a wrong T only
        // fails at the caller's assignment.
        Field field = OneSignal.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }
}
