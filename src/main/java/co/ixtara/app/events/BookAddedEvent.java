/*
 * Holds a public, mutable book id, and the no-argument constructor leaves it at 0.
 */
package co.ixtara.app.events;

public class BookAddedEvent {

    public int mBookId;

    public BookAddedEvent() {
    }

    public BookAddedEvent(int bookId) {
        mBookId = bookId;
    }
}
