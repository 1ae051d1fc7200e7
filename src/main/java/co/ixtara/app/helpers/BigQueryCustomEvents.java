/*
 * Holds the event names and parameter keys for analytics logging as plain string constants, so
 * every caller uses the same spelling. OpenBookManager uses BOOK_DOWNLOAD as a Firebase Analytics
 * event name, together with the user, book id, name, category, file type, price and status keys as
 * Bundle keys. The literals are sent exactly as written, so changing one changes the name that
 * reaches the analytics data.
 */
package co.ixtara.app.helpers;

public class BigQueryCustomEvents {

    //events
    public static final String BOOK_DOWNLOAD = "book_download";
    public static final String SCREEN_VIEW = "screen_view";
    public static final String INVALID_ACCESS_TOKEN = "invalid_access_token";
    public static final String NEW_ACCESS_TOKEN_SUCCESS = "new_access_token_success";
    public static final String NEW_ACCESS_TOKEN_FAILED= "new_access_token_failed";
    public static final String NETWORK_ISSUE = "network_issue";
    public static final String SERVER_RESPONSE_ERROR =  "server_response_error";
    public static final String REGISTER_TOKEN_SUCCESS = "register_token_success";
    public static final String REGISTER_TOKEN_FAILED = "register_token_failed";
    /**
     * The subscription event names begin with a capital "S", unlike the other names here. They
     * must keep that casing to match what was logged before.
     */
    public static final String SUBSCRIPTION_ATTEMPT = "Subscription_attempt";
    public static final String SUBSCRIPTION_COMPLETE_GOOGLE = "Subscription_complete_google";
    public static final String SUBSCRIPTION_COMPLETE_SERVER = "Subscription_complete_server";
    public static final String SUBSCRIPTION_FAILED_GOOGLE = "Subscription_failed_google";
    public static final String SUBSCRIPTION_FAILED_SERVER = "Subscription_failed_server";
    public static final String LOGIN_INTRO = "login_intro";
    public static final String REGISTER_INTRO = "register_intro";
    public static final String EXIT_SUBSCRIPTION_PAGE = "exit_subscription_page";
    public static final String SKIP_INTRO = "skip_intro";
    public static final String SEARCH_BOOK = "search_book";
    public static final String OPEN_BOOK = "open_book";
    public static final String OPEN_SAMPLE = "open_sample";
    public static final String BOOK_IN_APP_PURCHASE = "book_in_app_purchase";
    public static final String SET_REVENUE = "set_revenue";
    public static final String PAGES_FLIPPED = "pages_flipped";
    public static final String CHANGE_PROGRESS = "change_progress";
    public static final String CHANGE_SPEED = "change_speed";
    public static final String CHANGE_VOLUME = "change_volume";
    public static final String CHECK_CHAPTER = "check_chapter";
    public static final String VIEW_BOOK_DETAILS = "view_book_details";
    public static final String VIEW_BOOK_LISTING = "view_book_listing";
    public static final String STORE_SEARCH = "store_search";
    public static final String OPEN_PLAYER = "open_player";
    public static final String PN_TAPPED = "pn_tapped";
    public static final String ADD_A_MARK = "add_a_mark";

    //Arguments
    public static final String ARG_USER_ID = "user_id";
    /**
     * Key for the access token value. ARG_USER_ACCESS_TOKEN_ERROR reuses the new_access_token
     * prefix of the event names.
     */
    public static final String ARG_USER_ACCESS_TOKEN = "access_token";
    public static final String ARG_USER_ACCESS_TOKEN_ERROR = "new_access_token_error";
    public static final String ARG_BOOK_ID = "book_id";
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_BOOK_NAME = "book_name";
    /**
     * The file type is sent under the bare key "type", not "file_type".
     */
    public static final String ARG_BOOK_FILE_TYPE = "type";
    public static final String ARG_BOOK_PRICE = "price";
    public static final String ARG_BOOK_STATUS = "status";
    /**
     * Both server error keys carry the "transaction_" prefix whatever the request was.
     */
    public static final String ARG_SERVER_ERROR_CODE = "transaction_error_code";
    public static final String ARG_SERVER_ERROR_MESSAGE = "transaction_error_message";
    public static final String ARG_BUTTON_CLICKED = "button_clicked";
    public static final String ARG_PAGE = "page";
    public static final String ARG_API = "api";
    public static final String ARG_SKU = "sku";
    public static final String ARG_AMOUNT = "amount";
    public static final String ARG_PAYMENT_METHOD = "payment_method";
    public static final String ARG_TRANSACTION_ID = "transaction_id";
    public static final String ARG_GOOGLE_ERROR_MESSAGE = "subscription_error_ggl";
    public static final String ARG_QUERY = "query";
    public static final String ARG_PURCHASE_DATE = "purchase_date";
    public static final String ARG_COUPON_CODE = "coupon_code";
    /**
     * The literal is the plural "percentages", while AdjustHelper sends "percentage" for its
     * progress event.
     */
    public static final String ARG_PERCENTAGE = "percentages";

}
