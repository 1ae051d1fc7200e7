/*
 * Wraps a query cursor over the book_list table and turns its current row into a LegacyBook,
 * reading each column by the names kept in LegacyDatabaseQuery. The caller moves the cursor and
 * calls getBook once per row.
 */
package co.ixtara.app.database.legacy.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import co.ixtara.app.database.legacy.LegacyDatabaseQuery;
import co.ixtara.app.database.legacy.data.LegacyBook;

import java.util.Date;

/**
 * This is a Cursor which can create book instance from the data it has.
 * <p/>
 */
public class LegacyBookCursor extends CursorWrapper {

    public LegacyBookCursor(Cursor c) {
        super(c);
    }

    public LegacyBook getBook() {
        // Returns null instead of reading when the cursor is not on a row, for example before the
        // first move or past the last row. The cursor is left open.
        if (isAfterLast() || isBeforeFirst()) {
            return null;
        }

        LegacyBook book = new LegacyBook();
        book.setId(getInt(getColumnIndex(LegacyDatabaseQuery.ID)));
        book.setCategory(getString(getColumnIndex(LegacyDatabaseQuery.CATEGORY_NAME)));
        book.setCoverPath(getString(getColumnIndex(LegacyDatabaseQuery.COVER_PATH)));
        book.setFontSize(getInt(getColumnIndex(LegacyDatabaseQuery.FONT_SIZE)));
        book.setFontType(getInt(getColumnIndex(LegacyDatabaseQuery.FONT_TYPE)));
        book.setLineSpacing(getInt(getColumnIndex(LegacyDatabaseQuery.LINE_SPACING)));
        book.setPath(getString(getColumnIndex(LegacyDatabaseQuery.PATH)));
        book.setTitle(getString(getColumnIndex(LegacyDatabaseQuery.TITLE)));
        book.setSubTitle(getString(getColumnIndex(LegacyDatabaseQuery.SUB_TITLE)));
        book.setAuthor(getString(getColumnIndex(LegacyDatabaseQuery.AUTHOR)));
        book.setPublisher(getString(getColumnIndex(LegacyDatabaseQuery.PUBLISHER)));
        book.setStyle(getInt(getColumnIndex(LegacyDatabaseQuery.STYLE)));
        book.setPosition(getInt(getColumnIndex(LegacyDatabaseQuery.POSITION)));
        book.setBookMd5(getString(getColumnIndex(LegacyDatabaseQuery.BOOK_MD5)));
        book.setSourceCategory(getString(getColumnIndex(LegacyDatabaseQuery.SOURCE_CATEGORY)));
        book.setPart(getInt(getColumnIndex(LegacyDatabaseQuery.PART)));
        // Date takes each stored integer as milliseconds since the epoch.
        book.setLastOpened(new Date(getLong(getColumnIndex(LegacyDatabaseQuery.LAST_OPENED))));
        book.setLastModified(new Date(getLong(getColumnIndex(LegacyDatabaseQuery.LAST_MODIFIED))));
        book.setLength(getInt(getColumnIndex(LegacyDatabaseQuery.LENGTH)));
        // Flag columns become true only for values above 0, so 0 and negatives read as false. The
        // is_saved and is_local columns are not read into the book.
        book.setFavorite(getInt(getColumnIndex(LegacyDatabaseQuery.IS_FAVORITE)) > 0);
        book.setSyncBook(getInt(getColumnIndex(LegacyDatabaseQuery.IS_SYNC)) > 0);
        book.setIsJustified(getInt(getColumnIndex(LegacyDatabaseQuery.IS_JUSTIFIED)) > 0);
        return book;
    }
}
