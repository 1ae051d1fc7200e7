package co.ixtara.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1, 10000);
        View book = null;
        for (int i = 0; i < feed.getAdapter().getItemCount() && book == null; i++) {
            feed.scrollToPosition(i);
            AppDriver.idle(100);
            book = find(feed, "ظلال المدينة");
        }
        assertNotNull(book);
        while (!(book.getParent() instanceof RecyclerView)) book = (View) book.getParent();
        book.performClick();
        AppDriver.idle(2000);
        androidx.fragment.app.Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("options");
        View read = sheet.getView().findViewById(R.id.read_book_button);
        System.out.println("READ " + read + " " + AppDriver.texts(main.getWindow().getDecorView()));
        read.performClick();
        AppDriver.idle(500);
        AppDriver.startServices();
        AppDriver.idle(3000);
        Intent next = AppDriver.nextStartedActivity();
        System.out.println("NEXT " + next + " " + server.calls("/sample"));
        android.app.Activity launcher = AppDriver.launch(next);
        AppDriver.idle(2000);
        next = AppDriver.nextStartedActivity();
        System.out.println("NEXT2 " + next);
        android.app.Activity reader = AppDriver.launch(next);
        AppDriver.idle(5000);
        StartApp.show("reader", reader);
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
