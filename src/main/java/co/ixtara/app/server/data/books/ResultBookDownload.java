/*
 * Holds a header string and a body string from the server, with JSON and Parcel conversions. Its
 * setters let callers replace either part after construction, so a parceled copy reflects only the
 * values set before writeToParcel ran.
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
public class ResultBookDownload implements Result {

    private String header;
    private String body;

    public ResultBookDownload(JSONObject json) {
        // A missing key gives an empty string rather than null, so the getters return null only if
        // a setter stored null or a null came through a Parcel.
        header = json.optString("header");
        body = json.optString("body");
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("header", header);
            json.put("body", body);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers must handle null here instead of a partial object; put throws only for a
            // null key or a non-finite number, so with these string values this branch is not
            // expected to run.
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(header);
        dest.writeString(body);
    }

    public static final Parcelable.Creator<ResultBookDownload> CREATOR = new Parcelable.Creator<ResultBookDownload>() {
        @Override
        public ResultBookDownload createFromParcel(Parcel source) {
            return new ResultBookDownload(source);
        }

        @Override
        public ResultBookDownload[] newArray(int size) {
            return new ResultBookDownload[size];
        }
    };

    /**
     * Must read the two strings in the order writeToParcel writes them, header then body.
     */
    public ResultBookDownload(Parcel in) {
        this.header = in.readString();
        this.body = in.readString();
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
