/*
 * Finds, describes and removes books kept as files in the app's private files directory. Local ids
 * come from scanning that directory: getStorageFilesIds lists it, processFile keeps names ending
 * in .ixtara, and addFileId parses the part before the first dot; isBookLocal and getLocalBooks
 * both build on this. Per-book paths come from StatusBarUtils.getBookPath and go to BookArchive
 * for metadata and audio checks. deleteBook also clears that book's rows in the session database.
 */
package co.ixtara.reader.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.book.BookArchive;

import sessions.SessionDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;

import reading.StatusBarUtils;

public class BookStorage {
    private static final String TAG = "BookStorage";

    BookStorage() {
    }

    /**
     * Takes the name up to the first dot as the id, so "123.ixtara" gives 123. A name like
     * "abc.ixtara" is logged and skipped.
     */
    private static void addFileId(File file, ArrayList<Integer> ids) {
        try {
            int id = Integer.parseInt(file.getName().split("\\.")[0]);
            ids.add(id);
        } catch (NumberFormatException e) {
            logError("Invalid file name format: " + file.getName(), e);
        }
    }

    private static File[] getFilesInDirectory(Context context) {
        String path = context.getFilesDir().getPath();
        File directory = new File(path);
        // listFiles returns null when the path is not a readable directory, so callers must check
        // for null.
        return directory.listFiles();
    }

    private static ArrayList<Integer> getStorageFilesIds(Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        File[] files = getFilesInDirectory(context);
        // A missing or unreadable directory yields an empty id list rather than an exception.
        if (files == null) {
            logError();
            return ids;
        }
        // Ids are not deduplicated, so "7.ixtara" and "007.ixtara" both add 7.
        for (File file : files) {
            processFile(file, ids);
        }
        return ids;
    }

    public static boolean hasAudioFile(Context context, int id) {
        return BookArchive.hasAudio(StatusBarUtils.getBookPath(context, id));
    }

    private static boolean isValidFile(File file) {
        return file.getName().endsWith(".ixtara");
    }

    private static void logError() {
    }

    private static void logError(String message, Exception e) {
    }

    private static void processFile(File file, ArrayList<Integer> ids) {
        if (isValidFile(file)) {
            addFileId(file, ids);
        }
    }

    /**
     * Removes the book's key rows first, then its file. A failure in either step is swallowed, so
     * the method returns normally even when nothing was deleted; an absent file makes Files.delete
     * throw, and that is ignored too.
     */
    public static void deleteBook(Context context, int id) {
        SessionDatabase databaseHelper = SessionDatabase.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if(db != null) {
            try {
                db.delete("book_key", "book_id = ?", new String[]{String.valueOf(id)});
            } catch (Exception ignored) {

            } finally {
                // Closes the database obtained just above, even when the delete throws.
                db.close();
            }
        }
        Path path = java.nio.file.Paths.get(StatusBarUtils.getBookPath(context, id));
        try {
            java.nio.file.Files.delete(path);
        } catch (IOException ignored) {

        }
    }

    /**
     * A null from the archive maps to the default BookInfo, so callers always get a non-null
     * value.
     */
    public static BookInfo getBookInfo(Context context, int id) {
        IxtaraFileInfo fileInfo = BookArchive.getBookInfo(StatusBarUtils.getBookPath(context, id));
        if (fileInfo == null)
            return new BookInfo();
        return new BookInfo(fileInfo);
    }

    public static boolean isBookLocal(Context context, int id) {
        // Each call rescans the whole directory; no result is cached.
        return getStorageFilesIds(context).contains(id);
    }

    public static int[] getLocalBooks(Context context) {
        return getStorageFilesIds(context).stream().mapToInt(Integer::intValue).toArray();
    }
}
