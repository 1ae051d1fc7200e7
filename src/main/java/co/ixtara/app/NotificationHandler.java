/*
 * Handles a tapped OneSignal push notification. It first reports a "PN tapped" event with the user
 * id. If the notification carries additional data, it restarts MainActivity as a fresh task, logs
 * pn_tapped to Firebase Analytics, and passes the data to LinkDataHelper.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.LinkDataHelper;
import co.ixtara.app.util.Util;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

class NotificationHandler implements OneSignal.OSNotificationOpenedHandler {


    /**
     * Its application context is cast to App, so it must belong to this app's process.
     */
    private Context mContext;

    NotificationHandler(Context context) {
        mContext = context;
    }


    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        // Sent before the data check, so every tap is counted, even one without a payload.
        Util.sendEvent(((App) mContext.getApplicationContext()), "PN tapped", "PN tapped",
                String.format("%s - %s", "PN tapped",
                        LoginSharedPreferences.getInstance(mContext).getUserId()), 0);
        JSONObject data = result.getNotification().getAdditionalData();
        if (data == null)
            return;
        Intent i = new Intent(mContext, MainActivity.class);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops any existing
        // stack so MainActivity becomes the root.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(i);

        logNotificationOpened();

        // Link handling runs only after MainActivity has been started.
        LinkDataHelper.handleLinkData(mContext, data);
    }

    private void logNotificationOpened() {
        if (mContext == null)
            return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle params = new Bundle();
        params.putString("user_id", LoginSharedPreferences.getInstance(mContext).getUserId());
        mFirebaseAnalytics.logEvent("pn_tapped", params);
    }
}
