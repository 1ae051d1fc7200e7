/*
 * Parses one saved payment method from server JSON, restores it from an Android Parcel, and writes
 * it back out as JSON, so all three forms carry the same five fields. The type string fixed at
 * construction drives both the icon chosen by getDrawableResource and the masked text built by
 * getDisplayText. When the server omits a type, it is taken from the part of description before
 * the first '@'.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.R;
import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultPaymentMethod implements Result {

    /**
     * Values of type matched by the two switches below; the two "new" ones mark entries whose
     * description is shown unchanged.
     */
    public static final String TYPE_MASTER = "master";
    public static final String TYPE_PAYPAL = "paypal";
    public static final String TYPE_VISA = "visa";
    public static final String TYPE_NEW_PAYPAL = "new paypal";
    public static final String TYPE_NEW_CC = "new credit card";



    public final int id;
    public final String type;
    public final String description;
    public final boolean isDefault;
    public final boolean isFromServer;

    public ResultPaymentMethod(JSONObject json) {
        id = json.optInt("id");
        description = json.optString("description");
        // The fallback applies only when "type" is absent: description "Visa@1234" gives "visa",
        // and a description without '@' gives the empty string, which both switches send to their
        // default case.
        type = json.optString("type",
                (description.contains("@") ? description.substring(0, description.indexOf('@')).toLowerCase() : ""));
        isDefault = json.optInt("default") != 0;
        // A missing key counts as 1, so parsed entries are treated as from the server unless the
        // JSON says 0.
        isFromServer = json.optInt("isFromServer", 1) != 0;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing either side alone shifts
     * every later field.
     */
    public ResultPaymentMethod(Parcel in) {
        id = in.readInt();
        type = in.readString();
        description = in.readString();
        isDefault = in.readByte() != 0;
        isFromServer = in.readByte() != 0;
    }

    public int getDrawableResource() {
        switch (type) {
            case TYPE_MASTER:
                return R.drawable.payment_master;
            case TYPE_PAYPAL:
                return R.drawable.payment_paypal;
            case TYPE_VISA:
                return R.drawable.payment_visa;
            case TYPE_NEW_PAYPAL:
                return R.drawable.payment_paypal;
            case TYPE_NEW_CC:
                return R.drawable.new_credit_card;
            // Unknown or empty types show the Visa icon.
            default:
                return R.drawable.payment_visa;

        }

    }

    public String getDisplayText() {
        switch (type) {
            case TYPE_MASTER:
            case TYPE_VISA:
                // Keeps the text after the first '@' as the last digits, so "visa@1234" becomes
                // "xxxx-xxxx-xxxx-1234"; with no '@', indexOf gives -1 and the whole description
                // is appended.
                return "xxxx-xxxx-xxxx-" + description.substring(description.indexOf('@') + 1, description.length());
            case TYPE_PAYPAL:
                return description.substring(description.indexOf('@') + 1, description.length()).toLowerCase();
            case TYPE_NEW_PAYPAL:
            case TYPE_NEW_CC:
                return description;
        }
        return "xxxx-xxxx-xxxx-" + description.substring(description.indexOf('@') + 1, description.length());
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            js.put("description", description);
            js.put("type", type);
            // Booleans go out as 1 or 0 so the JSON constructor reads them back the same way.
            js.put("default", isDefault ? 1 : 0);
            js.put("isFromServer", isFromServer ? 1 : 0);
        } catch (Exception e) {
        }
        return js;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeByte((byte) (isFromServer ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    public static final Parcelable.Creator<ResultPaymentMethod> CREATOR = new Parcelable.Creator<ResultPaymentMethod>() {
        @Override
        public ResultPaymentMethod createFromParcel(Parcel in) {
            return new ResultPaymentMethod(in);
        }

        @Override
        public ResultPaymentMethod[] newArray(int size) {
            return new ResultPaymentMethod[size];
        }
    };
}
