/*
 * Gathers a login reply: the user, an access token, the devices, social link ids and profile
 * rewards. The JSON constructor accepts each list as an array, a single value or absent, and
 * leaves a non-null array in each case; getJsonObject writes every list back as an array. Nested
 * objects go through their own classes' JSON and Parcel code, and the Parcel writer and reader
 * keep one field order.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultLoginUser implements Result {
	private static final String TAG = "ResultLoginUser";

	public final ResultUser user;
	public final String accessToken;
	public final ResultDevice[] devices;
	public final int[] social_links;
	public final ResultProfileReward[] profile_rewards;

	public ResultLoginUser(JSONObject j){
		JSONArray a = j.optJSONArray("devices");
		// An array maps slot by slot; an element that is not an object leaves its slot null, so [
		// {...}, 5 ] gives two slots with the second null.
		if (a!=null){
			int n=a.length();
			devices  = new ResultDevice[n];
			for (int i=0; i<n; i++){
				JSONObject j_ = a.optJSONObject(i);
				if (j_!=null){
					devices[i] = new ResultDevice(j_);
				}
			}
		} else {
			// A lone object becomes a one-element array, and no key gives an empty array.
			JSONObject j_ = j.optJSONObject("devices");
			if (j_!=null){
				devices = new ResultDevice[] { new ResultDevice(j_) };
			} else {
				devices = new ResultDevice[0];
			}
		}

		a = j.optJSONArray("social_links");
		if (a!=null){
			int n=a.length();
			social_links = new int[n];
			for (int i = 0; i<n; i++){
				social_links[i] = a.optInt(i);
			}
		} else {
			// Without an array the result still has one slot: a single number n gives [n], and a
			// missing key gives [0].
			social_links = new int[1];
			social_links[0] = j.optInt("social_links");
		}

		a = j.optJSONArray("profile_rewards");
		if (a!=null){
			int n=a.length();
			profile_rewards  = new ResultProfileReward[n];
			for (int i = 0; i<n; i++){
				JSONObject j_ = a.optJSONObject(i);
				if (j_!=null){
					profile_rewards[i] = new ResultProfileReward(j_);
				}
			}
		} else {
			// Same three cases as devices: array, lone object or empty.
			JSONObject j_ = j.optJSONObject("profile_rewards");
			if (j_!=null){
				profile_rewards = new ResultProfileReward[1];
				profile_rewards[0] = new ResultProfileReward(j_);
			} else {
				profile_rewards = new ResultProfileReward[0];
			}
		}

		user = new ResultUser(j.optJSONObject("user"));
		accessToken = j.optString("access_token");
	}

	public ResultLoginUser(Parcel in){
		// Reads in the order writeToParcel writes: user, token, devices, social links, rewards;
		// the class loader lets the Parcel rebuild ResultUser.
		this.user = in.readParcelable(ResultUser.class.getClassLoader());
		this.accessToken = in.readString();
		this.devices = in.createTypedArray(ResultDevice.CREATOR);
		this.social_links = in.createIntArray();
		this.profile_rewards = in.createTypedArray(ResultProfileReward.CREATOR);
	}

	public JSONObject getJsonObject() {
		try {
			final JSONObject j = new JSONObject();
			j.put("user", this.user.getJsonObject());
			j.put("access_token", this.accessToken);

			JSONArray a = new JSONArray();
			for (ResultDevice i : devices){
				a.put(i.getJsonObject());
			}
			j.put("devices", a);

            a = new JSONArray();
            for (int i : social_links){
                a.put(i);
            }
            j.put("social_links", a);

			a = new JSONArray();
			for (ResultProfileReward i : profile_rewards) {
				a.put(i.getJsonObject());
			}
			j.put("profile_rewards", a);
			return j;
		} catch (Exception e){
			// Any exception while building gives an empty object, not a partial one.
			return new JSONObject();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.user, flags);
		dest.writeString(this.accessToken);
		dest.writeTypedArray(this.devices, flags);
		dest.writeIntArray(this.social_links);
		dest.writeTypedArray(profile_rewards, flags);
	}

	public static final Creator<ResultLoginUser> CREATOR = new Creator<ResultLoginUser>() {
		@Override
		public ResultLoginUser createFromParcel(Parcel source) {
			return new ResultLoginUser(source);
		}

		@Override
		public ResultLoginUser[] newArray(int size) {
			return new ResultLoginUser[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return getJsonObject().toString();
	}


}
