/*
 * Holds one laid-out chapter: its text, chapter number, start offset within the book and page
 * break offsets into the text.
 */
package app.reader.paging;

import android.text.Spanned;

/**
 * Paginate- which is using a paginator to extract page from text- result
 */
public final class PageResult {
    public final Spanned text;
    public final int chapterIndex, offset;
    /**
     * Ascending page start offsets in text, beginning at 0, with at least two entries.
     */
    public final int[] pageOffsets;

    public PageResult(int chapterIndex, int[] pageOffsets, Spanned text, int offset) {
        this.chapterIndex = chapterIndex;
        this.pageOffsets = pageOffsets;
        this.text = text;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return new StringBuilder("ch: ").append(chapterIndex)
            .append(" offset: ").append(offset).toString();
    }
}
