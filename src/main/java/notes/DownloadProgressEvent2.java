package notes;

/**
 * Percent (0-100) of the ambient sound pack downloaded so far.
 */
public final class DownloadProgressEvent2 {
    public final int progress;

    public DownloadProgressEvent2(int progress) {
        this.progress = progress;
    }
}
