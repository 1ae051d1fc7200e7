package app.pdf;

import android.text.style.BackgroundColorSpan;

import co.ixtara.reader.api.NotesAndMarks;

/**
 * A coloured range of page text that stands for a note or mark of the book.
 */
public class NoteSpan extends BackgroundColorSpan {
    public final NotesAndMarks marks;

    public NoteSpan(int color, NotesAndMarks marks) {
        super(color);
        this.marks = marks;
    }
}
