/*
 * Fetches the signed-in user's notes and marks from the server on the service's worker thread and
 * stores them in the local database. startLoadingNotesAndMarks queues a load intent. handleLoad
 * skips the work when no user is logged in or the server returns nothing; otherwise it calls the
 * database's deleteSentNoteAndMark and then adds each server entry.
 */
package co.ixtara.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.server.books.BooksServer;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.books.ResultMark;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedList;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class LoadNotesAndMarksService extends IntentService {
    public static final String ACTION_LOAD = "co.ixtara.app.services.action.LOAD_NOTES";
    private static final String TAG = "LoadNotesAndMarksService";

    public LoadNotesAndMarksService() {
        super(TAG);
    }

    /**
     * Each call queues one intent, and the IntentService runs them one after another, so loads
     * never overlap.
     */
    public static void startLoadingNotesAndMarks(Context context) {
        Intent intent = new Intent(context, LoadNotesAndMarksService.class);
        intent.setAction(ACTION_LOAD);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleLoad();
            }
        }
    }

    private void handleLoad() {
        if (LoginSharedPreferences.getInstance(this).getUser() == null) {
            return;
        }
        BooksServer booksServer = BooksServer.getInstance(getApplicationContext());
        ServerResponse notesAndMarks = booksServer.getNotesAndMarks(0);

        List<ResultMark> resultMarks = new LinkedList<>();

        // A null response or an empty result list returns before the database is touched, so
        // stored entries stay as they were.
        if (notesAndMarks == null) {
            return;
        }
        if (notesAndMarks.getResults().size() == 0) {
            return;
        }
        // Every result is cast first, so a result of another type throws here, before anything is
        // deleted.
        for (Result result : notesAndMarks.getResults()) {
            resultMarks.add((ResultMark) result);
        }
        DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
        databaseManager.deleteSentNoteAndMark();
        for (ResultMark resultMark : resultMarks) {
            // Each server entry is added with its book file id, offsets, type, color and display
            // text.
            databaseManager.addRemoteNoteAndMark(resultMark.bookfile_id, resultMark.from_offset,
                    resultMark.to_offset, resultMark.type, resultMark.mark_color, resultMark.display_text);
        }
    }

    /**
     * Logs a network_issue analytics event that carries the user id and the given API name.
     */
    private void logNetworkIssueEvent(String api) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(this).getUserId());
        bundle.putString("api", api);
        analytics.logEvent("network_issue", bundle);
    }
}
