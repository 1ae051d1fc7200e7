/*
 * Wraps one status string from the server, which callers compare against the listed constants. The
 * string round-trips unchanged through a Parcel and through a one-key JSON object.
 */
package co.ixtara.app.server.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result that carries a plain status string; the known status values are listed below.
 */
public class ResultStatus implements Result {
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_HAS_BOOK = "HAS_BOOK";
    public static final String STATUS_INSUFFICIENT_BALANCE = "INSUFFICIENT_BALANCE";
    public static final String STATUS_NOT_ENOUGH_CREDIT = "NOT_ENOUGH_CREDIT";
    public static final String STATUS_ALREADY_PROCESSED = "ALREADY_PROCESSED";
    public static final String STATUS_UNAPPROVED_PAYMENT = "UNAPPROVED_PAYMENT";
    public static final String STATUS_BOOK_NOT_FOUND = "BOOK_NOT_FOUND";
    public static final String STATUS_INCORRECT_CURRENCY = "INCORRECT_CURRENCY";
    public static final String STATUS_PRICE_CHANGED = "PRICE_CHANGED";
    public static final String STATUS_CREDIT_CHANGED = "CREDIT_CHANGED";

    public static final String STATUS_INVALID_COUPONT = "INVALID_COUPON";
    public static final String STATUS_INVALID_METHOD_ID = "INVALID_METHOD_ID";

    public final String status;

    /**
     * No check against the constants: any string, including null, is kept as given.
     */
    public ResultStatus(String status) {
        this.status = status;
    }

    /**
     * Mirrors writeToParcel, which writes only this one string; Parcel's writeString and
     * readString carry a null value through as null.
     */
    public ResultStatus(Parcel in) {
        status = in.readString();
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips a null value, so a null status gives an empty object and toString
            // prints {}. The JSONException it may throw is ignored.
            jsonObject.putOpt("status", status);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    public static final Parcelable.Creator<ResultStatus> CREATOR = new Parcelable.Creator<ResultStatus>() {
        @Override
        public ResultStatus createFromParcel(Parcel in) {
            return new ResultStatus(in);
        }

        @Override
        public ResultStatus[] newArray(int size) {
            return new ResultStatus[size];
        }
    };
}
