/*
 * Holds the login session, the device identity, a pending subscription purchase and several UI
 * flags in one private SharedPreferences file, mirroring each value in a field. The constructor
 * loads every value once. After that, getters read only the fields, and each setter updates its
 * field first and then writes asynchronously with apply(). getInstance lazily builds one shared
 * instance. logout removes downloaded books, covers and database rows, clears the other settings
 * managers and this store's session keys, and signs out of Facebook and Firebase.
 */
package co.ixtara.app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import co.ixtara.app.R;
import co.ixtara.app.IxtaraWidgetProvider;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.cursors.BookCursor;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.util.UserProfilePicture;
import co.ixtara.app.util.Util;

import com.android.billingclient.api.Purchase;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.onesignal.OneSignal;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSharedPreferences {

    /**
     * SUBSCRIPTION_ON and SUBSCRIPTION_OFF also serve as the stored 1/0 values for the coupon-code
     * flag.
     */
    public static final int SUBSCRIPTION_ON = 1;
    public static final int SUBSCRIPTION_OFF = 0;
    public static final int RECYCLER_TYPE_GRID = 0;
    public static final int RECYCLER_TYPE_CARD = 2;

    /**
     * Used when no goal is stored, and written back by clearAll.
     */
    private static final int DEFAULT_READING_GOAL = 6000;

    private static final String USER = "user";
    private static final String KEY_AUDIO_BOOK = "key_audio_book";
    private static final String READING_STATS = "reading_stats";
    private static final String SEARCH_HISTORY_KEY = "history";
    private static final String DEVICE_UID = "deviceUid";
    private static final String INSTALLATION_TOKEN = "installationToken";
    private static final String USER_EMAIL = "userEmail";
    private static final String USER_PASSWORD = "password";

    /**
     * Shared Preferences User Login Status
     */
    private static final String KEY = "USER";

    private static final String KEY_TOS = "key_tos";
    private static final String KEY_ADS = "key_ads";
    private static final String KEY_RECYCLER_TYPE = "key_recycler";
    private static final String KEY_READING_GOAL = "key_reading_goal";
    private static final String KEY_SUBSCRIPTION_STATUS = "key_subscription_status";
    private static final String KEY_SHOW_COUPON_CODE = "key_show_coupon_code";
    private static final String KEY_NOTIFICATION_PERMISSION = "key_notification_permission";
    private static final String KEY_OPEN_REVIEW_DIALOG = "key_open_review_dialog";
    private static final String KEY_APP_OPENING_TIMES = "key_app_opening_times";
    private static final String KEY_TRACKING_PERMISSION = "key_tracking_permission";

    private static final String SUBSCRIPTION_PURCHASE_TIME = "purchase_time";
    private static final String SUBSCRIPTION_PURCHASE_TOKEN = "purchase_token";
    private static final String SUBSCRIPTION_PURCHASE_PRODUCT = "purchase_product";

    private static final String TAG = LoginSharedPreferences.class.getSimpleName();

    /**
     * Null means no restorable session; getters then fall back to anonymous or guest values.
     */
    private ResultLoginUser mUser = null;
    private ResultReadingStats mReadingStats = null;
    private String mInstallationToken;
    private String mDeviceUid;
    private String mAnonymousEmail;
    private String mAnonymousPassword;
    private Set<String> mSearchHistory;
    private PendingPurchase mPendingPurchase;

    private final SharedPreferences mPreferences;
    private static LoginSharedPreferences sInstance;
    private int tos;
    private int ads;
    private int mRecyclerItemView;
    private int readingGoal;
    private int mSubscriptionStatus;
    private int mShowCouponCode;
    private boolean mAskForNotification;
    private boolean mOpenReviewDialog;
    private int appOpeningTimes;
    private int trackingPermission;

    /**
     * Only kept in memory, never persisted, so a PendingPurchase rebuilt after a process restart
     * has a null order id.
     */
    private String mPurchaseOrderId;
    private String mPurchaseTime;
    private String mPurchaseToken;
    private String mPurchaseProduct;

    /**
     * The context from the first call opens the preferences file; contexts passed on later calls
     * are ignored.
     */
    public static LoginSharedPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LoginSharedPreferences(context);
        }

        return sInstance;
    }

    private LoginSharedPreferences(Context context) {
        mPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

        try {
            // A missing value defaults to "{}", which parses but fails the key check below, so
            // mUser stays null.
            JSONObject userJson = new JSONObject(mPreferences.getString(USER, "{}"));

            // All five keys must be present, otherwise no user is restored; malformed JSON is
            // swallowed with the same result.
            if (userJson.has("access_token") && userJson.has("devices") && userJson.has("social_links")
                    && userJson.has("profile_rewards") && userJson.has("user"))
                mUser = new ResultLoginUser(userJson);
        } catch (JSONException ignored) {

        }

        try {
            JSONObject readingStatsJson = new JSONObject(mPreferences.getString(READING_STATS, "{}"));

            // Stats are restored only when all six keys exist, otherwise mReadingStats stays null.
            if (readingStatsJson.has("days") && readingStatsJson.has("hours") && readingStatsJson.has("minutes") &&
                    readingStatsJson.has("total_in_minutes") && readingStatsJson.has("pages_read")
                    && readingStatsJson.has("chart_value_labels"))
                mReadingStats = new ResultReadingStats(readingStatsJson);
        } catch (JSONException ignored) {

        }

        mInstallationToken = mPreferences.getString(INSTALLATION_TOKEN, null);
        mDeviceUid = mPreferences.getString(DEVICE_UID, null);

        mRecyclerItemView = mPreferences.getInt(KEY_RECYCLER_TYPE, RECYCLER_TYPE_GRID);

        mSubscriptionStatus = mPreferences.getInt(KEY_SUBSCRIPTION_STATUS, SUBSCRIPTION_OFF);

        mShowCouponCode = mPreferences.getInt(KEY_SHOW_COUPON_CODE, SUBSCRIPTION_OFF);

        // Purchase fields default to "" rather than null; getPendingSubscription tests the token
        // for emptiness.
        mPurchaseTime = mPreferences.getString(SUBSCRIPTION_PURCHASE_TIME, "");
        mPurchaseToken = mPreferences.getString(SUBSCRIPTION_PURCHASE_TOKEN, "");
        mPurchaseProduct = mPreferences.getString(SUBSCRIPTION_PURCHASE_PRODUCT, "");

        mAskForNotification = mPreferences.getBoolean(KEY_NOTIFICATION_PERMISSION, false);
        mOpenReviewDialog = mPreferences.getBoolean(KEY_OPEN_REVIEW_DIALOG, false);

        appOpeningTimes = mPreferences.getInt(KEY_APP_OPENING_TIMES, 0);
        readingGoal = mPreferences.getInt(KEY_READING_GOAL, DEFAULT_READING_GOAL);
        // tos and ads default to 1, so getTos and getAds return true on a fresh install.
        tos = mPreferences.getInt(KEY_TOS, 1);
        ads = mPreferences.getInt(KEY_ADS, 1);
        trackingPermission = mPreferences.getInt(KEY_TRACKING_PERMISSION, 0);

        // Android forbids modifying the set returned by getStringSet, which is why addSearchQuery
        // and removeSearchQuery work on a copy.
        mSearchHistory = mPreferences.getStringSet(SEARCH_HISTORY_KEY, new HashSet<>());

        // The uid is computed from ANDROID_ID with MD5 only when none is stored, then saved so
        // later launches reuse it; clearAll leaves it in place.
        if (mDeviceUid == null) {
            mDeviceUid = Util.generateMD5(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            mPreferences.edit().putString(DEVICE_UID, mDeviceUid).apply();
        }
        mAnonymousEmail = mPreferences.getString(USER_EMAIL, null);
        mAnonymousPassword = mPreferences.getString(USER_PASSWORD, null);
    }

    public String getInstallationToken() {
        return mInstallationToken;
    }

    public void setInstallationToken(String installationToken) {
        mInstallationToken = installationToken;
        mPreferences.edit().putString(INSTALLATION_TOKEN, installationToken).apply();
    }

    public String getDeviceUid() {
        return mDeviceUid;
    }

    public String getAnonymousEmail() {
        return mAnonymousEmail;
    }

    public void setAnonymousEmail(String anonymousEmail) {
        mAnonymousEmail = anonymousEmail;
        mPreferences.edit().putString(USER_EMAIL, anonymousEmail).apply();
    }

    public String getAnonymousPassword() {
        return mAnonymousPassword;
    }

    public void setAnonymousPassword(String anonymousPassword) {
        mAnonymousPassword = anonymousPassword;
        mPreferences.edit().putString(USER_PASSWORD, anonymousPassword).apply();
    }

    /**
     * Returns 1 for a registered user, and 0 both for an unregistered user and for no user at all.
     */
    public int getUserRegisterType() {
        return mUser != null ? (mUser.user.registered ? 1 : 0) : 0;
    }

    public boolean isAnonymous() {
        return mUser == null || !mUser.user.registered;
    }

    public String getUserAccessToken() {
        return mUser != null ? mUser.accessToken : null;
    }

    /**
     * Returns "" rather than null when no user is held.
     */
    public String getUserId() {
        return mUser != null ? mUser.user.id : "";
    }

    /**
     * user must be non-null because its id is read. The id is also registered with OneSignal, and
     * the constructor restores the stored toString() only if it is JSON with the five required
     * keys.
     */
    public void setUser(ResultLoginUser user) {
        mUser = user;
        OneSignal.setExternalUserId(user.user.id);
        mPreferences.edit().putString(USER, user.toString()).apply();
    }

    public int getRecyclerItemView() {
        return mRecyclerItemView;
    }

    public void setRecyclerItemView(int itemView) {
        mRecyclerItemView = itemView;
        mPreferences.edit().putInt(KEY_RECYCLER_TYPE, itemView).apply();
    }

    public int getReadingGoal() {
        return readingGoal;
    }

    public void setReadingGoal(int goal) {
        readingGoal = goal;
        mPreferences.edit().putInt(KEY_READING_GOAL, goal).apply();
    }

    public boolean getTos() {
        // Any stored value other than 1 reads as false.
        return tos == 1;
    }

    public void setTos(boolean tos) {
        this.tos = tos ? 1 : 0;
        mPreferences.edit().putInt(KEY_TOS, this.tos).apply();
    }

    public boolean getAds() {
        return ads == 1;
    }

    public void setAds(boolean ads) {
        this.ads = ads ? 1 : 0;
        mPreferences.edit().putInt(KEY_ADS, this.ads).apply();
    }

    public boolean isTrackingPermissionAsked() {
        return trackingPermission == 1;
    }

    public void setTrackingPermission(boolean asked) {
        trackingPermission = asked ? 1 : 0;
        mPreferences.edit().putInt(KEY_TRACKING_PERMISSION, trackingPermission).apply();
    }

    public boolean isSubscriptionOn() {
        return mSubscriptionStatus == SUBSCRIPTION_ON;
    }

    /**
     * The raw int is stored as given; only SUBSCRIPTION_ON makes isSubscriptionOn true.
     */
    public void setSubscriptionStatus(int status) {
        mSubscriptionStatus = status;
        mPreferences.edit().putInt(KEY_SUBSCRIPTION_STATUS, status).apply();
    }

    public void setShowCouponCode(boolean showCouponCode) {
        mShowCouponCode = showCouponCode ? SUBSCRIPTION_ON : SUBSCRIPTION_OFF;
        mPreferences.edit().putInt(KEY_SHOW_COUPON_CODE, mShowCouponCode).apply();
    }

    public boolean showCouponCode() {
        return mShowCouponCode == SUBSCRIPTION_ON;
    }


    /**
     * Clear session details
     */
    private void clearAll() {
        // The setters write null, which SharedPreferences treats as removing the key. Device uid,
        // installation token, subscription status, pending purchase and UI flags are not touched.
        setAnonymousPassword(null);
        setAnonymousEmail(null);
        // Writing "{}" makes the constructor's key checks fail on the next launch, so no user or
        // stats are restored.
        mPreferences.edit().putString(USER, "{}").apply();
        mPreferences.edit().putString(READING_STATS, "{}").apply();
        mPreferences.edit().putString(KEY_AUDIO_BOOK, "{}").apply();
        mPreferences.edit().putStringSet(SEARCH_HISTORY_KEY, new HashSet<>()).apply();
        mPreferences.edit().putInt(KEY_READING_GOAL, DEFAULT_READING_GOAL).apply();

        // Undoes the OneSignal external id set in setUser.
        OneSignal.removeExternalUserId();

        mUser = null;
        mReadingStats = null;
        readingGoal = DEFAULT_READING_GOAL;
        mSearchHistory = new HashSet<>();
    }

    public ResultLoginUser getUser() {
        return mUser;
    }

    public ResultReadingStats getReadingStats() {
        return mReadingStats;
    }

    /**
     * Builds a fresh PendingPurchase from the fields on each call, or returns null when no token
     * is held.
     */
    public PendingPurchase getPendingSubscription() {
        if (mPurchaseToken.isEmpty())
            return null;

        mPendingPurchase = new PendingPurchase(mPurchaseTime, mPurchaseToken, mPurchaseProduct, mPurchaseOrderId);

        return mPendingPurchase;
    }

    /**
     * Clears both the fields and the stored strings, so getPendingSubscription returns null
     * afterwards.
     */
    public void clearPendingPurchase() {
        mPendingPurchase = null;
        mPurchaseTime = mPurchaseToken = mPurchaseProduct = "";
        mPreferences.edit().putString(SUBSCRIPTION_PURCHASE_TIME, "").apply();
        mPreferences.edit().putString(SUBSCRIPTION_PURCHASE_TOKEN, "").apply();
        mPreferences.edit().putString(SUBSCRIPTION_PURCHASE_PRODUCT, "").apply();
    }

    public void setReadingStats(ResultReadingStats readingStats) {
        mReadingStats = readingStats;
        // readingStats must be non-null, since toString() is called on it.
        mPreferences.edit().putString(READING_STATS, readingStats.toString()).apply();
    }

    public void addSearchQuery(String query) {
        // Works on a copy and saves it as a new set object. Adding a query that is already present
        // leaves the set unchanged.
        Set<String> searchHistory = new HashSet<>(getSearchHistory());
        searchHistory.add(query);
        saveSearchHistory(searchHistory);
    }


    public void removeSearchQuery(String query) {
        Set<String> searchHistory = new HashSet<>(getSearchHistory());
        searchHistory.remove(query);
        saveSearchHistory(searchHistory);
    }

    /**
     * Returns the held set itself, not a copy.
     */
    public Set<String> getSearchHistory() {
        return mSearchHistory;
    }

    private void saveSearchHistory(Set<String> searchHistory) {
        mSearchHistory = searchHistory;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putStringSet(SEARCH_HISTORY_KEY, mSearchHistory);
        editor.apply();
    }

    /**
     * Only the first product is kept, so the purchase must list at least one product or get(0)
     * throws. The order id is held only in memory.
     */
    public void setPendingSubscription(Purchase purchase) {
        mPurchaseTime = String.valueOf(purchase.getPurchaseTime());
        mPurchaseToken = purchase.getPurchaseToken();
        mPurchaseProduct = purchase.getProducts().get(0);
        mPurchaseOrderId = purchase.getOrderId();

        mPendingPurchase = new PendingPurchase(mPurchaseTime, mPurchaseToken, mPurchaseProduct, mPurchaseOrderId);

        mPreferences.edit().putString(SUBSCRIPTION_PURCHASE_TIME, String.valueOf(purchase.getPurchaseTime())).apply();
        mPreferences.edit().putString(SUBSCRIPTION_PURCHASE_TOKEN, purchase.getPurchaseToken()).apply();
        mPreferences.edit().putString(SUBSCRIPTION_PURCHASE_PRODUCT, purchase.getProducts().get(0)).apply();
    }

    public String getDisplayName(Context context) {
        if (mUser == null) {
            return context.getString(R.string.guest);
        } else if (!mUser.user.nickname.isEmpty()) {
            return "@" + mUser.user.nickname;
        } else if (!mUser.user.fullName.isEmpty()) {
            return mUser.user.fullName;
        } else if (!mUser.user.firstName.isEmpty() && !mUser.user.lastName.isEmpty()) {
            return mUser.user.firstName + mUser.user.lastName;
        } else if (!mUser.user.firstName.isEmpty()) {
            return mUser.user.firstName;
        } else if (!mUser.user.lastName.isEmpty()) {
            return mUser.user.lastName;
        } else {
            return context.getString(R.string.guest);
        }
    }

    public void logout(Activity activity) {
        // delete user books
        DatabaseManager databaseManager = DatabaseManager.getInstance(activity);
        // The do-while reads the current row before advancing; a null book is skipped.
        BookCursor bookCursor = databaseManager.getBooks(null);
        do {
            Book book = bookCursor.getBook();
            if (book != null) {
                // The book file is deleted only when the book is local, while a cover file is
                // deleted whenever a cover path is set; failed deletes are ignored.
                if (book.isLocal(activity)) {
                    File file = new File(book.getPath());
                    file.delete();
                }
                if (book.getCoverPath() != null) {
                    File file = new File(book.getCoverPath());
                    file.delete();
                }
            }
        } while (bookCursor.moveToNext());
        // The cursor is closed before the rows it read are deleted.
        bookCursor.close();

        // delete all records from db
        databaseManager.deleteAll();

        // Store and general settings are reset along with this store's session keys.
        StoreSettingsManager.getInstance(activity).clearAll();

        SettingsManager.getInstance(activity).clearAll();

        // clear all from shared preferences
        clearAll();

        // delete profile picture
        UserProfilePicture.getInstance(activity).clear();

        LoginManager.getInstance().logOut();

        FirebaseAuth.getInstance().signOut();

        // Refreshes the home-screen widget so it drops the cleared data.
        IxtaraWidgetProvider.forceUpdateWidget(activity);
    }

    /**
     * Immutable snapshot of a purchase as stored by setPendingSubscription.
     */
    public static class PendingPurchase {
        private final String time;
        private final String token;
        private final String product;
        private final String orderID;

        public PendingPurchase(String time, String token, String product, String orderID) {
            this.time = time;
            this.token = token;
            this.product = product;
            this.orderID = orderID;
        }

        public String getPurchaseTime() {
            return time;
        }

        public String getPurchaseToken() {
            return token;
        }

        public String getProduct() {
            return product;
        }

        public String getOrderId() {
            return orderID;
        }
    }

    /**
     * Records whether the notification permission has already been asked.
     */
    public void setAskNotificationPermission(boolean isAsked) {
        mAskForNotification = isAsked;
        mPreferences.edit().putBoolean(KEY_NOTIFICATION_PERMISSION, mAskForNotification).apply();
    }

    public boolean getAskNotificationPermission() {
        return mAskForNotification;
    }

    public void setOpenReviewDialog(boolean openReviewDialog) {
        mOpenReviewDialog = openReviewDialog;
        mPreferences.edit().putBoolean(KEY_OPEN_REVIEW_DIALOG, mOpenReviewDialog).apply();
    }

    public boolean openReviewDialog() {
        return mOpenReviewDialog;
    }

    /**
     * Stops counting once the value passes 3. From 3 it increments to 4, and at 4 it returns
     * early, so the stored count never exceeds 4.
     */
    public void incrementOpeningTimes() {
        if (appOpeningTimes > 3) {
            return;
        }
        appOpeningTimes++;
        mPreferences.edit().putInt(KEY_APP_OPENING_TIMES, appOpeningTimes).apply();
    }

    public int getAppOpeningTimes() {
        return appOpeningTimes;
    }
}
