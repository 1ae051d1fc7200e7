/*
 * Routes a request to open a book to buying, a sample download, a full download or the reader,
 * depending on how the book relates to the user. openBook stores the store record and the user's
 * own record in the singleton's fields. getBookToUserStatus, checkBookFile, downloadNewVersion,
 * openDownloadedBook and downloadFullBook(Context) read those fields, so openBook must run before
 * them. Full downloads ask BooksServer for body and header URLs on a background task, then start
 * DownloadService. Each started download posts EventBus events to the UI and is logged to Firebase
 * Analytics as book_download.
 */
package co.ixtara.app.helpers;

import android.content.Context;
import android.os.Bundle;

import co.ixtara.app.R;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.events.BuyBookEvent;
import co.ixtara.app.events.ShowDownloadButtonEvent;
import co.ixtara.app.events.ShowDownloadProgressEvent;
import co.ixtara.app.fragments.helpers.ReaderOpener;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.books.ResultBookDownload;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.Storage;
import co.ixtara.app.util.Util;
import co.ixtara.reader.api.BookInfo;
import co.ixtara.reader.api.BookStorage;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;

import static co.ixtara.app.helpers.BigQueryCustomEvents.ARG_BOOK_FILE_TYPE;
import static co.ixtara.app.helpers.BigQueryCustomEvents.ARG_BOOK_ID;
import static co.ixtara.app.helpers.BigQueryCustomEvents.ARG_BOOK_NAME;
import static co.ixtara.app.helpers.BigQueryCustomEvents.ARG_BOOK_PRICE;
import static co.ixtara.app.helpers.BigQueryCustomEvents.ARG_BOOK_STATUS;
import static co.ixtara.app.helpers.BigQueryCustomEvents.ARG_CATEGORY_ID;
import static co.ixtara.app.helpers.BigQueryCustomEvents.ARG_USER_ID;
import static co.ixtara.app.helpers.BigQueryCustomEvents.BOOK_DOWNLOAD;

public class OpenBookManager {

    //Book's status according to the user subscription
    public static final int NOT_IN_USER_BOOKS = 0;
    public static final int SAVED = 1;
    public static final int OWNED = 2;
    public static final int DOWNLOADED = 3;
    public static final int AVAILABLE_SUBSCRIPTION = 4;

    /**
     * Shared state for the current request. mBook is the store listing and mCurrentUserBook the
     * user's copy; either may be null, depending on what openBook received.
     */
    private static OpenBookManager sInstance;
    private ResultBook mBook;
    private Book mCurrentUserBook;

    private OpenBookManager() {
    }

    public static OpenBookManager getsInstance() {
        if (sInstance == null) {
            sInstance = new OpenBookManager();
        }
        return sInstance;
    }

    public void openBook(Context context, ResultBook resultBook, Book customUserBook) {
        mBook = resultBook;
        mCurrentUserBook = customUserBook;
        if (customUserBook != null) {
            // The free-space check runs only when a user book is given, and a book judged too
            // large stops the whole request after the toast.
            if (checkDeviceStorage(customUserBook.getSize())) {
                Util.showToast(context, context.getString(R.string.dialog_no_internal_space_title));
                return;
            }
        }
        switch (getBookToUserStatus(context)) {
            case NOT_IN_USER_BOOKS:
                if (resultBook != null) {
                    // A free store book that is not in the user's books posts BuyBookEvent instead
                    // of downloading. A priced one gets its sample downloaded.
                    if (resultBook.price == 0.0) {
                        buyBook();
                    } else {
                        openSample(context, resultBook);
                    }
                }
                break;
            case SAVED:
                if (customUserBook != null) {
                    openSample(context, customUserBook);
                }
                break;
            case OWNED:
                downloadFullBook(context);
                break;
            case DOWNLOADED:
                openDownloadedBook(context);
                break;
        }
    }

    /**
     * True when the user has full access (access 1.0 or a matching subscription) but the local
     * file is a sample. openDownloadedBook then replaces that file with the full version. False
     * when the user lacks access or the file is not a sample.
     */
    public boolean checkBookFile(Context context) {
        if (mCurrentUserBook.getAccess() != 1.0)
            if (!BookAvailabilityHelper.getsInstance(context).isBookAvailable(mCurrentUserBook)) {
                return false;
            }
        return isSample(context);

    }

    /**
     * Only a local book is inspected, and its BookInfo is expected to exist for that id.
     */
    private boolean isSample(Context context) {
        if (mCurrentUserBook.isLocal(context)) {
            BookInfo bookInfo = BookStorage.getBookInfo(context, mCurrentUserBook.getBookId());
            return bookInfo.isSample();
        }
        return false;
    }

    /**
     * Re-downloads the current user book under its own file id, which gives a sample already on
     * disk its full body.
     */
    public void downloadNewVersion(Context context) {
        DownloadRequest request = new DownloadRequest(mCurrentUserBook);
        downloadFullBook(context, mCurrentUserBook.getFileId(), request);
    }

    /**
     * Integer division truncates the byte size to whole mebibytes: 5,500,000 / 1,048,576 = 5. The
     * method returns true, meaning not enough room, when that number is at least
     * Storage.getInternalFreeSpace().
     */
    public boolean checkDeviceStorage(int bookSize) {
        int mBookSize = bookSize / (1024 * 1024);
        return mBookSize >= Storage.getInternalFreeSpace();
    }

    /**
     * With no user book, a subscription match on the store book gives OWNED and anything else
     * gives NOT_IN_USER_BOOKS. With a user book, a local file gives DOWNLOADED. Otherwise access
     * below 1.0 gives OWNED with a subscription and SAVED without one, and full access gives
     * OWNED.
     */
    public int getBookToUserStatus(Context context) {
        if (mCurrentUserBook == null) {
            if (BookAvailabilityHelper.getsInstance(context).isBookAvailable(mBook)) {
                return OWNED;
            } else
                return NOT_IN_USER_BOOKS;
        }

        if (BookStorage.isBookLocal(context, mCurrentUserBook.getBookId())) {
            return DOWNLOADED;
        } else {
            if (mCurrentUserBook.getAccess() < 1.0) {
                if (BookAvailabilityHelper.getsInstance(context).isBookAvailable(mCurrentUserBook)) {
                    return OWNED;
                } else {
                    return SAVED;
                }
            } else {
                return OWNED;
            }
        }
    }

    /**
     * The sample body URL comes straight from the store record, so no server request is made and
     * no header is set.
     */
    public void openSample(Context context, ResultBook resultBook) {
        String sampleBody = resultBook.bookFileUrl;
        DownloadRequest request = new DownloadRequest(resultBook);
        request.setBodyUrl(sampleBody);
        DownloadService.startDownload(context, request);
        showDownloadProgress();
        logDownloadEvent(context, resultBook, "sample");
    }

    /**
     * The user book's path is used as the sample body URL.
     */
    public void openSample(Context context, Book book) {
        String sample = book.getPath();
        DownloadRequest request = new DownloadRequest(book);
        request.setBodyUrl(sample);
        DownloadService.startDownload(context, request);
        showDownloadProgress();
        logDownloadEvent(context, book, "sample");
    }

    public void openDownloadedBook(Context context) {
        if (checkBookFile(context)) {
            downloadNewVersion(context);
        } else {
            new ReaderOpener(context).openBook(mCurrentUserBook);
        }
    }

    /**
     * The store record is preferred when present. Otherwise the user book's file id and data feed
     * the request.
     */
    public void downloadFullBook(Context context) {
        if (mBook != null) {
            int fileId = mBook.bookFileId;
            DownloadRequest request = new DownloadRequest(mBook);
            downloadFullBook(context, fileId, request);
        } else {
            int fileId = mCurrentUserBook.getFileId();
            DownloadRequest request = new DownloadRequest(mCurrentUserBook);
            downloadFullBook(context, fileId, request);
        }
    }

    public void downloadFullBook(Context context, int fileId, DownloadRequest request) {
        TaskRunner taskRunner = new TaskRunner();
        // The server call runs in the background. Each failure below shows a toast and posts
        // ShowDownloadButtonEvent so the UI can offer the download again.
        taskRunner.executeAsync(() -> BooksServer.getInstance(context).downloadBook(fileId), bookDownloadResponse -> {
            if (bookDownloadResponse == null) {
                Util.showToast(context, context.getResources().getString(R.string.error));
                showDownloadButton();
                return;
            }
            // Status code 10 is reported with the book-not-found message rather than the generic
            // error.
            if (bookDownloadResponse.getStatus().getCode() == 10) {
                Util.showToast(context, context.getResources().getString(R.string.book_not_found_error));
                showDownloadButton();
                return;
            }
            if (bookDownloadResponse.getResults().isEmpty()) {
                Util.showToast(context, context.getResources().getString(R.string.error));
                showDownloadButton();
                return;
            }
            // Only the first result is used, and its body and header URLs complete the request
            // before DownloadService starts.
            ResultBookDownload downloadData = (ResultBookDownload) bookDownloadResponse.getResults().get(0);
            String bookBody = downloadData.getBody();
            String bookHeader = downloadData.getHeader();

            request.setBodyUrl(bookBody);
            request.setHeader(bookHeader);
            DownloadService.startDownload(context, request);
            showDownloadProgress();
            // The log uses the store record when the request has one, otherwise the user book,
            // always with status "owned".
            if (request.getResultBook() != null) {
                logDownloadEvent(context, request.getResultBook(), "owned");
            } else if (request.getBook() != null) {
                logDownloadEvent(context, request.getBook(), "owned");
            }
        });
    }

    /**
     * Send information to firebase
     *
     * @param context    {@link Context}
     * @param resultBook {@link ResultBook}
     * @param status     download status, e.g. sample or owned
     */
    private void logDownloadEvent(Context context, ResultBook resultBook, String status) {
        if (resultBook == null)
            return;
        String userId = LoginSharedPreferences.getInstance(context).getUserId();
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle payload = new Bundle();
        payload.putString(ARG_USER_ID, userId);
        payload.putString(ARG_BOOK_ID, String.valueOf(resultBook.bookId));
        payload.putString(ARG_BOOK_NAME, resultBook.title);
        payload.putString(ARG_CATEGORY_ID, String.valueOf(resultBook.categoryId));
        payload.putString(ARG_BOOK_FILE_TYPE, resultBook.fileType);
        payload.putString(ARG_BOOK_PRICE, String.valueOf(resultBook.price));
        payload.putString(ARG_BOOK_STATUS, status);
        mFirebaseAnalytics.logEvent(BOOK_DOWNLOAD, payload);
    }

    /**
     * Mirrors the ResultBook overload, but sends category_id as "0" because the Book fields used
     * here include no category.
     */
    private void logDownloadEvent(Context context, Book book, String status) {
        if (book == null)
            return;
        String userId = LoginSharedPreferences.getInstance(context).getUserId();
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle payload = new Bundle();
        payload.putString(ARG_USER_ID, userId);
        payload.putString(ARG_BOOK_ID, String.valueOf(book.getBookId()));
        payload.putString(ARG_BOOK_NAME, book.getTitle());
        payload.putString(ARG_CATEGORY_ID, String.valueOf(0));
        payload.putString(ARG_BOOK_FILE_TYPE, book.getBookFileType());
        payload.putString(ARG_BOOK_PRICE, String.valueOf(book.price));
        payload.putString(ARG_BOOK_STATUS, status);
        mFirebaseAnalytics.logEvent(BOOK_DOWNLOAD, payload);
    }

    /**
     * Post an event to show the book download progress
     */
    private void showDownloadProgress() {
        EventBus.getDefault().post(new ShowDownloadProgressEvent());
    }

    /**
     * Post an event to show the download button
     */
    private void showDownloadButton() {
        EventBus.getDefault().post(new ShowDownloadButtonEvent());
    }

    /**
     * Post an event to buy the book
     */
    private void buyBook() {
        EventBus.getDefault().post(new BuyBookEvent());
    }
}
