/*
 * Installs a dictionary database by copying the dictionary.sqlite entry of a downloaded zip into
 * the app's databases directory as dictionary.db.
 */
package dictionary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.ixtara.reader.util.DictionaryDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class DictionaryDbHelper extends SQLiteOpenHelper {

    public static final int openFlags;

    static {
        openFlags = 0;
    }

    protected DictionaryDbHelper() {
        super((Context) null, (String) null, 0, (SQLiteDatabase.OpenParams) null);
    }

    public static void extractDatabase(DictionaryDownloadService service, File zipFile) {
        File databaseDirectory = new File(service.getFilesDir().getParentFile(), "databases");
        if (!databaseDirectory.exists()) {
            databaseDirectory.mkdirs();
        }

        File databasePath = new File(databaseDirectory, "dictionary.db");
        // An existing file counts as installed, so the zip is not read again; this is also why a
        // failed copy has to delete its partial file.
        if (databasePath.exists()) {
            // database is already setup
            return;
        }

        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry zipEntry = zip.getEntry("dictionary.sqlite");
            try (InputStream in = zip.getInputStream(zipEntry);
                 OutputStream out = new FileOutputStream(databasePath)) {
                // Streams the entry in 4096-byte chunks rather than loading the whole database
                // into memory.
                byte[] buf = new byte[4096];
                int len;
                while (-1 != (len = in.read(buf))) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            Log.e("a", "doInBackground: error creating db", e);
            // Removes a partly written file so the existence check above lets the next call retry
            // instead of treating it as installed.
            databasePath.delete();
        }
    }

}
