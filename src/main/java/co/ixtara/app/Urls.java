/*
 * Holds fixed link constants: the Play Store page in web and market form, the subscription
 * management page, the web checkout base, privacy pages, social pages, and base URLs for sharing
 * store and book pages.
 */
package co.ixtara.app;

public class Urls {
    public static final String WEB_PLAYSTORE_URL =
            "https://play.google.com/store/apps/details?id=co.ixtara.app";
    public static final String MARKET_URL = "market://details?id=co.ixtara.app";
    public static final String APP_URL = "http://bit.ly/yqt02";
    /**
     * The subscription link is split across a string concatenation, but it forms one query with
     * the sku and package parameters.
     */
    public static final String SUBSCRIPTION =
            "https://play.google.com/store/account/subscriptions?sku=com.rufoof" +
                    ".monthlyunlimited&package=co.ixtara.app";
    public static final String WEB_CHECKOUT =
            "https://partnerstore.example/site/single-login/";
    public static final String PRIVACY_POLICY_URL = "https://bookshelf.example/privacy";
    public static final String PRIVACY_SHARE_URL = "https://bookshelf.example/privacy";
    public static final String FACEBOOK_PAGE_URL = "https://www.facebook.com/BookshelfApp";
    public static final String TWITTER_PAGE_URL = "https://www.twitter.com/BookshelfApp";
    public static final String FB_PAGE_ANDROID = "fb://page/000000000000000";
    /**
     * Ends with a slash so that a book identifier can be appended to form a share link.
     */
    public static final String STORE_BOOK_SHARE_URL = "http://bookshelf.example/book/";
    public static final String STORE_SHARE_URL = "http://bookshelf.example/";
}
