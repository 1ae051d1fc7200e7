/*
 * Holds five integer counters (days, hours, minutes, total_in_minutes, pages_read) and three chart
 * arrays, filled from a server JSON object. The JSON constructor converts the arrays through
 * ServerResponse helpers, and the Parcel constructor reads them with Parcel's array methods.
 * writeToParcel writes the same eight values in the order those readers expect them. getJsonObject
 * rebuilds the JSON with the same keys, and toString prints it. All fields are final, so instances
 * never change.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultReadingStats implements Result {
    private static final String TAG = "ResultReadingStats";

    public final int days;
    public final int hours;
    public final int minutes;
    public final int total_in_minutes;
    public final int pages_read;
    /**
     * The three chart arrays are read independently of each other. No step checks that they have
     * equal length, so an index valid in one may not be valid in another.
     */
    public final String[] chart_value_labels;
    public final int[] chart_value_minutes;
    public final int[] chart_value_pages;

    /**
     * Constructs an instance using a JSON object returned by the server.
     *
     * @param json The JSON object received from the server.
     */
    public ResultReadingStats(final JSONObject json) {
        days = json.optInt("days");
        hours = json.optInt("hours");
        minutes = json.optInt("minutes");
        total_in_minutes = json.optInt("total_in_minutes");
        pages_read = json.optInt("pages_read");

        // optJSONArray gives null for a missing or non-array key, so in that case the
        // ServerResponse helpers decide what these fields hold.
        chart_value_labels = ServerResponse.getStringArray(json.optJSONArray("chart_value_labels"));
        chart_value_minutes = ServerResponse.getIntArray(json.optJSONArray("chart_value_minutes"));
        chart_value_pages = ServerResponse.getIntArray(json.optJSONArray("chart_value_pages"));

    }

    public ResultReadingStats(final Parcel in) {
        days = in.readInt();
        hours = in.readInt();
        minutes = in.readInt();
        total_in_minutes = in.readInt();
        pages_read = in.readInt();
        // createStringArray and createIntArray return null when a null array was written, so a
        // null field comes back null after the Parcel round trip.
        chart_value_labels = in.createStringArray();
        chart_value_minutes = in.createIntArray();
        chart_value_pages = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(days);
        dest.writeInt(hours);
        dest.writeInt(minutes);
        dest.writeInt(total_in_minutes);
        dest.writeInt(pages_read);
        // Each array is written with a length prefix that the create methods read back; the order
        // must stay labels, then minutes, then pages.
        dest.writeStringArray(chart_value_labels);
        dest.writeIntArray(chart_value_minutes);
        dest.writeIntArray(chart_value_pages);
    }

    public static final Parcelable.Creator<ResultReadingStats> CREATOR = new Parcelable.Creator<ResultReadingStats>() {
        @Override
        public ResultReadingStats createFromParcel(Parcel source) {
            return new ResultReadingStats(source);
        }

        @Override
        public ResultReadingStats[] newArray(int size) {
            return new ResultReadingStats[size];
        }
    };

    @Override
    public JSONObject getJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("days", days);
            json.put("hours", hours);
            json.put("minutes", minutes);
            json.put("total_in_minutes", total_in_minutes);
            json.put("pages_read", pages_read);
            JSONArray array;
            array = new JSONArray();
            // If an array field is null, this loop throws NullPointerException. The empty catch
            // below swallows it, and the result holds only the keys put before that point.
            for (String stat : chart_value_labels) array.put(stat);
            json.put("chart_value_labels", array);
            array = new JSONArray();
            for (int stat : chart_value_minutes) array.put(stat);
            json.put("chart_value_minutes", array);
            array = new JSONArray();
            for (int stat : chart_value_pages) array.put(stat);
            json.put("chart_value_pages", array);
        } catch (Exception e) {
        }
        return json;
    }

    @Override
    public String toString() {
        // Reuses getJsonObject, so the text shows the same shortened object whenever that method
        // stops early.
        return getJsonObject().toString();
    }
}
