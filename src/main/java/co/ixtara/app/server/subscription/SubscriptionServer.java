/*
 * Sends subscription calls that fetch plans, record a subscription purchase and move an existing
 * subscription, each returning the ServerResponse from the inherited makeRequest. The write calls
 * build a map of string fields keyed by the public ARG constants. The shared instance comes from
 * getInstance and holds no per-call state.
 */
package co.ixtara.app.server.subscription;

import android.content.Context;

import androidx.collection.SimpleArrayMap;

import co.ixtara.app.server.BaseServer;
import co.ixtara.app.server.data.ServerResponse;

/**
 * Client for the subscription endpoints, all under v7/subscription/ on the IXTARA_URL base.
 */
public class SubscriptionServer extends BaseServer {

    /**
     * Public so that other code can use the same body key; subscribe sends the coupon id under it
     * in decimal.
     */
    public static final String INTRODUCTORY_COUPON_ID = "introductory_coupon_id";

    private static final String SERVER_TYPE = "subscription/";

    public static final String API_BASE = IXTARA_URL + "v7/" + SERVER_TYPE;
    private static final String URL_GET_SUBSCRIPTION_PLANS = API_BASE + "get-subscription-plans/";
    private static final String URL_SUBSCRIBE = API_BASE + "subscribe";
    private static final String URL_MOVE_SUBSCRIPTION = API_BASE + "move-android";

    public static final String ARG_PURCHASE_DATE = "purchase_date";
    public static final String ARG_PURCHASE_TOKEN = "purchase_token";
    public static final String ARG_BUNDLE_ID = "bundle_id";

    private static SubscriptionServer sSubscriptionServer;

    private SubscriptionServer(Context context) {
        super(context);
    }

    /**
     * The first call's context builds the single instance; later calls return it and ignore their
     * context.
     */
    public static SubscriptionServer getInstance(Context context) {
        if (sSubscriptionServer == null) {
            sSubscriptionServer = new SubscriptionServer(context);
        }
        return sSubscriptionServer;
    }

    public ServerResponse getSubscriptionPlans() {
        return makeRequest(URL_GET_SUBSCRIPTION_PLANS);
    }

    public ServerResponse subscribe(String orderId, String purchaseToken, String bundleId,
                                    String email, int introductoryCouponId) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_BUNDLE_ID, bundleId);
        body.put(ARG_PURCHASE_DATE, orderId);
        body.put(ARG_PURCHASE_TOKEN, purchaseToken);
        // The coupon id is always included as a decimal string whatever its value; no case leaves
        // the field out.
        body.put(INTRODUCTORY_COUPON_ID, String.valueOf(introductoryCouponId));

        return makeRequest(URL_SUBSCRIBE, body);
    }

    public ServerResponse moveSubscription(String oldOrderId, String bundleId) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_BUNDLE_ID, bundleId);
        body.put(ARG_PURCHASE_TOKEN, oldOrderId);

        return makeRequest(URL_MOVE_SUBSCRIPTION, body);
    }

}
