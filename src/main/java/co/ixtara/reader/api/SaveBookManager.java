package co.ixtara.reader.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import app.book.BookArchive;

import sessions.SessionDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import reading.StatusBarUtils;

/**
 * Takes a freshly downloaded book into the reader's storage: the file goes to the place
 * StatusBarUtils.getBookPath names, and its key into the book_key table of reader.db.
 */
public final class SaveBookManager {
    private static final String TAG = "SaveBookManager";

    private SaveBookManager() {
    }

    /**
     * The key is the base64 RC4 key the download came with. A download without one (a sample) is
     * stored with the all-zero 16-byte key, the archive's placeholder key. userToken identifies the
     * account the download was made for and is not stored. Returns false when the file is missing,
     * cannot be moved or is not a book archive.
     */
    public static boolean save(Context context, int bookId, String filePath, String key, String userToken) {
        if (filePath == null) {
            return false;
        }
        File source = new File(filePath);
        File target = new File(StatusBarUtils.getBookPath(context, bookId));
        if (!source.exists()) {
            return false;
        }
        if (!source.getAbsolutePath().equals(target.getAbsolutePath())) {
            if (target.exists()) {
                target.delete();
            }
            if (!source.renameTo(target)) {
                try {
                    copy(source, target);
                } catch (IOException e) {
                    Log.e(TAG, "save: unable to move the book file", e);
                    target.delete();
                    return false;
                }
                source.delete();
            }
        }
        if (BookArchive.getBookInfo(target.getPath()) == null) {
            Log.e(TAG, "save: not a book archive " + target.getPath());
            target.delete();
            return false;
        }

        String bookKey = key == null || key.isEmpty()
                ? Base64.encodeToString(new byte[16], Base64.NO_WRAP) : key;
        SQLiteDatabase db = SessionDatabase.getInstance(context).getWritableDatabase();
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("key", bookKey);
        return db.insertWithOnConflict("book_key", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
