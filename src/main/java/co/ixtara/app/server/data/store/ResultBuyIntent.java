/*
 * Holds the server's reply to a purchase request: an action string and a tier id, both read with
 * optString, so a missing key gives an empty string.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBuyIntent implements Result{

    public static final String ACTION_USE_CREDIT = "use-credit";
    public static final String ACTION_HAS_BOOK = "has-book";
    public static final String ACTION_TOPUP = "topup";
    public final static String ACTION_RESTORE_ARCHIVED = "archived";

    /**
     * These fields are public and not final, unlike ResultAuthor's or ResultBook's, so any holder
     * can change them after parsing.
     */
    public String action;
    public String tierID;

    public ResultBuyIntent(JSONObject object){
        action = object.optString("action");
        tierID = object.optString("tier-id");
    }

    public ResultBuyIntent(Parcel in) {
        action = in.readString();
        tierID = in.readString();
    }

    public static final Parcelable.Creator<ResultBuyIntent> CREATOR = new Parcelable.Creator<ResultBuyIntent>() {
        @Override
        public ResultBuyIntent createFromParcel(Parcel in) {
            return new ResultBuyIntent(in);
        }

        @Override
        public ResultBuyIntent[] newArray(int size) {
            return new ResultBuyIntent[size];
        }
    };

    /**
     * Returns null if a put throws, so a caller that uses the result directly must handle null.
     */
    @Override
    public JSONObject getJsonObject() {
        try{
            JSONObject objact = new JSONObject();
            objact.put("action",action);
            objact.put("tier-id",tierID);

            return objact;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(tierID);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
