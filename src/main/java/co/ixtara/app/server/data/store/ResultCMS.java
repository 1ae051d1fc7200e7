/*
 * Wraps one content block whose "type" string decides how "result" is parsed: as an array of
 * banners, a plain string for user books, or a single book, author or collection object, each
 * built by its own Result class. The JSON constructor fills at most one of result, results or
 * resultString, and an unknown or missing type leaves all three null. getJsonObject writes back
 * whichever is set. The parcel pair writes type first because the reader needs it to know whether
 * a banner array follows.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.data.Result;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultCMS implements Result {

    public static final String BANNERS = "banners";
    public static final String TYPE_USER_BOOKS = "userBooks";
    public static final String BOOK = "book";
    public static final String AUTHOR = "author";
    public static final String COLLECTION = "collection";

    public String type;
    public Result result;
    public Result[] results;
    public String resultString;

    public ResultCMS(JSONObject json) {
        this.type = json.optString("type", "");
        // A missing "type" becomes "", which matches no case and leaves the instance with no
        // content.
        switch (type) {
            case BANNERS:
                final JSONArray bannersJson = json.optJSONArray("result");
                // Missing or non-array banners give a single ResultStoreBanner("") placeholder.
                if (bannersJson != null)
                    this.results = createBanners(bannersJson);
                else
                    this.results = new ResultStoreBanner[]{new ResultStoreBanner("")};
                break;
            case TYPE_USER_BOOKS:
                // optString returns "" when the key is absent, so for this type resultString is
                // never null after JSON parsing; for every other type it stays null.
                resultString = json.optString("result");
                break;
            case BOOK:
                final JSONObject bookJson = json.optJSONObject("result");
                if (bookJson != null)
                    this.result = new ResultCMSBook(bookJson);
                break;
            case AUTHOR:
                final JSONObject authorJson = json.optJSONObject("result");
                if (authorJson != null)
                    this.result = new ResultCMSAuthor(authorJson);
                break;
            case COLLECTION:
                final JSONObject collectionJson = json.optJSONObject("result");
                // A missing or non-object value leaves result null; book, author and collection
                // get no placeholder.
                if (collectionJson != null)
                    this.result = new ResultCollection(collectionJson);
        }
    }

    /**
     * Keeps the JSON array's length and order, with ResultStoreBanner("") for any non-object
     * element.
     */
    private ResultStoreBanner[] createBanners(JSONArray bannersJson) {
        final ResultStoreBanner[] banners;
        final int n = bannersJson.length();
        banners = new ResultStoreBanner[n];
        for (int i = 0; i < n; ++i) {
            JSONObject bannerObject = bannersJson.optJSONObject(i);
            if (bannerObject != null) {
                banners[i] = new ResultStoreBanner(bannerObject);
            } else {
                banners[i] = new ResultStoreBanner("");
            }
        }
        return banners;
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            // All three branches use the same "result" key, so if more than one field is set the
            // later put wins: resultString over results over result.
            if (result != null)
                json.put("result", result.getJsonObject());
            if (results != null) {
                final JSONArray banners = new JSONArray();
                for (Result banner : results) {
                    banners.put(banner.getJsonObject());
                }
                json.put("result", banners);
            }
            if (resultString != null)
                json.put("result", resultString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * results is written only for BANNERS, matching the read side, so an array attached through
     * setResults under another type does not cross a parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeParcelable(result, flags);
        if (type.equals(BANNERS)) {
            dest.writeTypedArray(results, flags);
        }
        dest.writeString(resultString);
    }

    public static final Parcelable.Creator<ResultCMS> CREATOR = new Parcelable.Creator<ResultCMS>() {
        @Override
        public ResultCMS createFromParcel(Parcel in) {
            return new ResultCMS(in);
        }

        @Override
        public ResultCMS[] newArray(int size) {
            return new ResultCMS[size];
        }
    };

    public ResultCMS(Parcel in) {
        type = in.readString();
        // readParcelable rebuilds the concrete class that writeParcelable recorded, such as
        // ResultCMSBook, using Result's class loader.
        result = in.readParcelable(Result.class.getClassLoader());
        // Must test type exactly as writeToParcel did, or the banner array and resultString reads
        // fall out of step.
        if (type.equals(BANNERS)) {
            results = in.createTypedArray(ResultStoreBanner.CREATOR);
        }
        resultString = in.readString();
    }

    public String getType() {
        return type;
    }

    public Result getResult() {
        return result;
    }

    public Result[] getResults() {
        return results;
    }

    public String getResultString() {
        return resultString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ResultCMS{" +
                "type='" + type + '\'' +
                ", result=" + result +
                '}';
    }

    /**
     * Replaces results with a new array holding each given book in list order; an empty list gives
     * an empty array, which getJsonObject writes as an empty "result" array.
     */
    public void setResults(List<Book> userBooks) {
        this.results = new Result[userBooks.size()];
        for(int i=0;i<userBooks.size();i++){
            this.results[i] = userBooks.get(i);
        }
    }
}
