/*
 * Holds one user's rating and comment for a book, built from server JSON, from locally entered
 * values, or from an Android Parcel, and written back to JSON with the same keys. Both non-Parcel
 * constructors flatten newlines in the comment into spaces.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultRating implements Result {


    public final int book_id;
    public final int rate;
    public final String comment;
    /**
     * In the local constructor this is whole seconds since the Unix epoch.
     */
    public final int created;
    public final int user_id;
    public final String avatar;
    public final String display_name;

    public ResultRating(JSONObject json) {
        book_id = json.optInt("book_id", 0);
        rate = json.optInt("rate", 0);
        // Keeps the comment on one line.
        comment = json.optString("comment").replace("\n"," ");
        created = json.optInt("created", 0);
        user_id = json.optInt("user_id", 0);
        String avatarTmp = json.optString("avatar");
        // A missing avatar comes back from optString as the empty string, which fails this test;
        // any value not starting with "http" is stored as null.
        if(!avatarTmp.startsWith("http"))
            avatar = null;
        else
            avatar = avatarTmp;
        display_name = json.optString("display_name");
    }

    /**
     * Read order mirrors writeToParcel; avatar may be null, which Parcel strings can carry.
     */
    public ResultRating(Parcel in) {
        book_id = in.readInt();
        rate = in.readInt();
        comment = in.readString();
        created = in.readInt();
        user_id = in.readInt();
        avatar = in.readString();
        display_name = in.readString();
    }

    public static final Parcelable.Creator<ResultRating> CREATOR = new Parcelable.Creator<ResultRating>() {
        @Override
        public ResultRating createFromParcel(Parcel in) {
            return new ResultRating(in);
        }

        @Override
        public ResultRating[] newArray(int size) {
            return new ResultRating[size];
        }
    };

    public ResultRating(int bookId, int userId, int rating, String comment, String avatar,String userName) {
        book_id = bookId;
        this.rate = rating;
        this.comment = comment.replace("\n", " ");
        // Timestamps the rating now, in whole seconds, cast to int.
        this.created = (int)(System.currentTimeMillis()/1000);
        this.user_id = userId;
        this.avatar = avatar;
        this.display_name = userName;
    }

    @Override
    public JSONObject getJsonObject() {
        JSONObject js = new JSONObject();
        try {
            js.put("book_id", book_id);
            js.put("rate", rate);
            js.put("comment", comment);
            js.put("created", created);
            js.put("user_id", user_id);
            // When avatar is null, org.json's put removes the key instead, so the output then has
            // no avatar entry.
            js.put("avatar", avatar);
            js.put("display_name", display_name);
        } catch (Exception e) {
        }
        return js;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(book_id);
        dest.writeInt(rate);
        dest.writeString(comment);
        dest.writeInt(created);
        dest.writeInt(user_id);
        dest.writeString(avatar);
        dest.writeString(display_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }
}
