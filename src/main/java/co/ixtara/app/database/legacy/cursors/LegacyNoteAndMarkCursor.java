/*
 * Wraps a cursor over notes_bookmarks and builds one LegacyNotesAndBookmarks from the current row,
 * including its server id and deleted flag. NotesAndMarks takes that record as the source when
 * converting.
 */
package co.ixtara.app.database.legacy.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import co.ixtara.app.database.legacy.LegacyDatabaseQuery;
import co.ixtara.app.database.legacy.data.LegacyNotesAndBookmarks;

/**
 * This is a Cursor which can create NotesAndBookmarks instance from the data it has.
 * <p/>
 */
public class LegacyNoteAndMarkCursor extends CursorWrapper {

    public LegacyNoteAndMarkCursor(Cursor cursor) {
        super(cursor);
    }

    public LegacyNotesAndBookmarks getNoteAndMark() {
        // Unlike the other legacy cursors, this one closes itself before returning null once it
        // runs off the rows. A caller looping until null must not use the cursor again afterwards.
        if (isAfterLast() || isBeforeFirst()) {
            close();
            return null;
        }

        final LegacyNotesAndBookmarks notesAndBookmarks = new LegacyNotesAndBookmarks();
        notesAndBookmarks.setId(getInt(getColumnIndex(LegacyDatabaseQuery.ID)));
        notesAndBookmarks.setBookId(getInt(getColumnIndex(LegacyDatabaseQuery.BOOK_ID)));
        notesAndBookmarks.setType(getInt(getColumnIndex(LegacyDatabaseQuery.TYPE)));
        notesAndBookmarks.setToOffset(getInt(getColumnIndex(LegacyDatabaseQuery.TO_OFFSET)));
        notesAndBookmarks.setFromOffset(getInt(getColumnIndex(LegacyDatabaseQuery.FROM_OFFSET)));
        notesAndBookmarks.setNoteText(getString(getColumnIndex(LegacyDatabaseQuery.DISPLAY_TEXT)));
        notesAndBookmarks.setColor(getInt(getColumnIndex(LegacyDatabaseQuery.MARK_COLOR)));
        notesAndBookmarks.setServerId(getInt(getColumnIndex(LegacyDatabaseQuery.NOTE_AND_BOOKMARK_SERVER_ID)));
        // The ALTER that adds is_deleted gives it a default of 0, so rows from before that upgrade
        // read as not deleted.
        notesAndBookmarks.setIsDeleted(getInt(getColumnIndex(LegacyDatabaseQuery.IS_DELETED)));

        return notesAndBookmarks;
    }
}
