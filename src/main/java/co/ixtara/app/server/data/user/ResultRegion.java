/*
 * Holds a region record of integer id, country, and names in two languages, read from JSON and
 * written back to JSON or a Parcel. ResultUser carries one as its region, or null when the reply
 * has none.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultRegion implements Result{
    private static final String TAG = "ResultRegion";
    public final int id;
    public final String country;
    public final String name;
    public final String name_ar;

    public ResultRegion(JSONObject j){
        // A missing or non-numeric id reads as 0; the string fields fall back to "".
        id = j.optInt("id");
        country = j.optString("country");
        name = j.optString("name");
        name_ar = j.optString("name_ar");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int goes first, then three strings, matching the Parcel constructor's reads.
        dest.writeInt(this.id);
        dest.writeString(this.country);
        dest.writeString(this.name);
        dest.writeString(this.name_ar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ResultRegion(Parcel in) {
        id = in.readInt();
        country = in.readString();
        name = in.readString();
        name_ar = in.readString();
    }

    public static final Creator<ResultRegion> CREATOR = new Creator<ResultRegion>() {
        @Override
        public ResultRegion createFromParcel(Parcel in) {
            return new ResultRegion(in);
        }

        @Override
        public ResultRegion[] newArray(int size) {
            return new ResultRegion[size];
        }
    };

    @Override
    public JSONObject getJsonObject() {
        JSONObject j = new JSONObject();
        try{
            j.put("id", id);
            j.put("country", country);
            j.put("name", name);
            j.put("name_ar", name_ar);
        }catch (Exception e){}
        return j;
    }

    @Override
    public String toString() {
        // Prints the JSON form, with the same keys the JSON constructor reads.
        return getJsonObject().toString();
    }
}
