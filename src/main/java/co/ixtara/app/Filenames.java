/*
 * Path constants for the app's folders. Names start with "/" so they can be appended directly to a
 * base directory, and the full external paths are built from the external storage root once, when
 * the class is first loaded.
 */
package co.ixtara.app;

import android.os.Environment;

public class Filenames {

    public static final String HIDDEN_FOLDER_NAME = "/.ixtara";
    public static final String DEBUG_HIDDEN_FOLDER_NAME = "/.ixtara_debug";
    public static final String IXTARA_FOLDER_NAME = "/ixtara";
    public static final String SAMPLE_FILE_NAME = "preview.ixtara";
    public static final String BODY_FILE_EXTENSION = ".body";
    public static final String EPUB_FILE_EXTENSION = ".ixtara";

    public static final String HIDDEN_FOLDER_PATH = Environment.getExternalStorageDirectory() + Filenames.HIDDEN_FOLDER_NAME;
    /**
     * App.onCreate creates this folder and the .nomedia folder inside it.
     */
    public static final String EXTERNAL_IXTARA_FOLDER_PATH = Environment.getExternalStorageDirectory() + Filenames.IXTARA_FOLDER_NAME;

    /**
     * A folder named .nomedia inside the external ixtara folder.
     */
    public static final String
            IMAGES_HIDDEN_FOLDER_PATH = EXTERNAL_IXTARA_FOLDER_PATH + "/.nomedia";

    public static final String DEBUG_HIDDEN_FOLDER_PATH = Environment.getExternalStorageDirectory() + Filenames.DEBUG_HIDDEN_FOLDER_NAME;

}
