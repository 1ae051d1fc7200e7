/*
 * Pairs a header string with a ResultAuthor and moves the pair between JSON and an Android Parcel.
 * JSON input comes in through the package-private constructor and parcels through CREATOR.
 * getJsonObject writes the same two keys that the JSON constructor reads.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCMSAuthor implements Result {
    public String header;
    public ResultAuthor author;


    private ResultCMSAuthor(Parcel in) {
        header = in.readString();
        author = in.readParcelable(ResultAuthor.class.getClassLoader());
    }

    /**
     * A missing "header" becomes an empty string. A missing or non-object "author" becomes
     * ResultAuthor(-1, ""), so author is never null after this constructor.
     */
    ResultCMSAuthor(JSONObject jsonObject) {
        header = jsonObject.optString("header", "");

        JSONObject authorJSONObject = jsonObject.optJSONObject("author");

        if (authorJSONObject != null) {
            author = new ResultAuthor(authorJSONObject);
        }
        else
            author = new ResultAuthor(-1, "");
    }


    @Override
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("header", header);
            jsonObject.put("author", author.getJsonObject());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes header first, then author; the parcel constructor reads them back in this same
        // order.
        dest.writeString(header);
        dest.writeParcelable(author, flags);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<ResultCMSAuthor> CREATOR = new Creator<ResultCMSAuthor>() {
        @Override
        public ResultCMSAuthor createFromParcel(Parcel in) {
            return new ResultCMSAuthor(in);
        }

        @Override
        public ResultCMSAuthor[] newArray(int size) {
            return new ResultCMSAuthor[size];
        }
    };
}
