/*
 * Keeps login values from the private SharedPreferences file named by
 * REGISTER_AND_LOGIN_SHARED_PREFERENCES_KEY in one lazily created instance. The constructor reads
 * all five keys into fields, and every getter returns those cached fields rather than reading
 * storage again. Only the installation token and the access token have setters, and each one
 * updates both its field and the stored value. The email, password and user id therefore reflect
 * what was stored when the instance was first built.
 */
package co.ixtara.app.settings.legacy;

import android.content.Context;
import android.content.SharedPreferences;

public class LegacyLoginPrefs {
    public static final String REGISTER_AND_LOGIN_SHARED_PREFERENCES_KEY = "REGISTER_LOGIN";
    public static final String INSTALLATION_TOKEN = "installationToken";
    public static final String USER_EMAIL = "userEmail";
    public static final String USER_PASSWORD = "password";
    public static final String USER_ACCESS_TOKEN = "userAccessToken";
    public static final String USER_ID = "userId";

    private static LegacyLoginPrefs sLegacyLoginPrefs;

    /**
     * The instance is created on the first call and kept for the life of the process. The context
     * from that call is the one used, and later calls ignore their argument.
     */
    public static LegacyLoginPrefs getInstance(Context context) {
        if (sLegacyLoginPrefs == null) {
            sLegacyLoginPrefs = new LegacyLoginPrefs(context);
        }
        return sLegacyLoginPrefs;
    }


    private final SharedPreferences mSharedPreferences;
    private String mInstallationToken;
    private String mUserEmail;
    private String mUserPassword;
    private String mUserAccessToken;
    private int mUserId;

    private LegacyLoginPrefs(Context context) {
        mSharedPreferences = context.getSharedPreferences(REGISTER_AND_LOGIN_SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE);
        // Each value is read once here. A missing string comes back as null, and a missing user id
        // comes back as 0.
        mInstallationToken = mSharedPreferences.getString(INSTALLATION_TOKEN, null);
        mUserEmail = mSharedPreferences.getString(USER_EMAIL, null);
        mUserPassword = mSharedPreferences.getString(USER_PASSWORD, null);
        mUserAccessToken = mSharedPreferences.getString(USER_ACCESS_TOKEN, null);
        mUserId = mSharedPreferences.getInt(USER_ID, 0);
    }

    public String getInstallationToken() {
        return mInstallationToken;
    }

    public void setInstallationToken(String installationToken) {
        mInstallationToken = installationToken;
        // The field is set before apply, which writes to disk in the background, so the getter
        // returns the new value at once.
        mSharedPreferences.edit().putString(INSTALLATION_TOKEN, installationToken).apply();
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public String getUserPassword() {
        return mUserPassword;
    }

    public String getUserAccessToken() {
        return mUserAccessToken;
    }

    public void setUserAccessToken(String userAccessToken) {
        mUserAccessToken = userAccessToken;
        mSharedPreferences.edit().putString(USER_ACCESS_TOKEN, userAccessToken).apply();
    }

    public int getUserId() {
        return mUserId;
    }
}
