/*
 * Holds a user profile from the server: names, contact details, flags, a device limit, a country,
 * a region, a country found from the IP, and a derived segment. The JSON constructor turns number
 * flags into booleans and nested objects into ResultCountry and ResultRegion; getJsonObject
 * reverses this. The Parcel writer and reader carry every field in one fixed order, and the
 * segment comes from the parity of the numeric id.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultUser implements Result {
	private static final String TAG = "ResultUser";
	public final String id;
	public final int regType;
	public final String nickname;
	public final String gender;
	public final String avatar;
	public final String fullName;
	public final String firstName;
	public final String lastName;
	public final String date_of_birth;
	public final String mobile;
	public final ResultCountry country;
	public final ResultRegion region;
	public final boolean privacy;
	public final boolean registered;
	public final boolean email_set;
	public final boolean verified;
	public final boolean passwordSet;
	public final String email;
	public final int device_limit;
	public final ResultCountry country_via_ip;

	/**
	 * Segment values set from the id's parity: even ids get A, odd ids B.
	 */
	public static final int USER_SEGMENT_A = 0;
	public static final int USER_SEGMENT_B = 1;
	public final int userSegment;
	
	public ResultUser(JSONObject j){
		id = j.optString("id");
		gender = j.optString("gender");
		// isNull is true for a missing key or a JSON null; checking it first keeps a JSON null
		// from turning into the text "null" that optString would give, so these fields read as ""
		// instead.
		firstName = j.isNull("firstName")?"":j.optString("firstName","");
		lastName = j.isNull("lastName")?"":j.optString("lastName","");
		date_of_birth = j.isNull("date_of_birth")?"":j.optString("date_of_birth","");
		mobile = j.isNull("mobile")?"":j.optString("mobile","");
		// Flags arrive as numbers; any non-zero value means true, and getJsonObject writes them
		// back as 1 or 0.
		passwordSet = j.optInt("passwordSet") !=0;

		avatar = j.isNull("avatar")?"":j.optString("avatar","");
		nickname = j.isNull("nickname")?"":j.optString("nickname","");
		privacy = j.optInt("privacy") != 0;
		fullName = j.isNull("fullName")?"":j.optString("fullName","");
		email = j.isNull("email")?"":j.optString("email","");
		registered = j.optInt("registered") != 0;
		email_set = j.optInt("email_set") != 0;
		verified = j.optInt("verified") != 0;
		regType = j.optInt("regType");
		JSONObject c = j.optJSONObject("country");
		// A missing or non-object value leaves country, region and country_via_ip null.
		country = c==null?null:new ResultCountry(c);
		c = j.optJSONObject("region");
		region = c == null?null:new ResultRegion(c);
		JSONObject c1 = j.optJSONObject("country_via_ip");
		country_via_ip = c1==null?null:new ResultCountry(c1);
		// Defaults to 3 when the key is missing or not a number.
		device_limit = j.optInt("device_limit", 3);

		// id must be decimal integer text, or parseInt throws and the constructor fails; for "42",
		// 42 % 2 == 0 gives USER_SEGMENT_A, and for "7" or "-3" the remainder is non-zero, giving
		// USER_SEGMENT_B.
		userSegment = Integer.parseInt(id)%2 == 0 ? USER_SEGMENT_A : USER_SEGMENT_B;
	}

	public JSONObject getJsonObject() {
		try {
			final JSONObject j = new JSONObject();
			j.put("id", id);
			j.put("regType", regType);
			j.put("nickname", nickname);
			j.put("gender", gender);
			j.put("fullName", fullName);
			j.put("firstName", firstName);
			j.put("lastName", lastName);
			j.put("date_of_birth", date_of_birth);
			j.put("mobile", mobile);
			j.put("avatar", avatar);
			// Null nested objects drop their keys, since put with a null value removes the
			// mapping.
			j.put("country",  country==null?null:country.getJsonObject());
			j.put("region", region==null?null:region.getJsonObject());
			j.put("privacy", privacy?1:0);
			j.put("registered", registered?1:0);
			j.put("email_set", email_set?1:0);
			j.put("verified", verified?1:0);
			j.put("passwordSet", passwordSet?1:0);
			j.put("country_via_ip", country_via_ip!=null?country_via_ip.getJsonObject():null);
			j.put("email", email);
			j.put("device_limit", device_limit);
			// Recomputed from id rather than taken from userSegment; the JSON constructor ignores
			// this key and derives the segment again. A non-numeric id makes parseInt throw here,
			// and the catch returns an empty object.
			j.put("user_segment", Integer.parseInt(id)%2 == 0 ? USER_SEGMENT_A : USER_SEGMENT_B);
			return j;
		} catch (Exception e){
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
		dest.writeString(this.id);
		dest.writeInt(this.regType);
		dest.writeString(this.nickname);
		dest.writeString(this.gender);
		dest.writeString(this.fullName);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.date_of_birth);
		dest.writeString(this.mobile);
		dest.writeString(this.avatar);
		// writeParcelable accepts null and records it, so a missing country or region reads back
		// as null.
		dest.writeParcelable(this.country, 0);
		dest.writeParcelable(this.region, 0);
		dest.writeByte(this.privacy ? (byte) 1 : (byte) 0);
		dest.writeByte(this.registered ? (byte) 1 : (byte) 0);
		dest.writeByte(this.email_set ? (byte) 1 : (byte) 0);
		dest.writeByte(this.verified ? (byte) 1 : (byte) 0);
		dest.writeByte(this.passwordSet ? (byte) 1 : (byte) 0);
		dest.writeParcelable(this.country_via_ip, 0);
		dest.writeString(this.email);
		dest.writeInt(this.device_limit);
		dest.writeInt(this.userSegment);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; booleans come back from single bytes, and
	 * userSegment is read as stored rather than recomputed.
	 */
	protected ResultUser(Parcel in) {
		this.id = in.readString();
		this.regType = in.readInt();
		this.nickname = in.readString();
		this.gender = in.readString();
		this.fullName = in.readString();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.date_of_birth = in.readString();
		this.mobile = in.readString();
		this.avatar = in.readString();
		this.country = in.readParcelable(ResultCountry.class.getClassLoader());
		this.region = in.readParcelable(ResultRegion.class.getClassLoader());
		this.privacy = in.readByte() != 0;
		this.registered = in.readByte() != 0;
		this.email_set = in.readByte() != 0;
		this.verified = in.readByte() != 0;
		this.passwordSet = in.readByte() != 0;
		this.country_via_ip = in.readParcelable(ResultCountry.class.getClassLoader());
		this.email = in.readString();
		this.device_limit = in.readInt();
		this.userSegment = in.readInt();
	}

	public static final Creator<ResultUser> CREATOR = new Creator<ResultUser>() {
		@Override
		public ResultUser createFromParcel(Parcel source) {
			return new ResultUser(source);
		}

		@Override
		public ResultUser[] newArray(int size) {
			return new ResultUser[size];
		}
	};
}
