/*
 * Holds one profile reward: the property it is tied to, a reward id, description, amount and
 * completion flag, read from JSON and written back to JSON or a Parcel. ResultLoginUser builds its
 * profile_rewards array from these.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultProfileReward implements Result {
    public final String property;
    public final int reward_id;
    public final String description;
    public final float amount;
    public final boolean complete;

    public ResultProfileReward (JSONObject j){
        property = j.optString("property");
        reward_id = j.optInt("reward_id");
        description = j.optString("description");
        // A missing amount becomes NaN, which org.json refuses in put. getJsonObject leaves amount
        // out in that case.
        amount = (float)j.optDouble("amount");
        // The server sends completion as a number; any non-zero value counts as done, and
        // getJsonObject writes it back as 1 or 0.
        complete = j.optInt("complete") !=0 ;
    }

    public ResultProfileReward(Parcel in) {
        property = in.readString();
        reward_id = in.readInt();
        description = in.readString();
        // A NaN amount passes through the Parcel unchanged, so the omission in getJsonObject still
        // applies after a round trip.
        amount = in.readFloat();
        complete = in.readInt() != 0;
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("property", property);
            o.put("reward_id", reward_id);
            o.put("description", description);
            if (!Float.isNaN(amount)) {
                o.put("amount", amount);
            }
            o.put("complete", complete ? 1 : 0);
        }catch (JSONException e){
            //nothing.
        }

        // put failures are swallowed, so a partly filled object can come back.
        return o;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order matches the Parcel constructor; the boolean travels as an int, 1 or 0.
        dest.writeString(property);
        dest.writeInt(reward_id);
        dest.writeString(description);
        dest.writeFloat(amount);
        dest.writeInt(complete ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResultProfileReward> CREATOR = new Creator<ResultProfileReward>() {
        @Override
        public ResultProfileReward createFromParcel(Parcel in) {
            return new ResultProfileReward(in);
        }

        @Override
        public ResultProfileReward[] newArray(int size) {
            return new ResultProfileReward[size];
        }
    };
}
