/*
 * Holds one device entry of id, UID, name and two integer times, read from JSON and written back
 * to JSON or a Parcel. ResultLoginUser builds an array of these from its "devices" key.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultDevice implements Result {
	public final String id;
	public final String deviceUID;
	public final String deviceName;
	public final int created;
	public final int lastLogin;
	
	public ResultDevice(JSONObject j){
		id = j.optString("id");
		deviceUID = j.optString("deviceUID");
		deviceName = j.optString("deviceName");
		created = j.optInt("created", 0);
		// The JSON key is "last_login" while the other keys are camelCase; getJsonObject writes
		// the same key so the object reads back. Missing times become 0.
		lastLogin = j.optInt("last_login",0 );
	}

	@Override
	public JSONObject getJsonObject() {
		try {
			JSONObject j = new JSONObject();
			j.put("id", id);
			j.put("deviceUID", deviceUID);
			j.put("deviceName", deviceName);
			j.put("created", created);
			j.put("last_login", lastLogin);
			return j;
		} catch (Exception e) {
			// Any put failure yields an empty object rather than a partial one.
			return new JSONObject();
		}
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
		// Strings first, then the two ints; the Parcel constructor reads in this order.
		dest.writeString(this.id);
		dest.writeString(this.deviceUID);
		dest.writeString(this.deviceName);
		dest.writeInt(this.created);
		dest.writeInt(this.lastLogin);
	}

	public ResultDevice(Parcel in) {
		this.id = in.readString();
		this.deviceUID = in.readString();
		this.deviceName = in.readString();
		this.created = in.readInt();
		this.lastLogin = in.readInt();
	}

	public static final Creator<ResultDevice> CREATOR = new Creator<ResultDevice>() {
		@Override
		public ResultDevice createFromParcel(Parcel source) {
			return new ResultDevice(source);
		}

		@Override
		public ResultDevice[] newArray(int size) {
			return new ResultDevice[size];
		}
	};
}
