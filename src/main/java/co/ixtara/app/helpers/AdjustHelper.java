/*
 * Sends Adjust analytics events for book, list, search, notification and purchase actions. Each
 * public trackX method puts its arguments into a string map under fixed keys and passes the map,
 * with a fixed event token, to trackEvent. trackInAppPurchase uses trackRevenueEvent instead,
 * which also attaches revenue and an order id. Both senders drop two sentinel tokens, copy every
 * map entry onto the AdjustEvent, and hand the event to Adjust.trackEvent. The class keeps no
 * state; all members are static.
 */
package co.ixtara.app.helpers;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.util.HashMap;
import java.util.Map;

public class AdjustHelper {


    /**
     * Tag for the Log.i call in trackEvent; trackRevenueEvent writes no log line.
     */
    private static final String TAG = "AdjustHelper";


    /**
     * Neither token nor params may be null, because equalsIgnoreCase and entrySet are called on
     * them directly. Null map values are passed on as they are.
     */
    public static void trackEvent(String token, HashMap<String, String> params) {
        // Tokens equal, ignoring case, to "emptyToken" or "screenToken" end the call here, so no
        // event is built or sent for them.
        if (token.equalsIgnoreCase("emptyToken"))
            return;
        if (token.equalsIgnoreCase("screenToken")) {
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        // Every entry is added twice, so the same key and value reach Adjust as both a partner
        // parameter and a callback parameter.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            event.addPartnerParameter(entry.getKey(), entry.getValue());
            event.addCallbackParameter(entry.getKey(), entry.getValue());
        }
        // Logs the whole event text before it is sent, which makes it possible to check the token
        // and parameters in logcat.
        Log.i(TAG, "trackEvent: " + event.toString());
        Adjust.trackEvent(event);
    }


    /**
     * Uses the same sentinel filtering and parameter copying as trackEvent. The amount in the
     * given currency and the order id are set before the parameters, and nothing is logged.
     */
    public static void trackRevenueEvent(String token,
                                         HashMap<String, String> params,
                                         String orderId,
                                         double amount,
                                         String currency) {
        if (token.equalsIgnoreCase("emptyToken"))
            return;
        if (token.equalsIgnoreCase("screenToken")) {
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(amount, currency);
        event.setOrderId(orderId);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            event.addPartnerParameter(entry.getKey(), entry.getValue());
            event.addCallbackParameter(entry.getKey(), entry.getValue());
        }
        Adjust.trackEvent(event);
    }

    /**
     * Adds a "Category" entry besides the book fields. publisher_name is put even when it is null
     * or empty.
     */
    public static void trackBookDownload(String bookId, String userId, String price,
                                         String book_name, String book_type,
                                         String publisher_name){

        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Category", "Book download");
        eventParams.put("user_id", userId);
        eventParams.put("book_id", bookId);
        eventParams.put("book_name", book_name);
        eventParams.put("book_type", book_type);
        eventParams.put("publisher_name", publisher_name);
        eventParams.put("price", price);
        trackEvent("l1uo0h", eventParams);
    }

    public static void trackBookSample(String bookId, String userId,
                                       String price, String book_name,
                                       String book_type,
                                       String publisher_name){
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Category", "Book sample");
        eventParams.put("user_id", userId);
        eventParams.put("book_id", bookId);
        eventParams.put("book_name", book_name);
        eventParams.put("book_type", book_type);
        // The publisher key is left out when the value is null or empty. trackBookDownload,
        // trackViewBookDetails and trackInAppPurchase put it unconditionally.
        if (publisher_name != null && !publisher_name.isEmpty()) {
            eventParams.put("publisher_name", publisher_name);
        }
        eventParams.put("price", price);
        trackEvent("8x9vcw", eventParams);
    }

    public static void trackBookOpened(String bookId, String userId,
                                       String price, String book_name,
                                       String book_type,
                                       String publisher_name){
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("user_id", userId);
        eventMap.put("book_id", bookId);
        eventMap.put("book_name", book_name);
        eventMap.put("book_type", book_type);
        if (publisher_name != null && !publisher_name.isEmpty()) {
            eventMap.put("publisher_name", publisher_name);
        }
        eventMap.put("price", price);
        trackEvent("5gisj6", eventMap);
    }

    public static void trackViewBookDetails(String bookId, String userId,
                                       String price, String book_name,
                                       String book_type,
                                       String publisher_name){
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("user_id", userId);
        eventMap.put("book_id", bookId);
        eventMap.put("book_name", book_name);
        eventMap.put("book_type", book_type);
        eventMap.put("publisher_name", publisher_name);
        eventMap.put("price", price);
        trackEvent("xl63vl", eventMap);
    }

    /**
     * The percentage arrives already as a string and is sent under "percentage". This event
     * carries no publisher.
     */
    public static void trackChangeProgress(String bookId, String userId,
                                           String price, String book_name,
                                           String book_type,
                                           String percentage){
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("user_id", userId);
        eventMap.put("book_id", bookId);
        eventMap.put("book_name", book_name);
        eventMap.put("book_type", book_type);
        eventMap.put("price", price);
        eventMap.put("percentage", percentage);
        trackEvent("lqhhl3", eventMap);
    }

    /**
     * Describes which list was viewed by its type, id and name; no book fields are sent.
     */
    public static void trackViewBookListing(String userId,
                                            String listType,
                                            String listId,
                                            String listName){
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("user_id", userId);
        eventMap.put("list_type", listType);
        eventMap.put("list_name", listName);
        eventMap.put("list_id", listId);
        trackEvent("avjt6i", eventMap);
    }



    public static void trackStoreSearch(String userId,
                                            String search_query){
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("user_id", userId);
        eventMap.put("search_query", search_query);
        trackEvent("wzrd7o", eventMap);
    }

    public static void trackPagesFlipped(String bookId, String userId,
                                        String book_name){
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("user_id", userId);
        eventMap.put("book_id", bookId);
        eventMap.put("book_name", book_name);
        trackEvent("ppmgin", eventMap);
    }


    public static void trackPushNotificationTap(String userId){
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("user_id", userId);
        trackEvent("qqo1w9", eventMap);
    }


    /**
     * price travels only as a string parameter, while revenue is the numeric amount given to
     * setRevenue. The float is widened to double on the way, so 4.99f arrives as
     * 4.989999771118164.
     */
    public static void trackInAppPurchase(String bookId, String userId,
                                          String price, String book_name,
                                          String book_type,
                                          String publisher_name,
                                          String payment_method,
                                          String orderId,
                                          float revenue,
                                          String currency){
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("user_id", userId);
        eventParams.put("book_id", bookId);
        eventParams.put("book_name", book_name);
        eventParams.put("book_type", book_type);
        eventParams.put("publisher_name", publisher_name);
        eventParams.put("price", price);
        eventParams.put("payment_method", payment_method);
        // orderId and currency are passed through unchanged.
        trackRevenueEvent("cabrkw", eventParams, orderId, revenue, currency);
    }

}
