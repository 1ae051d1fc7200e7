/*
 * Reads one string from the app's manifest meta-data during start-up, ignoring any failure.
 */
package co.ixtara.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppSetup {
    private static final String TAG = "AppSetup";

    public static void init(App app) {

        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, so the next line throws and the
            // empty catch absorbs it.
            Bundle bundle = ai.metaData;
            String tapjoyKey = bundle.getString("tapjoy_sdk_key");
        } catch (Exception e) {
        }

    }

}
