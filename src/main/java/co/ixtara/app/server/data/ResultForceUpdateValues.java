/*
 * Carries three integers from a server response: the latest version number, the force-update
 * version number and the "forceUpdate" value. The object is built either from JSON or from a
 * Parcel. getJsonObject writes the values back under the same three keys. writeToParcel, the
 * Parcel constructor and CREATOR keep the values in one fixed order, so the object can pass
 * between Android components intact.
 */
package co.ixtara.app.server.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultForceUpdateValues implements Result {
	private final int mLatestVersion;
	private final int mForceUpdateVersion;
    private final int showCouponCode;

    public static final int SHOW_COUPON_CODE_VALUE = 5166;

    /**
     * optInt yields 0 for a missing or non-numeric key, so a response that holds only
     * "forceUpdate" still builds, with both version numbers 0.
     */
    public ResultForceUpdateValues(JSONObject jsonObject) {
        mLatestVersion = jsonObject.optInt("androidLatestVersion");
        mForceUpdateVersion = jsonObject.optInt("androidLatestForceUpdateVersion");
        showCouponCode = jsonObject.optInt("forceUpdate");
    }

    /**
     * Reads in the order writeToParcel writes: latest version, force-update version, then the
     * forceUpdate value. Reordering either side swaps the fields.
     */
    public ResultForceUpdateValues(Parcel source) {
        mLatestVersion = source.readInt();
        mForceUpdateVersion = source.readInt();
        showCouponCode = source.readInt();
    }

	@Override
	public JSONObject getJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("androidLatestVersion", mLatestVersion);
			jsonObject.put("androidLatestForceUpdateVersion", mForceUpdateVersion);
			jsonObject.put("forceUpdate", showCouponCode);
		} catch (JSONException e) {
			// On failure the stack trace is printed and the object is returned with whatever keys
			// were already put.
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLatestVersion);
		dest.writeInt(mForceUpdateVersion);
        dest.writeInt(showCouponCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getLatestVersion() {
        return mLatestVersion;
    }

    public int getForceUpdateVersion() {
        return mForceUpdateVersion;
    }

    public int getShowCouponCode() {
        return showCouponCode;
    }

    public static final Parcelable.Creator<ResultForceUpdateValues> CREATOR = new Parcelable.Creator<ResultForceUpdateValues>() {
        @Override
        public ResultForceUpdateValues createFromParcel(Parcel source) {
            return new ResultForceUpdateValues(source);
        }

        @Override
        public ResultForceUpdateValues[] newArray(int size) {
            return new ResultForceUpdateValues[size];
        }
    };
}
