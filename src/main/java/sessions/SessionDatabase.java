/*
 * Stores reading sessions in a local SQLite file named reader.db through one shared helper.
 * saveSession queues the write on a SessionSaveTask, whose background work calls insertSession,
 * and loadSession reads the table back into a ReadingSession. The covered offset and covered
 * length arrays are stored as JSON text, written with toString and parsed back with the JSONArray
 * constructor.
 */
package sessions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.ixtara.reader.api.ReadingSession;

import org.json.JSONArray;
import org.json.JSONException;

public final class SessionDatabase extends SQLiteOpenHelper {

    /**
     * Shared instance set by getInstance; null until its first call.
     */
    public static SessionDatabase instance;

    public SessionDatabase(Context context) {
        super(context, "reader.db", null, 1);
    }

    /**
     * Creates one helper lazily and keeps it in a static field; later calls return that helper
     * whatever context they pass.
     */
    public static SessionDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SessionDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in one transaction: if either statement throws, the catch
        // returns before setTransactionSuccessful, so endTransaction in finally rolls back and
        // neither table is kept.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE `reading_sessions` (" +
                    "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`book_id` INTEGER," +
                    "`pages_read` INTEGER, " +
                    "`start_offset` INTEGER, " +
                    "`end_offset` INTEGER, " +
                    "`covered_offset` TEXT, " +
                    "`covered_length` TEXT, " +
                    "`start_time` INTEGER, " +
                    "`end_time` INTEGER, " +
                    "`ad_impressions` INTEGER, " +
                    "`uuid` TEXT UNIQUE, " +
                    "`checksum` TEXT) ");
            db.execSQL("CREATE TABLE `book_key` (" +
                    "`book_id` INTEGER PRIMARY KEY, " +
                    "`key` TEXT) ");
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void saveSession(ReadingSession session) {
        // Returns at once; the insert happens on the task's background thread.
        new SessionSaveTask(this, session).execute();
    }

    /**
     * Does nothing when no writable database is available. A session saved again (same uuid)
     * replaces its row.
     */
    public static void insertSession(SessionDatabase db, ReadingSession session) {
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        if (writableDatabase != null) {
            ContentValues values = new ContentValues();
            // Column names here must match the CREATE TABLE statement in onCreate and the names
            // loadSession reads.
            values.put("book_id", session.getBookId());
            values.put("pages_read", session.getPagesRead());
            values.put("start_offset", session.getStartOffset());
            values.put("end_offset", session.getEndOffset());
            // Arrays are stored as their JSON text, e.g. [0,512], which loadSession parses back
            // with new JSONArray.
            values.put("covered_offset", session.getCoveredOffset().toString());
            values.put("covered_length", session.getCoveredLength().toString());
            values.put("start_time", session.getStartTime());
            values.put("end_time", session.getEndTime());
            values.put("ad_impressions", session.getAdImpressions());
            values.put("uuid", session.getUuid());
            values.put("checksum", session.getMd5());
            writableDatabase.insertWithOnConflict("reading_sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public ReadingSession loadSession() throws JSONException {
        SQLiteDatabase readerDb = this.getReadableDatabase();
        if (readerDb == null) {
            Log.e("b", "getSession: Database not available");
            return null;
        }
        // Exactly one stored row is expected: more than one row, or none, logs an error and
        // returns null, so callers must handle a null session.
        Cursor sessionCursor = readerDb.query("reading_sessions", null, null, null, null, null, "end_time DESC", null);
        ReadingSession session;
        if (sessionCursor.getCount() > 1) {
            Log.e("b", "getSession: More than one session found");
            sessionCursor.close();
            session = null;
        } else if (sessionCursor.getCount() == 1) {
            sessionCursor.moveToFirst();
            CursorWrapper cursor = new CursorWrapper(sessionCursor);
            // After moveToFirst on a one-row cursor the position is on that row; this guard falls
            // back to null if it is not.
            if (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                session = new ReadingSession();
                session.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
                session.setPagesRead(cursor.getInt(cursor.getColumnIndex("pages_read")));
                session.setStartOffset(cursor.getInt(cursor.getColumnIndex("start_offset")));
                session.setEndOffset(cursor.getInt(cursor.getColumnIndex("end_offset")));
                // Covered text that is not valid JSON throws JSONException out of this method,
                // which is why the signature declares it.
                session.setCoveredOffset(new JSONArray(cursor.getString(cursor.getColumnIndex("covered_offset"))));
                session.setCoveredLength(new JSONArray(cursor.getString(cursor.getColumnIndex("covered_length"))));
                session.setStartTime(cursor.getInt(cursor.getColumnIndex("start_time")));
                session.setEndTime(cursor.getInt(cursor.getColumnIndex("end_time")));
                session.setAdImpressions(cursor.getInt(cursor.getColumnIndex("ad_impressions")));
                session.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                session.setMd5(cursor.getString(cursor.getColumnIndex("checksum")));
            } else {
                session = null;
            }
            cursor.close();
            sessionCursor.close();
        } else {
            Log.e("b", "getSession: No sessions found");
            sessionCursor.close();
            session = null;
        }
        return session;
    }


}
