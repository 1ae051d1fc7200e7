/*
 * Models a store book returned by the server: metadata, prices, authors, available subscriptions,
 * a rating histogram and series, each nested item built by its own Result class from JSON. The
 * JSON constructor, getJsonObject and the Parcel pair are three separate mappings of the same
 * fields, so a new field must be added to each of them, and the Parcel reader must match
 * writeToParcel's order exactly. When a nested key is absent, JSON parsing fills in placeholders
 * rather than null. The no-arg constructor builds an empty book whose ids, counts and prices are
 * -1.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultBook implements Result {

    /**
     * Named values for fileType; the JSON constructor does not check against them, so any
     * "file_type" string is kept as is.
     */
    public static final String FILE_TYPE_EPUB = "epub";
    public static final String FILE_TYPE_PDF = "pdf";
    public static final String FILE_TYPE_SYNCED = "sync";
    public static final String FILE_TYPE_MP3 = "mp3";

    @SerializedName("cover_thumb_url")
    public final String coverThumbUrl;

    @SerializedName("category")
    public final String category;

    @SerializedName("description")
    public final String description;

    @SerializedName("category_id")
    public final int categoryId;

    @SerializedName("title")
    public final String title;

    @SerializedName("sub_title")
    public final String subTitle;

    @SerializedName("language")
    public final String language;

    @SerializedName("size")
    public final int size;

    @SerializedName("publisher")
    public final String publisher;

    @SerializedName("book_id")
    public final int bookId;

    @SerializedName("bookfile_id")
    public final int bookFileId;

    @SerializedName("publisher_id")
    public final int publisherId;

    @SerializedName("price")
    public final float price;

    @SerializedName("price_usd")
    public final float priceUsd;

    @SerializedName("retail_price")
    public final float retailPrice;

    @SerializedName("retail_price_usd")
    public final float retailPriceUsd;


    /**
     * When "authors" is absent or not an array this holds one placeholder author with id 0 and an
     * empty name; an empty JSON array gives an empty array instead.
     */
    @SerializedName("authors")
    public final ResultAuthor[] authors;

    @SerializedName("number_of_pages")
    public final int numberOfPages;

    @SerializedName("year_published")
    public final int yearPublished;

    @SerializedName("rating")
    public final float rating;

    @SerializedName("file_type")
    public final String fileType;

    @SerializedName("reading_time")
    public final String readingTime;

    @SerializedName("book_file_url")
    public final String bookFileUrl;

    @SerializedName("parent_category")
    public final String parentCategory;

    @SerializedName("child_category")
    public final String childCategory;

    /**
     * A missing key gives one placeholder ResultBookSubscription(-1, 0), but the no-arg
     * constructor gives an empty array, so a length check sees 1 and 0 respectively.
     */
    @SerializedName("subscriptions_available")
    public final ResultBookSubscription[] subscriptions;

    /**
     * Kept as a double so NaN can mark a value the server did not send; writeDouble carries that
     * NaN through a parcel round trip.
     */
    @SerializedName("preview_percentage")
    public final double preview_percentage;

    @SerializedName("audio_base_url")
    public final String audioBaseUrl;

    @SerializedName("histogram")
    public final ResultHistogram histogram;

    @SerializedName("series")
    public final ResultSeries[] series;

    /**
     * Nested fields hold placeholders rather than null so getJsonObject can iterate them; rating
     * and preview_percentage are 0 here, not -1.
     */
    public ResultBook() {
        this.coverThumbUrl = "";
        this.category = "";
        this.description = "";
        this.categoryId = -1;
        this.title = "";
        this.subTitle = "";
        this.language = "";
        this.size = -1;
        this.publisher = "";
        this.bookId = -1;
        this.bookFileId = -1;
        this.publisherId = -1;
        this.price = -1;
        this.priceUsd = -1;
        this.retailPrice = -1;
        this.retailPriceUsd = -1;
        this.numberOfPages = -1;
        this.yearPublished = -1;
        this.rating = 0;
        this.fileType = "";
        this.readingTime = "";
        this.bookFileUrl = "";
        this.authors = new ResultAuthor[]{new ResultAuthor(0, "")};
        this.parentCategory = "";
        this.childCategory = "";
        this.subscriptions = new ResultBookSubscription[0];
        this.preview_percentage = 0.0f;
        this.audioBaseUrl = "";
        this.histogram = new ResultHistogram();
        this.series = new ResultSeries[]{new ResultSeries(0, "")};
    }

    /**
     * Unlike the no-arg constructor, missing numeric keys here become 0 rather than -1; for
     * example, no "book_id" gives bookId 0.
     */
    public ResultBook(JSONObject json) {
        coverThumbUrl = json.optString("cover_thumb_url");
        category = json.optString("category");
        description = json.optString("description");
        categoryId = json.optInt("category_id");
        title = json.optString("title");
        subTitle = json.optString("sub_title");
        // A missing language defaults to "ar" instead of the empty string used for the other text
        // fields.
        language = json.optString("language", "ar");
        size = json.optInt("size");
        publisher = json.optString("publisher");
        bookId = json.optInt("book_id");
        bookFileId = json.optInt("bookfile_id");
        publisherId = json.optInt("publisher_id");
        // optDouble's result is narrowed to float; a missing or non-numeric price becomes 0.
        price = (float) json.optDouble("price", 0f);
        priceUsd = (float) json.optDouble("price_usd", 0f);
        retailPrice = (float) json.optDouble("retail_price", 0f);
        retailPriceUsd = (float) json.optDouble("retail_price_usd", 0f);
        numberOfPages = json.optInt("number_of_pages");
        yearPublished = json.optInt("year_published");
        // A missing rating becomes 0.
        rating = (float) json.optDouble("rating", 0f);
        fileType = json.optString("file_type");

        // optJSONArray returns null both when the key is absent and when it holds a non-array, and
        // both cases take the placeholder branch.
        final JSONArray authorsArray = json.optJSONArray("authors");
        if (authorsArray != null) {
            this.authors = createAuthors(authorsArray);
        } else {
            this.authors = new ResultAuthor[]{new ResultAuthor(0, "")};
        }

        readingTime = json.optString("reading_time");
        bookFileUrl = json.optString("book_file_url");

        parentCategory = json.optString("parent_category");
        childCategory = json.optString("child_category");

        JSONArray subscriptionsJson = json.optJSONArray("subscriptions_available");
        if (subscriptionsJson != null) {
            this.subscriptions = createSubscriptions(subscriptionsJson);
        } else {
            this.subscriptions = new ResultBookSubscription[]{new ResultBookSubscription(-1, 0)};
        }

        // A missing key gives NaN, which getJsonObject leaves out.
        this.preview_percentage = json.optDouble("preview_percentage");
        this.audioBaseUrl = json.optString("audio_base_url");


        // An absent or non-object histogram yields an empty ResultHistogram rather than null.
        JSONObject histogramJson = json.optJSONObject("histogram");
        if (histogramJson != null){
            this.histogram = new ResultHistogram(histogramJson);
        } else {
            this.histogram = new ResultHistogram();
        }

        JSONArray seriesJson = json.optJSONArray("series");
        if (seriesJson != null){
            this.series = createSeries(seriesJson);
        } else {
            this.series = new ResultSeries[]{new ResultSeries(0,"")};
        }
    }

    /**
     * Must read fields with the same types and in the same order as writeToParcel (authors after
     * retailPriceUsd, subscriptions after childCategory, and so on); a mismatch shifts every later
     * read.
     */
    private ResultBook(Parcel in) {
        coverThumbUrl = in.readString();
        category = in.readString();
        description = in.readString();
        categoryId = in.readInt();
        title = in.readString();
        subTitle = in.readString();
        language = in.readString();
        size = in.readInt();
        publisher = in.readString();
        bookId = in.readInt();
        bookFileId = in.readInt();
        publisherId = in.readInt();
        price = in.readFloat();
        priceUsd = in.readFloat();
        retailPrice = in.readFloat();
        retailPriceUsd = in.readFloat();
        authors = in.createTypedArray(ResultAuthor.CREATOR);
        numberOfPages = in.readInt();
        yearPublished = in.readInt();
        rating = in.readFloat();
        fileType = in.readString();
        readingTime = in.readString();
        bookFileUrl = in.readString();
        parentCategory = in.readString();
        childCategory = in.readString();
        subscriptions = in.createTypedArray(ResultBookSubscription.CREATOR);
        preview_percentage = in.readDouble();
        audioBaseUrl = in.readString();
        // readParcelable needs a class loader that can find ResultHistogram, and it returns null
        // if a null histogram was written, which getJsonObject allows for.
        histogram = in.readParcelable(ResultHistogram.class.getClassLoader());
        series = in.createTypedArray(ResultSeries.CREATOR);
    }

    public static final Parcelable.Creator<ResultBook> CREATOR = new Parcelable.Creator<ResultBook>() {
        @Override
        public ResultBook createFromParcel(Parcel in) {
            return new ResultBook(in);
        }

        @Override
        public ResultBook[] newArray(int size) {
            return new ResultBook[size];
        }
    };


    /**
     * Produces one author per JSON element and keeps each index; a non-object element such as "x"
     * in [{...}, "x"] becomes ResultAuthor(0, "") at index 1.
     */
    private ResultAuthor[] createAuthors(JSONArray authorsArray) {
        final ResultAuthor[] authors;
        final int n = authorsArray.length();
        authors = new ResultAuthor[n];
        for (int i = 0; i < n; ++i) {
            JSONObject authorObject = authorsArray.optJSONObject(i);
            if (authorObject != null) {
                authors[i] = new ResultAuthor(authorObject);
            } else {
                authors[i] = new ResultAuthor(0, "");
            }
        }
        return authors;
    }

    /**
     * Same element-by-element mapping for series, with ResultSeries(0, "") for non-object entries.
     */
    private ResultSeries[] createSeries(JSONArray seriesArray) {
        final ResultSeries[] series;
        final int seriesCount = seriesArray.length();
        series = new ResultSeries[seriesCount];
        for (int si = 0; si < seriesCount; si++) {
            JSONObject seriesObject = seriesArray.optJSONObject(si);
            if (seriesObject != null) {
                series[si] = new ResultSeries(seriesObject);
            } else {
                series[si] = new ResultSeries(0, "");
            }
        }
        return series;
    }

    /**
     * Non-object entries become ResultBookSubscription(-1, 0), the same placeholder the
     * constructor uses for a missing list.
     */
    private ResultBookSubscription[] createSubscriptions(JSONArray subscriptionsJson) {
        final ResultBookSubscription[] subscriptions;
        final int n = subscriptionsJson.length();
        subscriptions = new ResultBookSubscription[n];
        for (int i = 0; i < n; ++i) {
            JSONObject subscriptionObject = subscriptionsJson.optJSONObject(i);
            if (subscriptionObject != null) {
                subscriptions[i] = new ResultBookSubscription(subscriptionObject);
            } else {
                subscriptions[i] = new ResultBookSubscription(-1,0);
            }
        }
        return subscriptions;
    }

    private String[] createTags(JSONArray tagsJson) {
        final String[] tags;
        final int n = tagsJson.length();
        tags = new String[n];
        for (int i = 0; i < n; ++i) {
            tags[i] = tagsJson.optString(i);
        }
        return tags;
    }

    /**
     * Every put sits inside one try, so any exception discards the partly built object and returns
     * an empty JSONObject instead.
     */
    @Override
    public JSONObject getJsonObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("cover_thumb_url", coverThumbUrl);
            json.put("category", category);
            json.put("description", description);
            json.put("category_id", categoryId);
            json.put("title", title);
            json.put("sub_title", subTitle);
            json.put("language", language);
            json.put("size", size);
            json.put("publisher", publisher);
            json.put("book_id", bookId);
            json.put("bookfile_id", bookFileId);
            json.put("publisher_id", publisherId);
            // put widens each float to double, so a price such as 9.99f is written as
            // 9.989999771118164 rather than 9.99.
            json.put("price", price);
            json.put("price_usd", priceUsd);
            json.put("retail_price", retailPrice);
            json.put("retail_price_usd", retailPriceUsd);

            JSONArray authorsArray = new JSONArray();
            for (ResultAuthor author : this.authors) {
                authorsArray.put(author.getJsonObject());
            }
            json.put("authors", authorsArray);
            json.put("number_of_pages", numberOfPages);
            json.put("year_published", yearPublished);
            json.put("rating", rating);
            json.put("file_type", fileType);
            json.put("reading_time", readingTime);
            json.put("book_file_url", bookFileUrl);

            json.put("parent_category", parentCategory);
            json.put("child_category", childCategory);

            JSONArray subscriptionsArray = new JSONArray();
            for (ResultBookSubscription subscription : this.subscriptions) {
                subscriptionsArray.put(subscription.getJsonObject());
            }

            json.put("subscriptions_available", subscriptionsArray);

            // put throws JSONException on NaN, which the catch would turn into an empty object for
            // the whole book; skipping the key keeps every other field.
            if (!Double.isNaN(preview_percentage))
                json.put("preview_percentage", preview_percentage);


            json.put("audio_base_url",audioBaseUrl);

            // Passing null to put removes the key, so a null histogram, which a parcel read can
            // produce, just omits "histogram".
            json.put("histogram", histogram == null ? null : histogram.getJsonObject());

            JSONArray seriesArray = new JSONArray();
            for (ResultSeries aSeries : this.series){
                seriesArray.put(aSeries.getJsonObject());
            }
            json.put("series",seriesArray);

            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    /**
     * This write order is the contract the Parcel constructor reads back; each nested array is
     * written through its element type's own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(coverThumbUrl);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeInt(categoryId);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(language);
        dest.writeInt(size);
        dest.writeString(publisher);
        dest.writeInt(bookId);
        dest.writeInt(bookFileId);
        dest.writeInt(publisherId);
        dest.writeFloat(price);
        dest.writeFloat(priceUsd);
        dest.writeFloat(retailPrice);
        dest.writeFloat(retailPriceUsd);
        dest.writeTypedArray(authors, flags);
        dest.writeInt(numberOfPages);
        dest.writeInt(yearPublished);
        dest.writeFloat(rating);
        dest.writeString(fileType);
        dest.writeString(readingTime);
        dest.writeString(bookFileUrl);
        dest.writeString(parentCategory);
        dest.writeString(childCategory);
        dest.writeTypedArray(subscriptions, flags);
        dest.writeDouble(preview_percentage);
        dest.writeString(audioBaseUrl);
        // writeParcelable records the concrete class name before the data, which is why the reader
        // calls readParcelable rather than a CREATOR directly.
        dest.writeParcelable(histogram, flags);
        dest.writeTypedArray(series, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
