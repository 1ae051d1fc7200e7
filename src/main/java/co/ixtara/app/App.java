/*
 * Process start-up: initializes the attribution, crash reporting and push SDKs and mirrors the
 * saved notification settings and user id into OneSignal. It then creates the app's folders on a
 * background task, runs AppSetup and registers the download and player notification channels.
 * initAdjust also registers lifecycle callbacks so every activity's resume and pause reach Adjust,
 * and getTracker hands each caller a fresh analytics tracker.
 */
package co.ixtara.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;

import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.RatingSharedPreferences;
import co.ixtara.app.settings.SettingsManager;
import co.ixtara.reader.api.ReaderManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvitro.mobile_sdk.DalviTro;
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType;
import com.dalvitro.mobile_sdk.main.policy.HSPolicy;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;

import java.io.File;
import java.util.HashSet;

public class App extends Application {

    private static final String TAG = App.class.getName();
    /**
     * Notifications must be posted with these same IDs for the channels made in
     * createNotificationChannels to apply to them.
     */
    public static final String CHANNEL_DOWNLOAD_ID = "download";
    public static final String CHANNEL_PLAYER_ID = "audio player";

    @Override
    public void onCreate() {
        super.onCreate();

        Branch.enableLogging();
        Branch.getAutoInstance(App.this);

        initAdjust();
        ReaderManager.initialize(this);

        // FirebaseApp is initialized before FirebaseCrashlytics.getInstance, which looks up the
        // default app.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true); // enable

        // Initialize the SDK
        OneSignal.initWithContext(this);
        OneSignal.setAppId(getResources().getString(R.string.one_signal_app_id));

        String userID = LoginSharedPreferences.getInstance(this).getUserId();
        boolean enablePromo = SettingsManager.getInstance(this).isEnableNotification();
        boolean enableQuotes = SettingsManager.getInstance(this).isEnableQuotesNotification();
        boolean enableNewBooks = SettingsManager.getInstance(this).ismEnableNewBooksNotification();
        // Tags are resent on every launch as "1" or "0", so OneSignal segments follow the locally
        // stored switches.
        OneSignal.sendTag("promo", enablePromo ? "1" : "0");
        OneSignal.sendTag("quotes", enableQuotes ? "1" : "0");
        OneSignal.sendTag("new_books", enableNewBooks ? "1" : "0");

        OneSignal.setExternalUserId(userID);

        SettingsManager.getInstance(this).setShareDialogLaunch();
        RatingSharedPreferences.getInstance(this).setRateDialogLaunch();
        LoginHelper.getInstance(this);

        // Runs off the main thread so folder creation doesn't block start-up.
        new TaskRunner().executeAsync(() -> {
            // IXTARA_FOLDER_NAME starts with "/", so plain concatenation yields a subfolder of the
            // files dir.
            File directory = new File(getFilesDir().getPath() + Filenames.IXTARA_FOLDER_NAME);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            File externalDirectory = new File(Filenames.EXTERNAL_IXTARA_FOLDER_PATH);
            if (!externalDirectory.exists()) {
                // mkdirs creates any missing parents under the external storage root.
                externalDirectory.mkdirs();
            }

            File imagesDirectory = new File(Filenames.IMAGES_HIDDEN_FOLDER_PATH);
            if (!imagesDirectory.exists()) {
                // mkdir creates only the last folder, so it relies on the external folder made
                // just above.
                imagesDirectory.mkdir();
            }
            return null;
        }, null);

        AppSetup.init(this);

        // Runs on every launch; creating a channel whose ID already exists does not add a
        // duplicate.
        createNotificationChannels();
    }

    private void initAdjust() {
        String appToken = "<ADJUST_APP_TOKEN>";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        // Adjust's session tracking needs onResume and onPause from each activity; the callbacks
        // below forward them once for the whole app.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * newTracker builds a new Tracker from the global_tracker XML on every call, and BaseActivity
     * calls this in each onCreate; synchronized serializes concurrent callers.
     */
    synchronized public Tracker getTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        return analytics.newTracker(R.xml.global_tracker);
    }

    /**
     * Starts the SDK with a policy that intercepts traffic for the listed domains under the given
     * app id; any exception is logged instead of thrown.
     */
    void startHumanSDK() {
        try {
            HSPolicy policy = new HSPolicy();

            policy.getAutomaticInterceptorPolicy().setInterceptorType(HSAutomaticInterceptorType.INTERCEPT);
            HashSet<String> allowedDomainsForInterception = new HashSet<String>();
            allowedDomainsForInterception.add("example.com");

            String appID = "<APP_ID>";
            policy.getAutomaticInterceptorPolicy().setInterceptedDomains(allowedDomainsForInterception, appID);

            //Start SDK
            DalviTro.INSTANCE.start(this, appID, policy);
        } catch (Exception e) {
            Log.e("MainApplication", "Exception: " + e.getMessage());
        }
    }

    /**
     * Only resume and pause are forwarded; the other callbacks are empty because the interface
     * requires them.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * High importance lets download notifications make sound and show as heads-up, while the
     * player channel's low importance keeps it silent.
     */
    private void createNotificationChannels() {
        // downloads channel
        NotificationChannel downloadChannel = new NotificationChannel(
                CHANNEL_DOWNLOAD_ID,
                "channel download",
                NotificationManager.IMPORTANCE_HIGH
        );
        downloadChannel.setDescription("Book download");

        // player channel
        NotificationChannel playerChannel = new NotificationChannel(
                CHANNEL_PLAYER_ID,
                "channel player",
                NotificationManager.IMPORTANCE_LOW
        );
        playerChannel.setDescription("Audio book");

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(downloadChannel);
        notificationManager.createNotificationChannel(playerChannel);
    }
}
