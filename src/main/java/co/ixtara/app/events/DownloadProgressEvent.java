/*
 * Immutable pair of ints that ties a book id to a progress value.
 */
package co.ixtara.app.events;

public class DownloadProgressEvent {

    public final int mBookId;
    public final int mProgress;

    public DownloadProgressEvent(int bookId, int progress) {
        mBookId = bookId;
        mProgress = progress;
    }
}
