/*
 * Stores a local library of books, and the notes and bookmarks tied to them, in a SQLite database
 * with two tables, book_list and notes_bookmarks. SQLiteOpenHelper calls onCreate for a fresh file
 * and onUpgrade when the stored version is below DATABASE_VERSION; every other method opens the
 * database on demand through the one helper object kept by getInstance. Most book updates match
 * rows by book_id, while updateBook and the book_list delete in deleteBook match the id column.
 * Note and bookmark rows carry sent_to_server and is_deleted flags: smartDeleteNoteAndBookmark
 * resets sent_to_server to 0, addRemoteNoteAndMark stores 1, getUnsentNotesAndMarks reads rows at
 * 0 and deleteSentNoteAndMark removes rows at 1. Subscriptions are flattened into one text column
 * on write and parsed back into ResultBookSubscription objects in getBook.
 */
package co.ixtara.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.ixtara.app.database.cursors.BookCursor;
import co.ixtara.app.database.cursors.NoteAndMarkCursor;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.database.data.NotesAndMarks;
import co.ixtara.app.server.data.store.ResultBookSubscription;

import java.util.LinkedList;
import java.util.List;

/**
 * One helper object is shared through the static mInstance field, so every caller that goes
 * through getInstance works on the same open database connection.
 */
@SuppressWarnings("SpellCheckingInspection")
public class DatabaseManager extends SQLiteOpenHelper {

		private static final String TAG = "DatabaseManager";
		/**
		 * The file name of the database; a different name would open a new, empty database and run
		 * onCreate instead of onUpgrade.
		 */
		static final String DATABASE_NAME = "ixtara-v4.db";
		/**
		 * Raising this number makes the next open call onUpgrade with the old number stored in the
		 * file; each branch there is keyed on that old number.
		 */
		static final int DATABASE_VERSION = 15;
		/**
		 * Holds the shared helper; it stays null until the first getInstance or getNewInstance
		 * call.
		 */
		private static DatabaseManager mInstance = null;

		/**
		 * Private, so instances come only from the two static factories.
		 */
		private DatabaseManager(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates the helper lazily on first use and returns that same object on later calls; the
		 * Context passed on later calls is ignored.
		 */
		public static DatabaseManager getInstance(Context context) {
				if (mInstance == null) {
						mInstance = new DatabaseManager(context);
				}
				return mInstance;
		}

		/**
		 * Always builds a new helper and replaces the shared one, so later getInstance calls
		 * return this new object rather than the earlier one.
		 */
		public static DatabaseManager getNewInstance(Context context) {
				mInstance = new DatabaseManager(context);
				return mInstance;
		}

		/**
		 * Runs only when the database file does not exist yet, before the first query; both tables
		 * are created inside one transaction so a failure leaves neither table.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
				db.beginTransaction();
				try {
						// The id column is the primary key and receives the book's file id in
						// addBook, while book_id is a separate column that most lookups and
						// updates match on.
						db.execSQL("CREATE TABLE `book_list` (" + "`id` INTEGER PRIMARY KEY, " +
										"`book_id` INTEGER, " +
										"`path` VARCHAR(1000)," +
										"`cover_path` VARCHAR(1000)," +
										"`description` VARCHAR(1000)," +
										"`font_size` INTEGER," +
										"`line_spacing` INTEGER," +
										"`is_justified` INTEGER," +
										"`style` INTEGER," +
										"`font_type` INTEGER," +
										"`title` VARCHAR(1000)," +
										"`author` VARCHAR(1000)," +
										"`source_category` VARCHAR(1000)," +
										"`category_name` VARCHAR(1000)," +
										"`is_Favorite` BOOLEAN," +
										"`access` DOUBLE," +
										"`book_md5` VARCHAR(32)," +
										"`language` VARCHAR(2) DEFAULT 'ar'," +
										"`file_type` VARCHAR(4)," +
										"`length` INTEGER," +
										"`last_opened` INTEGER," +
										"`last_modified` INTEGER," +
										"`position` INTEGER," +
										"`numberOfPages` INTEGER," +
										"`server_position` INTEGER," +
										"`server_position_date` INTEGER," +
										"`sent_to_server` INTEGER," +
										"`book_access` REAL," +
										"`book_size` REAL," +
										"`sub_title` VARCHAR(1000)," +
										"`subscriptions` VARCHAR(1000)," +
										"`child_category` VARCHAR(1000)," +
										"`parent_category` VARCHAR(1000)," +
										"`price` REAL," +
										"`price_usd` REAL," +
										"`retail_price` REAL," +
										"`retail_price_usd` REAL," +
										"`rate` REAL," +
										"`createdAt` DATETIME DEFAULT CURRENT_TIMESTAMP," +
										"`book_password` VARCHAR(1000)," +
										"`audio_base_url` VARCHAR(1000)," +
										"`latest_file_id` INTEGER" +
										"); ");

						// Rows are keyed by the triple book_id, from_offset, to_offset, so one
						// book can hold only one entry per exact range; inserting the same triple
						// again fails.
						db.execSQL("CREATE TABLE `notes_bookmarks` (" +
										"`book_id` INTEGER," +
										"`from_offset` INTEGER," +
										"`to_offset` INTEGER," +
										"`type` INTEGER," +
										"`mark_color` INTEGER," +
										"`display_text` VARCHAR(350)," +
										"`is_deleted` INTEGER," +
										"`sent_to_server` INTEGER," +
										"PRIMARY KEY ( book_id, from_offset, to_offset)" +
										"); ");

						// Marks the transaction for commit; if either CREATE throws first, this is
						// skipped and endTransaction rolls both statements back.
						db.setTransactionSuccessful();

				} catch (Exception e) {
						// The exception is logged and not rethrown, so the helper still finishes
						// opening even when table creation failed.
						Log.e(TAG, "Create tables Exception : " + e.toString());
				} finally {
						// Ends the transaction in every case, committing only if
						// setTransactionSuccessful was reached.
						db.endTransaction();
				}
		}

		/**
		 * Exactly one branch runs for a given oldVersion, because the conditions (1, 2, 3, 4, 5 to
		 * 9, 10, 11, 12, 13, 14) do not overlap. Each branch therefore lists every column the code
		 * adds for that starting version, not only the next step. For example, oldVersion 12 runs
		 * only its own branch and adds audio_base_url, line_spacing, is_justified and
		 * latest_file_id.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				// All ALTER statements share one transaction: if any of them throws,
				// setTransactionSuccessful is skipped and endTransaction rolls back every column
				// added in this call.
				database.beginTransaction();
				try {
						// The longest list of additions; later branches drop columns from the
						// front of this list one or more at a time.
						if (oldVersion == 1) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `language` VARCHAR(2) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `numberOfPages` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `createdAt` DATETIME DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `access` DOUBLE DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `sub_title` VARCHAR(1000) DEFAULT 'sub'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `child_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `parent_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `rate` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `subscriptions` VARCHAR(100) DEFAULT '0'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_access` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_size` REAL DEFAULT 0");
								// The statement text comes from DatabaseQuery and runs in the same
								// position in every branch from oldVersion 1 to 11.
								database.execSQL(DatabaseQuery.ADD_PASSWORD);
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						if (oldVersion == 2) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `numberOfPages` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `createdAt` DATETIME DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `access` DOUBLE DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `sub_title` VARCHAR(1000) DEFAULT 'sub'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `child_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `parent_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `rate` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `subscriptions` VARCHAR(100) DEFAULT '0'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_access` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_size` REAL DEFAULT 0");
								database.execSQL(DatabaseQuery.ADD_PASSWORD);
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						if (oldVersion == 3) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `createdAt` DATETIME DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `access` DOUBLE DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `sub_title` VARCHAR(1000) DEFAULT 'sub'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `child_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `parent_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `rate` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `subscriptions` VARCHAR(100) DEFAULT '0'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_access` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_size` REAL DEFAULT 0");
								database.execSQL(DatabaseQuery.ADD_PASSWORD);
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						if (oldVersion == 4) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `createdAt` DATETIME DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `sub_title` VARCHAR(1000) DEFAULT 'sub'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `child_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `parent_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `rate` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `subscriptions` VARCHAR(100) DEFAULT '0'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_access` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_size` REAL DEFAULT 0");
								database.execSQL(DatabaseQuery.ADD_PASSWORD);
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						// Covers every stored version from 5 to 9 with the same list, so all five
						// starting points add the same columns.
						if (oldVersion < 10 && oldVersion > 4) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `sub_title` VARCHAR(1000) DEFAULT 'sub'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `child_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `parent_category` VARCHAR(1000) DEFAULT 'ar'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `retail_price_usd` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `rate` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `subscriptions` VARCHAR(100) DEFAULT '0'");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_access` REAL DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_size` REAL DEFAULT 0");
								database.execSQL(DatabaseQuery.ADD_PASSWORD);
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						// Starts from book_size; the columns before it in the older lists are not
						// added here.
						if (oldVersion == 10) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `book_size` REAL DEFAULT 0");
								database.execSQL(DatabaseQuery.ADD_PASSWORD);
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						if (oldVersion == 11) {
								database.execSQL(DatabaseQuery.ADD_PASSWORD);
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						if (oldVersion == 12) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `audio_base_url` VARCHAR(1000) DEFAULT ''");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}

						if (oldVersion == 13) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `line_spacing` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `is_justified` INTEGER DEFAULT 0");
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}
						// The shortest branch, adding only latest_file_id.
						if (oldVersion == 14) {
								database.execSQL("ALTER TABLE book_list ADD COLUMN `latest_file_id` INTEGER DEFAULT 0");
						}
						// Reached only if every ALTER in the chosen branch succeeded; any
						// exception skips it, and the catch block below discards the exception
						// without logging it.
						database.setTransactionSuccessful();
				} catch (Exception ignored) {
				} finally {
						database.endTransaction();
				}
		}

		/**
		 * Reads every book_list row into a LinkedList through BookCursor. If building one Book
		 * throws IllegalStateException, the whole book_list table is cleared and the loop carries
		 * on with the remaining rows. The cursor is closed before returning, so the result holds
		 * no open database handle.
		 */
		private List<Book> getDbBooks(SQLiteDatabase db) {
				Cursor mCursor = db.query("book_list", null, null, null, null, null, null, null);
				BookCursor cursor = new BookCursor(mCursor);
				List<Book> bookList = new LinkedList<>();
				if (cursor.moveToFirst()) {
						do {
								try {
										bookList.add(cursor.getBook());
								} catch (IllegalStateException ise) {
										clearBooksTable();
								}
						} while (mCursor.moveToNext());
				}
				cursor.close();
				return bookList;
		}

		/**
		 * Copies the Book into a ContentValues keyed by column name and inserts one row. The id
		 * column gets the file id, so inserting a second book with the same file id fails and
		 * insert returns -1. Booleans are stored as 1 or 0: sent_to_server through an explicit
		 * conditional, is_justified through ContentValues' Boolean overload. Both access and
		 * book_access receive getAccess().
		 */
		public long addBook(Book book) {
				ContentValues values = new ContentValues();
				values.put("id", book.getFileId());
				values.put("book_id", book.getBookId());
				values.put("path", book.getPath());
				values.put("cover_path", book.getCoverPath());
				values.put("font_size", book.getFontSize());
				values.put("line_spacing", book.getLineSpacing());
				values.put("is_justified", book.isJustefide());
				values.put("style", book.getStyle());
				values.put("font_type", book.getFontType());
				values.put("title", book.getTitle());
				values.put("author", book.getAuthor());
				values.put("source_category", book.getCategory());
				values.put("book_md5", book.getBookMd5());
				values.put("language", book.getLanguage());
				values.put("file_type", book.getBookFileType());
				values.put("length", book.getLength());
				values.put("numberOfPages", book.getNumberOfPages());
				values.put("last_opened", book.getLastOpened());
				values.put("last_modified", book.getLastModified());
				values.put("position", book.getPosition());
				values.put("server_position", book.getServerPosition());
				values.put("server_position_date", book.getServerPositionDate());
				values.put("sent_to_server", book.isPositionSentToServer() ? 1 : 0);
				values.put("access", book.getAccess());
				values.put("createdAt", book.getCreatedTimeStamp());
				values.put("sub_title", book.getSubTitle());
				values.put("child_category", book.getChildCategory());
				values.put("parent_category", book.getParentCategory());
				values.put("price", book.getPrice());
				values.put("price_usd", book.getPrice_usd());
				values.put("retail_price", book.getRetail_price());
				values.put("retail_price_usd", book.getRetail_price_usd());
				values.put("rate", book.getRate());
				values.put("book_access", book.getAccess());
				values.put("book_size", book.getSize());
				values.put("book_password", book.getPassword());
				values.put("latest_file_id", book.getLatestFileId());

				// Subscriptions are stored as ",id|expiry" pairs
				StringBuilder str = new StringBuilder();
				for (int i = 0; i < book.getSubscriptions().length; i++) {
						str.append(",").append(book.getSubscriptions()[i].getId()).append("|").append(book.getSubscriptions()[i].getExpiry_date());
				}
				values.put("subscriptions", str.toString());

				// The row is built before the database is opened, so a null database returns 0
				// without touching storage.
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				// Returns the new row id, or -1 when the insert fails, for example on a duplicate
				// id.
				return db.insert("book_list", null, values);
		}

		/**
		 * Unpacks the object and turns its two booleans into 1 or 0 before calling the
		 * column-level overload.
		 */
		public long addNoteAndBookmark(NotesAndMarks notesAndMarks) {
				return addNoteAndBookmark(notesAndMarks.getBookId(), notesAndMarks.getFromOffset(), notesAndMarks.getToOffset(), notesAndMarks.getType(), notesAndMarks.getColor(), notesAndMarks.getDisplayText(), notesAndMarks.isDeleted() ? 1 : 0, notesAndMarks.isSentToServer() ? 1 : 0);
		}

		/**
		 * Inserts one note or bookmark row; isDeleted and sent are stored as given, so callers
		 * pass 0 or 1. Because the primary key is book_id, from_offset, to_offset, inserting a
		 * range that already exists for the book makes insert return -1 instead of replacing it.
		 */
		public long addNoteAndBookmark(int bookId, int fromOffset, int toOffset, int type, int color, String displayText, int isDeleted, int sent) {
				ContentValues values = new ContentValues();
				values.put("book_id", bookId);
				values.put("from_offset", fromOffset);
				values.put("to_offset", toOffset);
				values.put("type", type);
				values.put("mark_color", color);
				values.put("display_text", displayText);
				values.put("is_deleted", isDeleted);
				values.put("sent_to_server", sent);
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				return db.insert("notes_bookmarks", null, values);
		}

		/**
		 * Sets last_opened on every row with this book_id and returns how many rows changed; 0
		 * means no row matched or no database was available.
		 */
		public int updateBookLastOpened(int bookId, long newTimeStamp) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("last_opened", newTimeStamp);
				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Uses the current time in whole seconds since the epoch, for example 1,000,000,000,000 ms
		 * becomes 1,000,000,000.
		 */
		public int updateBookPosition(int bookId, int offset) {
				return updateBookPosition(bookId, offset, (int) (System.currentTimeMillis() / 1000));
		}

		/**
		 * Besides the new position and timestamp it sets sent_to_server back to 0, so the stored
		 * position is marked as not yet sent. Returns the number of book_list rows with this
		 * book_id that changed.
		 */
		public int updateBookPosition(int bookId, int offset, int timestamp) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("position", offset);
				values.put("last_modified", timestamp);
				values.put("sent_to_server", 0);

				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Package-private setter for the style column; like the other single-column updates it
		 * matches rows by book_id and returns the changed row count.
		 */
		int updateBookStyle(int bookId, int style) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("style", style);

				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Writes only font_type; the other display settings are left as stored.
		 */
		int updateBookFontType(int bookId, int fontType) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("font_type", fontType);

				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Writes only font_size for rows with this book_id.
		 */
		int updateBookFontSize(int bookId, int fontSize) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("font_size", fontSize);

				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Writes only line_spacing for rows with this book_id.
		 */
		int updateBookLineSpacing(int bookId, int lineSpacing) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("line_spacing", lineSpacing);

				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Stores the flag as 1 or 0, which getBook turns back into a boolean by testing for a
		 * value above 0.
		 */
		int updateBookJustification(int bookId, boolean isJustified) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("is_justified", isJustified ? 1 : 0);

				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * The same number is matched against id in book_list and against book_id in
		 * notes_bookmarks. Only the book_list delete count is returned; the note delete's count is
		 * not reported.
		 */
		public int deleteBook(int bookId) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				int res = db.delete("book_list", "id = ?", new String[]{String.valueOf(bookId)});
				db.delete("notes_bookmarks", "book_id = ?", new String[]{String.valueOf(bookId)});
				return res;
		}

		/**
		 * Removes every row whose sent_to_server is 1, across all books, including entries flagged
		 * is_deleted that were already sent again.
		 */
		public int deleteSentNoteAndMark() {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				return db.delete("notes_bookmarks", "sent_to_server = 1 ", new String[]{});
		}

		/**
		 * Matches the exact range, unlike clearNotesAndMarks, which removes every entry lying
		 * inside a range.
		 */
		public int deleteNoteAndBookmark(int bookId, int fromOffset, int toOffset) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}

				return db.delete("notes_bookmarks", "book_id = ? AND from_offset = ? AND to_offset = ?", new String[]{String.valueOf(bookId), String.valueOf(fromOffset), String.valueOf(toOffset)});
		}

		/**
		 * Delegates with the object's key fields; its other fields play no part in the match.
		 */
		public int deleteNoteAndBookmark(NotesAndMarks notesAndMarks) {
				return deleteNoteAndBookmark(notesAndMarks.getBookId(), notesAndMarks.getFromOffset(), notesAndMarks.getToOffset());
		}

		/**
		 * Loads the first row whose book_id matches, or returns null when no row matches or no
		 * database is available. access is read first and then overwritten from book_access, so
		 * the Book ends up holding the book_access value. The subscriptions text is split back
		 * into objects as described at the parsing step below. The cursor is closed before the
		 * Book is returned.
		 */
		@SuppressWarnings("ConstantConditions")
		public Book getBook(int bookId) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return null;
				}
				// The last argument limits the query to one row, so duplicate book_id rows never
				// make this method fail; it simply takes the first.
				Cursor cursor = db.query("book_list", null, "book_id = ?", new String[]{String.valueOf(bookId)}, null, null, null, "1");
				if (cursor == null || cursor.getCount() <= 0) {
						cursor.close();
						return null;
				}

				cursor.moveToFirst();

				Book book = new Book();

				book.setFileId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
				book.setBookId(cursor.getInt(cursor.getColumnIndexOrThrow("book_id")));
				book.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
				book.setCoverPath(cursor.getString(cursor.getColumnIndexOrThrow("cover_path")));
				book.setFontSize(cursor.getInt(cursor.getColumnIndexOrThrow("font_size")));
				book.setLineSpacing(cursor.getInt(cursor.getColumnIndexOrThrow("line_spacing")));
				// Any stored value above 0 counts as justified; 0 or a NULL column, which getInt
				// reads as 0, count as not justified.
				book.setJustefide(cursor.getInt(cursor.getColumnIndexOrThrow("is_justified")) > 0);
				book.setStyle(cursor.getInt(cursor.getColumnIndexOrThrow("style")));
				book.setFontType(cursor.getInt(cursor.getColumnIndexOrThrow("font_type")));
				book.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
				book.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
				book.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("source_category")));
				book.setBookMd5(cursor.getString(cursor.getColumnIndexOrThrow("book_md5")));
				book.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow("language")));
				book.setBookFileType(cursor.getString(cursor.getColumnIndexOrThrow("file_type")));
				book.setLength(cursor.getInt(cursor.getColumnIndexOrThrow("length")));
				book.setNumberOfPages(cursor.getInt(cursor.getColumnIndexOrThrow("numberOfPages")));
				book.setLastOpened(cursor.getInt(cursor.getColumnIndexOrThrow("last_opened")));
				book.setLastModified(cursor.getInt(cursor.getColumnIndexOrThrow("last_modified")));
				book.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
				book.setServerPosition(cursor.getInt(cursor.getColumnIndexOrThrow("server_position")));
				book.setServerPositionDate(cursor.getInt(cursor.getColumnIndexOrThrow("server_position_date")));
				book.setPositionSentToServer(cursor.getInt(cursor.getColumnIndexOrThrow("sent_to_server")) > 0);

				book.setAccess(cursor.getDouble(cursor.getColumnIndexOrThrow("access")));
				book.setSubTitle(cursor.getString(cursor.getColumnIndexOrThrow("sub_title")));
				book.setChildCategory(cursor.getString(cursor.getColumnIndexOrThrow("child_category")));
				book.setParentCategory(cursor.getString(cursor.getColumnIndexOrThrow("parent_category")));
				book.setPrice(cursor.getFloat(cursor.getColumnIndexOrThrow("price")));
				book.setPrice_usd(cursor.getFloat(cursor.getColumnIndexOrThrow("price_usd")));
				book.setRetail_price(cursor.getFloat(cursor.getColumnIndexOrThrow("retail_price")));
				book.setRetail_price_usd(cursor.getFloat(cursor.getColumnIndexOrThrow("retail_price_usd")));
				book.setRate(cursor.getDouble(cursor.getColumnIndexOrThrow("rate")));
				// Second call to setAccess; this value replaces the one read from the access
				// column above.
				book.setAccess(cursor.getDouble(cursor.getColumnIndexOrThrow("book_access")));
				book.setSize(cursor.getInt(cursor.getColumnIndexOrThrow("book_size")));
				book.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("book_password")));
				book.setAudioBaseUrl(cursor.getString(cursor.getColumnIndexOrThrow("audio_base_url")));
				book.setLatestFileId(cursor.getInt(cursor.getColumnIndexOrThrow("latest_file_id")));

				// Parses the ",id|expiry" text written by addBook and updateBook. Because the text
				// starts with a comma, split gives an empty first element, which has no "|" and
				// becomes a placeholder (-1, 0). For example ",7|500,9|0" splits into "", "7|500",
				// "9|0" and yields (-1, 0), (7, 500), (9, 0). An element containing "|" with an
				// empty id part is left null in the array.
				String subscriptions = cursor.getString(cursor.getColumnIndexOrThrow("subscriptions"));
				String[] array = subscriptions.split(",");
				ResultBookSubscription[] arraySub = new ResultBookSubscription[array.length];

				for (int i = 0; i < array.length; i++) {
						if (array[i].contains("|")) {
								String[] split = array[i].split("\\|");
								if (!split[0].isEmpty() && !split[1].isEmpty())
										arraySub[i] = new ResultBookSubscription(Integer.parseInt(split[0]), Long.parseLong(split[1]));
						} else {
								// Placeholder for an element without a "|"; the empty string
								// before the first comma always lands here, and updateBook later
								// writes it back as ",-1|0".
								arraySub[i] = new ResultBookSubscription(-1, 0);
						}
				}
				book.setSubscriptions(arraySub);

				cursor.close();
				return book;
		}

		/**
		 * Counts rows with this book_id and reports whether there is at least one; returns false
		 * when no database is available.
		 */
		public boolean isBookExist(int bookId) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return false;
				}
				return DatabaseUtils.queryNumEntries(db, "book_list", "book_id=" + bookId) != 0;
		}

		/**
		 * Returns a cursor over every book_list row in storage order; the caller owns the cursor
		 * and must close it.
		 */
		public BookCursor getBooks(String selectBy) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return null;
				}
				Cursor cursor = db.query("book_list", null, null, null, null, null, null, null);
				return new BookCursor(cursor);
		}

		/**
		 * Same query as the overload above: all rows, no filter or ordering, with the caller
		 * responsible for closing the cursor.
		 */
		public BookCursor getBooks() {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return null;
				}
				Cursor cursor = db.query("book_list", null, null, null, null, null, null, null);
				return new BookCursor(cursor);
		}

		/**
		 * Excludes rows flagged is_deleted, so entries pending a server delete stay hidden. Rows
		 * are sorted by type, then by mark_color from high to low, then by from_offset. The caller
		 * must close the returned cursor.
		 */
		public NoteAndMarkCursor getNotesAndBookmarksList(int bookId) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return null;
				}

				Cursor cursor = db.query("notes_bookmarks", null, "book_id = ? AND is_deleted = 0", new String[]{String.valueOf(bookId)}, null, null, "type ASC, mark_color DESC, from_offset ASC", null);
				return new NoteAndMarkCursor(cursor);
		}

		/**
		 * The first argument makes the query DISTINCT, so each parent_category value appears once;
		 * null and empty values are then dropped. Returns an empty array when the table is empty
		 * or no non-empty categories exist, and null only when no database is available.
		 */
		public String[] getCategories() {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return null;
				}

				Cursor cursor = db.query(true, "book_list", new String[]{"parent_category"}, null, null, null, null, null, null);
				List<String> list = new LinkedList<>();
				if (cursor.moveToFirst()) {
						do {
								String category = cursor.getString(cursor.getColumnIndexOrThrow("parent_category"));
								if (category != null && !category.equals("")) {
										list.add(category);
								}
						} while (cursor.moveToNext());
				}
				cursor.close();
				return list.toArray(new String[list.size()]);
		}

		/**
		 * Deletes entries that lie wholly inside the range, regardless of their sent or deleted
		 * flags: with a range of 100 to 200, an entry from 120 to 180 is removed but one from 90
		 * to 150 is kept.
		 */
		public void clearNotesAndMarks(int bookId, int startPosition, int endPosition) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return;
				}

				db.delete("notes_bookmarks", "book_id = ? AND from_offset >= ? AND to_offset <= ? ", new String[]{String.valueOf(bookId), String.valueOf(startPosition), String.valueOf(endPosition)});
		}

		/**
		 * Deletes every book row but leaves notes_bookmarks untouched.
		 */
		public void clearBooksTable() {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return;
				}
				db.delete("book_list", null, null);
		}

		/**
		 * Returns all entries of the book lying wholly inside the range, including ones flagged
		 * is_deleted. An empty array, not null, means nothing matched; null is returned only when
		 * no database is available.
		 */
		public NotesAndMarks[] getNotesAndMarksByPosition(int bookId, int startPosition, int endPosition) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return null;
				}
				NotesAndMarks[] notesAndMarks;
				Cursor cursor = db.query("notes_bookmarks", null, "book_id = ? AND from_offset >= ? AND to_offset <= ? ", new String[]{String.valueOf(bookId), String.valueOf(startPosition), String.valueOf(endPosition)}, null, null, null);
				if (cursor == null) {
						notesAndMarks = new NotesAndMarks[0];
				} else if (cursor.getCount() == 0) {
						notesAndMarks = new NotesAndMarks[0];
						cursor.close();
				} else {
						NoteAndMarkCursor noteAndMarkCursor = new NoteAndMarkCursor(cursor);
						noteAndMarkCursor.moveToFirst();
						// The array is sized from the row count, and the do-while loop fills one
						// slot per row starting from the first, so no slot is left null.
						notesAndMarks = new NotesAndMarks[noteAndMarkCursor.getCount()];
						int i = 0;
						do {
								notesAndMarks[i] = noteAndMarkCursor.getNoteAndMark();
								i++;
						} while (noteAndMarkCursor.moveToNext());
						noteAndMarkCursor.close();
				}

				return notesAndMarks;
		}

		/**
		 * Empties both tables in two separate deletes, not inside one transaction.
		 */
		public void deleteAll() {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return;
				}
				db.delete("book_list", null, null);
				db.delete("notes_bookmarks", null, null);
		}

		/**
		 * Stores the new cover path for rows with this book_id and returns the changed row count.
		 */
		public int updateBookCoverPath(int bookId, String path) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("cover_path", path);
				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Stores the new book file path for rows with this book_id.
		 */
		public int updateBookPath(int bookId, String path) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("path", path);
				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Writes the length column; the argument is named size but it does not touch book_size.
		 */
		public int updateBookLength(int bookId, int size) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return 0;
				}
				ContentValues values = new ContentValues();
				values.put("length", size);
				return db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)});
		}

		/**
		 * Inserts each book whose book_id is not yet stored, checking one by one so a list that
		 * repeats a book_id inserts it only once. The insert results are not returned.
		 */
		public void addNewBooks(List<Book> books) {
				for (Book book : books) {
						if (!bookExists(book)) {
								addBook(book);
						}
				}
		}

		/**
		 * Applies values received from the server to the row with this book_id, including
		 * replacing its id column with fileId. The subscriptions string is written as given, so it
		 * must already be in the ",id|expiry" form that getBook parses. Returns true only when
		 * exactly one row changed; no match, several matches or an exception from the update, such
		 * as an id already used by another row, give false.
		 */
		public boolean updateBookServerValues(int bookId, int serverPosition, int serverPositionDate, int numberOfPages, double access, long createdAt, double price, double price_usd, String subscriptions, int size, String audio_base_url, int latest_file_id, int fileId) {
				boolean done = false;
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return false;
				}
				ContentValues values = new ContentValues();
				values.put("numberOfPages", numberOfPages);
				values.put("server_position", serverPosition);
				values.put("server_position_date", serverPositionDate);
				values.put("book_access", access);
				values.put("createdAt", createdAt);
				values.put("price", price);
				values.put("price_usd", price_usd);
				values.put("subscriptions", subscriptions);
				values.put("book_size", size);
				values.put("audio_base_url", audio_base_url);
				values.put("latest_file_id", latest_file_id);
				values.put("id", fileId);

				try {
						done = db.update("book_list", values, "book_id = ?", new String[]{String.valueOf(bookId)}) == 1;
				} catch (Exception ignored) {
				}

				return done;
		}

		/**
		 * Rewrites almost every column of the row whose id equals the book's file id, so the
		 * book_id column may be changed here. Returns true only when exactly one row changed.
		 */
		public boolean updateBook(Book book) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return false;
				}
				boolean done = false;
				ContentValues values = new ContentValues();
				values.put("book_id", book.getBookId());
				values.put("path", book.getPath());
				values.put("cover_path", book.getCoverPath());
				values.put("font_size", book.getFontSize());
				values.put("line_spacing", book.getLineSpacing());
				values.put("is_justified", book.isJustefide() ? 1 : 0);
				values.put("style", book.getStyle());
				values.put("font_type", book.getFontType());
				values.put("title", book.getTitle());
				values.put("author", book.getAuthor());
				values.put("source_category", book.getCategory());
				values.put("book_md5", book.getBookMd5());
				values.put("language", book.getLanguage());
				values.put("file_type", book.getBookFileType());
				values.put("length", book.getLength());
				values.put("numberOfPages", book.getNumberOfPages());
				values.put("last_opened", book.getLastOpened());
				values.put("last_modified", book.getLastModified());
				values.put("position", book.getPosition());
				values.put("server_position", book.getServerPosition());
				values.put("server_position_date", book.getServerPositionDate());
				values.put("sent_to_server", book.isPositionSentToServer() ? 1 : 0);
				values.put("access", book.getAccess());
				values.put("sub_title", book.getSubTitle());
				values.put("child_category", book.getChildCategory());
				values.put("parent_category", book.getParentCategory());
				values.put("price", book.getPrice());
				values.put("price_usd", book.getPrice_usd());
				values.put("retail_price", book.getRetail_price());
				values.put("retail_price_usd", book.getRetail_price_usd());
				values.put("rate", book.getRate());
				values.put("book_access", book.getAccess());
				values.put("book_size", book.getSize());
				values.put("book_password", book.getPassword());
				values.put("latest_file_id", book.getLatestFileId());

				StringBuilder str = new StringBuilder();
				// Null slots, such as those getBook leaves for malformed entries, are skipped, so
				// the stored text only ever holds complete id|expiry pairs.
				for (int i = 0; i < book.getSubscriptions().length; i++) {
						if (book.getSubscriptions()[i] != null)
								str.append(",").append(book.getSubscriptions()[i].getId()).append("|").append(book.getSubscriptions()[i].getExpiry_date());
				}
				values.put("subscriptions", str.toString());

				done = (db.update("book_list", values, "id = ?", new String[]{String.valueOf(book.getFileId())})) == 1;
				return done;
		}

		/**
		 * Counts rows sharing the book's book_id; COUNT always returns exactly one row, so
		 * moveToFirst and getInt(0) are valid even when no book matches.
		 */
		private boolean bookExists(Book book) {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return false;
				}

				boolean exists = false;
				Cursor cursor = db.rawQuery("SELECT count(*) FROM book_list WHERE book_id = ?", new String[]{String.valueOf(book.getBookId())});
				cursor.moveToFirst();
				if ((cursor.getInt(0) != 0)) {
						exists = true;
				}
				cursor.close();
				return exists;
		}

		/**
		 * Returns every entry not yet sent, including ones flagged is_deleted, so deletions are
		 * reported as well as additions; the caller must close the cursor.
		 */
		public NoteAndMarkCursor getUnsentNotesAndMarks() {
				SQLiteDatabase db = this.getReadableDatabase();
				if (db == null) {
						return null;
				}

				Cursor cursor = db.query("notes_bookmarks", null, "sent_to_server = 0", new String[]{}, null, null, null, null);
				return new NoteAndMarkCursor(cursor);
		}

		/**
		 * Finds the entry by its exact key and rewrites only its flags, color, text and type; the
		 * offsets cannot change here. Returns true only when exactly one row changed.
		 */
		public boolean updateNoteAndMarks(NotesAndMarks notesAndMarks) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return false;
				}

				boolean done = false;
				ContentValues values = new ContentValues();
				values.put("is_deleted", notesAndMarks.isDeleted() ? 1 : 0);
				values.put("sent_to_server", notesAndMarks.isSentToServer() ? 1 : 0);
				values.put("mark_color", notesAndMarks.getColor());
				values.put("display_text", notesAndMarks.getDisplayText());
				values.put("type", notesAndMarks.getType());
				done = (db.update("notes_bookmarks", values, "book_id = ? AND from_offset = ? AND to_offset = ? ", new String[]{String.valueOf(notesAndMarks.getBookId()), String.valueOf(notesAndMarks.getFromOffset()), String.valueOf(notesAndMarks.getToOffset())})) == 1;
				return done;
		}

		/**
		 * Both steps use the same wholly-inside range test as clearNotesAndMarks. The delete runs
		 * first and only touches rows with sent_to_server 0, while the update only touches rows
		 * with sent_to_server 1, so no row is handled twice. Flagged rows get sent_to_server 0,
		 * which puts them in getUnsentNotesAndMarks. Returns true if either step changed at least
		 * one row.
		 */
		public boolean smartDeleteNoteAndBookmark(int bookId, int fromOffset, int toOffset) {
				SQLiteDatabase db = this.getWritableDatabase();
				if (db == null) {
						return false;
				}

				boolean done = false;

				// Unsent entries are removed outright; sent ones are flagged as deleted so the server learns of it
				int rows = db.delete("notes_bookmarks", "sent_to_server = 0 AND book_id = ? AND from_offset >= ? AND to_offset <= ? ", new String[]{String.valueOf(bookId), String.valueOf(fromOffset), String.valueOf(toOffset)});
				ContentValues values = new ContentValues();
				values.put("is_deleted", 1);
				values.put("sent_to_server", 0);
				done = db.update("notes_bookmarks", values, "sent_to_server = 1 AND book_id = ? AND from_offset >= ? AND to_offset <= ? ", new String[]{String.valueOf(bookId), String.valueOf(fromOffset), String.valueOf(toOffset)}) >= 1 || rows >= 1;
				return done;
		}

		/**
		 * Inserts a server entry as not deleted and already sent, so getUnsentNotesAndMarks does
		 * not return it. Nothing is inserted when any stored entry, even one flagged is_deleted,
		 * lies within the same range; for a remote range of 100 to 200, a stored entry from 120 to
		 * 150 blocks the insert.
		 */
		public void addRemoteNoteAndMark(int bookId, int fromOffset, int toOffset, int type, int color, String displayText) {
				NotesAndMarks[] existingNoteAndMarks = getNotesAndMarksByPosition(bookId, fromOffset, toOffset);
				if (existingNoteAndMarks.length == 0) {
						addNoteAndBookmark(bookId, fromOffset, toOffset, type, color, displayText, 0, 1);
				}
		}
}
