/*
 * Holds one transaction's description and type, built from a server JSON object or rebuilt from a
 * Parcel, and written back to either form. The JSON and Parcel forms carry the same two fields,
 * and the Parcel writer and reader must keep them in the same order.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultTransaction implements Result {
    public static final String TYPE_CC = "CC";
    public static final String TYPE_COUPON = "COUPON";
    public static final String TYPE_REWARD = "REWARD";
    public static final String TYPE_GOOGLE_PLAY = "GOOGLE_PLAY";
    public static final String TYPE_ITUNES = "ITUNES";
    public static final String TYPE_REVERSAL = "REVERSAL";
    public static final String TYPE_MASTER = "MASTER";
    public static final String TYPE_PAYPAL = "PAYPAL";
    public static final String TYPE_VISA = "VISA";
    public static final String TYPE_MADA = "MADA";

    public final String description;
    public final  String type;
    public ResultTransaction(JSONObject o){
        description = o.optString("description");
        // optString gives "" for a missing key, so toUpperCase never sees null; a value such as
        // "paypal" becomes "PAYPAL" and then equals TYPE_PAYPAL.
        type = o.optString("type").toUpperCase();
    }

    public ResultTransaction(Parcel in) {
        description = in.readString();
        type = in.readString();
    }

    @Override
    public JSONObject getJsonObject()  {
        JSONObject o = new JSONObject();
        try {
            o.put("description", description);
            o.put("type", type);
        }catch (Exception e){

        }

        return o;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: description first, then type.
        dest.writeString(description);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultTransaction> CREATOR = new Creator<ResultTransaction>() {
        @Override
        public ResultTransaction createFromParcel(Parcel in) {
            return new ResultTransaction(in);
        }

        @Override
        public ResultTransaction[] newArray(int size) {
            return new ResultTransaction[size];
        }
    };

    @Override
    public String toString() {
        // Prints the JSON form, with the same keys the JSON constructor reads.
        return getJsonObject().toString();
    }
}
