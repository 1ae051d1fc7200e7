/*
 * Client for the book-related endpoints of the v7 API. Each public method turns its arguments into
 * a URL with placeholders substituted, a parameter map, or both, hands them to the inherited
 * makeRequest and returns its ServerResponse unchanged. Endpoint URLs are static constants built
 * from API_BASE. Path parameters are filled with String.replace on the literal placeholder text,
 * and other values go into a SimpleArrayMap keyed by the ARG_ constants. Callers share one
 * instance obtained through getInstance; no method keeps state of its own, though getUserBooks and
 * recordReadingSessions read the device UID from the inherited login preferences.
 */
package co.ixtara.app.server.books;

import android.content.Context;

import androidx.collection.SimpleArrayMap;

import co.ixtara.app.database.data.NotesAndMarks;
import co.ixtara.app.server.BaseServer;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.reader.api.ReadingSession;

import org.json.JSONArray;

public class BooksServer extends BaseServer {

    private static final String SERVER_TYPE = "books/";

    public static final int PARAM_ALL_BOOKS = 0;

    // Parameter names
    private static final String ARG_BOOK_ID = "book_id";
    private static final String ARG_BOOKFILE_ID = "bookfile_id";
    private static final String ARG_FROM_OFFSET = "from_offset";
    private static final String ARG_TO_OFFSET = "to_offset";
    private static final String ARG_MARK_COLOR = "mark_color";
    private static final String ARG_DISPLAY_TEXT = "display_text";
    private static final String ARG_TYPE = "type";
    private static final String ARG_FILE_ID = "file_id";
    private static final String ARG_POSITION = "position";
    private static final String ARG_POSITION_DATE = "position_date";
    private static final String ARG_APP_SECRET = "app_secret";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_REPORT_TYPE = "report_type";
    private static final String ARG_SESSIONS = "sessions";
    /**
     * Written with angle brackets, so it differs from ARG_BOOKFILE_ID, and replacing it in
     * URL_GET_NOTES_AND_MARKS touches only that path segment.
     */
    private static final String ARG_URL_BOOKFILE_ID = "<bookfile_id>";
    /**
     * Also serves as a URL placeholder: the delete, add, rename and remove shelf URLs contain this
     * bare text, which the shelf methods replace with the numeric id.
     */
    private static final String ARG_SHELF_ID = "shelf_id";
    /**
     * The key is "name", shared by createShelf and renameShelf for the shelf title.
     */
    private static final String ARG_SHELF_NAME = "name";
    private static final String ARG_RATING = "rating";
    private static final String ARG_COMMENT = "comment";

    /**
     * Public base for every URL below; the v7 prefix and the books/ segment are appended to the
     * inherited IXTARA_URL.
     */
    public static final String API_BASE = IXTARA_URL + "v7/" + SERVER_TYPE;
    // URLs
    private static final String URL_GET_NOTES_AND_MARKS = API_BASE + "get-notes-and-marks/" + ARG_URL_BOOKFILE_ID;
    private static final String URL_ADD_MARK = API_BASE + "add-mark";
    private static final String URL_DELETE_MARK = API_BASE + "delete-mark";
    private static final String URL_GET_USER_BOOKS = API_BASE + "get-user-books";
    private static final String URL_RECORD_BOOK_PROGRESS = API_BASE + "record-book-progress";
    private static final String URL_SEND_FEEDBACK = API_BASE + "send-feedback";
    private static final String URL_REPORT = API_BASE + "report";
    private static final String URL_RESTORE = API_BASE + "restore-book";
    private static final String URL_RECORD_READING_SESSIONS = API_BASE + "record-sessions";
    private static final String URL_GET_READING_SUMMARY = API_BASE + "get-reading-summary";
    private static final String URL_DELETE_SHELF = API_BASE + "delete-shelf/" + ARG_SHELF_ID;
    private static final String URL_GET_USER_SHELVES = API_BASE + "get-user-shelves";
    /**
     * ARG_BOOK_ID and ARG_SHELF_ID both appear as bare text in this path; with bookId 12 and
     * shelfId 5, the substitution produces API_BASE + add-book-shelf/12/5.
     */
    private static final String URL_ADD_BOOK_SHELF = API_BASE + "add-book-shelf/" + ARG_BOOK_ID + "/" + ARG_SHELF_ID;
    private static final String URL_CREATE_SHELF = API_BASE + "create-shelf";
    private static final String URL_RENAME_SHELF = API_BASE + "rename-book-shelf/" + ARG_SHELF_ID;
    private static final String URL_REMOVE_BOOK_SHELF = API_BASE + "remove-book-shelf/" + ARG_BOOK_ID + "/" + ARG_SHELF_ID;
    private static final String URL_DELETE_BOOK = API_BASE + "delete-book/" + ARG_BOOK_ID;
    /**
     * Uses its own <count> and <page> placeholders, which only getBookRatings fills.
     */
    private static final String URL_BOOK_RATING = API_BASE + "get-book-ratings/<count>/<page>";
    private static final String URL_ADD_RATING = API_BASE + "add-rating";
    private static final String URL_REMOVE_RATING = API_BASE + "remove-rating";
    private static final String URL_DOWNLOAD_BOOK = API_BASE + "file/download-v2";
    private static final String URL_OFFLINE_DOWNLOAD_BOOK = API_BASE + "offline-download";
    private static final String URL_UPDATE_BOOK = API_BASE + "user-book/file/update";

    /**
     * Created lazily on the first getInstance call and never cleared.
     */
    private static BooksServer sBookServer;

    private BooksServer(Context context) {
        super(context);
    }

    /**
     * Only the context from the first call reaches the constructor; later calls return the
     * existing instance and ignore their argument.
     */
    public static BooksServer getInstance(Context context) {
        if (sBookServer == null)
            sBookServer = new BooksServer(context);
        return sBookServer;
    }

    public ServerResponse restoreBook(int bookId) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOK_ID, String.valueOf(bookId));
        return makeRequest(URL_RESTORE, map);
    }

    public ServerResponse getNotesAndMarks(int bookFileId) {
        // String.replace substitutes every occurrence of the placeholder, so bookFileId 42 yields
        // API_BASE + get-notes-and-marks/42, sent without a parameter map.
        return makeRequest(URL_GET_NOTES_AND_MARKS.replace(ARG_URL_BOOKFILE_ID, String.valueOf(bookFileId)));
    }

    public ServerResponse getUserBooks() {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        // These keys are literal strings, not ARG_ constants; the UID comes from the inherited
        // login preferences.
        map.put("deviceUID", mLoginPrefs.getDeviceUid());
        map.put("deviceName", getDeviceName());
        return makeRequest(URL_GET_USER_BOOKS, map);
    }

    /**
     * positionDate is an int and is sent as decimal text, like the other two values.
     */
    public ServerResponse reportProgress(int bookFileId, int position, int positionDate) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOKFILE_ID, String.valueOf(bookFileId));
        map.put(ARG_POSITION, String.valueOf(position));
        map.put(ARG_POSITION_DATE, String.valueOf(positionDate));
        return makeRequest(URL_RECORD_BOOK_PROGRESS, map);
    }

    public ServerResponse addMark(NotesAndMarks marks) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        // The value from getBookId is sent under the bookfile_id key; deleteMark builds the same
        // six fields from the mark, so the two requests differ only in URL.
        map.put(ARG_BOOKFILE_ID, String.valueOf(marks.getBookId()));
        map.put(ARG_FROM_OFFSET, String.valueOf(marks.getFromOffset()));
        map.put(ARG_TO_OFFSET, String.valueOf(marks.getToOffset()));
        map.put(ARG_MARK_COLOR, String.valueOf(marks.getColor()));
        map.put(ARG_DISPLAY_TEXT, String.valueOf(marks.getDisplayText()));
        map.put(ARG_TYPE, String.valueOf(marks.getType()));
        return makeRequest(URL_ADD_MARK, map);
    }

    public ServerResponse deleteMark(NotesAndMarks marks) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOKFILE_ID, String.valueOf(marks.getBookId()));
        map.put(ARG_FROM_OFFSET, String.valueOf(marks.getFromOffset()));
        map.put(ARG_TO_OFFSET, String.valueOf(marks.getToOffset()));
        map.put(ARG_MARK_COLOR, String.valueOf(marks.getColor()));
        map.put(ARG_DISPLAY_TEXT, String.valueOf(marks.getDisplayText()));
        map.put(ARG_TYPE, String.valueOf(marks.getType()));
        return makeRequest(URL_DELETE_MARK, map);
    }

    public ServerResponse sendFeedback(String message) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_MESSAGE, message);
        // The app_secret field carries a fixed literal string.
        map.put(ARG_APP_SECRET, "YOUR_APP_SECRET");
        return makeRequest(URL_SEND_FEEDBACK, map);
    }

    public ServerResponse report(String bookId, String userId, String type) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOK_ID, bookId);
        map.put(ARG_USER_ID, userId);
        map.put(ARG_REPORT_TYPE, type);
        return makeRequest(URL_REPORT, map);
    }

    /**
     * Each session is serialized with its own toJson, and the whole JSONArray is sent as one
     * string field; an empty array sends "[]", while a null array throws NullPointerException in
     * the loop.
     */
    public ServerResponse recordReadingSessions(ReadingSession[] sessions) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put("deviceUID", mLoginPrefs.getDeviceUid());
        JSONArray array = new JSONArray();
        for (ReadingSession session : sessions) {
            array.put(session.toJson());
        }
        map.put(ARG_SESSIONS, array.toString());
        return makeRequest(URL_RECORD_READING_SESSIONS, map);
    }

    public ServerResponse getReadingSummary() {
        return makeRequest(URL_GET_READING_SUMMARY);
    }

    public ServerResponse deleteShelf(int shelfId) {
        return makeRequest(URL_DELETE_SHELF.replace(ARG_SHELF_ID, String.valueOf(shelfId)));
    }

    public ServerResponse getUserShelves() {
        return makeRequest(URL_GET_USER_SHELVES);
    }

    public ServerResponse addBookToShelf(int bookId, int shelfId) {
        // The book id is replaced first and then the shelf id; digits cannot contain either
        // placeholder, so the order of the two calls does not change the result.
        return makeRequest(URL_ADD_BOOK_SHELF.replace(ARG_BOOK_ID, String.valueOf(bookId))
                .replace(ARG_SHELF_ID, String.valueOf(shelfId)));
    }

    public ServerResponse createShelf(String shelfName) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_SHELF_NAME, shelfName);
        return makeRequest(URL_CREATE_SHELF, map);
    }

    public ServerResponse renameShelf(int shelfId, String newName) {
        // The shelf id goes into the path, and the new name travels in the map under "name".
        String url = URL_RENAME_SHELF.replace(ARG_SHELF_ID, String.valueOf(shelfId));
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_SHELF_NAME, newName);
        return makeRequest(url, map);
    }

    public ServerResponse removeBookFromShelf(int bookId, int shelfId) {
        return makeRequest(URL_REMOVE_BOOK_SHELF.replace(ARG_BOOK_ID, String.valueOf(bookId))
                .replace(ARG_SHELF_ID, String.valueOf(shelfId)));
    }

    public ServerResponse deleteBook(int bookId) {
        return makeRequest(URL_DELETE_BOOK.replace(ARG_BOOK_ID, String.valueOf(bookId)));
    }

    public ServerResponse getBookRatings(int bookId, int count, int page) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOK_ID, String.valueOf(bookId));
        // Page and count go into the path and the book id into the map, so getBookRatings(7, 20,
        // 3) requests API_BASE + get-book-ratings/20/3 with book_id 7.
        return makeRequest(URL_BOOK_RATING.replace("<page>", String.valueOf(page)).replace("<count>", String.valueOf(count)), map);
    }

    public ServerResponse addRating(int bookId, int rating, String comment) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOK_ID, String.valueOf(bookId));
        map.put(ARG_RATING, String.valueOf(rating));
        // A null comment is sent as an empty string, so this key never holds null in the map.
        map.put(ARG_COMMENT, comment == null ? "" : comment);
        return makeRequest(URL_ADD_RATING, map);
    }

    public ServerResponse removeRating(int bookId) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOK_ID, String.valueOf(bookId));
        return makeRequest(URL_REMOVE_RATING, map);
    }

    public ServerResponse downloadBook(int bookFileId) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        // The id is sent under file_id, not bookfile_id as in reportProgress and the mark methods.
        map.put(ARG_FILE_ID, String.valueOf(bookFileId));
        return makeRequest(URL_DOWNLOAD_BOOK, map);
    }

    public ServerResponse offlineBookDownload(int bookId) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        // Takes a book id, whereas downloadBook takes a book file id.
        map.put(ARG_BOOK_ID, String.valueOf(bookId));
        return makeRequest(URL_OFFLINE_DOWNLOAD_BOOK, map);
    }

    /**
     * Sends both ids; fileId uses the same file_id key as downloadBook.
     */
    public ServerResponse updateBook(int bookId, int fileId) {
        SimpleArrayMap<String, String> map = new SimpleArrayMap<>();
        map.put(ARG_BOOK_ID, String.valueOf(bookId));
        map.put(ARG_FILE_ID, String.valueOf(fileId));
        return makeRequest(URL_UPDATE_BOOK, map);
    }
}
