/*
 * Holds a named shelf with its book count and array of user books, parsed from server JSON,
 * restored from an Android Parcel, and written back to JSON. Book entries are parsed one by one
 * through getBooks, and a slot whose JSON is not an object stays null, so positions are kept
 * through JSON output and Parcel round trips.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultUserBook;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultShelf implements Result, Serializable {
    public final String name;
    public final int id;
    public final ResultUserBook[] books;
    /**
     * Not final, and taken from "no_of_books" rather than counted, so it may differ from
     * books.length.
     */
    public   int numberOfBooks;

    public ResultShelf(JSONObject json) {
        name = json.optString("name");
        id = json.optInt("id");
        numberOfBooks = json.optInt("no_of_books");
        final JSONArray jArr = json.optJSONArray("books");
        // A missing or non-array "books" value gives an empty array, never null.
        if (jArr == null)
            books = new ResultUserBook[0];
        else
            books = getBooks(jArr);
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject js = new JSONObject();
        try {
            js.put("name", name);
            js.put("id", id);
            js.put("no_of_books", numberOfBooks);
            final JSONArray jArr = new JSONArray();
            for (ResultUserBook r : books)
                jArr.put(r == null ? JSONObject.NULL : r.getJsonObject());
            js.put("books", jArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(numberOfBooks);
        // writeTypedArray records null entries, and createTypedArray in the Parcel constructor
        // restores them as null in the same places.
        dest.writeTypedArray(books,flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads name, id, count, then books, matching writeToParcel.
     */
    public ResultShelf(Parcel in) {
        name = in.readString();
        id = in.readInt();
        numberOfBooks = in.readInt();
        books = in.createTypedArray(ResultUserBook.CREATOR);
    }

    private ResultUserBook[] getBooks(JSONArray jArr) {
        final int length = jArr.length();
        final ResultUserBook[] books = new ResultUserBook[length];
        JSONObject o;
        for (int i = 0; i < length; i++) {
            // optJSONObject returns null for entries that are not objects, such as a number or
            // JSON null.
            o = jArr.optJSONObject(i);
            if (o != null)
                books[i] = new ResultUserBook(o);
            else
                books[i] = null;
        }
        return books;
    }

    public static final Parcelable.Creator<ResultShelf> CREATOR = new Parcelable.Creator<ResultShelf>() {
        @Override
        public ResultShelf createFromParcel(Parcel in) {
            return new ResultShelf(in);
        }

        @Override
        public ResultShelf[] newArray(int size) {
            return new ResultShelf[size];
        }
    };

    @Override
    public String toString() {
        return "ResultShelf{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", numberOfBooks=" + numberOfBooks +
                ", books=" + Arrays.toString(books) +
                '}';
    }
}
