/*
 * Builds the field maps for the account endpoints under the v7 user path and hands them to
 * BaseServer.makeRequest, returning its ServerResponse as is. Most bodies start from deviceBody,
 * which adds the stored device UID and the device name. Calls that run before a user is signed in
 * pass the installation token explicitly; the others use the shorter makeRequest forms and their
 * default authorization. The methods that pass the installation token read it from mLoginPrefs at
 * call time, so authenticateApp must have succeeded and the token must be stored before they are
 * used.
 */
package co.ixtara.app.server.login;

import android.content.Context;

import androidx.collection.SimpleArrayMap;

import co.ixtara.app.server.BaseServer;
import co.ixtara.app.server.data.ServerResponse;

/**
 * Client for the account endpoints: the app's installation, anonymous and e-mail accounts, phone
 * and Facebook sign-in, devices, profile and saving books to the user's library.
 */
public class LoginServer extends BaseServer {

    /**
     * Path segment shared by every endpoint URL; API_BASE joins it to IXTARA_URL and the API
     * version.
     */
    private static final String SERVER_TYPE = "user/";

    private static final String ARG_EMAIL = "email";
    private static final String ARG_PASSWORD = "password";
    private static final String ARG_NAME = "name";
    private static final String ARG_ADD_DEVICE = "add_device";
    private static final String ARG_DEVICE_UID = "deviceUID";
    private static final String ARG_DEVICE_NAME = "deviceName";
    private static final String ARG_DEVICE_ID = "device_id";
    private static final String ARG_OLD_PASSWORD = "old_password";
    private static final String ARG_NEW_PASSWORD = "new_password";
    private static final String ARG_ACCESS_TOKEN = "access_token";
    private static final String ARG_PHONE_NUMBER = "phone_number";
    private static final String ARG_OTP = "otp";
    private static final String ARG_BOOK_ID = "book_id";
    /**
     * Placeholder inside URL_GET_REGIONS that getRegions replaces with the country id; it is never
     * sent as a body field.
     */
    private static final String ARG_URL_COUNTRY_ID = "<country_id>";

    public static final String API_BASE = IXTARA_URL + "v7/" + SERVER_TYPE;
    private static final String URL_AUTHENTICATE_APP = API_BASE + "authenticate-app";
    private static final String URL_REGISTER_ANONYMOUS = API_BASE + "register-anonymous";
    private static final String URL_REGISTER = API_BASE + "register";
    private static final String URL_LOGIN = API_BASE + "login";
    private static final String URL_GET_USER = API_BASE + "get-user";
    private static final String URL_LOGOUT = API_BASE + "logout";
    private static final String URL_FORGOT_PASSWORD = API_BASE + "forgot-password";
    private static final String URL_CHANGE_PASSWORD = API_BASE + "change-password";
    private static final String URL_REMOVE_DEVICE = API_BASE + "remove-device";
    private static final String URL_GET_COUNTRIES = API_BASE + "get-countries";
    private static final String URL_GET_REGIONS = API_BASE + "get-regions/" + ARG_URL_COUNTRY_ID;
    private static final String URL_LOGIN_FACEBOOK = API_BASE + "login-facebook";
    private static final String URL_LOGIN_PHONE = API_BASE + "login-phone";
    private static final String URL_REQUEST_OTP = API_BASE + "request-otp";
    private static final String URL_VERIFY_OTP = API_BASE + "verify-otp";
    private static final String URL_SAVE_BOOK = API_BASE + "save-book";
    private static final String URL_SET_PROFILE_PROPERTIES = API_BASE + "set-profile-properties";

    /**
     * One shared instance, created lazily by getInstance; later calls return it and ignore the
     * context they pass.
     */
    private static LoginServer sLoginServer;

    private LoginServer(Context context) {
        super(context);
    }

    public static LoginServer getInstance(Context context) {
        if (sLoginServer == null) {
            sLoginServer = new LoginServer(context);
        }
        return sLoginServer;
    }

    /**
     * Builds a new map on each call, so callers can add their own fields without affecting other
     * requests. deviceUID comes from the login preferences and deviceName from getDeviceName.
     */
    private SimpleArrayMap<String, String> deviceBody() {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_DEVICE_UID, mLoginPrefs.getDeviceUid());
        body.put(ARG_DEVICE_NAME, getDeviceName());
        return body;
    }

    /**
     * Registers this installation. The answer carries the installation token at its top level
     * ("access_token").
     */
    public ServerResponse authenticateApp() {
        // Sent with a null token because the installation does not have one yet; the device fields
        // identify the installation.
        return makeRequest(URL_AUTHENTICATE_APP, deviceBody(), null);
    }

    /**
     * Status 500 means the anonymous account was created.
     */
    public ServerResponse registerAnonymous(String email, String password) {
        // Needs the installation token stored after an earlier authenticateApp. The given e-mail
        // and password are added to the device fields.
        SimpleArrayMap<String, String> body = deviceBody();
        body.put(ARG_EMAIL, email);
        body.put(ARG_PASSWORD, password);
        return makeRequest(URL_REGISTER_ANONYMOUS, body, mLoginPrefs.getInstallationToken());
    }

    /**
     * Turns the current (anonymous) account into an e-mail account. Status 5: the e-mail is taken.
     */
    public ServerResponse register(String name, String email, String password) {
        SimpleArrayMap<String, String> body = deviceBody();
        body.put(ARG_NAME, name);
        body.put(ARG_EMAIL, email);
        body.put(ARG_PASSWORD, password);
        // Uses makeRequest without an explicit token, unlike login, so the default authorization
        // decides which account is turned into an e-mail account.
        return makeRequest(URL_REGISTER, body);
    }

    /**
     * With addDevice 1 this device joins the account's devices.
     */
    public ServerResponse login(String email, String password, int addDevice) {
        SimpleArrayMap<String, String> body = deviceBody();
        body.put(ARG_EMAIL, email);
        body.put(ARG_PASSWORD, password);
        // addDevice is sent as its decimal text, e.g. 1 becomes "1"; any int is passed through
        // without checking.
        body.put(ARG_ADD_DEVICE, String.valueOf(addDevice));
        return makeRequest(URL_LOGIN, body, mLoginPrefs.getInstallationToken());
    }

    /**
     * Reads the user of the given access token again.
     */
    public ServerResponse updateUser(String accessToken, int addDevice) {
        SimpleArrayMap<String, String> body = deviceBody();
        body.put(ARG_ADD_DEVICE, String.valueOf(addDevice));
        // The given token authorizes this request in place of the installation token that the
        // log-in calls use.
        return makeRequest(URL_GET_USER, body, accessToken);
    }

    public ServerResponse updateUser() {
        // Uses the stored user token and 0 for add_device, so a refresh does not add this device
        // to the account.
        return updateUser(mLoginPrefs.getUserAccessToken(), 0);
    }

    /**
     * Removes this device from the account; the token is no longer valid afterwards.
     */
    public ServerResponse logout() {
        // Sends the device fields so the server can tell which device of the account to remove.
        return makeRequest(URL_LOGOUT, deviceBody());
    }

    public ServerResponse forgotPassword(String email) {
        // Sends only the e-mail, with no device fields, under the installation token, because the
        // user is not signed in at this point.
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_EMAIL, email);
        return makeRequest(URL_FORGOT_PASSWORD, body, mLoginPrefs.getInstallationToken());
    }

    public ServerResponse changePassword(String oldPassword, String newPassword) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_OLD_PASSWORD, oldPassword);
        body.put(ARG_NEW_PASSWORD, newPassword);
        return makeRequest(URL_CHANGE_PASSWORD, body);
    }

    public ServerResponse removeDevice(String deviceId) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_DEVICE_ID, deviceId);
        return makeRequest(URL_REMOVE_DEVICE, body);
    }

    public ServerResponse getCountries() {
        return makeRequest(URL_GET_COUNTRIES);
    }

    public ServerResponse getRegions(String countryId) {
        // String.replace swaps the placeholder, e.g. country id "12" gives an URL ending in
        // "get-regions/12". A null countryId throws NullPointerException.
        return makeRequest(URL_GET_REGIONS.replace(ARG_URL_COUNTRY_ID, countryId));
    }

    public ServerResponse loginByFacebook(String accessToken) {
        SimpleArrayMap<String, String> body = deviceBody();
        body.put(ARG_ACCESS_TOKEN, accessToken);
        // The external access token goes in the access_token field next to the device fields.
        return makeRequest(URL_LOGIN_FACEBOOK, body, mLoginPrefs.getInstallationToken());
    }

    /**
     * Signs in with the token of a phone sign-in. Status 502 means the user is signed in.
     */
    public ServerResponse loginByPhoneNumber(String token) {
        SimpleArrayMap<String, String> body = deviceBody();
        body.put(ARG_ACCESS_TOKEN, token);
        return makeRequest(URL_LOGIN_PHONE, body, mLoginPrefs.getInstallationToken());
    }

    public ServerResponse requestOTP(String phoneNumber) {
        // Sends only the phone number; the device fields are added later by verifyOTP.
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_PHONE_NUMBER, phoneNumber);
        return makeRequest(URL_REQUEST_OTP, body, mLoginPrefs.getInstallationToken());
    }

    public ServerResponse verifyOTP(String phoneNumber, String otp) {
        SimpleArrayMap<String, String> body = deviceBody();
        body.put(ARG_PHONE_NUMBER, phoneNumber);
        body.put(ARG_OTP, otp);
        return makeRequest(URL_VERIFY_OTP, body, mLoginPrefs.getInstallationToken());
    }

    /**
     * Adds the book to the user's library. Status 500 means it was saved.
     */
    public ServerResponse saveBook(int bookId) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        // The int id is sent as decimal text.
        body.put(ARG_BOOK_ID, String.valueOf(bookId));
        return makeRequest(URL_SAVE_BOOK, body);
    }

    /**
     * Each name is sent with the value at the same index.
     */
    public ServerResponse setProfileProperties(String[] names, String[] values) {
        // Pairs are put in the order of names, and a repeated name keeps its later value because
        // put replaces it, e.g. names {"city","city"} with values {"a","b"} sends city=b. values
        // must be at least as long as names, or values[i] throws ArrayIndexOutOfBoundsException;
        // extra values are ignored.
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        for (int i = 0; i < names.length; i++) {
            body.put(names[i], values[i]);
        }
        return makeRequest(URL_SET_PROFILE_PROPERTIES, body);
    }
}
