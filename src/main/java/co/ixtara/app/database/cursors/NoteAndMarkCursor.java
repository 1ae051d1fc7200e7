/*
 * Wraps a database cursor and builds a NotesAndMarks object from its current row, reading columns
 * by name and passing the is_deleted and sent_to_server flags on as raw ints.
 */
package co.ixtara.app.database.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import co.ixtara.app.database.data.NotesAndMarks;

public class NoteAndMarkCursor extends CursorWrapper
{

    public NoteAndMarkCursor(Cursor cursor)
    {
        super(cursor);
    }


    public NotesAndMarks getNoteAndMark()
    {

        // When not on a row, the cursor is closed before null is returned, so a null result ends
        // the cursor's use and no further reads or moves should follow.
        if (isAfterLast() || isBeforeFirst())
        {
            close();
            return null;
        }

        NotesAndMarks noteAndMark = new NotesAndMarks();

        noteAndMark.setBookId(getInt(getColumnIndex("book_id")));

        noteAndMark.setType(getInt(getColumnIndex("type")));

        noteAndMark.setToOffset(getInt(getColumnIndex("to_offset")));

        noteAndMark.setFromOffset(getInt(getColumnIndex("from_offset")));

        noteAndMark.setDisplayText(getString(getColumnIndex("display_text")));

        noteAndMark.setColor(getInt(getColumnIndex("mark_color")));

        noteAndMark.setIsDeleted(getInt(getColumnIndex("is_deleted")));

        noteAndMark.setSentToServer(getInt(getColumnIndex("sent_to_server")));

        return noteAndMark;
    }

}
