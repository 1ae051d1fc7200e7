/*
 * Downloads a dictionary archive on the IntentService worker thread, unpacks it through
 * DictionaryDbHelper and announces the outcome on the default EventBus. onHandleIntent reacts only
 * to the DOWNLOAD_DICTIONARY action. It creates a temporary .zip file and has downloadDictionary
 * fill it, and it extracts the database only when that returns true. A DictionaryEvent is posted
 * whether the download succeeds, fails or throws. The event is built with no arguments, so it does
 * not itself say which outcome occurred.
 */
package co.ixtara.reader.util;

import android.app.IntentService;
import android.content.Intent;

import dictionary.DictionaryDbHelper;

import notes.DictionaryEvent;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import download.DownloadProgress;
import download.ProgressInterceptor;

public class DictionaryDownloadService extends IntentService {

    public static final int DEFAULT_ID = 0;

    static final String DEFAULT_DICTIONARY_URL = "https://downloads.example/static/dictionary.zip";

    /**
     * The name passed to IntentService names its worker thread, on which onHandleIntent runs one
     * intent at a time.
     */
    public DictionaryDownloadService() {
        super("DictionaryDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Nothing is posted for a null intent or for any other action.
        final String action = intent.getAction();
        if ("co.ixtara.app.services.action.DOWNLOAD_DICTIONARY".equals(action)) {
            // An exception from creating the temp file, downloading or extracting falls to the
            // catch below, which still posts an event.
            try {
                final File tmpFile = File.createTempFile("dict", ".zip");
                if (downloadDictionary(tmpFile)) {
                    DictionaryDbHelper.extractDatabase(DictionaryDownloadService.this, tmpFile);
                    EventBus.getDefault().post(new DictionaryEvent());
                }

                EventBus.getDefault().post(new DictionaryEvent());
            } catch (Exception ex) {
                EventBus.getDefault().post(new DictionaryEvent());
            }
        }
    }

    /**
     * Returns true only after a successful response body has been written out in full to tempFile.
     * A failed status or any exception yields false, leaving the file empty or partly written.
     */
    private static boolean downloadDictionary(File tempFile) {
        Request request = new Request.Builder()
                .url(DEFAULT_DICTIONARY_URL)
                .tag(DEFAULT_DICTIONARY_URL)
                .build();

        DownloadProgress progress = new DownloadProgress();

        // Track download progress through a network interceptor
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new ProgressInterceptor(progress))
                .build();
        try {
            Response response = client.newCall(request).execute();
            // isSuccessful means an HTTP status from 200 to 299; other responses are closed and
            // reported as false.
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            // The whole body is read into memory before anything is written to disk.
            byte[] bytes = response.body().bytes();
            // The stream is closed in finally, so the file handle is released even if the write
            // throws.
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
            response.body().close();

            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
