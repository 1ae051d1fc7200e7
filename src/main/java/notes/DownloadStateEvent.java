package notes;

/**
 * Whether the ambient sound pack download is going on.
 */
public final class DownloadStateEvent {
    public final boolean downloading;

    public DownloadStateEvent(boolean downloading) {
        this.downloading = downloading;
    }
}
