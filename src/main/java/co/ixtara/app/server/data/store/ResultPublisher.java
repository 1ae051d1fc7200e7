/*
 * Holds a publisher entry read from server JSON or built from just an id and a name, and carries
 * it through an Android Parcel or back to JSON under the same keys the JSON constructor reads.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultPublisher implements Result {

    public final String description;
    public final int numberOfBooks;
    public final int publisherId;
    public final String title;

    /**
     * Missing keys give empty strings and zeros, as optString and optInt return them.
     */
    public ResultPublisher(JSONObject json) {
        description = json.optString("description");
        numberOfBooks = json.optInt("no_of_books");
        publisherId = json.optInt("publisher_id");
        title = json.optString("title");
    }

    /**
     * Builds a minimal publisher with an empty description and a zero book count, for callers that
     * know only the id and title.
     */
    public ResultPublisher(int publisherId,String name) {
        this.description = "";
        this.title = name;
        this.publisherId = publisherId;
        this.numberOfBooks = 0;
    }

    /**
     * Field order must match writeToParcel: description, book count, id, then title.
     */
    private ResultPublisher(Parcel in) {
        description = in.readString();
        numberOfBooks = in.readInt();
        publisherId = in.readInt();
        title = in.readString();
    }

    public static final Parcelable.Creator<ResultPublisher> CREATOR = new Parcelable.Creator<ResultPublisher>() {
        @Override
        public ResultPublisher createFromParcel(Parcel in) {
            return new ResultPublisher(in);
        }

        @Override
        public ResultPublisher[] newArray(int size) {
            return new ResultPublisher[size];
        }
    };

    public int getPublisherId() {
        return publisherId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(numberOfBooks);
        dest.writeInt(publisherId);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any exception from put is ignored, and whatever keys were already added are returned.
     */
    @Override
    public JSONObject getJsonObject() {
        JSONObject js = new JSONObject();
        try {
            js.put("description", description);
            js.put("no_of_books", numberOfBooks);
            js.put("publisher_id", publisherId);
            js.put("title", title);
        } catch (Exception e) {
        }
        return js;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }
}
