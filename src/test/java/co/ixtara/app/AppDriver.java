package co.ixtara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Drives the app the way a user does under Robolectric: starts the local API server, launches the
 * launcher activity, follows the activities it starts and waits for background work.
 */
public final class AppDriver {

    private static StubServer sServer;

    /** Singletons of the app that outlive a Robolectric test; each test starts from a fresh install. */
    private static final String[] SINGLETONS = {
            "co.ixtara.app.settings.LoginSharedPreferences:sInstance",
            "co.ixtara.app.settings.SettingsManager:sInstance",
            "co.ixtara.app.settings.StoreSettingsManager:sInstance",
            "co.ixtara.app.settings.RatingSharedPreferences:sInstance",
            "co.ixtara.app.database.DatabaseManager:sInstance",
            "co.ixtara.app.server.login.LoginServer:sLoginServer",
            "co.ixtara.app.server.login.LoginHelper:sInstance",
            "co.ixtara.app.server.books.BooksServer:sBookServer",
            "co.ixtara.app.server.store.StoreServer:mStoreServer",
            "co.ixtara.app.server.subscription.SubscriptionServer:sSubscriptionServer",
            "co.ixtara.app.helpers.SubscriptionPlansHelper:sInstance",
            "co.ixtara.app.helpers.TopOffLoadHelper:sInstance",
            "co.ixtara.reader.api.ReaderManager:instance",
            "org.greenrobot.eventbus.EventBus:defaultInstance",
    };

    private AppDriver() {
    }

    /** Starts the server once per JVM, points the app at it and empties its state. */
    public static StubServer server() {
        if (sServer == null) {
            sServer = StubServer.start();
        }
        System.setProperty("ixtara.server", sServer.baseUrl());
        return sServer;
    }

    /** Forgets what a previous test left in the app's singletons. */
    public static void freshProcess() {
        for (String entry : SINGLETONS) {
            String[] parts = entry.split(":");
            try {
                Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(entry, e);
            }
        }
    }

    /** Lets the main looper run for the given time, in small steps, while background threads work. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Launches the activity of an intent the app started, as the system would. */
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(cls, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the program from its launcher and returns the home screen once the launcher has moved on. */
    public static MainActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoadingActivity.class.getName());
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        waitFor("the launcher to open the next screen", loading::isFinishing, 20000);
        Intent next = nextStartedActivity();
        return launch(next);
    }

    /** Texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
