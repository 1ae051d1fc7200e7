package co.ixtara.app.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import co.ixtara.app.Filenames;
import co.ixtara.app.database.DatabaseAsyncCalls;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.store.ResultBook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Book covers: the placeholder tints shown until a cover loads, the cover address of a store
 * book, and the local copy of a user book's cover.
 */
public class CoverUtil {

    private static final String TAG = "CoverUtil";

    /**
     * Placeholder tints, picked by book id so one book always gets the same colour.
     */
    public static final int[] sTintColors = new int[]{
            0xFF8E6C5A, 0xFF5A7D8E, 0xFF6C8E5A, 0xFF8E5A7D, 0xFF7D8E5A
    };

    public static String getCoverUrl(ResultBook book) {
        return book.coverThumbUrl;
    }

    /**
     * Writes the loaded cover as a PNG into the hidden images folder, then points the book (in
     * memory and in the database) at that file, so the cover is read from disk from then on.
     */
    public static void saveToFile(Book book, Bitmap bitmap, Context context) {
        DatabaseAsyncCalls databaseAsyncCalls = DatabaseAsyncCalls.getInstance(context);
        new TaskRunner().executeAsync(() -> {
            File folder = new File(Filenames.IMAGES_HIDDEN_FOLDER_PATH);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, book.getBookId() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "saveToFile: " + e.getMessage());
                return null;
            }
            return file.getPath();
        }, path -> {
            if (path == null) return;
            book.setCoverPath(path);
            databaseAsyncCalls.updateBookCover(book.getBookId(), path);
        });
    }
}
