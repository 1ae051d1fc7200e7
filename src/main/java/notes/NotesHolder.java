/*
 * Wraps one NotesAndMarks in an object whose reference cannot be reassigned.
 */
package notes;

import co.ixtara.reader.api.NotesAndMarks;

public final class NotesHolder {

    public final NotesAndMarks notesAndMarks;

    public NotesHolder(NotesAndMarks notes) {
        this.notesAndMarks = notes;
    }

}
