/*
 * Holds one subscription plan read from server JSON, with bundle id, title, price and promotion
 * text all kept as strings, and passes it between Android components as a Parcelable. getBundle_id
 * and getSkuId return the same bundle id. getJsonObject writes back the snake_case keys the
 * constructor reads, so a plan survives a round trip through JSON.
 */
package co.ixtara.app.server.data.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription plan ("subscriptionplan"). The bundle id is the store product that is bought for
 * the plan.
 */
public class ResultSubscriptionPlan implements Result {
    private final String bundleId;
    private final String title;
    private final String price;
    private final String promotionText;

    /**
     * Each missing key becomes the empty string, so a plan built from JSON has no null fields. The
     * price stays text exactly as the server sent it.
     */
    public ResultSubscriptionPlan(JSONObject json) {
        bundleId = json.optString("bundle_id");
        title = json.optString("title");
        price = json.optString("price");
        promotionText = json.optString("promotion_text");
    }

    /**
     * Must read the four strings in the same order writeToParcel writes them, or the fields are
     * swapped.
     */
    private ResultSubscriptionPlan(Parcel in) {
        bundleId = in.readString();
        title = in.readString();
        price = in.readString();
        promotionText = in.readString();
    }

    public String getBundle_id() {
        return bundleId;
    }

    /**
     * The store product id of the plan: its bundle id.
     */
    public String getSkuId() {
        return bundleId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPromotionText() {
        return promotionText;
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        // The keys are string constants, so put is not expected to fail here and the catch stays
        // empty.
        try {
            json.put("bundle_id", bundleId);
            json.put("title", title);
            json.put("price", price);
            json.put("promotion_text", promotionText);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bundleId);
        dest.writeString(title);
        dest.writeString(price);
        dest.writeString(promotionText);
    }

    public static final Parcelable.Creator<ResultSubscriptionPlan> CREATOR = new Parcelable.Creator<ResultSubscriptionPlan>() {
        @Override
        public ResultSubscriptionPlan createFromParcel(Parcel in) {
            return new ResultSubscriptionPlan(in);
        }

        @Override
        public ResultSubscriptionPlan[] newArray(int size) {
            return new ResultSubscriptionPlan[size];
        }
    };
}
