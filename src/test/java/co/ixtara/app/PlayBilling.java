/*
 * Takes over the build step of the Play Billing client in tests, choosing on each build between
 * the real library and an in-memory Account by a static flag that pay sets and reset clears. The
 * builder keeps the purchase listener it was given so the Account can report purchases to the app.
 * Account answers product, purchase and consume calls from the fixed PRODUCTS table and the shared
 * owned map, and posts every listener call to the main looper, so replies come only after the call
 * returns and the looper runs. The static state outlives each client: tests call reset, may seed
 * owned with own, then read owned, consumed and lastOffer.
 */
package co.ixtara.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Google Play for the tests, as a shadow of the billing client's builder. By default the app gets
 * the real Play Billing library, which answers BILLING_UNAVAILABLE here: nothing is paid. After
 * {@link #pay()} the client the app builds is a Play account that sells the store's products
 * (top-up packages in-app, the monthly plan with an "intro" offer and the annual plan), pays every
 * purchase flow at once and keeps what it owns.
 */
@Implements(BillingClient.Builder.class)
public class PlayBilling {

    /**
     * The product type written into every ProductDetails, top-ups included.
     */
    private static final String SUBS = "subs";
    /** Product id to its price in SAR; the subscription ids hold ".subscription.". */
    private static final Map<String, Double> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("co.ixtara.app.topup.10", 10.0);
        PRODUCTS.put("co.ixtara.app.topup.25", 25.0);
        PRODUCTS.put("co.ixtara.app.topup.50", 50.0);
        PRODUCTS.put("co.ixtara.app.topup.100", 100.0);
        PRODUCTS.put("co.ixtara.app.subscription.monthly", 29.99);
        PRODUCTS.put("co.ixtara.app.subscription.annual", 249.99);
    }

    /**
     * Shared by every builder; a client already built keeps its kind after pay or reset.
     */
    private static boolean sPaid;
    /**
     * Counts purchases made since the class loaded; reset leaves it, so order ids and tokens from
     * later tests keep rising and never repeat within a run.
     */
    private static int sOrders;
    /** What the account owns and has not consumed, by product id. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /**
     * Purchase tokens in the order consumeAsync got them, duplicates and unknown tokens included.
     */
    static final List<String> consumed = new ArrayList<>();
    /** The offer id of the last subscription flow ("" for a plan's base offer). */
    static String lastOffer;

    @RealObject
    private BillingClient.Builder mReal;
    /**
     * Set by the app through setListener and handed to each Account this builder builds.
     */
    private PurchasesUpdatedListener mListener;

    /** Back to the real library and an account that owns nothing. */
    static void reset() {
        sPaid = false;
        owned.clear();
        consumed.clear();
        lastOffer = null;
    }

    /** From now on the app's billing clients pay. */
    static void pay() {
        sPaid = true;
    }

    /** The account already owns the product, bought with this purchase token. */
    static void own(String productId, String purchaseToken) {
        // Replaces any earlier purchase of the same product and advances the order counter.
        owned.put(productId, purchase(productId, purchaseToken));
    }

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        // The real builder still gets the listener, which a real client built later needs.
        return reflector(BuilderReflector.class, mReal).setListener(listener);
    }

    @Implementation
    protected BillingClient build() {
        // Builds a fresh Account on each call while paid; accounts share owned but nothing else.
        return sPaid ? new Account(mListener) : reflector(BuilderReflector.class, mReal).build();
    }

    @ForType(BillingClient.Builder.class)
    interface BuilderReflector {
        @Direct
        BillingClient.Builder setListener(PurchasesUpdatedListener listener);

        @Direct
        BillingClient build();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void later(Runnable r) {
        // Posting defers the callback to the main looper, so it runs when the test idles, never
        // inside the billing call.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Purchase purchase(String productId, String token) {
        try {
            // The first purchase gets order id GPA.1, then GPA.2 and so on; autoRenewing is true
            // only for ids holding ".subscription.", and acknowledged starts false.
            JSONObject json = new JSONObject().put("orderId", "GPA." + (++sOrders)).put("packageName", "co.ixtara.app")
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).put("quantity", 1).put("autoRenewing", productId.contains(".subscription."))
                    .put("acknowledged", false);
            // An empty signature goes with the JSON.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            // JSONObject.put throws only for values such as non-finite numbers, which none of
            // these are; it is wrapped so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject phase(double price, String period, int recurrence, int cycles) throws JSONException {
        // Micros are the price times a million, rounded: 29.99 gives 29 990 000. The recurrence
        // and cycle numbers are passed through as given.
        return new JSONObject().put("priceAmountMicros", Math.round(price * 1_000_000)).put("priceCurrencyCode", "SAR")
                .put("formattedPrice", String.format("%.2f ر.س", price)).put("billingPeriod", period)
                .put("recurrenceMode", recurrence).put("billingCycleCount", cycles);
    }

    private static ProductDetails productDetails(String id) throws ReflectiveOperationException, JSONException {
        double price = PRODUCTS.get(id);
        // Ids ending in "annual" bill yearly; every other id bills monthly.
        String period = id.endsWith("annual") ? "P1Y" : "P1M";
        // The base offer carries no offerId key, and its token starts with "base:".
        JSONArray offers = new JSONArray().put(new JSONObject().put("basePlanId", "base").put("offerIdToken", "base:" + id)
                .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray().put(phase(price, period, 1, 0))));
        // Every non-annual id also gets the intro offer: a third of the price over three months
        // once, then the full price. Monthly 29.99 gives 9 996 667 micros, formatted as 10.00.
        if (!id.endsWith("annual")) {
            offers.put(new JSONObject().put("basePlanId", "base").put("offerId", "intro").put("offerIdToken", "intro:" + id)
                    .put("offerTags", new JSONArray())
                    .put("pricingPhases", new JSONArray().put(phase(price / 3, "P3M", 2, 1)).put(phase(price, period, 1, 0))));
        }
        JSONObject json = new JSONObject().put("productId", id).put("type", SUBS).put("title", id).put("name", id)
                .put("description", "").put("skuDetailsToken", "details:" + id).put("subscriptionOfferDetails", offers);
        // The JSON constructor of ProductDetails is not public, so it is called by reflection.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.toString());
    }

    private static SkuDetails skuDetails(String id) throws JSONException {
        double price = PRODUCTS.get(id);
        // In-app details, used by the older SKU query.
        return new SkuDetails(new JSONObject().put("productId", id).put("type", "inapp").put("title", id)
                .put("description", "").put("price", String.format("%.2f ر.س", price))
                .put("price_amount_micros", Math.round(price * 1_000_000)).put("price_currency_code", "SAR")
                .put("skuDetailsToken", "details:" + id).toString());
    }

    /** The values of the object's fields, and of the collections among them. */
    private static List<Object> parts(Object o) {
        List<Object> out = new ArrayList<>();
        // Walks the class and its superclasses up to Object, static fields included; a collection
        // is flattened one level and null values are dropped.
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v instanceof Collection) {
                        out.addAll((Collection<?>) v);
                    } else if (v != null) {
                        out.add(v);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field that cannot be read holds nothing of interest
                }
            }
        }
        return out;
    }

    /** The product ids a query asks for, in its order. */
    private static List<String> productIds(QueryProductDetailsParams params) {
        List<String> ids = new ArrayList<>();
        // Two levels down: the query's fields, whose lists hold the product entries, then each
        // entry's fields, keeping only strings that are known product ids; unknown ids drop out.
        for (Object product : parts(params)) {
            for (Object v : parts(product)) {
                if (v instanceof String && PRODUCTS.containsKey(v)) {
                    ids.add((String) v);
                }
            }
        }
        return ids;
    }

    /** A Play account that pays every purchase flow. */
    static final class Account extends BillingClient {

        /**
         * Receives every purchase result; taken from the builder at build time.
         */
        private final PurchasesUpdatedListener mListener;

        Account(PurchasesUpdatedListener listener) {
            mListener = listener;
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return result(BillingResponseCode.OK);
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Setup always succeeds, but only once the main looper runs.
            later(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void endConnection() {
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            // The details are built at call time, so a build failure throws from this call, while
            // the reply is posted.
            List<ProductDetails> list = new ArrayList<>();
            try {
                for (String id : productIds(params)) {
                    list.add(productDetails(id));
                }
            } catch (ReflectiveOperationException | JSONException e) {
                throw new IllegalStateException(e);
            }
            later(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), list));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> list = new ArrayList<>();
            try {
                // Unknown SKUs are left out of the reply without an error.
                for (String id : params.getSkusList()) {
                    if (PRODUCTS.containsKey(id)) {
                        list.add(skuDetails(id));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            later(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
        }

        private void ownedPurchases(PurchasesResponseListener listener) {
            // Copies owned at call time, so changes made before the reply runs do not show in it.
            // Both overloads below ignore the product type and return everything owned.
            List<Purchase> list = new ArrayList<>(owned.values());
            later(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            ownedPurchases(listener);
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            ownedPurchases(listener);
        }

        /** Pays for the product of the flow, unless the account owns it already. */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Walks the flow's fields: SkuDetails give the id directly; a ProductDetailsParams
            // gives its ProductDetails and takes any string field as the offer token. A token such
            // as "intro:co.ixtara.app.subscription.monthly" sets lastOffer to "intro", any other
            // string to "". When several parts match, the last one wins.
            String productId = null;
            for (Object part : parts(params)) {
                if (part instanceof SkuDetails) {
                    productId = ((SkuDetails) part).getSku();
                } else if (part instanceof BillingFlowParams.ProductDetailsParams) {
                    for (Object v : parts(part)) {
                        if (v instanceof ProductDetails) {
                            productId = ((ProductDetails) v).getProductId();
                        } else if (v instanceof String) {
                            String token = (String) v;
                            lastOffer = token.startsWith("intro:") ? "intro" : "";
                        }
                    }
                }
            }
            // An unknown or missing product fails at once, with no listener call.
            if (productId == null || !PRODUCTS.containsKey(productId)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE);
            }
            // An owned product returns OK here, but the listener later gets ITEM_ALREADY_OWNED
            // with no purchases.
            if (owned.containsKey(productId)) {
                later(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
                return result(BillingResponseCode.OK);
            }
            // The token takes the number that purchase() is about to give the order: with four
            // orders so far, both become 5 (token-5, GPA.5).
            Purchase purchase = purchase(productId, "token-" + (sOrders + 1));
            // Recorded before the callback runs, so a purchase query made from the listener
            // already sees it.
            owned.put(productId, purchase);
            later(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase)));
            return result(BillingResponseCode.OK);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Drops every owned purchase with this token, whatever its product; the token is
            // logged as consumed even when nothing matched.
            owned.values().removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
            consumed.add(params.getPurchaseToken());
            later(() -> listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()));
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // The stored purchase is left as it is, so its acknowledged flag stays false.
            later(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
        }

        @Override
        public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
            return result(BillingResponseCode.OK);
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                      PriceChangeConfirmationListener listener) {
        }

        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
            // The history is always empty, whatever the account owns.
            later(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()));
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            later(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()));
        }
    }
}
