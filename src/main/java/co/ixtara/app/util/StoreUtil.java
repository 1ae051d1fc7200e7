/*
 * Fetches the account balance for a logged-in user, stores it with a refresh time, and notifies
 * listeners through EventBus.
 */
package co.ixtara.app.util;

import android.content.Context;

import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;

import org.greenrobot.eventbus.EventBus;

public class StoreUtil {
    public static void refreshBalanceAndPayments(Context context) {
        if (context == null) {
            return;
        }
        // Without an access token nothing is requested.
        String accessToken = LoginSharedPreferences.getInstance(context).getUserAccessToken();
        if (accessToken == null) {
            return;
        }

        StoreServer server = StoreServer.getInstance(context);
        // getBalance hands back its response directly, so this method waits for it.
        ServerResponse result = server.getBalance();

        // Only a response with exactly one result is accepted; anything else leaves the stored
        // balance and refresh time unchanged.
        if (result != null && result.getResults().size() == 1) {
            ResultBalance balance = (ResultBalance) result.getResults().get(0);
            StoreSettingsManager settingsManager = StoreSettingsManager.getInstance(context);
            settingsManager.setBalance(balance);
            // The refresh time is stored as seconds since the epoch, cast to int.
            settingsManager.setLastRefresh((int) (System.currentTimeMillis() / 1000));
            // A sticky post lets subscribers that register later still receive the latest event.
            EventBus.getDefault().postSticky(new BalanceUpdatedEvent());
        }
    }
}
