/*
 * Holds a category entry with its parent id, book count and favorite flag, parsed from server
 * JSON, made from an id and title, or restored from an Android Parcel, and written back to JSON
 * with the same keys.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultSubCategory implements Result {
    public final int categoryId;
    public final String title;
    public final boolean isFavorite;
    public final int numberOfBooks;
    public final int parentId;

    public ResultSubCategory(JSONObject json) {
        categoryId = json.optInt("category_id");
        // The flag is read from "book_id" and is true only when that value is exactly 1;
        // getJsonObject writes it back under the same key as 1 or 0.
        isFavorite = json.optInt("book_id") == 1;
        numberOfBooks = json.optInt("no_of_books");
        parentId = json.optInt("parent_id");
        title = json.optString("title");
    }

    /**
     * Minimal entry with zero count and parent, not marked as a favorite.
     */
    public ResultSubCategory(int id, String name) {
        this.categoryId = id;
        this.title = name;
        numberOfBooks = 0;
        parentId = 0;
        isFavorite = false;
    }

    /**
     * The boolean travels as an int; the order matches writeToParcel.
     */
    private ResultSubCategory(Parcel in) {
        categoryId = in.readInt();
        isFavorite = in.readInt() != 0;
        numberOfBooks = in.readInt();
        parentId = in.readInt();
        title = in.readString();
    }

    public static final Parcelable.Creator<ResultSubCategory> CREATOR = new Parcelable.Creator<ResultSubCategory>() {
        @Override
        public ResultSubCategory createFromParcel(Parcel in) {
            return new ResultSubCategory(in);
        }

        @Override
        public ResultSubCategory[] newArray(int size) {
            return new ResultSubCategory[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeInt(isFavorite?1:0);
        dest.writeInt(numberOfBooks);
        dest.writeInt(parentId);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject js = new JSONObject();
        // Any exception from put is ignored, and the partly filled object is returned.
        try {
            js.put("category_id", categoryId);
            js.put("book_id", isFavorite?1:0);
            js.put("no_of_books", numberOfBooks);
            js.put("parent_id", parentId);
            js.put("title", title);
        } catch (Exception e) {
        }
        return js;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }
}
