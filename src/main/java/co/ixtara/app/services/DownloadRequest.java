/*
 * Carries what a download needs (title, file and book ids, source URL, local path, password,
 * header key and preview share) and passes between components as a Parcelable. It is built either
 * from a stored Book or from a store ResultBook. The URL, local path, password and header key can
 * be filled in later through setters. The private Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them.
 */
package co.ixtara.app.services;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.data.store.ResultBook;

public class DownloadRequest implements Parcelable {

    private final String mTitle;
    private final int mFileId;
    private final int mBookId;

    private String mBookUrl;
    private String mLocalFilePath;

    private String mPassword;
    private String mHeaderKey;

    private ResultBook mResultBook;
    private final boolean mIsSample;
    private Book mBook;
    /**
     * Preview percentage, set only from a ResultBook; a request built from a Book keeps 0.0.
     */
    private double mAccess;

    public void setPassword(String pwd) {
        mPassword = pwd;
    }

    /**
     * Takes the URL and password from the stored book; access stays 0.0 and the result book stays
     * null.
     */
    public DownloadRequest(Book book) {
        mTitle = book.getTitle();
        mFileId = book.getFileId();
        mBookUrl = book.getPath();
        mBookId = book.getBookId();
        mPassword = book.getPassword();
        mIsSample = false;
        mBook = book;
    }

    /**
     * A store result supplies no URL, so mBookUrl stays null until setBodyUrl fills it.
     */
    public DownloadRequest(ResultBook book) {
        mTitle = book.title;
        mFileId = book.bookFileId;
        mBookId = book.bookId;
        mPassword = null;
        mIsSample = false;
        mResultBook = book;
        mAccess = book.preview_percentage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBookUrl() {
        return mBookUrl;
    }

    public int getFileId() {
        return mFileId;
    }

    public int getBookId() {
        return mBookId;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getLocalFilePath() {
        return mLocalFilePath;
    }

    public void setLocalFilePath(String path) {
        mLocalFilePath = path;
    }

    public String getHeaderKey() {
        return mHeaderKey;
    }

    public ResultBook getResultBook() {
        return mResultBook;
    }

    public double getAccess() {
        return mAccess;
    }

    public Book getBook() {
        return mBook;
    }

    public static final Parcelable.Creator<DownloadRequest> CREATOR
            = new Parcelable.Creator<DownloadRequest>() {

        @Override
        public DownloadRequest createFromParcel(Parcel in) {
            return new DownloadRequest(in);
        }

        @Override
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };

    /**
     * Reads must follow the order and types of writeToParcel exactly, since reordering either side
     * shifts every later field. mBook is not in the parcel, so getBook returns null on a rebuilt
     * request.
     */
    private DownloadRequest(Parcel in) {
        mTitle = in.readString();
        mFileId = in.readInt();
        mBookUrl = in.readString();
        mBookId = in.readInt();
        // The sample flag travels as an int, 1 for true and 0 for false.
        mIsSample = in.readInt() != 0;

        mLocalFilePath = in.readString();
        mAccess = in.readDouble();
        mResultBook = in.readParcelable(ResultBook.class.getClassLoader());
        mPassword = in.readString();
        mHeaderKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mTitle);
        parcel.writeInt(mFileId);
        parcel.writeString(mBookUrl);
        parcel.writeInt(mBookId);
        parcel.writeInt(mIsSample ? 1 : 0);

        parcel.writeString(mLocalFilePath);
        parcel.writeDouble(mAccess);
        // Written with writeParcelable, so a null result book round-trips as null.
        parcel.writeParcelable(mResultBook, flags);
        parcel.writeString(mPassword);
        parcel.writeString(mHeaderKey);
    }

    public boolean isSample() {
        return mIsSample;
    }

    public void setBodyUrl(String bodyUrl) {
        mBookUrl = bodyUrl;
    }

    public void setHeader(String header) {
        mHeaderKey = header;
    }
}
