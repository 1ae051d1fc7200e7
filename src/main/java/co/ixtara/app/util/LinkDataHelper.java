/*
 * Turns navigation data from three sources into screens: a JSON link payload, a link already split
 * into type, id and title, and a store banner. Most branches start MainActivity with extras that
 * name the target (book, author, category, publisher, series, collection query or inner page);
 * others open the store listing or a browser. Ids are sent as int extras, so each show method
 * parses its id with Integer.parseInt. The banner collection path is the one exception: it builds
 * a BookListFragment itself and hands it to MainActivity.
 */
package co.ixtara.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.ixtara.app.MainActivity;
import co.ixtara.app.fragments.store.BookListFragment;
import co.ixtara.app.server.data.store.ResultCollection;
import co.ixtara.app.server.data.store.ResultCollectionQuery;
import co.ixtara.app.server.data.store.ResultStoreBanner;

import org.json.JSONObject;

public class LinkDataHelper {

    /**
     * Fields are checked in a fixed order, and the first one present wins: update flag, book,
     * collection query, author, category, publisher, external http link, and otherwise the main
     * screen. Reordering the checks changes which screen opens when a payload carries several ids.
     */
    public static void handleLinkData(Context context, JSONObject linkData) {

        // optInt gives 0 for a missing key, so only an explicit 1 opens the store page.
        boolean isUpdate = linkData.optInt("isUpdate") == 1;


        // optString gives an empty string for a missing key, which is why each branch below tests
        // isEmpty rather than null.
        String bookId = linkData.optString("bookId");
        linkData.optString("collectionId");
        String categoryId = linkData.optString("categoryId");
        String authorId = linkData.optString("authorId");
        String publisherId = linkData.optString("publisherId");
        String title = linkData.optString("name");
        String external = linkData.optString("external_url");


        String type = linkData.optString("type");
        String query = linkData.optString("query");
        String sort = linkData.optString("sort");
        String sort_order = linkData.optString("sort_order");


        if (isUpdate) {


            // Opens this app's store listing through the market scheme. The new-task flag lets the
            // start work from a context that is not an activity.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=co.ixtara.app"));
            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(rateIntent);
            return;
        }

        if (!bookId.isEmpty()) {
            //Show book details
            showBookDetails(context, bookId);
            return;
        }

        // A query beats author, category and publisher ids, and the name field becomes the list
        // title.
        if (!query.isEmpty()) {
            showCollection(context, type, query, sort, sort_order, title);
            return;
        }

        if (!authorId.isEmpty()) {
            //Show author details
            showAuthor(context, authorId, title);
            return;
        }

        if (!categoryId.isEmpty()) {
            //Show category details
            showCategory(context, categoryId, title);
            return;
        }

        if (!publisherId.isEmpty()) {
            //Show publisher details
            showPublisher(context, publisherId, title);
            return;
        }

        // Only values that start with "http" go to the browser; anything else falls through to the
        // main screen.
        if (!external.isEmpty() && external.startsWith("http")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(external));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Handles a link given as separate type, id and title. A null type or a null or empty id opens
     * the main screen.
     */
    public static void handleLinkData(Context context, String type, String id, String title) {

        if (type == null) {
            openMainScreen(context);
            return;
        }

        if (id == null || id.isEmpty()) {
            openMainScreen(context);
            return;
        }
        // Rejecting non-numeric ids here keeps the Integer.parseInt calls in the show methods from
        // throwing for every type except site, whose ids are page names.
        try {
            //Only numeric ids are accepted, except the name of a site page
            if (!type.equals("site")) Integer.parseInt(id);
        } catch (NumberFormatException nfe) {
            openMainScreen(context);
            return;
        }

        // Hyphens in the title become spaces, so "modern-poetry" becomes "modern poetry".
        if (title.contains("-")) {
            title = title.replaceAll("-", " ");
        }
        switch (type) {
            case "author":
                //Show author
                showAuthor(context, id, title);
                break;
            case "category":
                //Show category
                showCategory(context, id, title);
                break;
            case "publisher":
                //Show publisher
                showPublisher(context, id, title);
                break;
            case "book":
                //Show book
                showBookDetails(context, id);
                break;
            case "site":
                //open inner page
                if (id.startsWith("series")) {
                    String internalSeriesLink = id;
                    String[] split = internalSeriesLink.split("=");
                    showSeries(context, split[1]);
                }
                else {
                    openInnerActivity(context, id);
                }
                break;
            case "series":
                //Show series
                showSeries(context, id);
                break;
            default:
                // Unknown types become a web address of the form base/type/id/title, passed to
                // MainActivity in the url extra.
                String url = "https://rufoof.com/" + type;
                if (!id.isEmpty())
                    url += "/" + id;
                if (!title.isEmpty())
                    url += "/" + title;
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
                break;
        }


    }

    private static void openMainScreen(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openInnerActivity(Context context, String id) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("site", id);
        context.startActivity(intent);
    }

    /**
     * Banner types are matched in upper case, and an unknown type does nothing.
     */
    public static void handleBannerData(Context context, ResultStoreBanner banner) {
        String type = banner.type;

        switch (type) {
            case "AUTHOR":
                showAuthor(context, banner.id, banner.title);
                break;
            case "CATEGORY":
                showCategory(context, banner.id, banner.title);
                break;
            case "BOOK":
                showBookDetails(context, banner.id);
                break;
            case "PUBLISHER":
                showPublisher(context, banner.id, banner.title);
                break;
            case "COLLECTION":
                showCollection(context, banner.id, banner.title, banner.collectionQuery);
                break;
            case "EXTERNAL":
                if (!banner.id.isEmpty() && banner.id.startsWith("http")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.id));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                    return;
                }
                //Open main screen
                context.startActivity(new Intent(context, MainActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * The banner id must parse as an integer to build the collection, and the cast means the
     * context must be a MainActivity. Browse values are set only when the banner carries a query;
     * the collection's books are set either way.
     */
    private static void showCollection(Context context, String id, String title, ResultCollectionQuery collectionQuery) {
        ResultCollection collection = new ResultCollection(Integer.valueOf(id), title, collectionQuery);
        BookListFragment newFragment = new BookListFragment();
        if (collection.collectionQuery != null) {
            newFragment.setBrowseValues(collection.collectionQuery.getType(), collection.collectionQuery.getQuery(), collection.collectionQuery.getSort(), collection.collectionQuery.getSort_order(), collection.collectionName);
        }
        newFragment.setBooks(collection.books);
        ((MainActivity) context).goToBookList(newFragment);
    }

    private static void showBookDetails(Context context, String id) {
        Intent intent = new Intent(context, MainActivity.class);
        // The id goes out as an int extra, so it has to be numeric.
        intent.putExtra("book", Integer.parseInt(id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void showPublisher(Context context, String id, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("publisher_id", Integer.parseInt(id));
        intent.putExtra("publisher_title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void showCategory(Context context, String id, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("category_title", title);
        intent.putExtra("category_id", Integer.parseInt(id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void showAuthor(Context context, String id, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("author_id", Integer.parseInt(id));
        intent.putExtra("author_title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private static void showSeries(Context context, String id) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("series_id", Integer.parseInt(id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends the query-based collection as string extras so MainActivity can rebuild the list.
     * Unlike the banner path, this needs no activity context.
     */
    private static void showCollection(Context context, String type, String query, String sort, String sort_order, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("extra_type", type);
        intent.putExtra("extra_query", query);
        intent.putExtra("extra_sort", sort);
        intent.putExtra("extra_sort_order", sort_order);
        intent.putExtra("extra_title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

}
