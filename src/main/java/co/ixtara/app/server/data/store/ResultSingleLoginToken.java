/*
 * Wraps a single login token string so it can pass through an Android Parcel. Its JSON form is
 * always an empty object, so toString prints "{}" and never shows the token.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultSingleLoginToken implements Result {
    public final String token;

    public ResultSingleLoginToken(String token) {
        this.token = token;
    }

    public ResultSingleLoginToken(Parcel parcel){
        this.token = parcel.readString();
    }

    @Override
    public JSONObject getJsonObject() {
        return new JSONObject();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel strings carry null, so a null token survives the round trip through the Parcel
        // constructor.
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ResultSingleLoginToken> CREATOR = new Parcelable.Creator<ResultSingleLoginToken>() {
        @Override
        public ResultSingleLoginToken createFromParcel(Parcel in) {
            return new ResultSingleLoginToken(in);
        }

        @Override
        public ResultSingleLoginToken[] newArray(int size) {
            return new ResultSingleLoginToken[size];
        }
    };

    @Override
    public String toString() {
        return getJsonObject().toString();
    }
}
