/*
 * Book holds one library or store entry: its book and file ids, metadata, prices and
 * subscriptions, plus the reader settings and reading position kept for it. It can be built from a
 * user-library server result, from a store result plus a local path, from a legacy record merged
 * with server data, from a Parcel, or from JSON. It is written out by getJsonObject and
 * writeToParcel, which the JSON and Parcel constructors read back, so each pair must stay in step
 * key by key and field by field. The constructors built from server results fill in reader
 * defaults: font size 18, line spacing 1, justified text, the default font, and a style that
 * follows the system night mode. compareTo orders books by last-opened time, while getRemaining
 * and isEPubFileExist work from the stored position, length and local file.
 */
package co.ixtara.app.database.data;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import co.ixtara.app.database.legacy.data.LegacyBook;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultBookSubscription;
import co.ixtara.app.util.Util;
import co.ixtara.reader.api.BookStorage;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderColors;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable lets a book pass between Android components, Comparable orders it by last-opened
 * time, and Result supplies the getJsonObject contract that this class overrides.
 */
public class Book implements Parcelable, Serializable, Comparable<Book>, Result {


    /**
     * This is public, static and mutable. Every constructor Base64-encodes its current contents
     * into password at construction, so a change reaches only books built afterwards. A book read
     * from a Parcel then replaces that default with the written password.
     */
    public static byte[] HEADER_KEY = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Parcelable factory; createFromParcel delegates to the protected Parcel constructor, which
     * reads fields in writeToParcel's order.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
    private String mCategory = "";
    /**
     * The 0.15 default survives in the ResultUserBook and legacy constructors, which never assign
     * it. The JSON constructor turns a missing key into NaN instead.
     */
    private double mPercentagePreview = 0.15;
    private String mChildCategory = "";
    private String mParentCategory = "";
    public String mSubTitle;
    public double rate;
    public float price;
    public float price_usd;
    public float retail_price;
    public float retail_price_usd;
    /**
     * The JSON constructor stores a single (-1, 0) placeholder here when the "subscriptions" key
     * is absent.
     */
    private ResultBookSubscription[] subscriptions;
    private int mBookId, mFileID;
    private String mTitle, mAuthor, mBookMd5, mBookFileType;
    /**
     * The legacy constructor stores mLastOpened and mLastModified as whole seconds. mPosition is
     * the local reading position, and mServerPosition is the last position known from the server.
     */
    private int mLength, mLastOpened, mLastModified, mServerPosition, mServerPositionDate;
    private String mPath, mCoverPath;
    private int mStyle, mFontType, mFontSize, mLineSpacing;
    private boolean isJustefide;
    private int mPosition;
    private int mScrollType;
    private boolean mPositionSentToServer;
    /**
     * The default is true, and the legacy constructor keeps it because it sets mLanguage directly
     * instead of calling setLanguage.
     */
    private boolean mRtl = true;
    private String mLanguage;
    private double mAccess;
    private int size;
    private long createdTimeStamp;
    private int mNumberOfPages;
    /**
     * This equals the int default of 0, so constructors that never assign mScrollType still end up
     * with horizontal scrolling.
     */
    private static final int HORIZONTAL_SCROLL = 0;
    String password;
    private String mAudioBaseUrl;
    private int mLatestFileId;

    /**
     * Only password is set here; every other field keeps its declared default, such as the 0.15
     * preview and mRtl true.
     */
    public Book() {
        password = Base64.encodeToString(HEADER_KEY, Base64.DEFAULT);
    }

    /**
     * Builds a library entry from a user-book server result. Its cover path comes from getUrl
     * rather than from the result.
     */
    public Book(Context context, ResultUserBook book, String getUrl) {
        password = Base64.encodeToString(HEADER_KEY, Base64.DEFAULT);
        mFileID = book.id;
        mBookId = book.bookId;
        mPath = book.bookFileUrl;
        this.mCoverPath = getUrl;
        mFontSize = 18;
        mLineSpacing = 1;
        mScrollType = HORIZONTAL_SCROLL;
        isJustefide = true;
        mFontType = Font.DEFAULT.ordinal();
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits, so only
        // UI_MODE_NIGHT_YES picks the DARK style ordinal; night-no and undefined both give LIGHT.
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            mStyle = ReaderColors.DARK.ordinal();
        else
            mStyle = ReaderColors.LIGHT.ordinal();
        mTitle = book.title;
        // authors must be non-null; an empty array gives an empty author, otherwise the first name
        // is kept.
        if (book.authors.length == 0)
            mAuthor = "";
        else
            mAuthor = book.authors[0];

        mCategory = book.category;
        mBookMd5 = book.bookFileMd5;
        mBookFileType = book.fileType;
        mLength = book.size;
        mLastOpened = 0;
        mLastModified = 0;
        mServerPosition = book.position;
        mServerPositionDate = book.position_date;
        mNumberOfPages = book.numberOfPages;
        // The position came from the server, so it is marked as already synced.
        mPositionSentToServer = true;
        // setLanguage also derives mRtl, which needs a non-null language.
        setLanguage(book.language);
        mAccess = book.access;
        createdTimeStamp = book.dateAdded;
        mChildCategory = book.child_category;
        mParentCategory = book.parent_category;
        mSubTitle = book.sub_title;
        rate = book.rate;
        price = book.price;
        price_usd = book.price_usd;
        retail_price = book.retail_price;
        retail_price_usd = book.retail_price_usd;
        subscriptions = book.subscriptions_available;
        size = book.size;
        mAudioBaseUrl = book.audioBaseUrl;
        mLatestFileId=book.latest_file_id;
    }

    /**
     * Builds a store entry for a file at path. It leaves mPosition, mLastOpened and mLatestFileId
     * at 0 and mPositionSentToServer false.
     */
    public Book(Context context, String path, ResultBook book) {
        mBookId = book.bookId;
        password = Base64.encodeToString(HEADER_KEY, Base64.DEFAULT);
        mPath = path;
        mFileID = book.bookFileId;
        // With null or empty authors, mAuthor stays null rather than "".
        if (book.authors != null && book.authors.length > 0)
            mAuthor = book.authors[0].name;
        mCoverPath = book.coverThumbUrl;
        mTitle = book.title;
        mSubTitle = book.subTitle;
        mBookFileType = book.fileType;
        mFontSize = 18;
        mLineSpacing = 1;
        isJustefide = true;
        mScrollType = HORIZONTAL_SCROLL;
        mFontType = Font.DEFAULT.ordinal();
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            mStyle = ReaderColors.DARK.ordinal();
        else
            mStyle = ReaderColors.LIGHT.ordinal();
        mLanguage = book.language;
        // Only "ar" counts as right-to-left here, compared case-insensitively, whereas setLanguage
        // accepts ar, fa and ur with exact case; language must be non-null.
        mRtl = book.language.equalsIgnoreCase("ar");
        mCategory = book.category;
        mLength = book.size;
        mChildCategory = book.childCategory;
        mParentCategory = book.parentCategory;
        rate = book.rating;
        price = book.price;
        price_usd = book.priceUsd;
        retail_price = book.retailPrice;
        retail_price_usd = book.retailPriceUsd;
        subscriptions = book.subscriptions;
        mPercentagePreview = book.preview_percentage;
        // Access is fixed at 0.15 for every store book, while the preview fraction comes from the
        // server.
        mAccess = 0.15;
        size = book.size;
        mAudioBaseUrl = book.audioBaseUrl;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Inserting, removing or
     * reordering a field on one side shifts every later read.
     */
    protected Book(Parcel in) {
        // This default is only a placeholder; the string written by writeToParcel replaces it near
        // the end.
        password = Base64.encodeToString(HEADER_KEY, Base64.DEFAULT);
        mFileID = in.readInt();
        mBookId = in.readInt();
        mTitle = in.readString();
        mAuthor = in.readString();
        mCategory = in.readString();
        mBookMd5 = in.readString();
        mBookFileType = in.readString();
        mLanguage = in.readString();
        mLength = in.readInt();
        mAccess = in.readDouble();
        size = in.readInt();
        mServerPosition = in.readInt();
        mServerPositionDate = in.readInt();
        mNumberOfPages = in.readInt();
        mPercentagePreview = in.readDouble();
        mChildCategory = in.readString();
        mParentCategory = in.readString();
        mSubTitle = in.readString();
        rate = in.readDouble();
        price = in.readFloat();
        price_usd = in.readFloat();
        retail_price = in.readFloat();
        retail_price_usd = in.readFloat();
        // This yields null when writeToParcel wrote a null subscriptions array.
        subscriptions = in.createTypedArray(ResultBookSubscription.CREATOR);
        mPath = in.readString();
        mCoverPath = in.readString();
        mFontSize = in.readInt();
        mLineSpacing = in.readInt();
        isJustefide = in.readByte() != 0;
        mScrollType = in.readInt();
        mStyle = in.readInt();
        mFontType = in.readInt();
        mLastOpened = in.readInt();
        mLastModified = in.readInt();
        mPosition = in.readInt();
        mPositionSentToServer = in.readByte() != 0;
        mRtl = in.readByte() != 0;
        createdTimeStamp = in.readLong();
        password = in.readString();
        mAudioBaseUrl = in.readString();
        mLatestFileId = in.readInt();
    }

    /**
     * Merges a legacy local record with server data: reader settings, path and local position come
     * from the legacy book, metadata from the server result.
     */
    public Book(LegacyBook book, ResultUserBook extendedBookData, String getUrl) {
        password = Base64.encodeToString(HEADER_KEY, Base64.DEFAULT);
        mFileID = extendedBookData.id;
        mBookId = extendedBookData.bookId;
        mPath = book.getPath();
        this.mCoverPath = getUrl;
        mFontSize = book.getFontSize();
        mLineSpacing = book.getLineSpacing();
        isJustefide = book.getIsJustified();
        mFontType = book.getFontType();
        mStyle = book.getStyle();
        mTitle = extendedBookData.title;
        if (extendedBookData.authors.length == 0)
            mAuthor = "";
        else
            mAuthor = extendedBookData.authors[0];

        mCategory = extendedBookData.category;
        mBookMd5 = extendedBookData.bookFileMd5;
        mBookFileType = extendedBookData.fileType;
        mLength = extendedBookData.size;
        mNumberOfPages = extendedBookData.numberOfPages;
        // Date.getTime gives milliseconds, so dividing by 1000 and casting stores seconds in an
        // int.
        mLastModified = (int) (book.getLastModified().getTime() / 1000);
        mLastOpened = (int) (book.getLastOpened().getTime() / 1000);
        mPosition = book.getPosition();
        mServerPosition = extendedBookData.position;
        mServerPositionDate = extendedBookData.position_date;
        // The position counts as synced only when the local position equals the server's; for
        // example, local 120 against server 100 leaves it false so it can be sent later.
        mPositionSentToServer = mPosition == extendedBookData.position;
        // The language is set directly, so mRtl keeps its field default of true rather than being
        // derived.
        mLanguage = "ar";
        mAccess = extendedBookData.access;
        mChildCategory = extendedBookData.child_category;
        mParentCategory = extendedBookData.parent_category;
        mSubTitle = extendedBookData.sub_title;
        rate = extendedBookData.rate;
        price = extendedBookData.price;
        price_usd = extendedBookData.price_usd;
        retail_price = extendedBookData.retail_price;
        retail_price_usd = extendedBookData.retail_price_usd;
        subscriptions = extendedBookData.subscriptions_available;
        size = extendedBookData.size;
        mLatestFileId=extendedBookData.latest_file_id;
    }

    /**
     * Rebuilds a book from the keys getJsonObject writes. A missing key gives 0 from optInt, ""
     * from optString and NaN from optDouble, so absent access, preview, rate and price values
     * become NaN rather than 0.
     */
    public Book(JSONObject json) {
        password = Base64.encodeToString(HEADER_KEY, Base64.DEFAULT);
        mFileID = json.optInt("mId");
        mBookId = json.optInt("mBookId");
        mTitle = json.optString("mTitle");
        mAuthor = json.optString("mAuthor");
        mCategory = json.optString("mCategory");
        mBookMd5 = json.optString("mBookMd5");
        mBookFileType = json.optString("mBookFileType");
        mLanguage = json.optString("mLanguage");
        mLength = json.optInt("mLength");
        mAccess = json.optDouble("mAccess");
        mServerPosition = json.optInt("mServerPosition");
        mServerPositionDate = json.optInt("mServerPositionDate");
        mNumberOfPages = json.optInt("mNumberOfPages");
        mPercentagePreview = json.optDouble("mPercentagePreview");
        mChildCategory = json.optString("mChildCategory");
        mParentCategory = json.optString("mParentCategory");
        mSubTitle = json.optString("mSubTitle");
        rate = json.optDouble("rate");
        price = (float) json.optDouble("price");
        price_usd = (float) json.optDouble("price_usd");
        retail_price = (float) json.optDouble("retail_price");
        retail_price_usd = (float) json.optDouble("retail_price_usd");
        // getJsonObject always writes this key as an array, so the placeholder branch runs only
        // for JSON missing the key. An empty array gives an empty result, not the placeholder.
        JSONArray chartValueLabels = json.optJSONArray("subscriptions");
        if (chartValueLabels != null)
            subscriptions = createSubscriptions(chartValueLabels);
        else
            subscriptions = new ResultBookSubscription[]{new ResultBookSubscription(-1, 0)};
        // The scroll type and password are not read, because getJsonObject never writes them. The
        // scroll type stays 0 and the password keeps its default.
        mPath = json.optString("mPath");
        mCoverPath = json.optString("mCoverPath");
        mFontSize = json.optInt("mFontSize");
        mLineSpacing = json.optInt("mLineSpacing");
        // Flags are read as JSON booleans; a missing flag counts as false.
        isJustefide = json.optBoolean("isJustefide");
        mStyle = json.optInt("mStyle");
        mFontType = json.optInt("mFontType");
        mLastOpened = json.optInt("mLastOpened");
        mLastModified = json.optInt("mLastModified");
        mPosition = json.optInt("mPosition");
        mPositionSentToServer = json.optBoolean("mPositionSentToServer");
        mRtl = json.optBoolean("mRtl");
        // optLong returns 0 for a missing key, so absent timestamps read as 0.
        createdTimeStamp = json.optLong("createdTimeStamp");
        size = json.optInt("size");
        mAudioBaseUrl = json.optString("audio_base_url");
        mLatestFileId = json.optInt("latest_file_id");
    }

    /**
     * Maps each array slot to a subscription, keeping the array length. A slot that is not a JSON
     * object becomes the (-1, 0) placeholder; for example, [obj, 5] gives [parsed, placeholder].
     */
    private ResultBookSubscription[] createSubscriptions(JSONArray chartValueLabels) {
        ResultBookSubscription[] subscriptions = new ResultBookSubscription[chartValueLabels.length()];
        for (int i = 0; i < subscriptions.length; i++) {
            JSONObject object = chartValueLabels.optJSONObject(i);
            if (object != null)
                subscriptions[i] = new ResultBookSubscription(object);
            else
                subscriptions[i] = new ResultBookSubscription(-1, 0);
        }
        return subscriptions;
    }

    public int getFileId() {
        return mFileID;
    }

    public void setFileId(int mId) {
        this.mFileID = mId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    public void setCoverPath(String coverPath) {
        this.mCoverPath = coverPath;
    }


    public int getStyle() {
        return mStyle;
    }

    public void setStyle(int style) {
        this.mStyle = style;
    }

    public int getFontType() {
        return mFontType;
    }

    public void setFontType(int fontType) {
        this.mFontType = fontType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }


    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int fontSize) {
        this.mFontSize = fontSize;
    }


    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public String getBookMd5() {
        return mBookMd5;
    }

    public void setBookMd5(String bookMd5) {
        this.mBookMd5 = bookMd5;
    }

    public int getLastOpened() {
        return mLastOpened;
    }

    public void setLastOpened(int lastOpened) {
        this.mLastOpened = lastOpened;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        this.mLength = length;
    }

    public int getLastModified() {
        return mLastModified;
    }

    public void setLastModified(int lastModified) {
        this.mLastModified = lastModified;
    }

    public String getBookFileType() {
        return mBookFileType;
    }

    public void setBookFileType(String bookFileType) {
        this.mBookFileType = bookFileType;
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int bookId) {
        this.mBookId = bookId;
    }

    public int getServerPosition() {
        return mServerPosition;
    }

    public void setServerPosition(int serverPosition) {
        this.mServerPosition = serverPosition;
    }

    public int getServerPositionDate() {
        return mServerPositionDate;
    }

    public void setServerPositionDate(int serverPositionDate) {
        this.mServerPositionDate = serverPositionDate;
    }

    /**
     * Asks BookStorage by mBookId, not by file id.
     */
    public boolean isLocal(Context context) {
        return BookStorage.isBookLocal(context, mBookId);
    }

    public boolean isPositionSentToServer() {
        return mPositionSentToServer;
    }

    public void setPositionSentToServer(boolean positionSentToServer) {
        this.mPositionSentToServer = positionSentToServer;
    }

    public double getAccess() {
        return mAccess;
    }

    public void setAccess(double access) {
        this.mAccess = access;
    }

    public long getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(long createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    public ResultBookSubscription[] getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(ResultBookSubscription[] bookSubscriptions) {
        // An empty array is ignored and the previous subscriptions are kept; the array must be
        // non-null because its length is read.
        if (bookSubscriptions.length == 0) return;

        this.subscriptions = bookSubscriptions;
    }

    public String getChildCategory() {
        return mChildCategory;
    }

    public void setChildCategory(String childCategory) {
        this.mChildCategory = childCategory;
    }

    public String getParentCategory() {
        return mParentCategory;
    }

    public void setParentCategory(String parentCategory) {
        this.mParentCategory = parentCategory;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle) {
        this.mSubTitle = subTitle;
    }


    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }


    /**
     * The price getters widen their float fields to double; setters take float, so precision is
     * limited to float.
     */
    public double getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public double getPrice_usd() {
        return price_usd;
    }

    public void setPrice_usd(float price_usd) {
        this.price_usd = price_usd;
    }

    public double getRetail_price() {
        return retail_price;
    }

    public void setRetail_price(float retail_price) {
        this.retail_price = retail_price;
    }

    public double getRetail_price_usd() {
        return retail_price_usd;
    }

    public void setRetail_price_usd(float retail_price_usd) {
        this.retail_price_usd = retail_price_usd;
    }


    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setAudioBaseUrl(String audioBaseUrl) {
        this.mAudioBaseUrl = audioBaseUrl;
    }

    /**
     * Sorts never-opened books (mLastOpened 0) before opened ones, and opened ones by most recent
     * first. Two never-opened books compare equal.
     */
    @Override
    public int compareTo(Book o) {
        if (mLastOpened == 0) {
            if (o.mLastOpened == 0)
                return 0;
            else
                return -1;
        }
        if (o.mLastOpened == 0)
            return 1;
        // For example, this book at 100 against another at 200 gives 200 - 100 = 100, so the newer
        // book sorts first.
        return o.mLastOpened - mLastOpened;
    }

    public boolean isRtl() {
        return mRtl;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public double getPercentagePreview() {
        return mPercentagePreview;
    }

    public int getLineSpacing() {
        // Only 0, 1 and 2 are valid; anything else falls back to 1
        if (mLineSpacing == 0
                || mLineSpacing == 1
                || mLineSpacing == 2)
            return mLineSpacing;
        return 1;
    }

    public void setLineSpacing(int lineSpacing) {
        this.mLineSpacing = lineSpacing;
    }

    public boolean isJustefide() {
        return isJustefide;
    }

    public void setJustefide(boolean justefide) {
        isJustefide = justefide;
    }


    /**
     * Sets mRtl to true only for exactly "ar", "fa" or "ur", case-sensitive. language must be
     * non-null because equals is called on it.
     */
    public void setLanguage(String language) {
        this.mLanguage = language;
        this.mRtl = language.equals("ar") || language.equals("fa") || language.equals("ur");
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * Returns this so the call can be chained.
     */
    public Book setNumberOfPages(int numberOfPages) {
        this.mNumberOfPages = numberOfPages;
        return this;
    }

    public int getLatestFileId() {
        return mLatestFileId;
    }

    public void setLatestFileId(int mLatestFileId) {
        this.mLatestFileId = mLatestFileId;
    }

    /**
     * Computes how much is left from the reading fraction mPosition / mLength. Audio ("mp3")
     * results are in length units, and other books in pages.
     */
    public int getRemaining() {
        boolean isAudio = "mp3".equals(mBookFileType);
        int retValue = 0;
        try {
            // For example, position 250 of length 1000 with 200 pages gives 0.25 and 200 - 50 =
            // 150 pages. With length and position both 0, float division gives NaN, the int cast
            // gives 0, and the full page count is returned.
            float percent = (mPosition) / (float) mLength;
            if (isAudio)
                retValue = mLength - (int) (mLength * percent);
            else
                retValue = mNumberOfPages - (int) (mNumberOfPages * percent);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return retValue;

    }

    /**
     * Looks for "<mFileID>.ixtara" first, then "<mBookId>.ixtara", in the app folder. When one
     * exists, mPath is changed to point at it.
     */
    public boolean isEPubFileExist(Context context) {
        String path = Util.getIxtaraFolderPath(context) + "/" + mFileID + ".ixtara";
        File file = new File(path);
        if (file.exists()) {
            // Keeping this path means later getPath, getJsonObject and writeToParcel calls carry
            // the found local file.
            this.mPath = path;
            return true;
        } else {
            path = Util.getIxtaraFolderPath(context) + "/" + mBookId + ".ixtara";
            file = new File(path);
            if (file.exists()) {
                this.mPath = path;
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the keys the JSON constructor reads, except the scroll type and password. For null
     * strings, org.json's put drops the key, so they come back as "" through optString.
     */
    @Override
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // The file id is stored under "mId", which the JSON constructor maps back to mFileID.
            json.put("mId", mFileID);
            json.put("mBookId", mBookId);
            json.put("mTitle", mTitle);
            json.put("mAuthor", mAuthor);
            json.put("mCategory", mCategory);
            json.put("mBookMd5", mBookMd5);
            json.put("mBookFileType", mBookFileType);
            json.put("mLanguage", mLanguage);
            json.put("mLength", mLength);
            json.put("mAccess", mAccess);
            json.put("mServerPosition", mServerPosition);
            json.put("mServerPositionDate", mServerPositionDate);
            json.put("mNumberOfPages", mNumberOfPages);
            json.put("mPercentagePreview", mPercentagePreview);
            json.put("mChildCategory", mChildCategory);
            json.put("mParentCategory", mParentCategory);
            json.put("mSubTitle", mSubTitle);
            json.put("rate", rate);
            json.put("price", price);
            json.put("price_usd", price_usd);
            json.put("retail_price", retail_price);
            json.put("retail_price_usd", retail_price_usd);
            // A null subscriptions field is written as an empty array, not omitted.
            JSONArray chartValueLabels = new JSONArray();
            if (subscriptions != null) {
                for (ResultBookSubscription subscripton : subscriptions) {
                    chartValueLabels.put(subscripton.getJsonObject());
                }
            }
            json.put("subscriptions", chartValueLabels);
            json.put("mPath", mPath);
            json.put("mCoverPath", mCoverPath);
            json.put("mFontSize", mFontSize);
            json.put("mLineSpacing", mLineSpacing);
            json.put("mStyle", mStyle);
            json.put("mFontType", mFontType);
            json.put("mLastOpened", mLastOpened);
            json.put("mLastModified", mLastModified);
            json.put("mPosition", mPosition);
            json.put("mPositionSentToServer", mPositionSentToServer);
            json.put("mRtl", mRtl);
            json.put("isJustefide", isJustefide);
            json.put("createdTimeStamp", createdTimeStamp);
            json.put("size", size);
            json.put("audio_base_url", mAudioBaseUrl);
            json.put("latest_file_id", mLatestFileId);


        } catch (JSONException e) {
            // On a JSONException the object built so far is returned, so keys after the failing
            // put are missing.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds a fresh JSON object on each call, so the text reflects the current field values.
     */
    @Override
    public String toString() {
        return getJsonObject().toString();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the Parcel layout the protected constructor reads. Booleans go in
     * as single bytes of 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFileID);
        dest.writeInt(mBookId);
        dest.writeString(mTitle);
        dest.writeString(mAuthor);
        dest.writeString(mCategory);
        dest.writeString(mBookMd5);
        dest.writeString(mBookFileType);
        dest.writeString(mLanguage);
        dest.writeInt(mLength);
        dest.writeDouble(mAccess);
        dest.writeInt(size);
        dest.writeInt(mServerPosition);
        dest.writeInt(mServerPositionDate);
        dest.writeInt(mNumberOfPages);
        dest.writeDouble(mPercentagePreview);
        dest.writeString(mChildCategory);
        dest.writeString(mParentCategory);
        dest.writeString(mSubTitle);
        dest.writeDouble(rate);
        dest.writeFloat(price);
        dest.writeFloat(price_usd);
        dest.writeFloat(retail_price);
        dest.writeFloat(retail_price_usd);
        // A null array is written so that createTypedArray returns null on the reading side.
        dest.writeTypedArray(subscriptions, flags);
        dest.writeString(mPath);
        dest.writeString(mCoverPath);
        dest.writeInt(mFontSize);
        dest.writeInt(mLineSpacing);
        dest.writeByte((byte) (isJustefide ? 1 : 0));
        dest.writeInt(mScrollType);
        dest.writeInt(mStyle);
        dest.writeInt(mFontType);
        dest.writeInt(mLastOpened);
        dest.writeInt(mLastModified);
        dest.writeInt(mPosition);
        dest.writeByte((byte) (mPositionSentToServer ? 1 : 0));
        dest.writeByte((byte) (mRtl ? 1 : 0));
        dest.writeLong(createdTimeStamp);
        // The password is written, unlike in getJsonObject, so a parcelled copy keeps a changed
        // password.
        dest.writeString(password);
        dest.writeString(mAudioBaseUrl);
        dest.writeInt(mLatestFileId);

    }
}
