package co.ixtara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import co.ixtara.app.helpers.TaskRunner;

import stubserver.StubServer;

/**
 * Drives the app the way a user does under Robolectric: starts the local API server, launches the
 * launcher activity, follows the activities it starts and waits for background work.
 */
public final class AppDriver {

    private static StubServer sServer;
    private static final Map<Activity, ActivityController<?>> sLaunched = new WeakHashMap<>();

    /**
     * Classes whose static state (singletons, cached contexts) outlives a Robolectric test; a new
     * process starts without it. Each one's static, non-final object fields are cleared.
     */
    private static final String[] PROCESS_STATE = {
            "co.ixtara.app.settings.LoginSharedPreferences", "co.ixtara.app.settings.SettingsManager",
            "co.ixtara.app.settings.StoreSettingsManager", "co.ixtara.app.settings.RatingSharedPreferences",
            "co.ixtara.app.settings.legacy.LegacyLoginPrefs", "co.ixtara.app.database.DatabaseManager",
            "co.ixtara.app.database.DatabaseAsyncCalls", "co.ixtara.app.database.legacy.LegacyDatabaseManager",
            "co.ixtara.app.database.DictionaryDatabase", "co.ixtara.app.server.login.LoginServer",
            "co.ixtara.app.server.login.LoginHelper", "co.ixtara.app.server.books.BooksServer",
            "co.ixtara.app.server.store.StoreServer", "co.ixtara.app.server.subscription.SubscriptionServer",
            "co.ixtara.app.helpers.SubscriptionPlansHelper", "co.ixtara.app.helpers.TopOffLoadHelper",
            "co.ixtara.app.helpers.OpenBookManager", "co.ixtara.app.helpers.BookAvailabilityHelper",
            "co.ixtara.app.util.UserProfilePicture", "co.ixtara.app.widgets.WidgetSharedPreferences",
            "co.ixtara.app.widgets.ShareWidget",
            "co.ixtara.app.NativeStoreActivity", "co.ixtara.app.fragments.helpers.ReaderOpener",
            "co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog", "co.ixtara.app.adapters.SearchHistoryAdapter",
            "co.ixtara.reader.api.ReaderManager", "co.ixtara.reader.TabsActivity", "sessions.SessionDatabase",
            "font.FontHolder", "model.DisplayDimens", "reading.ReaderSettings", "reading.ReadingStatsTracker",
            "reading.MiniPlayerView", "reading.MiniPlayerHolder", "reading.SleepTimer", "reading.StatusBarUtils",
            "app.reader.view.SelectionHolder", "app.pdf.ReaderPageFragment",
            "org.greenrobot.eventbus.EventBus", "androidx.localbroadcastmanager.content.LocalBroadcastManager",
            // its loader thread's queue is emptied between tests, which strands the loads in flight
            "com.squareup.picasso.Picasso",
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

    /**
     * A new process: the activities of the earlier run end, the app's static state (singletons,
     * cached contexts) is forgotten and the application starts again. Stored data (preferences,
     * databases, files) stays, as on a device.
     */
    public static void freshProcess() {
        finishBackgroundWork();
        // The activities of the earlier process are gone with it.
        for (ActivityController<?> controller : new ArrayList<>(sLaunched.values())) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused, stopped or finished
            }
        }
        sLaunched.clear();
        // So are its services.
        for (ServiceController<? extends Service> service : HostApp.RUNNING.values()) {
            service.destroy();
        }
        HostApp.RUNNING.clear();
        for (String name : PROCESS_STATE) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        // The new process starts the application again.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Before a process ends, the work it started in the background (TaskRunner) finishes and hands
     * its results over, so that none of it lands in the next process.
     */
    static void finishBackgroundWork() {
        try {
            Field field = TaskRunner.class.getDeclaredField("EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            field = TaskRunner.class.getDeclaredField("IN_ORDER");
            field.setAccessible(true);
            ExecutorService inOrder = (ExecutorService) field.get(null);
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                inOrder.submit(() -> null).get();
                Thread.sleep(10);
            } while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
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

    /**
     * Runs the services the app started since the last call (Robolectric only records
     * startService), as the system would: each is created, unless it runs already, and handed its
     * intent.
     */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> running = HostApp.RUNNING.get(cls.getName());
                if (running != null) {
                    running.withIntent(intent).startCommand(0, 1);
                } else {
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Launches the activity of an intent the app started, as the system would: an activity that
     * finishes in onCreate goes no further.
     */
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(cls, intent);
            // An activity that finishes in onCreate is not started (as ActivityThread does).
            T activity = controller.create().get();
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            sLaunched.put(activity, controller);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends an activity that launch started the way the system does (pause, stop, destroy), e.g.
     * one that FLAG_ACTIVITY_CLEAR_TOP clears.
     */
    public static void destroy(Activity activity) {
        ActivityController<?> controller = sLaunched.remove(activity);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the program from its launcher and returns the home screen once the launcher has moved on. */
    public static MainActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoadingActivity.class.getName());
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, launch).setup();
        Activity loading = controller.get();
        sLaunched.put(loading, controller);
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
