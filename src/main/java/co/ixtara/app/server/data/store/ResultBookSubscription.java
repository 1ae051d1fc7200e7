/*
 * Holds a book's subscription link, a subscription id and an expiry value, read from JSON, a
 * parcel or direct arguments and written back to JSON or a parcel with the same keys and order.
 * Both fields are final, so an instance cannot change once built.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBookSubscription implements Result {

    private final int subscription_id;
    private final long expiry_date;

    public ResultBookSubscription(JSONObject json) {
        // optInt and optLong return 0 for a missing or unparsable key, so an empty object yields
        // id 0 and expiry 0.
        this.subscription_id = json.optInt("subscription_id");
        this.expiry_date = json.optLong("expiry_date");
    }

    public ResultBookSubscription(Parcel in){
        subscription_id = in.readInt();
        expiry_date = in.readLong();
    }

    public static final Parcelable.Creator<ResultBookSubscription> CREATOR = new Parcelable.Creator<ResultBookSubscription>() {
        @Override
        public ResultBookSubscription createFromParcel(Parcel in) {
            return new ResultBookSubscription(in);
        }

        @Override
        public ResultBookSubscription[] newArray(int size) {
            return new ResultBookSubscription[size];
        }
    };

    /**
     * ResultBook builds its placeholder through this constructor as (-1, 0), which getJsonObject
     * then writes as subscription_id -1 and expiry_date 0.
     */
    public ResultBookSubscription(int subscription_id, long expiry_date) {
        this.subscription_id = subscription_id;
        this.expiry_date = expiry_date;
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("subscription_id", subscription_id);
            json.put("expiry_date", expiry_date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(subscription_id);
        parcel.writeLong(expiry_date);
    }

    public int getId() {
        return subscription_id;
    }

    public long getExpiry_date() {
        return expiry_date;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
