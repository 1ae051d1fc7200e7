package app.book;

import android.util.Log;

import app.reader.paging.PageResult;
import model.Chapter;

public final class PageIndex {

    /**
     * Number of pages in the pageIndex
     */
    public int pageCount = 0;
    /**
     * The set of chapters we are managing.
     */
    public final PageResult[] chapters;
    /**
     * Offset of each chapter in the pageIndex.
     */
    public final int[] chapterOffsets;
    /**
     * Chapter for which the current pageIndex offset was set.
     */
    public final int anchorIndex;

    public PageIndex(final Chapter[] chapters, final PageResult anchor) {
        this.chapters = new PageResult[chapters.length];
        this.chapterOffsets = new int[chapters.length];
        anchorIndex = (anchor != null) ? (anchor.chapterIndex - 1) : 0;
        /*
         * Initialize the chapter where the user anchored itself.
         */
        this.chapters[anchorIndex] = anchor;
        chapterOffsets[anchorIndex] = 500000;
        pageCount += (anchor != null ? anchor.pageOffsets.length - 1 : 0) + 500000;
        /*
         * Mark chapter offsets before the anchor index as not yet placed.
         */
        for (int i = anchorIndex - 1; i >= 0; --i) {
            chapterOffsets[i] = -1;
        }
        /*
         * Mark chapter offsets after the anchor index as not yet placed.
         */
        for (int i = anchorIndex + 1; i < this.chapters.length; ++i) {
            chapterOffsets[i] = Integer.MAX_VALUE;
        }
    }

    public final void setChapter(final PageResult c) {
        chapters[c.chapterIndex - 1] = c;

        for (int i = anchorIndex - 1; i >= 0; --i) {
            if (chapters[i] == null)
                break;
            chapterOffsets[i] = chapterOffsets[i + 1] - (chapters[i].pageOffsets.length - 1);
        }

        for (int i = anchorIndex + 1; i < chapters.length; ++i) {
            if (chapters[i] == null)
                break;
            chapterOffsets[i] = chapterOffsets[i - 1] + (chapters[i - 1].pageOffsets.length - 1);
            pageCount = chapterOffsets[i] +
                    (chapters[i].pageOffsets.length - 1);
        }
    }

    public final int getPageOffset(final int pageNumber) {
        int i = 1;
        for (; i < chapterOffsets.length; i++) {
            if (pageNumber < chapterOffsets[i])
                break;
        }
        i--;
        final PageResult c = chapters[i];
        if (c == null) {
            return 0;
        }
        final int relativeNumber = pageNumber - chapterOffsets[i];
        if (i == chapterOffsets.length - 1 && relativeNumber >= c.pageOffsets.length) {
            Log.e("a", "Position requested is beyond the book pageIndex: " + relativeNumber + " pos:" +
                    pageNumber);
            return c.offset + c.pageOffsets[c.pageOffsets.length - 1];
        }
        if (relativeNumber < 0 || relativeNumber >= c.pageOffsets.length) {
            /*
             * Page outside the chapter's known pages: fall back to the chapter start.
             */
            return c.offset;
        }
        return c.offset + c.pageOffsets[relativeNumber];
    }

    public final CharSequence getPageText(final int adapterPage) {
        int i = 1;
        for (; i < chapterOffsets.length; ++i) {
            if (adapterPage < chapterOffsets[i])
                break;
        }
        --i;
        final PageResult c = chapters[i];
        if (c == null) {
            Log.e("a", "Position requested for chapter which have not been loaded yet");
            return "";
        }
        final int relativeNumber = adapterPage - chapterOffsets[i];
        if (i == chapterOffsets.length - 1 && relativeNumber >= c.pageOffsets.length - 1) {
            Log.e("a", "Position requested is beyond the book pageIndex: " + relativeNumber + " adapterPage:" +
                    adapterPage);
            return "";
        }
        try {
            return c.text.subSequence(c.pageOffsets[relativeNumber],
                    c.pageOffsets[relativeNumber + 1]);
        } catch (final Exception e) {
            Log.e("a", "Position requested is beyond the book pageIndex: " + relativeNumber + " adapterPage:" +
                    adapterPage, e);
            return "";
        }
    }

    /**
     * Returns the page holding the given text offset of a chapter, or -1 if the chapter is not loaded.
     */
    public final int getPageNumber(final int chapter, final int textOffset) {
        final PageResult c = chapters[chapter];
        if (c == null) {
            return -1;
        }
        for (int i = 1; i < c.pageOffsets.length; ++i) {
            if (textOffset < c.pageOffsets[i])
                return chapterOffsets[chapter] + i - 1;
        }
        return chapterOffsets[chapter] + c.pageOffsets.length - 2;
    }

    /**
     * Returns the 1-based number of the next chapter still to load, looking backwards from the
     * anchor first, or -1 when all chapters are loaded.
     */
    public final int getMissingChapter() {
        for (int i = anchorIndex; i >= 0; --i) {
            if (chapters[i] == null)
                return i + 1;
        }
        for (int i = anchorIndex + 1; i < chapters.length; ++i) {
            if (chapters[i] == null)
                return i + 1;
        }
        return -1;
    }

}
