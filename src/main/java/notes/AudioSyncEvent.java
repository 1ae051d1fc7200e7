package notes;

/**
 * Posted by AudioPlayerService for each audio-sync tick. position is the text offset of the page
 * being spoken, relative to its chapter; pageOffset is the last page the reader was sent to and
 * adjustment the offset inside it still to be applied.
 */
public final class AudioSyncEvent {
    public final int position;
    public final int pageOffset;
    public final int adjustment;
    public final int chapterIndex;
    /**
     * The player was restarted and the reader should bring audio and page together again.
     */
    public final boolean restartRequested;
    /**
     * The user moved the audio, so the reader should jump to it.
     */
    public final boolean jumpRequested;

    public AudioSyncEvent(int position, int pageOffset, int adjustment, int chapterIndex, boolean restartRequested, boolean jumpRequested) {
        this.position = position;
        this.pageOffset = pageOffset;
        this.adjustment = adjustment;
        this.chapterIndex = chapterIndex;
        this.restartRequested = restartRequested;
        this.jumpRequested = jumpRequested;
    }
}
