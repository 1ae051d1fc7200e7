/*
 * Describes one purchasable top-up package with its amount, bonus, labels and two prices, parsed
 * from server JSON, restored from an Android Parcel, and written back to JSON under the same keys.
 * Packages sort by amount through compareTo, and getPackageLabel formats both prices for display.
 */
package co.ixtara.app.server.data.store;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultTopOffPackage implements Result, Comparable<ResultTopOffPackage> {
    public final int amount;
    public final int bonus;
    public final String name;
    public final String bundle;
    public final String color;
    public final String offerDesc;
    public final float priceUsd;
    public final float price;
    public final int id;


    public ResultTopOffPackage(JSONObject json) {
        id = json.optInt("id");
        amount = json.optInt("amount");
        bonus = json.optInt("bonus");
        name = json.optString("name");
        bundle = json.optString("bundle");
        color = json.optString("color");
        offerDesc = json.optString("offer_desc");
        // optDouble gives NaN for a missing or non-numeric value, and the cast to float keeps NaN.
        priceUsd = (float) json.optDouble("price_usd");
        price = (float) json.optDouble("price");
    }

    public ResultTopOffPackage(Parcel in) {
        id = in.readInt();
        amount = in.readInt();
        bonus = in.readInt();
        name = in.readString();
        bundle = in.readString();
        color = in.readString();
        offerDesc = in.readString();
        priceUsd = in.readFloat();
        price = in.readFloat();
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            js.put("amount", amount);
            js.put("bonus", bonus);
            js.put("name", name);
            js.put("bundle", bundle);
            js.put("color", color);
            js.put("offer_desc", offerDesc);
            // Floats widen to double here; a NaN price makes put throw JSONException, which is
            // ignored, so that key and every later one are left out.
            js.put("price_usd", priceUsd);
            js.put("price", price);
        } catch (JSONException e) {
        }
        return js;
    }

    @Override
    public String toString() {
        return this.getJsonObject().toString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(amount);
        dest.writeInt(bonus);
        dest.writeString(name);
        dest.writeString(bundle);
        dest.writeString(color);
        dest.writeString(offerDesc);
        dest.writeFloat(priceUsd);
        dest.writeFloat(price);
    }

    public static final Parcelable.Creator<ResultTopOffPackage> CREATOR = new Parcelable.Creator<ResultTopOffPackage>() {
        @Override
        public ResultTopOffPackage createFromParcel(Parcel in) {
            return new ResultTopOffPackage(in);
        }

        @Override
        public ResultTopOffPackage[] newArray(int size) {
            return new ResultTopOffPackage[size];
        }
    };

    @Override
    public int compareTo(ResultTopOffPackage another) {
        // A null argument returns -1, so this package sorts before a null one.
        if (another == null)
            return -1;
        if (amount > another.amount)
            return 1;
        // Only amount is compared, so two packages with equal amounts compare as 0 even if their
        // prices differ; amount 100 against 50 gives 1.
        if (amount == another.amount)
            return 0;
        return -1;
    }


    public String getPackageLabel(Context ctx) {

        // Positional arguments put price first and priceUsd second, each with two decimals, around
        // the fixed text: price 7.5 and priceUsd 2 give a label starting "7.50" and ending
        // "(2.00$)". With no Locale argument, the default locale sets the digits and the decimal
        // separator.
        return String.format("%2$1.2f" +" يا" + "قوتة" + " (%1$1.2f$)",priceUsd,price);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
