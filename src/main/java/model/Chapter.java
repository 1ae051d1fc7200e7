package model;

import org.json.JSONObject;

/**
 * One entry of the book's table of contents (archive entry Index/toc.json). startOffset is where
 * the chapter begins in the book's position unit: the text offset for EPUB books, the second of
 * audio for MP3 books.
 */
public final class Chapter {

    public final String title;
    public final int startOffset;
    /**
     * Characters of text in the chapter.
     */
    public final int length;
    /**
     * Printed pages the chapter spans.
     */
    public final int pageCount;
    /**
     * Seconds of audio, shown in the audio book's contents.
     */
    public final int duration;
    /**
     * Seconds of the chapter's audio used for playback progress; 0 when unknown.
     */
    public final int audioDuration;
    /**
     * Seconds of book audio before this chapter.
     */
    public final long audioOffset;
    /**
     * Path of the chapter's audio under IxtaraFileInfo.baseUrl; empty when the chapter has none.
     */
    public final String audioPath;
    /**
     * How the audio follows the text; "none" when the chapter has no sync data.
     */
    public final String syncMode;
    public final boolean isSynced;
    /**
     * Slot of the chapter in the full list, set by lists that show only some chapters.
     */
    public int index;

    public Chapter(JSONObject json) {
        this.title = json.optString("title", "");
        this.startOffset = json.optInt("start", 0);
        this.length = json.optInt("length", 0);
        this.pageCount = json.optInt("pages", 0);
        this.duration = json.optInt("duration", 0);
        this.audioDuration = json.optInt("audioDuration", 0);
        this.audioOffset = json.optLong("audioOffset", 0L);
        this.audioPath = json.optString("audioPath", "");
        this.syncMode = json.optString("syncMode", "none");
        this.isSynced = !"none".equals(this.syncMode);
    }
}
