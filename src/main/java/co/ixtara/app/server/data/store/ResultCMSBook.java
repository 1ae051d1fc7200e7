/*
 * Holds a header string with a ResultBook and converts the pair to and from JSON and an Android
 * Parcel. Both constructors are public, and getJsonObject emits the same "header" and "book" keys
 * that the JSON constructor reads.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCMSBook implements Result {
    public String header;
    public ResultBook book;


    /**
     * A missing "header" gives an empty string and a missing or non-object "book" gives a default
     * ResultBook, so book is never null after this constructor.
     */
    public ResultCMSBook(JSONObject jsonObject) {
        header = jsonObject.optString("header", "");

        JSONObject bookJSONObject = jsonObject.optJSONObject("book");

        if (bookJSONObject != null) {
            book = new ResultBook(bookJSONObject);
        }
        else
            book = new ResultBook();
    }


    public ResultCMSBook(Parcel in) {
        header = in.readString();
        book = in.readParcelable(ResultBook.class.getClassLoader());
    }


    @Override
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("header", header);
            jsonObject.put("book", book.getJsonObject());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order, header then book, must match the reads in the parcel constructor.
        dest.writeString(header);
        dest.writeParcelable(book, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<ResultCMSBook> CREATOR = new Creator<ResultCMSBook>() {
        @Override
        public ResultCMSBook createFromParcel(Parcel in) {
            return new ResultCMSBook(in);
        }

        @Override
        public ResultCMSBook[] newArray(int size) {
            return new ResultCMSBook[size];
        }
    };
}
