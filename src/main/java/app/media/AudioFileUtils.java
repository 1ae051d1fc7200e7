package app.media;

import app.book.BookArchive;
import model.Chapter;
import co.ixtara.reader.api.IxtaraFileInfo;

public abstract class AudioFileUtils {

    // Method to find the index of the chapter where page is on
    public static int findChapterIndex(int page, Chapter[] chapterData) {
        // early exit for page 0, no position (-1, the reader's "book start") or missing chapter data
        if(page <= 0 || chapterData == null)
            return 0;

        // Assumes chapters are sorted by ascending startPage, and the last chapter takes every
        // later page. With starts {0,10,25}, page 12 gives 1 and page 40 gives 2.
        for (int i = 0; i < chapterData.length; i++) {
            if (i == chapterData.length - 1 || (page >= chapterData[i].startOffset && page < chapterData[i + 1].startOffset)) {
                return i;
            }
        }
        // Reached only for an empty array.
        return -1; // Chapter not found
    }

    public static boolean isNonMp3File(String filepath) {
        IxtaraFileInfo info = BookArchive.getBookInfo(filepath);
        if (info == null)
            return false;

        if(info.type == null)
            return false;

        return !info.type.equalsIgnoreCase("mp3");
    }
}
