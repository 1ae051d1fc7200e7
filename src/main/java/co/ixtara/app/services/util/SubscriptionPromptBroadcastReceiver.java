/*
 * When the broadcast arrives, this receiver opens the subscription screen in a new task and posts
 * a PauseAudioEvent on the default EventBus so that audio listeners can pause playback.
 */
package co.ixtara.app.services.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.ixtara.app.InnerActivity;
import co.ixtara.app.events.PauseAudioEvent;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionPromptBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SubscriptionPromptBroad";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent subscriptionIntent = InnerActivity.getSubscriptionIntent(context, false);
        // A receiver's context is not an activity, so startActivity needs FLAG_ACTIVITY_NEW_TASK
        // here.
        subscriptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(subscriptionIntent);
        EventBus.getDefault().post(new PauseAudioEvent());
    }

}
