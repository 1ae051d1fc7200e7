package co.ixtara.app.database;

import android.content.Context;

import co.ixtara.app.database.data.NotesAndMarks;
import co.ixtara.app.helpers.TaskRunner;

import java.util.LinkedList;
import java.util.List;

/**
 * Hands each DatabaseManager call to TaskRunner.executeAsync with a null callback, so nothing is
 * reported back to the caller. Every method returns before its write is done; the writes run one
 * at a time, in the order they were called.
 */
public class DatabaseAsyncCalls {

    TaskRunner mTaskRunner = new TaskRunner(true);
    private static DatabaseAsyncCalls mInstance;
    private final DatabaseManager db;

    /**
     * Constructor for the DatabaseAsyncCalls class.
     *
     * @param context is the context used to get the database manager.
     */
    private DatabaseAsyncCalls(Context context) {
        db = DatabaseManager.getInstance(context);
    }

    /**
     * Get the shared instance.
     *
     * @return The object of the async database calls.
     */
    public static DatabaseAsyncCalls getInstance(Context context) {
        // The instance is built from the first context passed in; later contexts are ignored.
        if (mInstance == null) {
            mInstance = new DatabaseAsyncCalls(context);
        }
        return mInstance;
    }

    /**
     * Method for updating the text size inside the database.
     *
     * @param bookId  is the book id that we want to update.
     * @param newSize is the new text size.
     */
    public void updateBookTextSize(int bookId, int newSize) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookFontSize(bookId, newSize);
            return null;
        }, null);
    }

    /**
     * Method for updating the line spacing inside the database.
     *
     * @param bookId  is the book id that we want to update.
     * @param newSize is the new line spacing.
     */
    public void updateBookLineSpacing(int bookId, int newSize) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookLineSpacing(bookId, newSize);
            return null;
        }, null);
    }

    /**
     * Method for updating the justification inside the database.
     *
     * @param bookId  is the book id that we want to update.
     * @param newValue is if the book justified to be true or false.
     */
    public void updateBookJustification(int bookId, boolean newValue) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookJustification(bookId, newValue);
            return null;
        }, null);
    }

    /**
     * Method for updating the font choice inside the database.
     *
     * @param bookId   is the book id that we want to update.
     * @param fontType is the type of font that we want to save.
     */
    public void updateBookFontFace(int bookId, int fontType) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookFontType(bookId, fontType);
            return null;
        }, null);
    }

    /**
     * Method for updating the book style inside the database.
     *
     * @param bookId  is the book id that we want to update.
     * @param newBit is the type of style that we want to save.
     */
    public void updateBookStyle(int bookId, int newBit) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookStyle(bookId, newBit);
            return null;
        }, null);
    }

    /**
     * Method for updating the position offset of the file.
     *
     * @param bookId      is the id of the book we want to update.
     * @param newPosition is the new position of File.
     */
    public void updateBookPosition(int bookId, int newPosition) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookPosition(bookId, newPosition);
            return null;
        }, null);
    }


    /**
     * Method for updating the position offset of the file.
     *
     * @param bookId      is the id of the book we want to update.
     * @param newPosition is the new position of File.
     * @param serverPos   is the new server position of File.
     */
    public void updateBookPosition(int bookId, int newPosition, int serverPos) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookPosition(bookId, newPosition, serverPos);
            return null;
        }, null);

    }

    /**
     * Method for updating the book length.
     *
     * @param bookId   is the id of the book we want to update.
     * @param bookSize is the new length of the book.
     */
    public void updateBookLength(int bookId, int bookSize) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookLength(bookId, bookSize);
            return null;
        }, null);
    }

    /**
     * Method for updating the time the book was last opened.
     *
     * @param bookId   is the id of the book we want to update.
     * @param bookTime is the time of the book.
     */
    public void updateBookLastOpened(int bookId, long bookTime) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookLastOpened(bookId, bookTime);
            return null;
        }, null);
    }

    /**
     * Method for merging the new list of notes and bookmarks with the old ones.
     *
     * @param bookId      is the id of the book.
     * @param fixedFrom   is the start of the position range to merge.
     * @param fixedTo     is the end of the position range to merge.
     * @param syncedNotes The list of new synced notes.
     */
    public void mergeBookNotesAndMarks(int bookId, int fixedFrom, int fixedTo, List<NotesAndMarks> syncedNotes) {
        // Replaces every row of this book in [fixedFrom, fixedTo] with the synced list. Rows are
        // cleared before re-adding so the (book_id, from_offset, to_offset) key is free for the
        // rewritten rows. The sentToServer flag is set on the caller's syncedNotes objects.
        mTaskRunner.executeAsync(() -> {
            // First retrieve and keep a copy of the old notes and marks inside the database
            NotesAndMarks[] oldNotesAndMarks = db.getNotesAndMarksByPosition(bookId, fixedFrom, fixedTo);

            // delete old notes and marks
            db.clearNotesAndMarks(bookId, fixedFrom, fixedTo);

            // Holds the synced items first, then markers for old items the server knew about but
            // the sync dropped.
            List<NotesAndMarks> updatedList = new LinkedList<>();

            // Loop over the new synced bookmarks.
            for (NotesAndMarks notesAndMarks : syncedNotes) {

                // Flag all the synced ones as not sent to server.
                notesAndMarks.setSentToServer(false);

                // Compare the synced items with the old ones to add the correct value of Sent to server
                for (NotesAndMarks note : oldNotesAndMarks) {

                    // Items match on their from and to offsets only, which mirrors the table's key
                    // within a book. Only the first old match is checked.
                    if (note.getFromOffset() == notesAndMarks.getFromOffset() && note.getToOffset() == notesAndMarks.getToOffset()) {
                        // The old sent flag is kept only if the contents are otherwise equal. A
                        // changed item stays unsent so it is pushed again.
                        if (notesAndMarks.equalsIgnoreServer(note))
                            notesAndMarks.setSentToServer(note.isSentToServer());

                        break;
                    }
                }

                updatedList.add(notesAndMarks);
            }

            // Old notes missing from the synced list that were already sent to server are marked as deleted
            for (NotesAndMarks oldNote : oldNotesAndMarks) {
                boolean isFound = false;

                for (NotesAndMarks note : syncedNotes) {
                    if (oldNote.getFromOffset() == note.getFromOffset() && oldNote.getToOffset() == note.getToOffset()) {
                        isFound = true;
                        break;
                    }
                }

                // Example: an old sent item at 10-20 that is absent from the synced list is
                // written back as deleted and unsent, so the deletion can reach the server. An old
                // unsent item is just dropped, and an empty syncedNotes turns every sent old item
                // into such a marker.
                if (!isFound) {
                    if (oldNote.isSentToServer()) {
                        oldNote.setIsDeleted(true);
                        oldNote.setSentToServer(false);
                        updatedList.add(oldNote);
                    }
                }
            }

            // Finally add all new notes into the database
            for (NotesAndMarks note : updatedList) {
                db.addNoteAndBookmark(note);
            }
            return null;
        }, null);
    }

    /**
     * Method for updating the cover of the book.
     *
     * @param bookId    is the id of the book.
     * @param coverPath is the path of the created cover.
     */
    public void updateBookCover(int bookId, String coverPath) {
        mTaskRunner.executeAsync(() -> {
            db.updateBookCoverPath(bookId, coverPath);
            return null;
        }, null);
    }

    /**
     * Method for deleting a note or bookmark record.
     *
     * @param bookId is the id of the book.
     * @param from   is the from offset of the record.
     * @param to     is the to offset of the record.
     */
    public void smartDeleteNoteAndBookmark(int bookId, int from, int to) {
        mTaskRunner.executeAsync(() -> {
            db.smartDeleteNoteAndBookmark(bookId, from, to);
            return null;
        }, null);
    }
}
