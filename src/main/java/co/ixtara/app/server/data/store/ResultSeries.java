/*
 * Holds a book series id and title, built directly, from server JSON, or from an Android Parcel,
 * and written back to JSON under the same two keys.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class ResultSeries implements Result {

    /**
     * The Gson annotations name the same keys the JSON constructor reads, so Gson and org.json
     * parsing agree.
     */
    @SerializedName("series_id")
    public final int series_id;

    @SerializedName("title")
    public final String title;

    public ResultSeries(int seriesID, String seriesName) {
        series_id = seriesID;
        title = seriesName;
    }

    /**
     * Missing keys give 0 and the empty string.
     */
    public ResultSeries(JSONObject json) {
        series_id = json.optInt("series_id");
        title = json.optString("title");
    }

    /**
     * Reads the id and then the title, the order writeToParcel writes them.
     */
    private ResultSeries(Parcel in) {
        series_id = in.readInt();
        title = in.readString();
    }

    public int getSeries_id() {
        return series_id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(series_id);
        dest.writeString(title);
    }

    /**
     * Any exception from put is ignored; toString relies on this object, so it prints the series
     * as JSON.
     */
    @Override
    public JSONObject getJsonObject() {
        JSONObject js = new JSONObject();
        try {
            js.put("series_id", series_id);
            js.put("title", title);
        } catch (Exception e) {
        }
        return js;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ResultSeries> CREATOR = new Parcelable.Creator<ResultSeries>() {
        @Override
        public ResultSeries createFromParcel(Parcel in) {
            return new ResultSeries(in);
        }

        @Override
        public ResultSeries[] newArray(int size) {
            return new ResultSeries[size];
        }
    };
}
