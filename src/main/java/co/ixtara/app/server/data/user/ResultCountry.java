/*
 * Holds a country record of id, language, flag and names in two languages, as read from JSON, and
 * turns it back into JSON or a Parcel. ResultUser embeds it for both its country and its
 * country_via_ip. Missing keys read as "".
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultCountry implements Result {
	private static final String TAG = "ResultCountry";
	public final String id;
	public final String language;
	public final String flag;
	public final String name;
	public final String name_ar;
	
	public ResultCountry(JSONObject j){
		id = j.optString("id");
		language = j.optString("language");
		flag = j.optString("flag");
		name = j.optString("name");
		name_ar = j.optString("name_ar");
	}
	
	

	@Override
	public JSONObject getJsonObject() {
		JSONObject j = new JSONObject();
		try {
			j.put("id", id);
			j.put("language", language);
			j.put("flag", flag);
			j.put("name", name);
			j.put("name_ar", name_ar);
		} catch (Exception e) {
			
		}
		return j;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The five strings go in the same order the Parcel constructor reads them; swapping two
		// would silently swap their values.
		dest.writeString(this.id);
		dest.writeString(this.language);
		dest.writeString(this.flag);
		dest.writeString(this.name);
		dest.writeString(this.name_ar);
	}

	protected ResultCountry(Parcel in) {
		this.id = in.readString();
		this.language = in.readString();
		this.flag = in.readString();
		this.name = in.readString();
		this.name_ar = in.readString();
	}

	public static final Creator<ResultCountry> CREATOR = new Creator<ResultCountry>() {
		@Override
		public ResultCountry createFromParcel(Parcel source) {
			return new ResultCountry(source);
		}

		@Override
		public ResultCountry[] newArray(int size) {
			return new ResultCountry[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Prints the JSON form so logs show the same keys the JSON constructor reads.
		return getJsonObject().toString();
	}
}
