package app.pdf;

import co.ixtara.reader.api.NotesAndMarks;

/**
 * The text being selected, with the mark it was started on if any.
 */
public final class SelectionSpan extends NoteSpan {
    public SelectionSpan(int color, NotesAndMarks marks) {
        super(color, marks);
    }
}
