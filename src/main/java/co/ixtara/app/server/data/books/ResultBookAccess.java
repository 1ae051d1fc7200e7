/*
 * Carries a book's id and its access value, read from a server JSON object and passed between
 * Android components as a Parcel. The JSON constructor and getJsonObject use the same two keys.
 * writeToParcel and the Parcel constructor use the same field order, so either round trip gives
 * back the same values.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance of this class is created by the JSON object returned by the server.
 */
public class ResultBookAccess implements Result {

    private int book_id;
    /**
     * A value that can't be read as a number also falls back to 1, the same as a missing key.
     */
    private double book_access;

    public ResultBookAccess(JSONObject json) {
        this.book_id = json.optInt("book_id");
        // if the access is not received, assume the user has full access
        this.book_access = json.optDouble("book_access", 1f);
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("book_id", book_id);
            // book_id is put first, so if this put throws (JSONObject rejects NaN and infinite
            // doubles) the object still returned holds book_id.
            json.put("book_access", book_access);
        } catch (JSONException e) {e.printStackTrace();}
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(book_id);
        dest.writeDouble(book_access);
    }

    public static final Parcelable.Creator<ResultBookAccess> CREATOR = new Parcelable.Creator<ResultBookAccess>() {
        @Override
        public ResultBookAccess createFromParcel(Parcel source) {
            return new ResultBookAccess(source);
        }

        @Override
        public ResultBookAccess[] newArray(int size) {
            return new ResultBookAccess[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes, int first and then double; changing one side alone
     * shifts every later value.
     */
    public ResultBookAccess(Parcel in) {
        this.book_id = in.readInt();
        this.book_access = in.readDouble();
    }

    public int getBook_id() {
        return book_id;
    }
    public double getBook_access() {
        return book_access;
    }
}
