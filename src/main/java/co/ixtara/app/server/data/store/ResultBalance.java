/*
 * Parses an account balance: three numeric amounts and a list of subscriptions, each subscription
 * built by ResultSubscription from its own JSON object. getJsonObject rebuilds the same keys, and
 * writeToParcel with the Parcel constructor moves the same fields in the same order. The JSON
 * constructor always leaves subscriptions non-null, so getJsonObject can iterate it without a
 * check.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.subscription.ResultSubscription;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultBalance implements Result {

    public final int yqt;

    public final float sar;

    public final float usd;

    public final ResultSubscription[] subscriptions;

    public ResultBalance(JSONObject json) {
        // The cast truncates toward zero, so "YQT": 12.9 becomes 12; optDouble also accepts a
        // numeric string and falls back to 0 when the key is absent or unparsable.
        this.yqt = (int) json.optDouble("YQT", 0);
        this.sar = (float) json.optDouble("SAR", 0);
        this.usd = (float) json.optDouble("USD", 0);

        final JSONArray subscription = json.optJSONArray("subscriptions");
        // optJSONArray gives null for an absent or non-array value, and then the field holds a
        // single placeholder ResultSubscription(0, "") rather than an empty array, so callers see
        // length 1.
        if (subscription != null)
            subscriptions = createSubscriptions(subscription);
        else
            subscriptions = new ResultSubscription[]{new ResultSubscription(0, "")};
    }

    public ResultBalance(Parcel in) {
        yqt = in.readInt();
        sar = in.readFloat();
        usd = in.readFloat();
        subscriptions = in.createTypedArray(ResultSubscription.CREATOR);
    }

    public static final Parcelable.Creator<ResultBalance> CREATOR = new Parcelable.Creator<ResultBalance>() {
        @Override
        public ResultBalance createFromParcel(Parcel in) {
            return new ResultBalance(in);
        }

        @Override
        public ResultBalance[] newArray(int size) {
            return new ResultBalance[size];
        }
    };

    @Override
    public JSONObject getJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("YQT", yqt);
            json.put("SAR", sar);
            json.put("USD", usd);

            final JSONArray subscriptions = new JSONArray();
            for (ResultSubscription subscription : this.subscriptions) {
                subscriptions.put(subscription.getJsonObject());
            }
            json.put("subscriptions", subscriptions);
        } catch (Exception e) {
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(yqt);
        dest.writeFloat(sar);
        dest.writeFloat(usd);
        dest.writeTypedArray(subscriptions, flags);
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    /**
     * Keeps the result the same length and order as the JSON array: an element that is not an
     * object, such as 5 in [{...}, 5], becomes a placeholder at the same index.
     */
    private ResultSubscription[] createSubscriptions(JSONArray jsonArray) {
        final ResultSubscription[] subscriptions;
        final int n = jsonArray.length();
        subscriptions = new ResultSubscription[n];
        for (int i = 0; i < n; ++i) {
            JSONObject topUpObject = jsonArray.optJSONObject(i);
            if (topUpObject != null) {
                subscriptions[i] = new ResultSubscription(topUpObject);
            } else {
                subscriptions[i] = new ResultSubscription(0, "");
            }
        }
        return subscriptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
