package notes;

/**
 * The page being read should be redrawn, for example after audio stopped at the end of a sample.
 */
public final class ReaderRefreshEvent {
}
