/*
 * Holds one subscription's id, name, status code and expiry as read from a JSON object, and moves
 * it between JSON and Parcel form. The SerializedName annotations give Gson the same keys that the
 * JSON constructor and getJsonObject use by hand. The Parcel writer and reader list the seven
 * fields in one fixed order that both must keep.
 */
package co.ixtara.app.server.data.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultSubscription implements Result {
    /**
     * Codes for the status field; a reply with no status reads as 0, which is TRIAL.
     */
    public static final int TRIAL = 0;
    public static final int ACTIVE = 1;
    public static final int CANCELED = 2;
    public static final int IN_GRACE_PERIOD = 3;
    public static final int ON_HOLD = 4;
    public static final int PAUSE = 5;
    public static final int EXPIRED = 6;

    @SerializedName("subscription_id")
    private int id;
    @SerializedName("subscription_name")
    private String name;
    @SerializedName("status_string")
    private String status_string;
    @SerializedName("status")
    private int status;
    @SerializedName("expiry_date")
    private int expiry_date;
    @SerializedName("expiry_date_string")
    private String expiry_date_string;
    @SerializedName("message")
    private String message;

    /**
     * Each field falls back to 0 or "" when its key is missing, as optInt and optString do.
     */
    public ResultSubscription(JSONObject j){
        id = j.optInt("subscription_id");
        name = j.optString("subscription_name");
        status_string = j.optString("status_string");
        status = j.optInt("status");
        expiry_date = j.optInt("expiry_date");
        expiry_date_string = j.optString("expiry_date_string");
        message = j.optString("message");
    }

    /**
     * Sets only id and name; the other strings stay null and the ints stay 0, so getJsonObject
     * leaves those string keys out, since org.json's put drops a key whose value is null.
     */
    public ResultSubscription(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("subscription_id", id);
            j.put("subscription_name", name);
            j.put("status_string", status_string);
            j.put("status", status);
            j.put("expiry_date", expiry_date);
            j.put("expiry_date_string", expiry_date_string);
            j.put("message", message);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return j;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor below: id, name, status_string, status,
        // expiry_date, expiry_date_string, message.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(status_string);
        dest.writeInt(status);
        dest.writeInt(expiry_date);
        dest.writeString(expiry_date_string);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ResultSubscription> CREATOR = new Parcelable.Creator<ResultSubscription>() {
        @Override
        public ResultSubscription createFromParcel(Parcel in) {return new ResultSubscription(in);}

        @Override
        public ResultSubscription[] newArray(int size) {return new ResultSubscription[size]; }
    };

    public ResultSubscription(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.status_string = in.readString();
        this.status = in.readInt();
        this.expiry_date = in.readInt();
        this.expiry_date_string = in.readString();
        this.message = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus_string() {
        return status_string;
    }

    /**
     * Compare against the constants above, TRIAL through EXPIRED (0 to 6).
     */
    public int getStatus() {
        return status;
    }

    public String getExpiry_date_string() {
        return expiry_date_string;
    }


    public String getMessage() {
        return message;
    }

    /**
     * Raw integer from the reply, separate from expiry_date_string, which is read from its own
     * key.
     */
    public int getExpiry_date() {
        return expiry_date;
    }
}
