/*
 * Carries the result of applying a coupon: its code, original price, discount, total and an
 * optional user balance. It converts this data between JSON and an Android Parcel. getJsonObject
 * writes the keys the JSON constructor reads, and writeToParcel and the parcel constructor used by
 * CREATOR share one field order.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCoupon implements Result {

    public final String coupon_code;
    public final double original_price;
    public final double discount_amount;
    public final double total;
    public final ResultBalance user_balance;

    public ResultCoupon(JSONObject jsonObject) {
        coupon_code = jsonObject.optString("coupon_code");
        // Missing or non-numeric amounts default to 0.0. total is read as given and is not derived
        // from original_price minus discount_amount.
        original_price = jsonObject.optDouble("original_price", 0.0D);
        discount_amount = jsonObject.optDouble("discount_amount", 0.0D);
        total = jsonObject.optDouble("total", 0.0D);
        final JSONObject userBalanceJsonObject = jsonObject.optJSONObject("user_balance");
        // A missing or non-object "user_balance" leaves the field null. getJsonObject then puts
        // null, which removes that key from the JSONObject, so a round trip keeps the field null.
        if (userBalanceJsonObject == null) user_balance = null;
        else user_balance = new ResultBalance(userBalanceJsonObject);
    }

    @Override
    public JSONObject getJsonObject() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("coupon_code", coupon_code);
            jsonObject.put("original_price", original_price);
            jsonObject.put("discount_amount", discount_amount);
            jsonObject.put("total", total);
            // The balance is written under the "user_balance" key, which the JSON constructor reads
            // back.
            jsonObject.put("user_balance", user_balance == null ? null : user_balance.getJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(coupon_code);
        dest.writeDouble(original_price);
        dest.writeDouble(discount_amount);
        dest.writeDouble(total);
        // The balance is written with flags 0 rather than the flags passed in. The parcel
        // constructor reads it with the class loader of ResultBalance, and a null balance comes
        // back as null.
        dest.writeParcelable(user_balance, 0);
    }

    public ResultCoupon(Parcel in) {
        coupon_code = in.readString();
        original_price = in.readDouble();
        discount_amount = in.readDouble();
        total = in.readDouble();
        user_balance = in.readParcelable(ResultBalance.class.getClassLoader());
    }

    @Override
    public String toString() {
        // user_balance is printed through its own toString, or as "null" when it is absent.
        return "ResultCoupon{" +
                "coupon_code='" + coupon_code + '\'' +
                ", original_price=" + original_price +
                ", discount_amount=" + discount_amount +
                ", total=" + total +
                ", user_balance=" + user_balance +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultCoupon> CREATOR = new Creator<ResultCoupon>() {
        @Override
        public ResultCoupon createFromParcel(Parcel in) {
            return new ResultCoupon(in);
        }

        @Override
        public ResultCoupon[] newArray(int size) {
            return new ResultCoupon[size];
        }
    };
}
