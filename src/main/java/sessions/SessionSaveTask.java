/*
 * Runs SessionDatabase.insertSession for one session on an AsyncTask background thread, so
 * saveSession does not block its caller on the disk write.
 */
package sessions;

import android.os.AsyncTask;

import co.ixtara.reader.api.ReadingSession;

public final class SessionSaveTask extends AsyncTask<Void, Void, Void> {

    public final SessionDatabase database;
    public final ReadingSession session;

    public SessionSaveTask(SessionDatabase database, ReadingSession session) {
        this.database = database;
        this.session = session;
    }

    @Override
    public final Void doInBackground(Void... params) {
        SessionDatabase.insertSession(database, session);
        return null;
    }
}
