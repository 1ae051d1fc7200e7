package co.ixtara.app.server;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import co.ixtara.app.events.ForceLogoutDialog;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.settings.LoginSharedPreferences;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Common part of the API clients: builds the request with the app's tokens, sends it and parses
 * the answer. A request sent without a body is a GET, one with a body map is a form POST.
 * Every method returns null when the server cannot be reached or does not answer with JSON.
 */
public abstract class BaseServer {

    private static final String TAG = "BaseServer";

    public static final String IXTARA_URL = "https://api.bookstore.example/";

    /**
     * Setting that points every server address at another server (the local API replacement, for
     * example "http://127.0.0.1:8080/"). The scheme and host of an address become a path segment
     * under it, so https://api.bookstore.example/v7/books/x is asked for at
     * &lt;server&gt;/api.bookstore.example/v7/books/x. Unset, the addresses are used as written.
     */
    public static final String SERVER_PROPERTY = "ixtara.server";

    static final String HEADER_AUTHORIZATION = "Authorization";
    static final String HEADER_DEVICE_UID = "X-Device-Uid";

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    protected final Context mContext;
    protected final LoginSharedPreferences mLoginPrefs;

    public BaseServer(Context context) {
        mContext = context.getApplicationContext();
        mLoginPrefs = LoginSharedPreferences.getInstance(mContext);
    }

    /**
     * The address to use for a server address of the code, after the server setting.
     */
    public static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        return (server.endsWith("/") ? server : server + "/") + url.substring(scheme + 3);
    }

    protected String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    protected ServerResponse makeRequest(String url) {
        return makeRequest(url, null, currentToken());
    }

    protected ServerResponse makeRequest(String url, SimpleArrayMap<String, String> params) {
        return makeRequest(url, params, currentToken());
    }

    /**
     * The update file is a plain file: it goes without the tokens.
     */
    protected ServerResponse callForceUpdate(String url) {
        return send(new Request.Builder().url(resolve(url)).get().build(), false);
    }

    /**
     * The user's access token once a user is stored, else the token the app got at registration.
     */
    private String currentToken() {
        String userToken = mLoginPrefs.getUserAccessToken();
        return userToken != null && !userToken.isEmpty() ? userToken : mLoginPrefs.getInstallationToken();
    }

    protected ServerResponse makeRequest(String url, SimpleArrayMap<String, String> params, String token) {
        Request.Builder builder = new Request.Builder().url(resolve(url));
        if (token != null) {
            builder.header(HEADER_AUTHORIZATION, "Bearer " + token);
        }
        if (mLoginPrefs.getDeviceUid() != null) {
            builder.header(HEADER_DEVICE_UID, mLoginPrefs.getDeviceUid());
        }
        if (params == null) {
            builder.get();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < params.size(); i++) {
                String value = params.valueAt(i);
                form.add(params.keyAt(i), value == null ? "" : value);
            }
            builder.post(form.build());
        }
        String userToken = mLoginPrefs.getUserAccessToken();
        return send(builder.build(), token != null && token.equals(userToken));
    }

    private ServerResponse send(Request request, boolean withUserToken) {
        try (Response response = sClient.newCall(request).execute()) {
            if (response.code() == 401 && withUserToken) {
                // The server no longer accepts this user's token (the device was removed).
                EventBus.getDefault().post(new ForceLogoutDialog());
                return null;
            }
            String body = response.body() == null ? "" : response.body().string();
            return new ServerResponse(new JSONObject(body));
        } catch (IOException | JSONException e) {
            Log.w(TAG, request.url() + ": " + e.getMessage());
            return null;
        }
    }
}
