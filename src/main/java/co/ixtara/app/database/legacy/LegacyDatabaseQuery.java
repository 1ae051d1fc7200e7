/*
 * Holds the table names, column names and SQL text of the older local database: book_list for
 * books, book_devices_data for per-device reading state and notes_bookmarks for notes and marks.
 * The same column constants feed the CREATE statements here and the legacy cursor classes that
 * read rows back, so changing a value renames the column for both. The ALTER statements bring
 * tables built by an earlier schema up to date by adding columns with a default of 0.
 */
package co.ixtara.app.database.legacy;

public class LegacyDatabaseQuery {

    //Book table
    public static final String BOOK_LIST_TABLE = "book_list";
    /**
     * Column names of the book table; ID is also the key column of notes_bookmarks.
     */
    public static final String ID = "id";
    public static final String IS_FAVORITE = "is_Favorite";
    public static final String COVER_PATH = "cover_path";
    public static final String LAST_OPENED = "last_opened";
    public static final String LAST_MODIFIED = "last_modified";
    public static final String LENGTH = "length";
    public static final String FONT_SIZE = "font_size";
    public static final String FONT_TYPE = "font_type";
    /**
     * FONT_LINE_SPACING and LINE_SPACING name the same line_spacing column, so either constant
     * reads and writes it.
     */
    public static final String FONT_LINE_SPACING = "line_spacing";
    public static final String LINE_SPACING = "line_spacing";
    public static final String PATH = "path";
    public static final String TITLE = "title";
    public static final String SUB_TITLE = "sub_title";
    public static final String AUTHOR = "author";
    public static final String PUBLISHER = "publisher";
    public static final String IS_SYNC = "is_sync_book";
    public static final String IS_SAVED = "is_saved";
    public static final String IS_LOCAL = "is_local";
    /**
     * This column name is upper case, unlike the others; SQLite matches column names without
     * regard to case.
     */
    public static final String IS_JUSTIFIED = "IS_JUSTIFIED";
    public static final String SOURCE_CATEGORY = "source_category";
    public static final String STYLE = "style";
    public static final String POSITION = "position";
    public static final String BOOK_MD5 = "book_md5";
    public static final String PART = "part";
    public static final String CATEGORY_NAME = "category_name";

    /**
     * Upgrade statements that each add one column to book_list, giving existing rows 0 in the new
     * column. Running one against a table that already has that column makes SQLite reject it with
     * a duplicate column error.
     */
    public static final String UPDATE_ADD_IS_SYNC_BOOK_LIST_TABLE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN " + IS_SYNC + " BOOLEAN DEFAULT '0'";
    public static final String UPDATE_IS_SAVED = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN " + IS_SAVED + " INTEGER DEFAULT '0'";
    public static final String UPDATE_IS_JUSTIFIED = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN " + IS_JUSTIFIED + " INTEGER DEFAULT '0'";
    public static final String UPDATE_ADD_LAST_MODIFIED_BOOK_LIST_TABLE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN " + LAST_MODIFIED + " INTEGER DEFAULT '0'";
    public static final String UPDATE_ADD_IS_LOCAL_BOOK_LIST_TABLE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN " + IS_LOCAL + " INTEGER DEFAULT '0'";
    /**
     * Sets is_local to 0 on every book row, since no WHERE clause limits it.
     */
    public static final String UPDATE_IS_LOCAL_VALUE_BOOK_LIST_TABLE = "UPDATE " + BOOK_LIST_TABLE + " SET is_local = 0";

    /**
     * Fresh-install schema for book_list, with every column the ALTER statements add already
     * present. These columns lack the DEFAULT '0' clauses, so a column not given on insert stays
     * NULL.
     */
    public static final String CREATE_BOOK_LIST_TABLE =
            "CREATE TABLE `" + BOOK_LIST_TABLE + "` (" +
                    "`" + ID + "` INTEGER PRIMARY KEY, " +
                    "`" + PATH + "` VARCHAR(200)," +
                    "`" + COVER_PATH + "` VARCHAR(200)," +
                    "`" + POSITION + "` INTEGER," +
                    "`" + FONT_SIZE + "` INTEGER," +
                    "`" + STYLE + "` INTEGER," +
                    "`" + LINE_SPACING + "` INTEGER," +
                    "`" + FONT_TYPE + "` INTEGER," +
                    "`" + TITLE + "` VARCHAR(150)," +
                    "`" + SUB_TITLE + "` VARCHAR(150)," +
                    "`" + AUTHOR + "` VARCHAR(255)," +
                    "`" + PUBLISHER + "` VARCHAR(255)," +
                    "`" + SOURCE_CATEGORY + "` VARCHAR(255)," +
                    "`" + BOOK_MD5 + "` VARCHAR(32)," +
                    "`" + PART + "` INTEGER," +
                    "`" + LENGTH + "` INTEGER," +
                    "`" + LAST_OPENED + "` INTEGER," +
                    "`" + LAST_MODIFIED + "` INTEGER," +
                    "`" + IS_FAVORITE + "` BOOLEAN," +
                    "`" + CATEGORY_NAME + "` VARCHAR(50)," +
                    "`" + IS_SYNC + "` BOOLEAN," +
                    "`" + IS_LOCAL + "` INTEGER," +
                    "`" + IS_JUSTIFIED + "` INTEGER," +
                    "`" + IS_SAVED + "` BOOLEAN) ";

    //Devices_data table
    public static final String BOOK_DEVICES_DATA_TABLE = "book_devices_data";
    public static final String BOOK_ID = "book_id";
    public static final String DEVICE_NAME = "device_name";
    /**
     * Each row holds one device's reading state for a book and links to book_list only through
     * book_id. The table declares no primary key.
     */
    public static final String CREATE_BOOK_DEVICES_SYNC_DATA =
            "CREATE TABLE `" + BOOK_DEVICES_DATA_TABLE + "` (" +
                    "`" + BOOK_ID + "` INTEGER," +
                    "`" + POSITION + "` INTEGER," +
                    "`" + LENGTH + "` INTEGER," +
                    "`" + LAST_OPENED + "` INTEGER," +
                    "`" + DEVICE_NAME + "` VARCHAR(50)) ";

    //Notes & Bookmarks table
    public static final String NOTES_BOOKMARKS_TABLE = "notes_bookmarks";
    public static final String TYPE = "type";
    public static final String FROM_OFFSET = "from_offset";
    public static final String TO_OFFSET = "to_offset";
    public static final String MARK_COLOR = "mark_color";
    public static final String DISPLAY_TEXT = "display_text";
    /**
     * Column holding the entry's id on the server, which LegacyNoteAndMarkCursor reads into the
     * legacy record.
     */
    public static final String NOTE_AND_BOOKMARK_SERVER_ID = "note_and_bookmark_server_id";
    public static final String IS_DELETED = "is_deleted";

    public static final String UPDATE_ADD_IS_DELETED_NOTES_BOOKMARKS_TABLE = "ALTER TABLE " + NOTES_BOOKMARKS_TABLE + " ADD COLUMN " + IS_DELETED + " INTEGER DEFAULT '0'";
    public static final String UPDATE_ADD_SERVER_ID_NOTES_BOOKMARKS_TABLE = "ALTER TABLE " + NOTES_BOOKMARKS_TABLE + " ADD COLUMN " + NOTE_AND_BOOKMARK_SERVER_ID + " INTEGER DEFAULT '0'";// server id initial value is 0
    /**
     * Fresh-install schema for notes_bookmarks. AUTOINCREMENT gives each new row a larger id than
     * any used before. SQLite does not enforce the VARCHAR(250) on display_text as a length limit.
     */
    public static final String CREATE_NOTES_BOOKMARKS_TABLE =
            "CREATE TABLE `" + NOTES_BOOKMARKS_TABLE + "` (" +
                    "`" + ID + "` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`" + BOOK_ID + "` INTEGER," +
                    "`" + FROM_OFFSET + "` INTEGER," +
                    "`" + TO_OFFSET + "` INTEGER," +
                    "`" + TYPE + "` INTEGER," +
                    "`" + MARK_COLOR + "` INTEGER," +
                    "`" + DISPLAY_TEXT + "` VARCHAR(250)," +
                    "`" + NOTE_AND_BOOKMARK_SERVER_ID + "` INTEGER," +
                    "`" + IS_DELETED + "` INTEGER) ";

}
