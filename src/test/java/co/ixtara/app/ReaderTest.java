package co.ixtara.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.reader.ReaderActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = AppDriver.startApp();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_library);
        AppDriver.idle(500);
        Activity intro = AppDriver.launch(AppDriver.nextStartedActivity());
        AppDriver.idle(500);
        intro.findViewById(R.id.register_button).performClick();
        AppDriver.idle(500);
        Intent regIntent = org.robolectric.Shadows.shadowOf(intro).getNextStartedActivityForResult().intent;
        Activity reg = AppDriver.launch(regIntent);
        AppDriver.idle(500);
        ((TextView) reg.findViewById(R.id.register_fullname_editText)).setText("Reader Test");
        ((TextView) reg.findViewById(R.id.register_email_editText)).setText("reader@example.com");
        ((TextView) reg.findViewById(R.id.register_password_editText)).setText("secret123");
        View tos = reg.findViewById(R.id.tos_check_box);
        if (tos != null && !((android.widget.CheckBox) tos).isChecked()) tos.performClick();
        reg.findViewById(R.id.register_btnRegister).performClick();
        AppDriver.idle(3000);
        System.out.println("REG finishing=" + reg.isFinishing() + " result=" + org.robolectric.Shadows.shadowOf(reg).getResultCode() + " " + AppDriver.texts(reg.getWindow().getDecorView()));
        System.out.println("anon=" + LoginSharedPreferences.getInstance(main).isAnonymous() + " type=" + LoginSharedPreferences.getInstance(main).getUserRegisterType());
        Intent next = AppDriver.nextStartedActivity();
        System.out.println("NEXT " + next);
        hook("library?book_id=101&user_id=" + LoginSharedPreferences.getInstance(main).getUserId());
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_library);
        AppDriver.idle(3000);
        System.out.println("LIB " + AppDriver.texts(main.getWindow().getDecorView()) + " " + AppDriver.nextStartedActivity());
        View book = find(main.getWindow().getDecorView(), "ظلال المدينة");
        while (!(book.getParent() instanceof RecyclerView)) book = (View) book.getParent();
        RecyclerView list = (RecyclerView) book.getParent();
        tap(list, book.getLeft() + book.getWidth() / 2, book.getTop() + book.getHeight() / 2);
        AppDriver.idle(2000);
        System.out.println("AFTER TAP " + server.calls("/file/download-v2") + " " + server.calls("full.body") + " " + AppDriver.texts(main.getWindow().getDecorView()) + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        AppDriver.startServices();
        AppDriver.idle(2000);
        System.out.println("AFTER SERVICE " + server.calls("/file/download-v2") + " " + server.calls("full.body") + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Activity nextA = main;
        long end = System.currentTimeMillis() + 20000;
        while (!(nextA instanceof ReaderActivity)) {
            assertTrue("the reader to open", System.currentTimeMillis() < end);
            AppDriver.idle(200);
            AppDriver.startServices();
            Intent intent = AppDriver.nextStartedActivity();
            if (intent != null) {
                System.out.println("STARTED " + intent);
                nextA = AppDriver.launch(intent);
            }
        }
        AppDriver.idle(3000);
        System.out.println("CALLS " + server.calls("/full.body") + " " + server.calls("/file/download-v2"));
        StartApp.show("reader", nextA);
    }

    /** Taps the book in the home feed and "read" in its sheet, and follows the app to the reader. */
    static ReaderActivity openFromHome(MainActivity main, String title) {
        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1, 10000);
        View book = null;
        for (int i = 0; i < feed.getAdapter().getItemCount() && book == null; i++) {
            feed.scrollToPosition(i);
            AppDriver.idle(100);
            book = find(feed, title);
        }
        assertNotNull(title, book);
        while (!(book.getParent() instanceof RecyclerView)) book = (View) book.getParent();
        book.performClick();
        AppDriver.idle(1000);
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("options");
        sheet.getView().findViewById(R.id.read_book_button).performClick();
        Activity next = main;
        long end = System.currentTimeMillis() + 20000;
        while (!(next instanceof ReaderActivity)) {
            assertTrue("the reader to open", System.currentTimeMillis() < end);
            AppDriver.idle(200);
            AppDriver.startServices();
            Intent intent = AppDriver.nextStartedActivity();
            if (intent != null) {
                next = AppDriver.launch(intent);
            }
        }
        return (ReaderActivity) next;
    }

    /** A finger's tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    static void hook(String path) throws IOException {
        try (InputStream in = new URL(AppDriver.server().baseUrl() + "__test/" + path).openStream()) {
            in.readAllBytes();
        }
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
