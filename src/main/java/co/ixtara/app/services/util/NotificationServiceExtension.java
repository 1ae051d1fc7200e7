/*
 * Hands each incoming OneSignal remote notification back to the SDK as an unchanged mutable copy,
 * so it goes on to display as usual.
 */
package co.ixtara.app.services.util;

import android.content.Context;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    private static final String TAG = "NotificationExtension";

    @Override
    public void remoteNotificationReceived(Context context,
                                           OSNotificationReceivedEvent event) {
        OSNotification notification = event.getNotification();

        OSMutableNotification mutableNotification = notification.mutableCopy();

        notification.getAdditionalData();
        // A non-null notification passed to complete lets OneSignal show it; the copy carries no
        // edits here.
        event.complete(mutableNotification);
    }
}
