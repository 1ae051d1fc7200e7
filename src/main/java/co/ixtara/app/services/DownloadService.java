/*
 * Downloads book files in the background and tells the rest of the app how each download goes.
 * startDownload and stopDownload send intents that onHandleIntent handles one at a time on the
 * service's worker thread. A download is only enqueued there; the OkHttp callback then writes the
 * response to a file, saves the book, updates its database row and publishes the result. An
 * interceptor wraps every response body so that reads report progress through EventBus and local
 * broadcasts. The static mIsDownloading is one flag for all books: the write loop checks it per
 * chunk, and isDownloadingBook combines it with the ids in mBookIds.
 */
package co.ixtara.app.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.collection.SparseArrayCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.ixtara.app.ReaderLauncherActivity;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.events.DownloadCompletedEvent;
import co.ixtara.app.events.DownloadProgressEvent;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.server.BaseServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.Util;
import co.ixtara.reader.api.BookInfo;
import co.ixtara.reader.api.BookStorage;
import co.ixtara.reader.api.SaveBookManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;

import reading.StatusBarUtils;

public class DownloadService extends IntentService {
    /**
     * Local broadcasts use these actions and extras: progress intents hold the percentage and the
     * request, and result intents hold the request and a success flag.
     */
    public static final String BROADCAST_DOWNLOAD_PROGRESS = "co.ixtara.app.download.broadcast.DOWNLOAD_PROGRESS";
    public static final String BROADCAST_DOWNLOAD_RESULT = "co.ixtara.app.download.broadcast.DOWNLOAD_RESULT";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "co.ixtara.app.download.extra.DOWNLOAD_PROGRESS";
    public static final String EXTRA_DOWNLOAD_REQUEST = "co.ixtara.app.download.extra.DOWNLOAD_REQUEST";
    public static final String EXTRA_BOOK_ID = "co.ixtara.app.download.extra.EXTRA_BOOK_ID";
    public static final String EXTRA_RESULT_SUCCESS = "co.ixtara.app.download.extra.RESULT_SUCCESS";

    private static final String TAG = "DownloadService";
    /**
     * Progress callbacks are sent only while this is false; it is volatile because OkHttp threads
     * read it inside ProgressResponseBody.
     */
    private static volatile boolean halt = false;
    /**
     * Set true by startDownload and by each handled download intent, set false by stopDownload and
     * by a handled stop intent, and read by OkHttp callback threads between chunks.
     */
    private static boolean mIsDownloading = false;

    private static final String ACTION_DOWNLOAD = "co.ixtara.app.download.action.DOWNLOAD";
    private static final String ACTION_STOP = "co.ixtara.app.download.action.STOP";
    private static final String ACTION_STOP_DOWNLOAD = "co.ixtara.app.download.action.STOP_DOWNLOAD";
    /**
     * The one notification id that stop handling and onDestroy cancel.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Every handled intent appends its id here, stop intents included. A download's result removes
     * its book's id; after a stop isDownloadingBook depends on mIsDownloading turning false.
     */
    private static final List<Integer> mBookIds = Collections.synchronizedList(new ArrayList<>());
    SparseArrayCompat<NotificationCompat.Builder> mNotificationBuilders = new SparseArrayCompat<>();

    /**
     * Built in onCreate; every call made through it has its body wrapped for progress reporting.
     */
    private OkHttpClient mClient;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Exceptions from building or starting the intent are swallowed, so a failed start reports
     * nothing to the caller.
     */
    public static void startDownload(Context context, DownloadRequest downloadRequest) {
        halt = false;
        try {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(ACTION_DOWNLOAD);
            intent.putExtra(EXTRA_DOWNLOAD_REQUEST, downloadRequest);
            // The book id also goes in as its own extra so that onHandleIntent records it the same
            // way for download and stop intents.
            intent.putExtra(EXTRA_BOOK_ID, downloadRequest.getBookId());
            mIsDownloading = true;
            context.startService(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the flag on the calling thread right after sending, so a running write loop stops at
     * its next chunk even before the stop intent reaches the worker thread and cancels the book's
     * calls.
     */
    public static void stopDownload(Context context, int bookId) {
        halt = false;
        try {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(ACTION_STOP);
            intent.putExtra(EXTRA_BOOK_ID, bookId);
            context.startService(intent);
            mIsDownloading = false;
        } catch (Exception ex) {
        }
    }

    /**
     * For example, after startDownload for book 7 has been handled and before its result is
     * published, this returns true for 7 and false for 8.
     */
    public static boolean isDownloadingBook(int bookId) {
        return mIsDownloading && mBookIds.contains(bookId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Ids are recorded for every action, and a missing extra records 0.
            mBookIds.add(intent.getIntExtra(EXTRA_BOOK_ID, 0));
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                final DownloadRequest downloadRequest = intent.getParcelableExtra(EXTRA_DOWNLOAD_REQUEST);
                int bookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);
                // handleDownload only enqueues the call, so this returns at once and the worker
                // thread can take the next intent while bytes arrive on OkHttp's threads.
                handleDownload(downloadRequest, bookId);
                mIsDownloading = true;
            } else if (ACTION_STOP.equals(action)) {
                int bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
                if (mClient != null) {
                    mIsDownloading = false;
                    // Queued and running calls are both checked because the book's call may not
                    // have started yet; a cancelled call ends in onFailure or in an IOException
                    // inside onResponse, and either publishes a false result.
                    cancelCallWithBookId(bookId, mClient.dispatcher().queuedCalls());
                    cancelCallWithBookId(bookId, mClient.dispatcher().runningCalls());
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                }
            } else if (ACTION_STOP_DOWNLOAD.equals(action)) {
                int bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
                // Re-sent as a stop intent, so the cancel work runs on a later pass through
                // onHandleIntent.
                stopDownload(getApplicationContext(), bookId);
            }
        }
    }

    /**
     * Matches calls by the DownloadRequest that handleDownload sets as the request tag; calls with
     * another tag or no tag are left alone.
     */
    private void cancelCallWithBookId(int bookId, List<Call> calls) {
        for (Call call : calls) {
            if (call.request().tag() != null &&
                    call.request().tag() instanceof DownloadRequest &&
                    Objects.requireNonNull(((DownloadRequest) call.request().tag())).getBookId() == bookId) {
                call.cancel();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Turns byte counts into a whole percentage: 512 of 2048 bytes gives 25.0, sent as 25. An
        // unknown length of -1 makes the value negative.
        final ProgressListener progressListener = (bytesRead, contentLength, done, downloadRequest, bookId) -> {
            float percentage = ((float) bytesRead / contentLength * 100.F);
            publishProgress((int) percentage, downloadRequest);
        };

        // Wrap every network response body so that reading it reports download progress
        mClient = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            // The tag is the DownloadRequest attached in handleDownload, so each progress event
            // names its book.
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(),
                            progressListener, (DownloadRequest) chain.request().tag()))
                    .build();
        }).build();
    }

    private void handleDownload(final DownloadRequest downloadRequest, final int bookId) {
        // A URL that is null or not https is not fetched; publishDownloadResult runs its success
        // path at once, using whatever local path and result book the request already holds.
        if (downloadRequest.getBookUrl() == null || !downloadRequest.getBookUrl().startsWith("https://")) {
            publishDownloadResult(downloadRequest, bookId, true);
            return;
        }

        // The tag is read back by both the interceptor and cancelCallWithBookId.
        Request request1 = new Request.Builder().url(BaseServer.resolve(downloadRequest.getBookUrl())).tag(downloadRequest).build();
        mClient.newCall(request1).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                publishDownloadResult(downloadRequest, bookId, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs on an OkHttp thread, not the service's worker thread; any exception below
                // ends in a false result.
                try {
                    if (!response.isSuccessful()) {
                        publishDownloadResult(downloadRequest, bookId, false);
                        return;
                    }
                    // A missing body returns without publishing any result.
                    if (response.body() == null) return;
                    InputStream inputStream = Objects.requireNonNull(response.body()).byteStream();
                    // For example, book 42 is written to 42.ixtara in the app's ixtara folder,
                    // overwriting any earlier file with that name.
                    String filePath = Util.getIxtaraFolderPath(getBaseContext()) + "/" + downloadRequest.getBookId() + ".ixtara";
                    //save file
                    OutputStream outputStream = new FileOutputStream(filePath);
                    int bufferLength;
                    byte[] bytes = new byte[8128];
                    // Each read pulls bytes through ProgressResponseBody, so progress is published
                    // while the file is written.
                    while ((bufferLength = inputStream.read(bytes)) != -1) {
                        // Checked once per chunk. Stopping leaves a partial file, which is not
                        // saved, and the result is false.
                        if (!mIsDownloading) {
                            break;
                        }
                        outputStream.write(bytes, 0, bufferLength);
                    }
                    outputStream.close();
                    Objects.requireNonNull(response.body()).close();
                    // A stopped download leaves the stored book as it was.
                    if (!mIsDownloading) {
                        publishDownloadResult(downloadRequest, bookId, false);
                        return;
                    }
                    String key = "";
                    // Only a URL ending in .body passes the request's header key to the save step;
                    // any other URL passes an empty key.
                    if (downloadRequest.getBookUrl().endsWith(".body")) {
                        key = downloadRequest.getHeaderKey();
                    }
                    String userToken = LoginSharedPreferences.getInstance(getApplicationContext()).getUserAccessToken();
                    // The book is stored from the downloaded file together with the user's access
                    // token, and a false return ends with a failed result.
                    boolean saved = SaveBookManager.save(getApplicationContext(), downloadRequest.getBookId(), filePath, key, userToken);
                    if (!saved) {
                        publishDownloadResult(downloadRequest, bookId, false);
                        return;
                    }
                    // This path comes from StatusBarUtils rather than the downloaded file path;
                    // the database row and publishDownloadResult both use it.
                    downloadRequest.setLocalFilePath(StatusBarUtils.getBookPath(getApplicationContext(), downloadRequest.getBookId()));
                    // Samples skip the database update. The flag is read again, so a stop during
                    // the save still gives false.
                    boolean result = mIsDownloading && (downloadRequest.isSample() || updateDatabase(downloadRequest));
                    publishDownloadResult(downloadRequest, bookId, result);
                } catch (Exception ex) {
                    publishDownloadResult(downloadRequest, bookId, false);
                }
            }
        });

    }

    /**
     * Every result ends the book's download and is broadcast to the screens; beyond that only
     * success is acted on. Success opens the book, through OpenBookManager when there is no result
     * book, otherwise through ReaderLauncherActivity.
     */
    private void publishDownloadResult(DownloadRequest downloadRequest, int bookId, boolean success) {
        // Only this book stops counting as downloading; other downloads go on.
        mBookIds.removeAll(Collections.singleton(downloadRequest.getBookId()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_DOWNLOAD_RESULT)
                .putExtra(EXTRA_DOWNLOAD_REQUEST, downloadRequest).putExtra(EXTRA_RESULT_SUCCESS, success));
        if (!success) {
            return;
        }
        EventBus.getDefault().post(new DownloadCompletedEvent(downloadRequest));

        // Set in onResponse after a successful save; on the early success for a non-https URL it
        // is whatever the request already carried.
        String path = downloadRequest.getLocalFilePath();
        if (downloadRequest.getResultBook() == null) {
            // The stored row is given the new path and the request's password before it is handed
            // to OpenBookManager.
            Book book = DatabaseManager.getInstance(getApplicationContext()).getBook(downloadRequest.getBookId());
            // If the book is not in the database, nothing opens.
            if (book == null) return;
            book.setPath(path);
            book.setPassword(downloadRequest.getPassword());
            OpenBookManager.getsInstance().openBook(getApplicationContext(), null, book);
        } else {
            Intent intent = new Intent(this, ReaderLauncherActivity.class);
            intent.putExtra("downloadRequest", downloadRequest);
            intent.putExtra("path", path);
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Runs on the OkHttp thread for every read, so receivers can get several events with the same
     * percentage.
     */
    private void publishProgress(int progress, DownloadRequest downloadRequest) {
        EventBus.getDefault().post(new DownloadProgressEvent(downloadRequest.getBookId(), progress));
        Intent intent = new Intent(BROADCAST_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
        intent.putExtra(EXTRA_DOWNLOAD_REQUEST, downloadRequest);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Turns any exception from the update into false, which then makes the published result false.
     */
    private boolean updateDatabase(DownloadRequest downloadRequest) {
        try {
            updateBookInDatabase(downloadRequest);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateBookInDatabase(DownloadRequest downloadRequest) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
        Book book = databaseManager.getBook(downloadRequest.getBookId());

        // A book with no row is skipped without error, so updateDatabase still returns true.
        if (book == null) return;

        book.setPath(downloadRequest.getLocalFilePath());
        book.setLastOpened(0);
        // Length and language are taken from BookStorage for this book id after the save step has
        // run.
        BookInfo bookInfo = BookStorage.getBookInfo(getApplicationContext(), downloadRequest.getBookId());
        book.setLength(bookInfo.getLength());
        book.setLanguage(bookInfo.getLanguage());

        databaseManager.updateBook(book);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service when the app's task is removed, for example when it is swiped out of
        // recents.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            // After the service's own id, every other notification the app has posted is also
            // cleared.
            notificationManager.cancelAll();
        }
    }

    /**
     * Passes type and length through from the wrapped body and counts bytes as they are read from
     * it.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private final DownloadRequest mDownloadRequest;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener, DownloadRequest downloadRequest) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
            mDownloadRequest = downloadRequest;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Wrapped once and cached, so repeated calls share one source and one running byte
            // total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // At end of stream the listener is still called, with done true and the final
                    // total unchanged.
                    if (!halt) {
                        progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1, mDownloadRequest, mDownloadRequest.getBookId());
                    }
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Implemented in onCreate; the last two arguments repeat what the request already holds.
     */
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done, DownloadRequest downloadRequest, int bookId);
    }
}
