/*
 * Models a named collection that holds an array of ResultBook and an attached
 * ResultCollectionQuery, converted between JSON and an Android Parcel. The JSON constructor builds
 * the books through getBooks, getJsonObject writes back the same keys, and toString prints that
 * JSON. writeToParcel and the private parcel constructor used by CREATOR share one field order.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultCollection implements Result {
    public final int collectionId;
    public final String collectionName;
    public ResultBook[] books;
    public ResultCollectionQuery collectionQuery;


    /**
     * Leaves books null; getJsonObject then writes an empty "books" array.
     */
    public ResultCollection(int collectionId, String collectionName, ResultCollectionQuery query) {
        this.collectionId = collectionId;
        this.collectionName = collectionName;
        this.collectionQuery = query;
    }

    public ResultCollection(JSONObject jsonObject) {
        collectionId = jsonObject.optInt("collection_id");
        collectionName = jsonObject.optString("collection_name");

        JSONObject queryObject = jsonObject.optJSONObject("query");
        // A missing or non-object "query" leaves collectionQuery null.
        if(queryObject!=null) {
            collectionQuery = new ResultCollectionQuery(queryObject);
        }

        JSONArray jsonArray = jsonObject.optJSONArray("books");
        // A missing "books" array gives an empty array rather than null.
        if (jsonArray == null) books = new ResultBook[0];
        else books = getBooks(jsonArray);

    }


    /**
     * Keeps each index aligned with the JSON array, and an entry that is not an object stays null.
     * For example, [{...}, 5] gives a parsed book followed by null.
     */
    private ResultBook[] getBooks(JSONArray jsonArray) {
        final int length = jsonArray.length();
        final ResultBook[] books = new ResultBook[length];
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                books[i] = new ResultBook(jsonObject);
            } else {
                books[i] = null;
            }
        }
        return books;
    }

    private ResultCollection(Parcel in) {
        collectionId = in.readInt();
        collectionName = in.readString();
        books = in.createTypedArray(ResultBook.CREATOR);
        collectionQuery = in.readParcelable(ResultCollectionQuery.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(collectionId);
        dest.writeString(collectionName);
        dest.writeTypedArray(books, flags);
        dest.writeParcelable(collectionQuery,flags);
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("collection_id", collectionId);
            jsonObject.put("collection_name", collectionName);

            JSONArray jsonArray = new JSONArray();
            if (books != null) {
                for (ResultBook book : books) {
                    // Null entries left by getBooks are written as JSON null, so the output array
                    // keeps its length.
                    jsonArray.put(book == null ? JSONObject.NULL : book.getJsonObject());
                }
            }
            jsonObject.put("books", jsonArray);
            // When collectionQuery is null, this call throws inside the try and the catch swallows
            // it. The returned object then has every key except "query".
            jsonObject.put("query", collectionQuery.getJsonObject());

        } catch (Exception ignored) {

        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultCollection> CREATOR = new Creator<ResultCollection>() {
        @Override
        public ResultCollection createFromParcel(Parcel in) {
            return new ResultCollection(in);
        }

        @Override
        public ResultCollection[] newArray(int size) {
            return new ResultCollection[size];
        }
    };
}
