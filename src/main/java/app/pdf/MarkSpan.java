package app.pdf;

import co.ixtara.reader.api.NotesAndMarks;

/**
 * A saved highlight or note on the page, drawn in its highlight colour.
 */
public final class MarkSpan extends NoteSpan {
    public MarkSpan(int color, NotesAndMarks marks) {
        super(color, marks);
    }
}
