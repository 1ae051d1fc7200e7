package notes;

/**
 * The book-wide play position moved; seconds for audio books.
 */
public final class PositionEvent {
    public final int position;

    public PositionEvent(int position) {
        this.position = position;
    }
}
