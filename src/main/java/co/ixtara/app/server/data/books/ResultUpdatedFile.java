/*
 * Carries one URL for an updated book file and, unlike the other results, is built from a plain
 * string instead of JSON. The url field is final, so an instance never changes.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

/** Holds the URL of an updated book file. */
public class ResultUpdatedFile implements Result {

    public final String url;

    /**
     * Stores the given string as is, with no check for null or empty.
     */
    public ResultUpdatedFile(String url) {
        this.url = url;
    }

    @Override
    public JSONObject getJsonObject() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The url is the only value written, and the Parcel constructor reads it back; a null url
        // is written and read back as null.
        dest.writeString(url);
    }

    public static final Parcelable.Creator<ResultUpdatedFile> CREATOR = new Parcelable.Creator<ResultUpdatedFile>() {
        @Override
        public ResultUpdatedFile createFromParcel(Parcel source) {
            return new ResultUpdatedFile(source);
        }

        @Override
        public ResultUpdatedFile[] newArray(int size) {
            return new ResultUpdatedFile[size];
        }
    };

    public ResultUpdatedFile(Parcel in) {
        this.url = in.readString();
    }
}
