/*
 * Stores a reading app's books, notes/bookmarks and per-device reading data in a local SQLite
 * database with three tables, reached through one shared helper instance. Callers get the instance
 * from getInstance, and each method then asks for the readable or writable database itself, so no
 * open or close calls are needed between uses. Single-row lookups copy a row into a LegacyBook or
 * LegacyNotesAndBookmarks object and close their cursor. List queries return cursor wrappers that
 * stay open for the caller to close. Notes and bookmarks carry an is_deleted flag, set by
 * soft-delete methods and filtered on by several reads, and a server id column that is 0 until
 * updateBookNotesAndMarksServerId writes one.
 */
package co.ixtara.app.database.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.ixtara.app.R;
import co.ixtara.app.database.legacy.cursors.LegacyBookCursor;
import co.ixtara.app.database.legacy.cursors.LegacyBookDevicesCursor;
import co.ixtara.app.database.legacy.cursors.LegacyNoteAndMarkCursor;
import co.ixtara.app.database.legacy.data.LegacyBook;
import co.ixtara.app.database.legacy.data.LegacyBookDeviceData;
import co.ixtara.app.database.legacy.data.LegacyNotesAndBookmarks;

import java.util.ArrayList;
import java.util.Date;

/**
 * SQLiteOpenHelper that creates or upgrades yaqout.db and holds every query on book_list,
 * notes_bookmarks and book_devices_data.
 */
public class LegacyDatabaseManager extends SQLiteOpenHelper {

    private static final String TAG = "LegacyDatabaseManager";

    /**
     * Lazily created single instance, shared by every caller of getInstance.
     */
    private static LegacyDatabaseManager mInstance = null;
    /**
     * Context kept from the first construction; getCategories uses it to load the localized
     * favourite label.
     */
    private static Context mContext;

    static final String DATABASE_NAME = "yaqout.db";
    /**
     * SQLiteOpenHelper calls onCreate when the file has no schema yet, and onUpgrade when the
     * stored version is lower than this value.
     */
    static final int DATABASE_VERSION = 3;

    private LegacyDatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Only the first call builds the helper, so its context is the one kept in mContext and the
     * contexts of later calls are ignored.
     */
    public static LegacyDatabaseManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LegacyDatabaseManager(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // All three CREATE statements run in one transaction so a fresh database gets either the
        // whole schema or none of it.
        sqLiteDatabase.beginTransaction();
        try {
            // book_list.id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, because addBook
            // always supplies the id itself.
            sqLiteDatabase.execSQL("CREATE TABLE `book_list` (`id` INTEGER PRIMARY KEY, `path` VARCHAR(200),`cover_path` VARCHAR(200),`position` INTEGER,`font_size` INTEGER,`style` INTEGER,`line_spacing` INTEGER,`font_type` INTEGER,`title` VARCHAR(150),`sub_title` VARCHAR(150),`author` VARCHAR(255),`publisher` VARCHAR(255),`source_category` VARCHAR(255),`book_md5` VARCHAR(32),`part` INTEGER,`length` INTEGER,`last_opened` INTEGER,`last_modified` INTEGER,`is_Favorite` BOOLEAN,`category_name` VARCHAR(50),`is_sync_book` BOOLEAN,`is_local` INTEGER,`IS_JUSTIFIED` INTEGER,`is_saved` BOOLEAN) ");
            sqLiteDatabase.execSQL("CREATE TABLE `notes_bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `book_id` INTEGER,`from_offset` INTEGER,`to_offset` INTEGER,`type` INTEGER,`mark_color` INTEGER,`display_text` VARCHAR(250),`note_and_bookmark_server_id` INTEGER,`is_deleted` INTEGER) ");
            sqLiteDatabase.execSQL("CREATE TABLE `book_devices_data` (`book_id` INTEGER,`position` INTEGER,`length` INTEGER,`last_opened` INTEGER,`device_name` VARCHAR(50)) ");
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The same statements run whatever oldVersion and newVersion are, and all of them share
        // one transaction.
        sqLiteDatabase.beginTransaction();
        try {
            // Adds the per-device table and the columns that onCreate already defines, so an
            // upgraded database ends up with the same column set as a new one.
            sqLiteDatabase.execSQL("CREATE TABLE `book_devices_data` (`book_id` INTEGER,`position` INTEGER,`length` INTEGER,`last_opened` INTEGER,`device_name` VARCHAR(50)) ");

            sqLiteDatabase.execSQL("ALTER TABLE book_list ADD COLUMN is_sync_book BOOLEAN DEFAULT '0'");
            sqLiteDatabase.execSQL("ALTER TABLE book_list ADD COLUMN is_local INTEGER DEFAULT '0'");
            sqLiteDatabase.execSQL("ALTER TABLE book_list ADD COLUMN last_modified INTEGER DEFAULT '0'");

            sqLiteDatabase.execSQL("ALTER TABLE notes_bookmarks ADD COLUMN note_and_bookmark_server_id INTEGER DEFAULT '0'");
            sqLiteDatabase.execSQL("ALTER TABLE notes_bookmarks ADD COLUMN is_deleted INTEGER DEFAULT '0'");

            // Sets is_local to 0 on every existing book, so getLocalProgress returns all of them
            // after the upgrade.
            sqLiteDatabase.execSQL("UPDATE book_list SET is_local = 0");
            sqLiteDatabase.execSQL("ALTER TABLE book_list ADD COLUMN IS_JUSTIFIED INTEGER DEFAULT '0'");

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // Rethrowing after endTransaction has rolled back makes the open fail, and no partly
            // upgraded schema is left behind. For example, a column that already exists makes its
            // ALTER throw and undoes the table creation too.
            throw e;
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Inserts one book row using the caller's id. The result is the new rowid, or -1 if the insert
     * fails (a duplicate id, for example), or 0 when no database is available.
     */
    public long addBook(LegacyBook book) {
        ContentValues values = new ContentValues();
        values.put("id", book.getId());
        values.put("path", book.getPath());
        values.put("cover_path", book.getCoverPath());
        values.put("position", book.getPosition());
        values.put("font_size", book.getFontSize());
        values.put("font_type", book.getFontType());
        values.put("style", book.getStyle());
        values.put("line_spacing", book.getLineSpacing());
        values.put("title", book.getTitle());
        values.put("sub_title", book.getSubTitle());
        values.put("author", book.getAuthor());
        values.put("publisher", book.getPublisher());
        values.put("source_category", book.getSourceCategory());
        values.put("part", book.getPart());
        values.put("book_md5", book.getBookMd5());
        values.put("category_name", book.getCategory());
        values.put("length", book.getLength());
        // getLastOpened and getLastModified must be non-null, since their millisecond values are
        // read here before the insert.
        values.put("last_opened", book.getLastOpened().getTime());
        values.put("last_modified", book.getLastModified().getTime());
        // Booleans are stored as 1 or 0; getBook turns them back with "> 0".
        values.put("is_Favorite", book.isFavorite() ? 1 : 0);
        values.put("is_saved", book.isSaved() ? 1 : 0);
        values.put("IS_JUSTIFIED", book.getIsJustified() ? 1 : 0);

        // is_local is not set here, so the row gets the column default: NULL in a table made by
        // onCreate, 0 in one altered by onUpgrade.
        values.put("is_sync_book", book.isSyncBook() ? 1 : 0);

        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        return db.insert("book_list", null, values);
    }

    /**
     * Inserts a note or bookmark and lets SQLite assign the AUTOINCREMENT id, which is returned
     * (or -1 on failure, 0 with no database).
     */
    public long addNoteAndBookmark(LegacyNotesAndBookmarks noteAndBookmark) {
        ContentValues values = new ContentValues();
        values.put("book_id", noteAndBookmark.getBookId());
        values.put("from_offset", noteAndBookmark.getFromOffset());
        values.put("to_offset", noteAndBookmark.getToOffset());
        values.put("type", noteAndBookmark.getType());
        values.put("display_text", noteAndBookmark.getNoteText());
        values.put("mark_color", noteAndBookmark.getColor());
        values.put("note_and_bookmark_server_id", noteAndBookmark.getServerId());
        // New entries always start undeleted, so queries that filter on is_deleted = 0 can see
        // them.
        values.put("is_deleted", 0);

        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        return db.insert("notes_bookmarks", null, values);
    }

    /**
     * Besides storing the given last-opened time, stamps last_modified with the current clock.
     * That moves the book to the front of getBooks, which sorts by last_modified descending.
     */
    public int updateBookLastOpened(int bookId, long date) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("last_opened", date);
        values.put("last_modified", new Date().getTime());
        return db.update("book_list", values, "id = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Changes only the reading position. last_modified is left as it is, so the book's place in
     * getBooks does not change. Returns the number of rows updated: 1 for an existing id, 0 if the
     * id is unknown or no database is available.
     */
    public int updateBookPosition(int bookId, int position) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("position", position);
        return db.update("book_list", values, "id = ?", new String[] {String.valueOf(bookId)});
    }

    /**
     * Moves a book to another category name. A null name stores NULL, and getBooks and
     * getCategories then leave the book out.
     */
    public int updateBookCategory(int bookId, String categoryName) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("category_name", categoryName);
        return db.update("book_list", values, "id = ?", new String[] {String.valueOf(bookId)});
    }

    /**
     * The style, font type and font size setters below are package-private, and each writes one
     * column of the matching book row.
     */
    int updateBookStyle(int bookId, int style) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("style", style);
        return db.update("book_list", values, "id = ?", new String[] {String.valueOf(bookId)});
    }

    int updateBookFontType(int bookId, int fontType) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("font_type", fontType);
        return db.update("book_list", values, "id = ?", new String[] {String.valueOf(bookId)});
    }

    int updateBookFontSize(int bookId, int fontSize) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("font_size", fontSize);
        return db.update("book_list", values, "id = ?", new String[] {String.valueOf(bookId)});
    }

    /**
     * Stores the flag as 1 or 0, the values that getFavoriteBooks (> 0) and hasFavoriteBooks (= 1)
     * test for.
     */
    public int updateBookFavorite(int bookId, boolean isFavorite) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("is_Favorite", isFavorite ? 1 : 0);
        return db.update("book_list", values, "id = ?", new String[] {String.valueOf(bookId)});
    }

    /**
     * Removes only the book_list row. Notes, bookmarks and device rows with this book_id stay
     * until they are removed separately.
     */
    public int deleteBook(int bookId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        return db.delete("book_list", "id = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Hard-deletes by local id, whatever the row's is_deleted flag holds.
     */
    public int deleteNoteAndBookmark(int noteId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        return db.delete("notes_bookmarks", "id = ?", new String[]{String.valueOf(noteId)});
    }

    /**
     * Hard-deletes every row that matches both the server id and the type, and returns how many
     * were removed.
     */
    public int deleteNoteAndBookmarkByServerId(int noteServerId, int type) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        return db.delete("notes_bookmarks",
                "note_and_bookmark_server_id = ? AND type = ? ",
                new String[]{String.valueOf(noteServerId), String.valueOf(type)});
    }

    /**
     * Reads one book by id into a LegacyBook. The limit "1" caps the result, although id is the
     * primary key anyway. Returns null when the id is missing or no database is available.
     */
    public LegacyBook getBook(int id) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        // Passing null as the column list selects all columns, so every column looked up by name
        // below is present.
        Cursor cursor = db.query("book_list", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null, "1");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            LegacyBook book = new LegacyBook();
            book.setId(cursor.getInt(cursor.getColumnIndex("id")));
            book.setCategory(cursor.getString(cursor.getColumnIndex("category_name")));
            book.setCoverPath(cursor.getString(cursor.getColumnIndex("cover_path")));
            book.setFontSize(cursor.getInt(cursor.getColumnIndex("font_size")));
            book.setFontType(cursor.getInt(cursor.getColumnIndex("font_type")));
            book.setLineSpacing(cursor.getInt(cursor.getColumnIndex("line_spacing")));
            book.setPath(cursor.getString(cursor.getColumnIndex("path")));
            book.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            book.setSubTitle(cursor.getString(cursor.getColumnIndex("sub_title")));
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            book.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
            book.setStyle(cursor.getInt(cursor.getColumnIndex("style")));
            book.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
            book.setBookMd5(cursor.getString(cursor.getColumnIndex("book_md5")));
            book.setSourceCategory(cursor.getString(cursor.getColumnIndex("source_category")));
            book.setPart(cursor.getInt(cursor.getColumnIndex("part")));
            // Times are stored as epoch milliseconds and are turned back into Date objects here.
            book.setLastOpened(new Date(cursor.getLong(cursor.getColumnIndex("last_opened"))));
            book.setLastModified(new Date(cursor.getLong(cursor.getColumnIndex("last_modified"))));
            book.setLength(cursor.getInt(cursor.getColumnIndex("length")));
            book.setFavorite(cursor.getInt(cursor.getColumnIndex("is_Favorite")) > 0);
            book.setSyncBook(cursor.getInt(cursor.getColumnIndex("is_sync_book")) > 0);
            book.setIsSaved(cursor.getInt(cursor.getColumnIndex("is_saved")) > 0);
            book.setIsJustified(cursor.getInt(cursor.getColumnIndex("IS_JUSTIFIED")) > 0);

            // The cursor is closed on both paths because only the LegacyBook leaves this method.
            cursor.close();
            return book;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns books of one category, newest last_modified first, wrapped in a LegacyBookCursor
     * that the caller must close.
     */
    public LegacyBookCursor getBooks(String categoryName) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        // With a null category the pattern "%" matches every non-NULL category_name. NULL
        // categories never match LIKE. A given name without wildcards matches that exact text,
        // ignoring ASCII case as SQLite's LIKE does.
        Cursor cursor = db.query("book_list", null, "category_name LIKE ?", new String[]{categoryName == null ? "%" : categoryName}, null, null, "last_modified DESC", null);

        return new LegacyBookCursor(cursor);
    }

    /**
     * Collects every id in book_list into a list, which is empty when there are no books.
     */
    public ArrayList<Integer> getAllBooksIds() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("book_list", new String[]{"id"}, null, null, null, null, null, null);
        ArrayList<Integer> booksIds = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                // Skips ids equal to -1, so such rows never appear in the list.
                if (bookId != -1) {
                    booksIds.add(bookId);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return booksIds;
    }

    /**
     * Substring search on the title, most recently opened first. For example "sea" becomes "%sea%"
     * and matches "The Sea Wolf". A null title becomes "%" and matches every non-NULL title.
     */
    public Cursor getBooksByTitle(String bookTitle) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("book_list", null, "title LIKE ?", new String[]{bookTitle != null ? "%" + bookTitle + "%" : "%"}, null, null, "last_opened DESC", null);

        return new LegacyBookCursor(cursor);
    }

    /**
     * Favorites are rows whose is_Favorite is above 0, ordered by last_opened descending. The
     * cursor stays open for the caller.
     */
    public Cursor getFavoriteBooks() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("book_list", null, "is_Favorite > ? ", new String[]{"0"}, null, null, "last_opened DESC", null);

        return new LegacyBookCursor(cursor);
    }

    /**
     * Looks up a note or bookmark by local id, but only while it is not soft-deleted. Returns null
     * otherwise.
     */
    public LegacyNotesAndBookmarks getNoteAndBookmark(int noteId) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("notes_bookmarks", null, "id = ? AND is_deleted = ?", new String[]{String.valueOf(noteId), String.valueOf(0)}, null, null, null, "1");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            LegacyNotesAndBookmarks noteAndBookmark = new LegacyNotesAndBookmarks();
            noteAndBookmark.setId(cursor.getInt(cursor.getColumnIndex("id")));
            noteAndBookmark.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
            noteAndBookmark.setFromOffset(cursor.getInt(cursor.getColumnIndex("from_offset")));
            noteAndBookmark.setToOffset(cursor.getInt(cursor.getColumnIndex("to_offset")));
            noteAndBookmark.setType(cursor.getInt(cursor.getColumnIndex("type")));
            noteAndBookmark.setNoteText(cursor.getString(cursor.getColumnIndex("display_text")));
            noteAndBookmark.setColor(cursor.getInt(cursor.getColumnIndex("mark_color")));
            noteAndBookmark.setServerId(cursor.getInt(cursor.getColumnIndex("note_and_bookmark_server_id")));
            noteAndBookmark.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));

            cursor.close();

            return noteAndBookmark;
        }
        cursor.close();
        return null;
    }

    /**
     * Lists a book's live entries. They are grouped by type ascending, then mark_color descending,
     * and inside each color the latest from_offset comes first; for example, type 0 at offsets 40
     * and 10 comes before any type 1 row.
     */
    public LegacyNoteAndMarkCursor getNotesAndBookmarksList(int bookId) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("notes_bookmarks", null, "book_id = ? AND is_deleted = ?", new String[]{String.valueOf(bookId), "0"}, null, null, "type ASC, mark_color DESC, from_offset DESC", null);
        return new LegacyNoteAndMarkCursor(cursor);
    }

    /**
     * Builds the category list shown to the user from the distinct non-empty category names in
     * book_list.
     */
    public String[] getCategories() {
        String[] categories;
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        // The first argument asks for DISTINCT, so each name appears once however many books share
        // it.
        Cursor cursor = db.query(true, "book_list", new String[]{"category_name"}, null, null, null, null, null, null);

        ArrayList<String> namesList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String catName = cursor.getString(cursor.getColumnIndex("category_name"));
                if (catName != null && !catName.equals("")) {
                    namesList.add(catName);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        // When there is at least one real category, the favourite label is put first even if no
        // book is a favorite. Only when there are no categories is hasFavoriteBooks asked. For
        // example, Novels and History give [favourite, Novels, History], while no categories and
        // one favorite book give [favourite].
        if (namesList.size() > 0) {
            namesList.add(0, mContext.getString(R.string.favourite));
        }else if (hasFavoriteBooks()){
            namesList.add(mContext.getString(R.string.favourite));
        }

        // The array is sized to the list, so toArray fills it in place. An empty list yields a
        // zero-length array, not null.
        categories = new String[namesList.size()];
        categories = namesList.toArray(categories);

        return categories;
    }

    /**
     * Counts rows whose is_Favorite equals 1, and is true for any non-zero count.
     */
    private boolean hasFavoriteBooks() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return false;

        String query = "SELECT count(*) FROM book_list WHERE is_Favorite = 1";
        Cursor cursor = db.rawQuery(query,new String[]{});
        // count(*) always returns exactly one row, so moveToFirst needs no check here.
        cursor.moveToFirst();
        boolean hasFavorite = cursor.getShort(0) != 0;
        cursor.close();
        return hasFavorite;
    }


    /**
     * Soft-deletes a book's live entries whose start offset lies in the range
     * fromOffset..toOffset, both ends included. Only from_offset is tested. With range 10..50, an
     * entry starting at 50 is marked and one starting at 5 is kept, even if it runs to 20.
     */
    public void clearNotesAndMarks(int bookId, int fromOffset, int toOffset) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return;

        // Marks matching entries as deleted instead of removing the rows
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        String whereClause = "book_id = ? AND from_offset >= ? AND from_offset <= ? AND is_deleted = ?";
        db.update("notes_bookmarks", values, whereClause, new String[] {String.valueOf(bookId), String.valueOf(fromOffset), String.valueOf(toOffset), "0"});
    }

    /**
     * Returns one live entry whose start lies in the same inclusive range that clearNotesAndMarks
     * uses. The query has no ORDER BY, so when several rows match, which one comes back is not
     * fixed. Returns null when none match.
     */
    public LegacyNotesAndBookmarks getNoteAndBookmarkByPosition(int bookId, int fromOffset, int toOffset) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("notes_bookmarks", null, "book_id = ? AND from_offset >= ? AND from_offset <= ? AND is_deleted = ?", new String[]{String.valueOf(bookId), String.valueOf(fromOffset), String.valueOf(toOffset), "0"}, null, null, null, "1");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            LegacyNotesAndBookmarks noteAndBookmark = new LegacyNotesAndBookmarks();
            noteAndBookmark.setId(cursor.getInt(cursor.getColumnIndex("id")));
            noteAndBookmark.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
            noteAndBookmark.setFromOffset(cursor.getInt(cursor.getColumnIndex("from_offset")));
            noteAndBookmark.setToOffset(cursor.getInt(cursor.getColumnIndex("to_offset")));
            noteAndBookmark.setType(cursor.getInt(cursor.getColumnIndex("type")));
            noteAndBookmark.setNoteText(cursor.getString(cursor.getColumnIndex("display_text")));
            noteAndBookmark.setColor(cursor.getInt(cursor.getColumnIndex("mark_color")));
            noteAndBookmark.setServerId(cursor.getInt(cursor.getColumnIndex("note_and_bookmark_server_id")));
            noteAndBookmark.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));

            cursor.close();
            return noteAndBookmark;
        }

        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Empties all three tables but keeps the schema. The deletes are not wrapped in a transaction,
     * so each one commits by itself.
     */
    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return;

        db.delete("book_list", null, null);

        db.delete("notes_bookmarks", null, null);

        db.delete("book_devices_data", null, null);
    }

    /**
     * Overwrites the sync-related fields of an existing book (sync flag, paths, length, both
     * category fields, last_modified). Reading settings and position are left as they are. Returns
     * 0 if the id is unknown.
     */
    public int updateBookSync(LegacyBook book) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("is_sync_book", book.isSyncBook() ? 1 : 0);
        values.put("path", book.getPath());
        values.put("cover_path", book.getCoverPath());
        values.put("length", book.getLength());
        values.put("category_name", book.getCategory());
        values.put("source_category", book.getSourceCategory());
        // getLastModified must be non-null. The value is the caller's timestamp, not the current
        // clock.
        values.put("last_modified", book.getLastModified().getTime());
        return db.update("book_list", values, "id = ?", new String[]{String.valueOf(book.getId())});
    }

    public int updateBookCoverPath(int bookId, String coverPath) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("cover_path", coverPath);
        return db.update("book_list", values, "id = ?", new String[]{String.valueOf(bookId)});
    }

    public int updateBookPath(int bookId, String path) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("path", path);
        return db.update("book_list", values, "id = ?", new String[]{String.valueOf(bookId)});
    }


    /**
     * Returns live entries whose server id is still 0, as a LegacyNoteAndMarkCursor the caller
     * must close.
     */
    public Cursor getLocalBookmarksAndNotes() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("notes_bookmarks", null, "note_and_bookmark_server_id = ? AND is_deleted = ?", new String[]{"0", "0"}, null, null, null, null);

        return new LegacyNoteAndMarkCursor(cursor);
    }


    /**
     * Selects books whose is_local is 0. Rows where is_local is NULL fail the "= ?" test and are
     * not returned.
     */
    public Cursor getLocalProgress() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("book_list", null, "is_local = ? ", new String[]{"0"}, null, null, null, null);

        return new LegacyBookCursor(cursor);
    }

    /**
     * Selects the rows whose is_deleted flag is 1, the ones removeAllUnDeleteNotesBookmarks later
     * removes.
     */
    public Cursor getUnDeletedNotesBookmarks() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("notes_bookmarks", null, "is_deleted = ?", new String[]{String.valueOf(1)}, null, null, null, null);

        return new LegacyNoteAndMarkCursor(cursor);
    }


    /**
     * Always inserts a new row, because book_devices_data has no key. Calling it twice for the
     * same book and device therefore gives two rows. It returns 1 whatever the insert result is,
     * and 0 only when no database is available.
     */
    public int setBookDevicesData(LegacyBookDeviceData bookDeviceData) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookDeviceData.getBookId());
        values.put("device_name", bookDeviceData.getDeviceName());
        values.put("position", bookDeviceData.getPosition());
        values.put("length", bookDeviceData.getLength());
        values.put("last_opened", bookDeviceData.getLastOpened().getTime());

        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        db.insert("book_devices_data", null, values);
        return 1;
    }

    /**
     * Returns every device row stored for the book, in no set order, with the cursor left open for
     * the caller.
     */
    public Cursor getBookDevicesData(int bookId) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("book_devices_data", null, "book_id = ?", new String[]{String.valueOf(bookId)}, null, null, null, null);

        return new LegacyBookDevicesCursor(cursor);
    }

    /**
     * Clears all device rows of one book, for example before writing a fresh set with
     * setBookDevicesData.
     */
    public int removeAllBookDeviceData(int bookId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        return db.delete("book_devices_data", "book_id = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Writes the server id onto every row with this book, type and exact start offset, deleted or
     * not. The return value counts how many rows were updated.
     */
    public int updateBookNotesAndMarksServerId(int bookId,int type, int startOffset, int serverId) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("note_and_bookmark_server_id", serverId);
        return db.update("notes_bookmarks", values, "book_id = ? AND type = ? AND from_offset = ? ", new String[]{String.valueOf(bookId), String.valueOf(type), String.valueOf(startOffset)});
    }

    /**
     * Sets the is_local marker of one book. Writing 0 makes the book show up in getLocalProgress.
     */
    public int updateBookIsLocal(int bookId,int isLocal) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("is_local", isLocal);
        return db.update("book_list", values, "id = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Soft-deletes by server id and type rather than removing the rows. The int update count is
     * returned widened to long.
     */
    public long addDeleteNoteBookmark(int serverID, int type) {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        return db.update("notes_bookmarks", values, "note_and_bookmark_server_id = ? AND type = ?", new String[]{String.valueOf(serverID), String.valueOf(type)});
    }

    /**
     * Physically removes every row whose is_deleted flag is 1, and returns the count removed.
     */
    public int removeAllUnDeleteNotesBookmarks() {
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) return 0;

        return db.delete("notes_bookmarks", "is_deleted = ?", new String[]{String.valueOf(1)});
    }

    /**
     * Looks up by server id and type without checking is_deleted, so soft-deleted entries can be
     * returned here. Returns null when nothing matches.
     */
    public LegacyNotesAndBookmarks getNoteAndBookmarkByServerId(int type, int serverId) {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return null;

        Cursor cursor = db.query("notes_bookmarks", null, "note_and_bookmark_server_id = ? AND type = ? ", new String[]{String.valueOf(serverId), String.valueOf(type)}, null, null, null, "1");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            LegacyNotesAndBookmarks noteAndBookmark = new LegacyNotesAndBookmarks();
            noteAndBookmark.setId(cursor.getInt(cursor.getColumnIndex("id")));
            noteAndBookmark.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
            noteAndBookmark.setFromOffset(cursor.getInt(cursor.getColumnIndex("from_offset")));
            noteAndBookmark.setToOffset(cursor.getInt(cursor.getColumnIndex("to_offset")));
            noteAndBookmark.setType(cursor.getInt(cursor.getColumnIndex("type")));
            noteAndBookmark.setNoteText(cursor.getString(cursor.getColumnIndex("display_text")));
            noteAndBookmark.setColor(cursor.getInt(cursor.getColumnIndex("mark_color")));
            noteAndBookmark.setServerId(cursor.getInt(cursor.getColumnIndex("note_and_bookmark_server_id")));
            noteAndBookmark.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));

            cursor.close();
            return noteAndBookmark;
        }

        if (cursor != null) cursor.close();
        return null;
    }
}
