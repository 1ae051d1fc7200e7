package co.ixtara.app.server.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.UserProfilePicture;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.UUID;

/**
 * The account steps the screens run: registering the installation and its anonymous user,
 * e-mail log-in and registration, refreshing the stored user. Results come back on the main
 * thread; an error code is the server's status code, or -1 when the server gave no answer.
 */
public class LoginHelper {

    private static final int STATUS_OK = 0;
    private static final int STATUS_ANONYMOUS_REGISTERED = 500;
    private static final int NO_ANSWER = -1;

    private static LoginHelper sInstance;

    private final Context mContext;
    private final TaskRunner mTaskRunner = new TaskRunner();

    private LoginHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LoginHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LoginHelper(context);
        }
        return sInstance;
    }

    private LoginSharedPreferences prefs() {
        return LoginSharedPreferences.getInstance(mContext);
    }

    /**
     * First start: gets the installation token, then creates and logs in the anonymous user.
     */
    public void registerApp(TaskRunner.Callback<Boolean> callback) {
        mTaskRunner.executeAsync(() -> authenticateApp() && registerAnonymous(), callback);
    }

    /**
     * A new anonymous user for this installation, e.g. after a log-out.
     */
    public void registerAnonymousUser() {
        mTaskRunner.executeAsync(() -> (prefs().getInstallationToken() != null || authenticateApp()) && registerAnonymous(), null);
    }

    private boolean authenticateApp() {
        ServerResponse response = LoginServer.getInstance(mContext).authenticateApp();
        if (response == null || response.legacyJson.optString("access_token").isEmpty()) {
            return false;
        }
        prefs().setInstallationToken(response.legacyJson.optString("access_token"));
        return true;
    }

    private boolean registerAnonymous() {
        LoginSharedPreferences prefs = prefs();
        String email = UUID.randomUUID() + "@anonymous.example";
        String password = UUID.randomUUID().toString();
        prefs.setAnonymousEmail(email);
        prefs.setAnonymousPassword(password);
        ServerResponse response = LoginServer.getInstance(mContext).registerAnonymous(email, password);
        if (response == null || response.getStatus().getCode() != STATUS_ANONYMOUS_REGISTERED) {
            return false;
        }
        ResultLoginUser user = userOf(LoginServer.getInstance(mContext).login(email, password, 1));
        if (user == null) {
            return false;
        }
        prefs.setUser(user);
        return true;
    }

    private static ResultLoginUser userOf(ServerResponse response) {
        if (response != null && response.getStatus().getCode() == STATUS_OK && !response.getResults().isEmpty()
                && response.getResults().get(0) instanceof ResultLoginUser) {
            return (ResultLoginUser) response.getResults().get(0);
        }
        return null;
    }

    private static int codeOf(ServerResponse response) {
        return response == null ? NO_ANSWER : response.getStatus().getCode();
    }

    /**
     * The account of the device, used to fill in the e-mail field; null when there is none.
     */
    public Account getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Reads the stored user again from the server and keeps it.
     */
    public void updateUser(IxtaraWaitingDialog.DialogViewResponse callback) {
        mTaskRunner.executeAsync(() -> LoginServer.getInstance(mContext).updateUser(), response -> {
            ResultLoginUser user = userOf(response);
            if (user != null) {
                prefs().setUser(user);
            }
            callback.onResponse(user != null, codeOf(response));
        });
    }

    public void login(String email, String password, boolean addDevice, IxtaraWaitingDialog.DialogViewResponse callback) {
        mTaskRunner.executeAsync(() -> LoginServer.getInstance(mContext).login(email, password, addDevice ? 1 : 0), response -> {
            ResultLoginUser user = userOf(response);
            if (user != null) {
                prefs().setUser(user);
            }
            callback.onResponse(user != null, codeOf(response));
        });
    }

    public void forgotPassword(String email, IxtaraWaitingDialog.DialogViewResponse callback) {
        mTaskRunner.executeAsync(() -> LoginServer.getInstance(mContext).forgotPassword(email),
                response -> callback.onResponse(codeOf(response) == STATUS_OK, codeOf(response)));
    }

    public void register(String name, String email, String password, IxtaraWaitingDialog.DialogViewResponse callback) {
        mTaskRunner.executeAsync(() -> LoginServer.getInstance(mContext).register(name, email, password), response -> {
            ResultLoginUser user = userOf(response);
            if (user != null) {
                prefs().setUser(user);
            }
            callback.onResponse(user != null, codeOf(response));
        });
    }

    /**
     * Keeps the user of a finished sign-in, fetches the user's picture when none is stored yet and
     * records how the user signed in.
     */
    public static void saveLoginData(Activity activity, ResultLoginUser user, String source) {
        if (activity == null || user == null) return;
        LoginSharedPreferences.getInstance(activity).setUser(user);
        if (user.user != null && !TextUtils.isEmpty(user.user.avatar)) {
            UserProfilePicture.getInstance(activity).downloadProfilePictureAsync(user.user.avatar, false);
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, source);
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.LOGIN, params);
    }
}
