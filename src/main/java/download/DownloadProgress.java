package download;

/**
 * Bytes of a download received so far, updated by ProgressInterceptor while the body is read.
 */
public final class DownloadProgress {
    public volatile long bytesRead;
    /**
     * -1 while the length is unknown.
     */
    public volatile long contentLength = -1;
}
