/*
 * Holds one uuid string from a server JSON object and passes it through a Parcel; a missing key
 * yields an empty string. The field is final, so an instance never changes.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultUuid implements Result {

    public final String uuid;

    public ResultUuid(JSONObject json) {
        uuid = json.optString("uuid");
    }

    public ResultUuid(Parcel in) {
        // Reads the one string that writeToParcel writes.
        uuid = in.readString();
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // put with a string value is not expected to throw; if it did, the exception is
            // ignored and an object without "uuid" is returned.
            json.put("uuid", uuid);
        } catch (JSONException e) {}
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
    }

    public static final Parcelable.Creator<ResultUuid> CREATOR = new Parcelable.Creator<ResultUuid>() {
        @Override
        public ResultUuid createFromParcel(Parcel source) {
            return new ResultUuid(source);
        }

        @Override
        public ResultUuid[] newArray(int size) {
            return new ResultUuid[size];
        }
    };
}
