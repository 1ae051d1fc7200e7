/*
 * Describes one mark inside a book file: a range between two offsets, with a color, display text
 * and a type code, all read from server JSON. The fields are final, so an instance never changes
 * after either constructor. The JSON constructor fills missing keys with 0 or an empty string.
 * writeToParcel and the private Parcel constructor share one field order, and toString prints the
 * JSON form, whose keys match the ones read in.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

/**
 * An instance of this class is created by the JSON object returned by the server.
 */
public class ResultMark implements Result {


    public final int bookfile_id;
    public final int from_offset;
    public final int to_offset;
    public final int mark_color;
    public final String display_text;
    public final int type;

    /**
     * Constructs an instance using a JSON object returned by the server.
     * @param json The JSON object received from the server.
     */
    public ResultMark(final JSONObject json) {
        bookfile_id = json.optInt("bookfile_id");
        // Nothing checks that from_offset is at most to_offset; both keep whatever the server
        // sent, or 0 if the key is absent.
        from_offset = json.optInt("from_offset");
        to_offset = json.optInt("to_offset");
        mark_color = json.optInt("mark_color");
        display_text = json.optString("display_text");
        type = json.optInt("type");
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("bookfile_id", bookfile_id);
            json.put("from_offset", from_offset);
            json.put("to_offset", to_offset);
            json.put("mark_color", mark_color);
            json.put("display_text", display_text);
            json.put("type", type);
        } catch (Exception e) {}
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookfile_id);
        dest.writeInt(from_offset);
        dest.writeInt(to_offset);
        dest.writeInt(mark_color);
        dest.writeString(display_text);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<ResultMark> CREATOR = new Parcelable.Creator<ResultMark>() {
        @Override
        public ResultMark createFromParcel(Parcel source) {
            return new ResultMark(source);
        }

        @Override
        public ResultMark[] newArray(int size) {
            return new ResultMark[size];
        }
    };

    /**
     * Property initializer.
     * @param in Parcel to get the property values from.
     */
    private ResultMark(final Parcel in) {
        // The constructor is private, so an instance can be built from a Parcel only through
        // CREATOR. It reads six values in writeToParcel's order, with display_text between
        // mark_color and type.
        this.bookfile_id = in.readInt();
        this.from_offset = in.readInt();
        this.to_offset = in.readInt();
        this.mark_color = in.readInt();
        this.display_text = in.readString();
        this.type = in.readInt();
    }

    @Override
    public String toString() {
        // Builds a fresh JSONObject on each call, using the same keys the server sends.
        return getJsonObject().toString();
    }
}
