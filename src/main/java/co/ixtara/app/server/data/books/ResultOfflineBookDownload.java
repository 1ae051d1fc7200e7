/*
 * Wraps a single URL string from the server, with the same JSON and Parcel round trips as the
 * other result types. A missing "url" key leaves an empty string rather than null.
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
public class ResultOfflineBookDownload implements Result {

    private String url;

    public ResultOfflineBookDownload(JSONObject json) {
        url = json.optString("url");
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null instead of a partial object; putting a string value is not expected to
            // throw, so callers normally get the one-key object.
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static final Parcelable.Creator<ResultOfflineBookDownload> CREATOR = new Parcelable.Creator<ResultOfflineBookDownload>() {
        @Override
        public ResultOfflineBookDownload createFromParcel(Parcel source) {
            return new ResultOfflineBookDownload(source);
        }

        @Override
        public ResultOfflineBookDownload[] newArray(int size) {
            return new ResultOfflineBookDownload[size];
        }
    };

    public ResultOfflineBookDownload(Parcel in) {
        // Reads the one string written by writeToParcel.
        this.url = in.readString();
    }

    public String getUrl() {
        return url;
    }
}
