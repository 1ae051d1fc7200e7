/*
 * Holds one author record, built from a server JSON object, from a parcel or from an id and name,
 * and writes it back out as JSON or into a parcel. The JSON and parcel paths carry the same four
 * fields in the same order.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class ResultAuthor implements Result {

    @SerializedName("author_id")
    public final int authorId;

    @SerializedName("name")
    public final String name;

    @SerializedName("description")
    public final String description;

    @SerializedName("image")
    public final String image;

    /**
     * Placeholder form used for missing or non-object list entries; description and image start as
     * empty strings rather than null.
     */
    public ResultAuthor(int authorId, String name) {
        this.authorId = authorId;
        this.name = name;
        this.description = "";
        this.image = "";
    }

    public ResultAuthor(JSONObject json) {
        // optInt and optString fill a missing key with 0 or an empty string, so an object without
        // "author_id" yields authorId 0.
        authorId = json.optInt("author_id");
        // Some responses carry the author's name under "title"
        name = json.has("name") ? json.optString("name") : json.optString("title");
        description = json.optString("description");
        image = json.optString("image");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    private ResultAuthor(Parcel in) {
        authorId = in.readInt();
        name = in.readString();
        description = in.readString();
        image = in.readString();
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(authorId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
    }

    public static final Parcelable.Creator<ResultAuthor> CREATOR = new Parcelable.Creator<ResultAuthor>() {
        @Override
        public ResultAuthor createFromParcel(Parcel in) {
            return new ResultAuthor(in);
        }

        @Override
        public ResultAuthor[] newArray(int size) {
            return new ResultAuthor[size];
        }
    };

    @Override
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("author_id", authorId);
            // A name read from "title" is written back under "name", so re-parsing this output
            // takes the first branch of the JSON constructor.
            json.put("name", name);
            json.put("description", description);
            json.put("image", image);

        } catch (Exception e) {
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
