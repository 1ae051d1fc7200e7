/*
 * Holds one search suggestion read from a server JSON object and passes it between Android
 * components as a Parcelable. getJsonObject rebuilds the same three keys the constructor reads, so
 * toString shows the fields in JSON form.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One search suggestion ("autocomplete"). The type is category, series, author or book; the title
 * wraps the part that matched the query in "{" and "}".
 */
public class ResultAutoComplete implements Result {
    private final int id;
    private final String title;
    private final String type;

    /**
     * optInt and optString do not throw: a missing or non-numeric id becomes 0, and a missing
     * title or type becomes the empty string.
     */
    public ResultAutoComplete(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        type = json.optString("type");
    }

    /**
     * Reads the fields in the order writeToParcel writes them (id, title, type); changing one
     * order without the other mixes up the fields.
     */
    private ResultAutoComplete(Parcel in) {
        id = in.readInt();
        title = in.readString();
        type = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        // The keys are fixed string constants, so put is not expected to fail here and the catch
        // stays empty.
        try {
            json.put("id", id);
            json.put("title", title);
            json.put("type", type);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(type);
    }

    public static final Parcelable.Creator<ResultAutoComplete> CREATOR = new Parcelable.Creator<ResultAutoComplete>() {
        @Override
        public ResultAutoComplete createFromParcel(Parcel in) {
            return new ResultAutoComplete(in);
        }

        @Override
        public ResultAutoComplete[] newArray(int size) {
            return new ResultAutoComplete[size];
        }
    };
}
