package co.ixtara.reader.api;

import org.json.JSONObject;

/**
 * The book's metadata as stored in the archive entry Index/info.json (see BookArchive.getBookInfo).
 * Every key is optional, so an empty object gives an Arabic EPUB of length 0.
 */
public class IxtaraFileInfo {
    public final boolean isSample;
    /**
     * Length of the book: characters of text for EPUB books, pages for PDF, seconds for MP3.
     */
    public final int length;
    /**
     * "epub", "pdf" or "mp3".
     */
    public final String type;
    public final int pages;
    /**
     * Seconds of audio of the whole book, 0 when unknown.
     */
    public final long audioDuration;
    public final String language;
    public final boolean hasAudioSync;
    /**
     * From version 10 on the index entries are encrypted like the chapters.
     */
    public final int formatVersion;
    public final boolean isArabic;
    /**
     * 1-based chapter the book opens at when no position is saved.
     */
    public final int startChapter;
    public final int wordPerPage;
    public final int wordsPerMinute;
    /**
     * Cover image: an http(s) URL or a local file path.
     */
    public final String cover;
    /**
     * Prefix of the chapters' audio paths when the audio is streamed.
     */
    public final String baseUrl;

    public IxtaraFileInfo(JSONObject json) {
        this.isSample = json.optBoolean("isSample", false);
        this.length = json.optInt("length", 0);
        this.type = json.optString("type", BookInfo.BOOK_TYPE_EPUB);
        this.pages = json.optInt("pages", 0);
        this.audioDuration = json.optLong("audioDuration", 0L);
        this.language = json.optString("language", "ar");
        this.hasAudioSync = json.optBoolean("hasAudioSync", false);
        this.formatVersion = json.optInt("formatVersion", 0);
        this.isArabic = "ar".equals(this.language.trim());
        this.startChapter = json.optInt("startChapter", 1);
        this.wordPerPage = json.optInt("wordPerPage", 250);
        this.wordsPerMinute = json.optInt("wordsPerMinute", 200);
        this.cover = json.optString("cover", "");
        this.baseUrl = json.optString("baseUrl", "");
    }
}
