/*
 * Holds the SQLite table and column names for the book list and notes-and-bookmarks tables, the
 * CREATE TABLE statements built from them, and ALTER TABLE statements that each add one column.
 * Every statement is assembled by string concatenation when the class initializes, with names
 * wrapped in backticks. The create statement already has every column the ALTER statements add, so
 * a table made from it takes none of them. They only apply to a table created before that column
 * existed, since SQLite fails ADD COLUMN on a column already present.
 */
package co.ixtara.app.database;

import android.util.Base64;

import co.ixtara.app.database.data.Book;

public class DatabaseQuery {

    /**
     * FILE_ID is declared INTEGER PRIMARY KEY, which SQLite makes an alias of the rowid, so it is
     * the unique row key. BOOK_ID has no uniqueness constraint in the book list. Of this group,
     * BOOK_ID and SENT_TO_SERVER appear in both tables; the rest appear only in the book list.
     */
    public static final String FILE_ID = "id";
    public static final String BOOK_ID = "book_id";
    public static final String COVER_PATH = "cover_path";
    public static final String FONT_SIZE = "font_size";
    public static final String LINE_SPACING = "line_spacing";
    public static final String IS_JUSTIFIED = "is_justified";
    public static final String FONT_TYPE = "font_type";
    public static final String STYLE = "style";
    public static final String LAST_MODIFIED = "last_modified";
    public static final String POSITION = "position";
    public static final String SERVER_POSITION = "server_position";
    public static final String SERVER_POSITION_DATE = "server_position_date";
    public static final String SENT_TO_SERVER = "sent_to_server";
    public static final String NUMBER_OF_PAGES = "numberOfPages";


    public static final String BOOK_LIST_TABLE = "book_list";
    // Book table fields names
    public static final String PATH = "path";
    public static final String TITLE = "title";
    public static final String SUB_TITLE = "sub_title";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String LOCAL_CATEGORY = "category_name";
    public static final String SOURCE_CATEGORY = "source_category";
    public static final String AUTHOR = "author";
    public static final String DESCRIPTION = "description";
    public static final String IS_FAVORITE = "is_Favorite";
    public static final String LAST_OPENED = "last_opened";
    public static final String LENGTH = "length";
    public static final String ACCESS = "access";
    public static final String BOOK_MD5 = "book_md5";
    public static final String LANGUAGE = "language";
    public static final String BOOK_FILE_TYPE = "file_type";

    // Fields added in later table versions
    public static final String BOOK_SIZE = "book_size";
    public static final String RATE = "rate";
    public static final String BOOK_ACCESS = "book_access";
    public static final String PRICE = "price";
    public static final String PRICE_USD = "price_usd";
    public static final String RETAIL_PRICE = "retail_price";
    public static final String RETAIL_PRICE_USD = "retail_price_usd";
    public static final String CHILD_CATEGORY = "child_category";
    public static final String PARENT_CATEGORY = "parent_category";
    public static final String CREATED_AT = "createdAt";
    public static final String AUDIO_BASE_URL = "audio_base_url";
    public static final String LATEST_FILE_ID = "latest_file_id";
    public static final String BOOK_PASSWORD = "book_password";

    // Book notes and bookmarks
    public static final String NOTES_AND_MARKS_TABLE = "notes_bookmarks";
    public static final String FROM_OFFSET = "from_offset";
    public static final String TO_OFFSET = "to_offset";
    public static final String TYPE = "type";
    public static final String MARK_COLOR = "mark_color";
    public static final String DISPLAY_TEXT = "display_text";
    public static final String IS_DELETED = "is_deleted";

    /**
     * SQLite does not enforce VARCHAR lengths, so this size, like FIELDS_LIMIT, is only declared:
     * a longer string is stored whole unless the caller cuts it.
     */
    public static final int DISPLAY_TEXT_LIMIT = 350;

    /**
     * Static fields initialize in textual order, so this must stay declared above ADD_PASSWORD;
     * otherwise it would still be null when that statement encodes it. ADD_PASSWORD is built once
     * at class initialization, so reassigning PASSWORD later does not change it.
     */
    static byte[] PASSWORD = Book.HEADER_KEY;

    // Checks
    public static final int FIELDS_LIMIT = 1000;


    // Create tables
    public static final String CREATE_BOOK_LIST_TABLE = "CREATE TABLE `" + BOOK_LIST_TABLE + "` ("
            + "`" + FILE_ID + "` INTEGER PRIMARY KEY, "
            + "`" + BOOK_ID + "` INTEGER, "
            + "`" + PATH + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + COVER_PATH + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + DESCRIPTION + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + FONT_SIZE + "` INTEGER,"
            + "`" + LINE_SPACING + "` INTEGER,"
            + "`" + IS_JUSTIFIED + "` INTEGER,"
            + "`" + STYLE + "` INTEGER,"
            + "`" + FONT_TYPE + "` INTEGER,"
            + "`" + TITLE + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + AUTHOR + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + SOURCE_CATEGORY + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + LOCAL_CATEGORY + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + IS_FAVORITE + "` BOOLEAN,"
            + "`" + ACCESS + "` DOUBLE,"
            + "`" + BOOK_MD5 + "` VARCHAR(32),"
            + "`" + LANGUAGE + "` VARCHAR(2) DEFAULT 'ar',"
            + "`" + BOOK_FILE_TYPE + "` VARCHAR(4),"
            + "`" + LENGTH + "` INTEGER,"
            + "`" + LAST_OPENED + "` INTEGER,"
            + "`" + LAST_MODIFIED + "` INTEGER,"
            + "`" + POSITION + "` INTEGER,"
            + "`" + NUMBER_OF_PAGES + "` INTEGER,"
            + "`" + SERVER_POSITION + "` INTEGER,"
            + "`" + SERVER_POSITION_DATE + "` INTEGER,"
            + "`" + SENT_TO_SERVER + "` INTEGER,"

            + "`" + BOOK_ACCESS + "` REAL,"
            + "`" + BOOK_SIZE + "` REAL,"
            + "`" + SUB_TITLE + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + SUBSCRIPTIONS + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + CHILD_CATEGORY + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + PARENT_CATEGORY + "` VARCHAR(" + FIELDS_LIMIT + "),"
            + "`" + PRICE + "` REAL,"
            + "`" + PRICE_USD + "` REAL,"
            + "`" + RETAIL_PRICE + "` REAL,"
            + "`" + RETAIL_PRICE_USD + "` REAL,"
            + "`" + RATE + "` REAL,"
            + "`" + CREATED_AT + "` DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + "`" + BOOK_PASSWORD + "` VARCHAR("+FIELDS_LIMIT+"),"
            + "`" + AUDIO_BASE_URL + "` VARCHAR("+FIELDS_LIMIT+"),"
            + "`" + LATEST_FILE_ID + "` INTEGER); ";




    /**
     * Rows are keyed by book and offset pair, so two entries for one book cannot share both
     * offsets. The merge in DatabaseAsyncCalls matches old and synced entries by the same offset
     * pair. Flags are stored as INTEGER 0 or 1.
     */
    public static final String CREATE_NOTES_AND_MARKS_TABLE = "CREATE TABLE `" + NOTES_AND_MARKS_TABLE + "` ("
            + "`" + BOOK_ID + "` INTEGER,"
            + "`" + FROM_OFFSET + "` INTEGER,"
            + "`" + TO_OFFSET + "` INTEGER,"
            + "`" + TYPE + "` INTEGER,"
            + "`" + MARK_COLOR + "` INTEGER,"
            + "`" + DISPLAY_TEXT + "` VARCHAR(" + DISPLAY_TEXT_LIMIT + "),"
            + "`" + IS_DELETED + "` INTEGER,"
            + "`" + SENT_TO_SERVER + "` INTEGER,"
            + "PRIMARY KEY ( " + BOOK_ID
            + ", " + FROM_OFFSET
            + ", " + TO_OFFSET + ")); ";

    // Update Commands
    public static final String UPDATE_BOOKS_V1 = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + LANGUAGE + "` VARCHAR(2) DEFAULT 'ar'";
    /**
     * Each ADD COLUMN gives existing rows its DEFAULT, here 0 pages. Apart from LANGUAGE and
     * CREATED_AT, the create statement declares these columns with no default. A freshly created
     * table therefore stores NULL where an upgraded one stores values such as 0, 'sub' or 'ar'.
     */
    public static final String UPDATE_BOOKS_V2 = "ALTER" + " TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + NUMBER_OF_PAGES + "` INTEGER DEFAULT 0";

    public static final String ADD_BOOK_SIZE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + BOOK_SIZE + "` REAL DEFAULT 0";
    public static final String ADD_SUBTITLE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + SUB_TITLE + "` VARCHAR(" + FIELDS_LIMIT + ") DEFAULT 'sub'";
    /**
     * Declared 100 long here against FIELDS_LIMIT in the create statement; SQLite ignores both
     * lengths, so stored values are the same either way.
     */
    public static final String ADD_SUBSCRIPTIONS = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + SUBSCRIPTIONS + "` VARCHAR(100) DEFAULT '0'";
    public static final String ADD_BOOK_ACCESS = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + BOOK_ACCESS + "` REAL DEFAULT 0";
    public static final String ADD_PARENT_CATEGORY = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + PARENT_CATEGORY + "` VARCHAR(" + FIELDS_LIMIT + ") DEFAULT 'ar'";
    public static final String ADD_CHILD_CATEGORY = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + CHILD_CATEGORY + "` VARCHAR(" + FIELDS_LIMIT + ") DEFAULT 'ar'";
    /**
     * DOUBLE and REAL both get REAL affinity in SQLite, so ACCESS and BOOK_ACCESS hold the same
     * kind of value.
     */
    public static final String ADD_ACCESS_TABLE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + ACCESS + "` DOUBLE DEFAULT 0";
    public static final String ADD_PRICE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + PRICE + "` REAL DEFAULT 0";
    public static final String ADD_PRICE_USD = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + PRICE_USD + "` REAL DEFAULT 0";
    public static final String ADD_RETAIL_PRICE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + RETAIL_PRICE + "` REAL DEFAULT 0";
    public static final String ADD_RETAIL_PRICE_USD = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + RETAIL_PRICE_USD + "` REAL DEFAULT 0";
    public static final String ADD_RATE = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + RATE + "` REAL DEFAULT 0";
    /**
     * SQLite rejects ADD COLUMN with a non-constant default such as CURRENT_TIMESTAMP. Upgraded
     * rows therefore hold 0 here, while a table made by CREATE_BOOK_LIST_TABLE stamps each insert
     * with the UTC text time.
     */
    public static final String ADD_CREATED_AT_COLUMN = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + CREATED_AT + "` DATETIME DEFAULT 0";
    public static final String ADD_AUDIO_BASE_URL = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + AUDIO_BASE_URL + "` VARCHAR("+FIELDS_LIMIT+") DEFAULT ''";
    public static final String ADD_LATEST_FILE_ID = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + LATEST_FILE_ID + "` INTEGER DEFAULT 0";
    /**
     * SQLite has no boolean storage, so justification is kept as 0 or 1, and existing books start
     * at 0, that is false.
     */
    public static final String ADD_BOOK_JUSTIFICATION = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + IS_JUSTIFIED + "` INTEGER DEFAULT 0";
    public static final String ADD_LINE_SPACING = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + LINE_SPACING + "` INTEGER DEFAULT 0";
    /**
     * The default is the Base64 text of PASSWORD inside single quotes. Base64 output uses only
     * letters, digits, '+', '/', '=' and line breaks, so it cannot close the literal early. With
     * Base64.DEFAULT the text ends in a newline, which becomes part of the stored default.
     */
    public static final String ADD_PASSWORD = "ALTER TABLE " + BOOK_LIST_TABLE + " ADD COLUMN `" + BOOK_PASSWORD + "` VARCHAR("+FIELDS_LIMIT+") DEFAULT '" + Base64.encodeToString(PASSWORD, Base64.DEFAULT) + "'";
}
