/*
 * Describes one store banner: its type, title, target id, three image URLs for different
 * densities, and, for COLLECTION banners only, a nested collection query. It is parsed from server
 * JSON, restored from an Android Parcel, or made as an empty placeholder by the single-string
 * constructor, and it is written back to JSON and to a Parcel. The type decides whether the query
 * is read and written, so both Parcel sides test it the same way.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultStoreBanner implements Result {

    public static final String TYPE_EXTERNAL = "EXTERNAL";
    public static final String TYPE_AUTHOR = "AUTHOR";
    public static final String TYPE_PUBLISHER = "PUBLISHER";
    public static final String TYPE_CATEGORY = "CATEGORY";
    public static final String TYPE_BOOK = "BOOK";
    public static final String TYPE_COLLECTION = "COLLECTION";

    public final String type;//  EXTERNAL|AUTHOR|PUBLISHER|CATEGORY|BOOK|COLLECTION
    public final String title;
    public final String imageUrl;
    public final String imageUrlX2;
    public final String imageUrlX3;
    /**
     * Taken from "source_data" and kept as a string whatever the banner type.
     */
    public final String id;
    /**
     * Not final; stays null unless the type is COLLECTION and a "query" object is present.
     */
    public ResultCollectionQuery collectionQuery;

    public ResultStoreBanner(JSONObject json) {
        type = json.optString("type");
        title = json.optString("title", "");
        id = json.optString("source_data");
        imageUrl = json.optString("image_url");
        imageUrlX2 = json.optString("image_url_x2");
        imageUrlX3 = json.optString("image_url_x3");
        // The type comparison is exact and case-sensitive, so a lower-case "collection" skips the
        // query.
        if (type.equals(TYPE_COLLECTION)) {
            final JSONObject queryObject = json.optJSONObject("query");
            if (queryObject != null)
                collectionQuery = new ResultCollectionQuery(queryObject);
        }
    }

    public ResultStoreBanner(Parcel in) {
        type = in.readString();
        title = in.readString();
        id = in.readString();
        imageUrl = in.readString();
        imageUrlX2 = in.readString();
        imageUrlX3 = in.readString();
        // Must match writeToParcel: the query is in the stream only for COLLECTION banners, and
        // reading it for any other type would consume data that was never written.
        if (type.equals(TYPE_COLLECTION))
            collectionQuery = in.readParcelable(ResultCollectionQuery.class.getClassLoader());
    }

    /**
     * Placeholder banner whose type is the given string and whose other strings are empty;
     * collectionQuery stays null.
     */
    public ResultStoreBanner(String stub) {
        id = "";
        type = stub;
        title = "";
        imageUrl = "";
        imageUrlX2 = "";
        imageUrlX3 = "";
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject js = new JSONObject();
        try {
            js.put("type", type);
            js.put("title", title);
            js.put("source_data", id);
            js.put("image_url", imageUrl);
            js.put("image_url_x2", imageUrlX2);
            js.put("image_url_x3", imageUrlX3);
            // A COLLECTION banner without a query simply omits the key.
            if (type.equals(TYPE_COLLECTION) && collectionQuery != null)
                js.put("query", collectionQuery.getJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(id);
        dest.writeString(imageUrl);
        dest.writeString(imageUrlX2);
        dest.writeString(imageUrlX3);
        // writeParcelable accepts a null query, and readParcelable then returns null.
        if (type.equals(TYPE_COLLECTION))
            dest.writeParcelable(collectionQuery, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ResultStoreBanner> CREATOR = new Parcelable.Creator<ResultStoreBanner>() {
        @Override
        public ResultStoreBanner createFromParcel(Parcel in) {
            return new ResultStoreBanner(in);
        }

        @Override
        public ResultStoreBanner[] newArray(int size) {
            return new ResultStoreBanner[size];
        }
    };

    @Override
    public String toString() {
        return "ResultStoreBanner{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", imageUrlX2='" + imageUrlX2 + '\'' +
                ", imageUrlX3='" + imageUrlX3 + '\'' +
                '}';
    }
}
