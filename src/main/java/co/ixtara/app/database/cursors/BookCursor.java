/*
 * Wraps a database cursor and turns the row it currently points at into a Book, reading each
 * column by name and mapping integer flags to booleans. getBook never moves the cursor, so callers
 * position it first, for example with moveToNext, and close it themselves when done. The
 * subscriptions column holds a packed string that getBook parses into an array of
 * ResultBookSubscription.
 */
package co.ixtara.app.database.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.server.data.store.ResultBookSubscription;

public class BookCursor extends CursorWrapper {
    public BookCursor(Cursor cursor) {
        super(cursor);
    }

    public Book getBook() throws IllegalStateException {
        // Returns null instead of reading when the cursor is before the first row or past the
        // last, as on an empty result; unlike NoteAndMarkCursor, the cursor is left open here.
        if (isAfterLast() || isBeforeFirst()) {
            return null;
        }

        Book book = new Book();

        book.setFileId(getInt(getColumnIndex("id")));

        book.setBookId(getInt(getColumnIndex("book_id")));
        //book location
        book.setPath(getString(getColumnIndex("path")));
        book.setCoverPath(getString(getColumnIndex("cover_path")));
        //font size
        book.setFontSize(getInt(getColumnIndex("font_size")));
        book.setLineSpacing(getInt(getColumnIndex("line_spacing")));
        // Any positive stored value means justified; zero or a negative value means not.
        book.setJustefide(getInt(getColumnIndex("is_justified")) > 0);
        book.setStyle(getInt(getColumnIndex("style")));
        //font
        book.setFontType(getInt(getColumnIndex("font_type")));
        //book title
        book.setTitle(getString(getColumnIndex("title")));
        //author name
        book.setAuthor(getString(getColumnIndex("author")));
        book.setCategory(getString(getColumnIndex("source_category")));

        book.setBookMd5(getString(getColumnIndex("book_md5")));

        //set language
        book.setLanguage(getString(getColumnIndex("language")));
        book.setBookFileType(getString(getColumnIndex("file_type")));
        //book length
        book.setLength(getInt(getColumnIndex("length")));

        book.setNumberOfPages(getInt(getColumnIndex("numberOfPages")));

        book.setLastOpened(getInt(getColumnIndex("last_opened")));

        book.setLastModified(getInt(getColumnIndex("last_modified")));

        //book position
        book.setPosition(getInt(getColumnIndex("position")));
        //book server position
        book.setServerPosition(getInt(getColumnIndex("server_position")));
        //book server position date
        book.setServerPositionDate(getInt(getColumnIndex("server_position_date")));

        // A positive value marks the position as already sent, following the same rule as
        // is_justified.
        book.setPositionSentToServer(getInt(getColumnIndex("sent_to_server")) > 0);

        book.setAccess(getDouble(getColumnIndex("access")));

        book.setCreatedTimeStamp(getLong(getColumnIndex("createdAt")));

        //second title
        book.setSubTitle(getString(getColumnIndex("sub_title")));

        book.setChildCategory(getString(getColumnIndex("child_category")));

        book.setParentCategory(getString(getColumnIndex("parent_category")));

        book.setPrice(getFloat(getColumnIndex("price")));

        book.setPrice_usd(getFloat(getColumnIndex("price_usd")));

        book.setRetail_price(getFloat(getColumnIndex("retail_price")));

        book.setRetail_price_usd(getFloat(getColumnIndex("retail_price_usd")));

        book.setRate(getDouble(getColumnIndex("rate")));
        book.setAccess(getDouble(getColumnIndex("book_access")));
        book.setSize(getInt(getColumnIndex("book_size")));
        book.setPassword(getString(getColumnIndex("book_password")));
        book.setAudioBaseUrl(getString(getColumnIndex("audio_base_url")));
        book.setLatestFileId(getInt(getColumnIndex("latest_file_id")));

        // entries are comma separated, each holding two '|'-separated numbers
        String[] subs = getString(getColumnIndex("subscriptions")).split(",");

        // One slot per comma-separated entry, so slot i always matches entry i; an empty string
        // still splits into a single empty entry.
        ResultBookSubscription[] subscriptions = new ResultBookSubscription[subs.length];
        if (subs.length > 0) {
            for (int i = 0; i < subs.length; i++) {
                if (subs[i].contains("|")) {
                    // The -1 limit keeps trailing empty parts, so "5|" splits into "5" and "", and
                    // index 1 always exists; any parts after the second are ignored.
                    String subContent[] = subs[i].split("\\|", -1);
                    // If either number is empty, the slot stays null; non-numeric text makes
                    // parseInt or parseLong throw NumberFormatException out of getBook.
                    if (!subContent[0].isEmpty() && !subContent[1].isEmpty()) {
                        subscriptions[i] = new ResultBookSubscription(Integer.parseInt(subContent[0]), Long.parseLong(subContent[1]));
                    }
                } else {
                    // An entry with no '|' gets a ResultBookSubscription built from -1 and 0; for
                    // example "12|500,7" yields (12, 500) followed by (-1, 0).
                    subscriptions[i] = new ResultBookSubscription(-1, 0);
                }

            }
        }
        book.setSubscriptions(subscriptions);
        return book;
    }
}
