/*
 * Holds an introductory offer's id, coupon code, expiry date and description with getters, and
 * converts it between JSON and an Android Parcel. getJsonObject writes the same keys that the JSON
 * constructor reads.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultIntroductoryOffer implements Result {

    /**
     * All fields are final and are set once by either constructor.
     */
    private final int id;
    private final String coupon_code;
    private final String expiry_date;
    private final String description;


    /**
     * A missing "id" reads as 0 and missing strings read as empty. expiry_date is kept as the raw
     * string and is not parsed.
     */
    public ResultIntroductoryOffer(JSONObject jsonObject) {
        id = jsonObject.optInt("id");
        coupon_code = jsonObject.optString("coupon_code");
        expiry_date = jsonObject.optString("expiry_date");
        description = jsonObject.optString("description");

    }



    /**
     * Reads id, coupon_code, expiry_date and description in the order writeToParcel writes them.
     */
    public ResultIntroductoryOffer(Parcel in) {
        id = in.readInt();
        coupon_code =  in.readString();
        expiry_date =  in.readString();
        description =  in.readString();


    }


    @Override
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("coupon_code", coupon_code);
            jsonObject.put("expiry_date", expiry_date);
            jsonObject.put("description", description);

        } catch (JSONException e) {
            // A JSONException is only printed, and the object is returned with whatever keys were
            // put before the failure.
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(coupon_code);
        dest.writeString(expiry_date);
        dest.writeString(description);

    }

    public int getId() {
        return id;
    }

    public String getCoupon_code() {
        return coupon_code;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultIntroductoryOffer> CREATOR = new Creator<ResultIntroductoryOffer>() {
        @Override
        public ResultIntroductoryOffer createFromParcel(Parcel in) {
            return new ResultIntroductoryOffer(in);
        }

        @Override
        public ResultIntroductoryOffer[] newArray(int size) {
            return new ResultIntroductoryOffer[size];
        }
    };
}
