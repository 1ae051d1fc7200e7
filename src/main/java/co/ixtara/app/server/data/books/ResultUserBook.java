/*
 * Describes one book entry as the server sends it: ids, titles, categories, file location and
 * checksum, reading position, authors, subscription options, prices, an access value, and image
 * and audio URLs. The JSON constructor reads each key with a default and builds the authors and
 * subscriptions arrays through createAuthors and createSubscriptions. getJsonObject writes the
 * same keys back and leaves out NaN prices and access. writeToParcel and the private Parcel
 * constructor must agree on the order of all twenty-eight fields, which are final.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultBookSubscription;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance of this class is created by the JSON object returned by the server.
 */
public class ResultUserBook implements Result {

    public final int id;
    public final int bookId;
    public final String title;
    public final String sub_title;
    public final String category;
    public final String parent_category;
    public final String child_category;
    public final String language;
    public final String bookFileUrl;
    public final String bookFileMd5;
    public final int position;
    public final int position_date;
    public final int size;
    public final int numberOfPages;
    /**
     * Never null after the JSON constructor: a missing or non-array key gives a one-element array
     * holding "", while an empty JSON array gives length 0.
     */
    public final String[] authors;
    public final String fileType;
    public final String readingTime;
    public final double rate;
    /**
     * After the JSON constructor this holds at least one entry unless the server sends an empty
     * array; a missing key gives a single placeholder, ResultBookSubscription(-1, 0L).
     */
    public final ResultBookSubscription[] subscriptions_available;
    /**
     * The value is read as a double but stored as a float. A price of 9.99 becomes 9.99f, and
     * getJsonObject writes it back widened to double as 9.989999771118164.
     */
    public final float price;
    public final float price_usd;
    public final float retail_price;
    public final float retail_price_usd;
    public final double access;
    public final long dateAdded;
    public final String coverThumbUrl;
    public final String audioBaseUrl;
    public final int latest_file_id;

    /**
     * Constructs an instance using a JSON object returned by the server.
     * @param json The JSON object received from the server.
     */
    public ResultUserBook(JSONObject json) {
        // A missing integer key becomes 0 and a missing string becomes an empty string. A missing
        // double key (the prices, book_access) becomes NaN and a missing rating 0. Here book_access
        // gets no default of 1, unlike in ResultBookAccess.
        id = json.optInt("id");
        bookId = json.optInt("book_id");
        title = json.optString("title");
        sub_title = json.optString("sub_title");
        category = json.optString("category");
        parent_category = json.optString("parent_category");
        child_category = json.optString("child_category");
        language = json.optString("language");
        bookFileUrl = json.optString("book_file_url");
        bookFileMd5 = json.optString("book_file_md5");
        position = json.optInt("position");
        position_date = json.optInt("position_date");
        size = json.optInt("size");
        numberOfPages = json.optInt("number_of_pages");
        JSONArray jsonAuthors = json.optJSONArray("authors_name");
        if (jsonAuthors != null) authors = createAuthors(jsonAuthors);
        else authors = new String[]{""};
        fileType = json.optString("file_type");
        readingTime = json.optString("reading_time");
        rate = json.optDouble("rating", 0);
        JSONArray jsonAvailableSubs = json.optJSONArray("subscriptions_available");
        if (jsonAvailableSubs != null) subscriptions_available = createSubscriptions(jsonAvailableSubs);
        else subscriptions_available = new ResultBookSubscription[]{new ResultBookSubscription(-1, 0L)};
        // The cast keeps NaN as NaN, which lets getJsonObject still detect a missing price after
        // the conversion to float.
        price = (float)json.optDouble("price");
        price_usd = (float)json.optDouble("price_usd");
        retail_price = (float)json.optDouble("retail_price");
        retail_price_usd = (float)json.optDouble("retail_price_usd");
        access = json.optDouble("book_access");
        dateAdded = json.optLong("date_added");
        coverThumbUrl = json.optString("cover_thumb_url");
        audioBaseUrl = json.optString("audio_base_url");
        latest_file_id = json.optInt("latest_file_id");

    }

    @Override
    public JSONObject getJsonObject() {
        try {
            // Any exception falls through to the empty object at the end, never a partial one.
            final JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("book_id", bookId);
            json.put("title", title);
            json.put("sub_title", sub_title);
            json.put("category", category);
            json.put("parent_category", parent_category);
            json.put("child_category", child_category);
            json.put("language", language);
            json.put("book_file_url", bookFileUrl);
            json.put("book_file_md5", bookFileMd5);
            json.put("position", position);
            json.put("position_date", position_date);
            json.put("size", size);
            json.put("number_of_pages", numberOfPages);
            JSONArray jsonAuthors = new JSONArray();
            for (String author : authors) jsonAuthors.put(author);
            json.put("authors_name", jsonAuthors);
            json.put("file_type", fileType);
            json.put("reading_time", readingTime);
            json.put("rating", rate);
            JSONArray subs = new JSONArray();
            for (ResultBookSubscription sub : subscriptions_available) {
                // Each subscription serializes itself through its own getJsonObject, the (-1, 0L)
                // placeholders included. A missing list therefore comes back as a one-element list
                // rather than a missing key.
                subs.put(sub.getJsonObject());
            }
            json.put("subscriptions_available", subs);
            // A price or access that the server left out stays NaN and is left out here too.
            if (!Float.isNaN(price)) json.put("price", price);
            if (!Float.isNaN(price_usd)) json.put("price_usd", price_usd);
            if (!Float.isNaN(retail_price)) json.put("retail_price", retail_price);
            if (!Float.isNaN(retail_price_usd)) json.put("retail_price_usd", retail_price_usd);
            if (!Double.isNaN(access)) json.put("book_access", access);
            json.put("date_added", dateAdded);
            json.put("cover_thumb_url", coverThumbUrl);
            json.put("audio_base_url", audioBaseUrl);
            json.put("latest_file_id", latest_file_id);
            return json;
        } catch (Exception e) {}
        return new JSONObject();
    }

    /**
     * Copies each entry with optString, which turns a non-string entry into its text form, so a
     * number 7 becomes "7". The result has exactly jsonArray.length() entries.
     */
    private String[] createAuthors(JSONArray jsonArray) {
        String[] authors = new String[jsonArray.length()];
        for (int i = 0 ; i < authors.length ; i++) {
            authors[i] = jsonArray.optString(i);
        }
        return authors;
    }

    /**
     * Keeps one result per array slot, so indexes match the server's list. A slot that isn't a
     * JSON object, such as a number, a string or null, becomes the same placeholder
     * ResultBookSubscription(-1, 0L) used when the whole key is missing.
     */
    private ResultBookSubscription[] createSubscriptions(JSONArray subscriptions) {
        final int count = subscriptions.length();
        final ResultBookSubscription[] results = new ResultBookSubscription[count];
        for (int i = 0 ; i < count ; i++) {
            JSONObject json = subscriptions.optJSONObject(i);
            if (json != null) results[i] = new ResultBookSubscription(json);
            else results[i] = new ResultBookSubscription(-1, 0L);
        }
        return results;
    }

    @Override
    public String toString() {
        // Rebuilds the JSON on every call and prints "{}" when that build fails.
        return getJsonObject().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is a contract with the private Parcel constructor: every write has a matching
        // read of the same type at the same position. A field added on one side must be added at
        // the same spot on the other.
        dest.writeInt(id);
        dest.writeInt(bookId);
        dest.writeString(title);
        dest.writeString(sub_title);
        dest.writeString(category);
        dest.writeString(parent_category);
        dest.writeString(child_category);
        dest.writeString(language);
        dest.writeString(bookFileUrl);
        dest.writeString(bookFileMd5);
        dest.writeInt(position);
        dest.writeInt(position_date);
        dest.writeInt(size);
        dest.writeInt(numberOfPages);
        dest.writeStringArray(authors);
        dest.writeString(fileType);
        dest.writeString(readingTime);
        dest.writeDouble(rate);
        // writeTypedArray lets each subscription write itself with the same flags, and the reader
        // must rebuild them with ResultBookSubscription.CREATOR.
        dest.writeTypedArray(subscriptions_available, flags);
        // writeFloat keeps NaN, so a price the server left out is still NaN after the Parcel round
        // trip and is still skipped by getJsonObject.
        dest.writeFloat(price);
        dest.writeFloat(price_usd);
        dest.writeFloat(retail_price);
        dest.writeFloat(retail_price_usd);
        dest.writeDouble(access);
        dest.writeLong(dateAdded);
        dest.writeString(coverThumbUrl);
        dest.writeString(audioBaseUrl);
        dest.writeInt(latest_file_id);
    }

    public static final Parcelable.Creator<ResultUserBook> CREATOR = new Parcelable.Creator<ResultUserBook>() {
        @Override
        public ResultUserBook createFromParcel(Parcel source) {
            return new ResultUserBook(source);
        }

        @Override
        public ResultUserBook[] newArray(int size) {
            return new ResultUserBook[size];
        }
    };

    private ResultUserBook(final Parcel in) {
        // The constructor is private, so Parcel input reaches it only through CREATOR.
        this.id = in.readInt();
        this.bookId = in.readInt();
        this.title = in.readString();
        this.sub_title = in.readString();
        this.category = in.readString();
        this.parent_category = in.readString();
        this.child_category = in.readString();
        this.language = in.readString();
        this.bookFileUrl = in.readString();
        this.bookFileMd5 = in.readString();
        this.position = in.readInt();
        this.position_date = in.readInt();
        this.size = in.readInt();
        this.numberOfPages = in.readInt();
        this.authors = in.createStringArray();
        this.fileType = in.readString();
        this.readingTime = in.readString();
        this.rate = in.readDouble();
        // Uses the subscription class's own CREATOR, to match the writeTypedArray call in
        // writeToParcel.
        this.subscriptions_available = in.createTypedArray(ResultBookSubscription.CREATOR);
        this.price = in.readFloat();
        this.price_usd = in.readFloat();
        this.retail_price = in.readFloat();
        this.retail_price_usd = in.readFloat();
        this.access = in.readDouble();
        this.dateAdded = in.readLong();
        this.coverThumbUrl = in.readString();
        this.audioBaseUrl = in.readString();
        this.latest_file_id = in.readInt();
    }
}
