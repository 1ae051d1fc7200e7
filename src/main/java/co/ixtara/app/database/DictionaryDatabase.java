/*
 * Installs a dictionary by copying the dictionary.sqlite entry of a zip file into the app's
 * databases folder as dictionary.db. It then opens that copy through SQLiteOpenHelper to look up
 * Arabic words for English ones. createDatabase must succeed first: until the file exists,
 * getInstance returns null, so callers must handle null. Once built, the single instance is
 * reused.
 */
package co.ixtara.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DictionaryDatabase extends SQLiteOpenHelper {

    public static final String DATABASES_FOLDER_NAME = "databases";
    private static final String DICTIONARY_DB = "dictionary.db";
    private static final String TAG = "DictionaryDatabase";
    private static final int VERSION = 1;

    private static DictionaryDatabase sInstance;


    /**
     * Get Database Instance.
     *
     * @return The dictionary database, or null if the database file does not exist.
     */
    public static DictionaryDatabase getInstance(Context context) {

        if (!dbExists(context))
            return null;

        if (sInstance == null) {
            sInstance = new DictionaryDatabase(context);
        }
        return sInstance;
    }


    /**
     * Constructor for the DictionaryDatabase class.
     *
     * @param context is the application context.
     */
    private DictionaryDatabase(Context context) {
        super(context, DICTIONARY_DB, null, VERSION);
    }


    public static boolean createDatabase(Context context, File sourceFile) {
        // The parent of getFilesDir plus "databases" is the app's databases directory, where
        // SQLiteOpenHelper opens a bare name like DICTIONARY_DB.
        File databasesFolder = new File(context.getFilesDir().getParentFile(), DATABASES_FOLDER_NAME);
        if (!databasesFolder.exists())
            databasesFolder.mkdirs();

        File dictionarySQLFile = new File(databasesFolder, DICTIONARY_DB);
        // An existing file is never overwritten; the call returns false, the same result as a
        // failed copy.
        if (dictionarySQLFile.exists())
            return false;

        ZipFile zipFile = null;
        InputStream is = null;
        OutputStream os = null;
        try {

            final String filePath = "dictionary.sqlite";
            zipFile = new ZipFile(sourceFile);
            ZipEntry entry = zipFile.getEntry(filePath);

            is = zipFile.getInputStream(entry);
            os = new FileOutputStream(dictionarySQLFile);

            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1)
                os.write(buffer, 0, length);

            os.close();
            is.close();

            zipFile.close();
            return true;

        } catch (Exception e) {
            Log.e(TAG, "doInBackground: error creating db", e);
            closeQuietly(os);
            closeQuietly(is);
            closeQuietly(zipFile);
            // Removes a partly written copy, so dbExists does not report a dictionary after a
            // failed copy.
            dictionarySQLFile.delete();
        }
        return false;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            Log.e(TAG, "error closing stream", e);
        }
    }

    public static boolean dbExists(Context context) {
        if (context == null)
            return false;

        File databasesFolder = new File(context.getFilesDir().getParentFile(), DATABASES_FOLDER_NAME);
        return databasesFolder.exists() && new File(databasesFolder, DICTIONARY_DB).exists();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public String getArabicWord(String englishWord) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The limit "1" returns at most one row. LIKE without wildcards matches the whole word,
        // ignoring ASCII case in SQLite, while any % or _ in englishWord acts as a wildcard. No
        // match yields the empty string.
        Cursor cursor = db.query("words", new String[]{"Arabic"}, "English like ?", new String[]{englishWord}, null, null, null, "1");

        String result = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
            cursor.close();
        }

        return result;
    }
}
