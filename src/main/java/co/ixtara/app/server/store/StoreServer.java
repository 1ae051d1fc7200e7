/*
 * Builds store API URLs by swapping placeholders such as <book_id> and <count> in constant
 * templates. It hands each URL, with or without a body of string pairs, to the request helpers
 * inherited from BaseServer and returns their ServerResponse. Older endpoints hang off API_BASE,
 * built on the inherited IXTARA_URL. The book, similar, cms and categories endpoints use
 * API_BASE_V2, whose host depends on BuildConfig.IS_STAGING. One instance is shared through
 * getInstance, and the methods keep no state between calls, so they can be called in any order.
 */
package co.ixtara.app.server.store;

import android.content.Context;

import androidx.collection.SimpleArrayMap;

import co.ixtara.app.BuildConfig;
import co.ixtara.app.server.BaseServer;
import co.ixtara.app.server.data.ServerResponse;

public class StoreServer extends BaseServer {

    public static final String PAYMENT_SOURCE = "ANDROID";

    private static final String SERVER_TYPE = "store/android/";
    /**
     * Chosen once at class load from the build flag, so a given build always targets the same
     * environment for the V2 endpoints.
     */
    private static final String IXTARA_URL_V2 = BuildConfig.IS_STAGING ?
            "https://static.ebookstore.example/dev/api/" :
            "https://static.ebookstore.example/prod/api/";
    private static final String JARIR_URL_V2 = BuildConfig.IS_STAGING ?
            "https://store.ebookstore.example/dev/api/" :
            "https://store.ebookstore.example/prod/api/";
    private static final String SERVER_TYPE_V2 = "store/";
    public static final String GET_FORCE_UPDATE_VALUES_URL = "https://files.ebookstore.example/update.json";

    private static final String ARG_QUERY = "<query>";
    private static final String ARG_TYPE = "<type>";
    private static final String ARG_SORT = "<sort>";
    private static final String ARG_SORT_ORDER = "<sort_order>";
    private static final String ARG_URL_BOOK_ID = "<book_id>";

    /**
     * Keys for the body maps built below; ARG_BOOK_ID also serves as the placeholder text inside
     * URL_BUY_INTENT.
     */
    private static final String ARG_CREDIT_INTENTION = "credit_intention";
    private static final String ARG_BOOK_ID = "book_id";
    private static final String ARG_COUPON_CODE = "coupon_code";
    private static final String ARG_SOURCE = "source";

    public static final String API_BASE = IXTARA_URL + "v7/" + SERVER_TYPE;
    public static final String API_BASE_V2 = IXTARA_URL_V2 + "v7/" + SERVER_TYPE_V2;
    private static final String URL_GET_BOOK = API_BASE_V2 + "book/" + ARG_URL_BOOK_ID;
    public static final String URL_BROWSE = API_BASE + "browse/<type>/<query>/<sort>/<sort_order>/<count>/<page>";
    private static final String URL_GET_CMS = API_BASE_V2 + "cms/active";
    /**
     * Drops the version segment from the V2 base, so categories resolve to the V2 host plus
     * store/categories rather than v7/store/categories.
     */
    private static final String URL_GET_CATEGORIES = API_BASE_V2.replace("v7/", "") + "categories";
    private static final String URL_GET_RELATED_BOOKS = API_BASE_V2 + "similar/" + ARG_URL_BOOK_ID;
    public static final String URL_GET_AUTO_COMPLETE = API_BASE + "auto-complete?q=" + ARG_QUERY;
    private static final String URL_GET_BALANCE = API_BASE + "get-balance";
    private static final String URL_GET_ONETIME_TOKEN = API_BASE + "get-onetime-token";
    private static final String URL_APPLY_COUPON_CODE = API_BASE + "apply-coupon-code";
    /**
     * <count> and <page> are written literally here and in the browse template rather than as
     * named constants, and are filled in by getUserTransactions and browse.
     */
    private static final String URL_GET_LEDGER = API_BASE + "get-ledger/AR/<count>/<page>";
    private static final String URL_GET_TOP_OFF_PACKAGES = API_BASE + "get-used-tiers";
    private static final String URL_PAY_VIA_CREDIT = API_BASE + "pay-via-credit";

    private static final String ARG_PURCHASE_TIME = "purchase_date";
    public static final String URL_RECORD_GOOGLE_PURCHASE = API_BASE + "record-google-play-purchase";
    private static final String ARG_ORDER_ID = "transaction_id";
    private static final String ARG_BUNDLE_ID = "bundle_id";

    public static final String URL_BUY_INTENT = API_BASE + "buy-intent/" + ARG_BOOK_ID;
    private static final String ARG_PURCHASE_TOKEN = "purchase_token";

    public static final String URL_VALIDATE_INTRODUCTORY_COUPON_CODE = API_BASE + "validate-introductory-coupon-code";

    private static StoreServer mStoreServer;

    private StoreServer(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call with that call's context; later calls return the same
     * object and ignore the context they pass.
     */
    public static StoreServer getInstance(Context context) {
        if (null == mStoreServer) {
            mStoreServer = new StoreServer(context);
        }
        return mStoreServer;
    }

    public ServerResponse getBook(int bookId) {
        // For example, bookId 42 yields API_BASE_V2 followed by book/42.
        String url = URL_GET_BOOK.replace(ARG_URL_BOOK_ID, String.valueOf(bookId));

        return makeRequest(url);
    }

    public ServerResponse browse(String type, String query, String sort, String sortOrder,
                                 String page, int count) {
        // Each placeholder is replaced in the template, and a null argument makes String.replace
        // throw NullPointerException. Values go in as they are, so a query containing a slash adds
        // a path segment. Example: type all, query x, sort date, order desc, count 20 and page 1
        // end the URL with browse/all/x/date/desc/20/1.
        String url = URL_BROWSE.replace(ARG_TYPE, type).replace(ARG_QUERY, query)
                .replace(ARG_SORT, sort).replace(ARG_SORT_ORDER, sortOrder)
                .replace("<page>", page).replace("<count>", String.valueOf(count));

        return makeRequest(url);
    }

    public ServerResponse browse(String type, String query, String sort, String sortOrder, String page,
                                 int count, String searchQuery) {
        String url = URL_BROWSE.replace(ARG_TYPE, type).replace(ARG_QUERY, query).replace(ARG_SORT, sort)
                .replace(ARG_SORT_ORDER, sortOrder).replace("<page>", page).replace("<count>", String.valueOf(count));
        // The search text is appended raw after ?q=, without URL encoding.
        url += "?q=" + searchQuery;
        return makeRequest(url);
    }

    public ServerResponse getCategories() {
        return makeRequest(URL_GET_CATEGORIES);
    }

    public ServerResponse getRelatedBooks(int bookId, int page, int count) {
        String url = URL_GET_RELATED_BOOKS.replace(ARG_URL_BOOK_ID, String.valueOf(bookId));

        return makeRequest(url);
    }

    public ServerResponse getBalance() {
        return makeRequest(URL_GET_BALANCE);
    }

    public ServerResponse getOnetimeToken() {
        return makeRequest(URL_GET_ONETIME_TOKEN);
    }

    public ServerResponse payViaStoreCredit(int bookId, float creditToSpend, String couponToApply) {
        // Sends the book id, the credit amount as String.valueOf of the float (10f becomes 10.0),
        // the fixed ANDROID source and the coupon as string fields to pay-via-credit.
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_BOOK_ID, String.valueOf(bookId));
        body.put(ARG_CREDIT_INTENTION, String.valueOf(creditToSpend));
        body.put(ARG_SOURCE, PAYMENT_SOURCE);
        body.put(ARG_COUPON_CODE, couponToApply);

        return makeRequest(URL_PAY_VIA_CREDIT, body);
    }

    public ServerResponse getUserTransactions(int count, int page) {
        // Count 20 and page 3 give get-ledger/AR/20/3; the empty map sends the call through the
        // body-taking makeRequest overload with no fields.
        String url = URL_GET_LEDGER.replace("<page>", String.valueOf(page)).replace("<count>", String.valueOf(count));
        return makeRequest(url, new SimpleArrayMap<String, String>());
    }

    public ServerResponse getTopOffPackages() {
        return makeRequest(URL_GET_TOP_OFF_PACKAGES);
    }

    public ServerResponse getCMS(boolean isActive) {
        return makeRequest(URL_GET_CMS);
    }

    public ServerResponse recordGooglePurchase(String orderId, long purchaseTime, String bundleId, String purchaseToken) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_ORDER_ID, orderId);
        // The purchase time is sent as its decimal long value under the purchase_date key.
        body.put(ARG_PURCHASE_TIME, String.valueOf(purchaseTime));
        body.put(ARG_BUNDLE_ID, bundleId);
        body.put(ARG_PURCHASE_TOKEN, purchaseToken);

        return makeRequest(URL_RECORD_GOOGLE_PURCHASE, body);
    }

    public ServerResponse validateIntroductoryCoupon(String couponCode) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        body.put(ARG_COUPON_CODE, couponCode);

        return makeRequest(URL_VALIDATE_INTRODUCTORY_COUPON_CODE, body);
    }

    public ServerResponse buyIntent(int bookId) {
        // The template ends in the literal text book_id, which replace swaps for the number,
        // giving for example buy-intent/42 for id 42.
        String url = URL_BUY_INTENT.replace(ARG_BOOK_ID, String.valueOf(bookId));
        return makeRequest(url);
    }

    /**
     * @param query the word to search for in the server.
     */
    public ServerResponse getAutoComplete(String query) {
        // The query is inserted unencoded after q=.
        String url = URL_GET_AUTO_COMPLETE.replace(ARG_QUERY, query);
        return makeRequest(url);
    }

    public ServerResponse applyCouponCode(String bookId, String couponCode) {
        SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
        // Same key as ARG_BOOK_ID, written literally; the id arrives here already as a string.
        body.put("book_id", bookId);
        body.put(ARG_COUPON_CODE, couponCode);
        return makeRequest(URL_APPLY_COUPON_CODE, body);
    }

    public ServerResponse getForceUpdateValues() {
        // Goes through callForceUpdate with an absolute URL that lies outside both API bases, not
        // through makeRequest.
        return callForceUpdate(GET_FORCE_UPDATE_VALUES_URL);
    }

}
