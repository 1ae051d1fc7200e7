/*
 * Holds read-only facts about one stored book: sample flag, length, file type, page count, audio
 * duration, language and audio-sync flag. They are copied from an IxtaraFileInfo, or filled with
 * defaults when none is available. BookStorage.getBookInfo chooses the constructor, and
 * ReaderBuilder reads the file type and audio-sync flag to decide on the mini player.
 */
package co.ixtara.reader.api;

public class BookInfo {
    public static final String BOOK_TYPE_PDF = "pdf";
    public static final String BOOK_TYPE_EPUB = "epub";
    public static final String BOOK_TYPE_MP3 = "mp3";
    private final boolean isSample;
    private final int length;
    private final String fileType;
    private final int pages;
    private final long audioDuration;
    private final String language;
    /**
     * Not final. The no-argument constructor never assigns it, so it stays false there.
     */
    private boolean hasAudioSync;

    public BookInfo(IxtaraFileInfo fileInfo) {
        this.isSample = fileInfo.isSample;
        this.length = fileInfo.length;
        this.fileType = fileInfo.type;
        this.pages = fileInfo.pages;
        this.audioDuration = fileInfo.audioDuration;
        this.language = fileInfo.language;
        this.hasAudioSync = fileInfo.hasAudioSync;
    }
    public long getAudioDuration() {
        return audioDuration;
    }

    public String getFileType() {
        return fileType;
    }

    public String getLanguage() {
        return language;
    }

    public int getLength() {
        return length;
    }

    public int getPages() {
        return pages;
    }

    public boolean hasAudioSync() {
        return hasAudioSync;
    }

    public boolean isSample() {
        return isSample;
    }

    /**
     * Defaults used when the archive gives no info: an Arabic epub, not a sample, zero length,
     * pages and duration, and no audio sync. A missing book therefore never shows the mini player.
     */
    public BookInfo() {
        this.isSample = false;
        this.length = 0;
        this.fileType = "epub";
        this.pages = 0;
        this.audioDuration = 0;
        this.language = "ar";
    }

}
