package notes;

/**
 * State of the chapter being played, posted by AudioPlayerService. Times are seconds; timerMillis
 * is the sleep timer: -2 none, -1 at chapter end, 0 finished, otherwise milliseconds left. source
 * is the chapter's audio path, empty when the chapter has no audio.
 */
public final class ChapterStateEvent {
    public final String chapterName;
    public final int chapterIndex;
    public final int chapterCount;
    public final float speed;
    public final boolean playing;
    public final int chapterDuration;
    public final int chapterStart;
    public final int chapterPosition;
    public final int bookDuration;
    public final int timerMillis;
    public final String source;

    public ChapterStateEvent(String chapterName, int chapterIndex, int chapterCount, float speed, boolean playing,
                             int chapterDuration, int chapterStart, int chapterPosition, int bookDuration,
                             int timerMillis, String source) {
        this.chapterName = chapterName;
        this.chapterIndex = chapterIndex;
        this.chapterCount = chapterCount;
        this.speed = speed;
        this.playing = playing;
        this.chapterDuration = chapterDuration;
        this.chapterStart = chapterStart;
        this.chapterPosition = chapterPosition;
        this.bookDuration = bookDuration;
        this.timerMillis = timerMillis;
        this.source = source;
    }
}
