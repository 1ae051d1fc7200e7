/*
 * Checks the first launch against the stub server. Before each test the server is reset and
 * AppDriver.freshProcess runs; then the launcher activity is started. Each test reads the stored
 * login preferences, the server's per-path call counts and the home feed's texts. A second start
 * after another freshProcess must authenticate the stored user instead of registering a new one.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.settings.LoginSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The start: the launcher registers a fresh install and opens the home feed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @Before
    public void setUp() {
        // The server is reset before freshProcess, so the exact call counts asserted below count
        // only the starts made in this test.
        server = AppDriver.server();
        server.reset();
        AppDriver.freshProcess();
    }

    @Test
    public void freshInstallRegistersAndShowsTheServersSections() {
        MainActivity main = AppDriver.startApp();

        LoginSharedPreferences prefs = LoginSharedPreferences.getInstance(main);
        assertNotNull(prefs.getInstallationToken());
        assertNotNull(prefs.getUser());
        assertTrue(prefs.isAnonymous());
        assertEquals(1, server.calls("/user/register-anonymous"));

        RecyclerView feed = main.findViewById(R.id.cms_recycler);
        AppDriver.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1, 10000);
        List<String> texts = new ArrayList<>();
        // Items are bound only near the visible window. Each position is therefore scrolled to and
        // given time before its texts are read, and the texts are gathered across all positions.
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            AppDriver.idle(100);
            texts.addAll(AppDriver.texts(feed));
        }
        assertTrue(texts.toString(), texts.contains("الأكثر قراءة"));
        assertTrue(texts.toString(), texts.contains("كتب مسموعة"));
    }

    @Test
    public void aReturningUserIsNotRegisteredAgain() {
        AppDriver.startApp();
        String user = LoginSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserId();

        AppDriver.freshProcess();
        AppDriver.startApp();

        assertEquals(1, server.calls("/user/authenticate-app"));
        assertEquals(1, server.calls("/user/register-anonymous"));
        assertEquals(user, LoginSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserId());
    }
}
