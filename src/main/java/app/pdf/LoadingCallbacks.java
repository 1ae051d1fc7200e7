package app.pdf;

/**
 * Gives the page adapter and its loader callbacks the reader fragment whose loading state they
 * show.
 */
public final class LoadingCallbacks {
    public final EpubReaderFragment fragment;

    public LoadingCallbacks(EpubReaderFragment fragment) {
        this.fragment = fragment;
    }
}
