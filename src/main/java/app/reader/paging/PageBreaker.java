package app.reader.paging;

import android.text.StaticLayout;

import java.util.LinkedList;

public abstract class PageBreaker {
    /**
     * Returns page start offsets, beginning with 0 and ending with the layout's text end, so the
     * page count is length - 1. Each page runs up to the line one pageHeight below its first
     * line's top: with 50 px lines and height 120, lines 0 and 1 fill a page and line 2 starts the
     * next.
     */
    public static int[] computeBreaks(int pageHeight, StaticLayout layout) {

        LinkedList<Integer> breaks = new LinkedList<Integer>();
        int pageStart = 0;
        breaks.add(0);

        do {
            // Given the pageStart, find the first line of the next page
            int pageStartLine = layout.getLineForOffset(pageStart);
            int maxVisibleLine;
            if (pageStartLine == layout.getLineCount() - 1)
                /* if the page starts on the last line
                 of text, we're on the last page */
                pageStart = layout.getLineEnd(pageStartLine);
            else {
        /* otherwise, take the line found one pageHeight below
         the top of the page's first line */
                maxVisibleLine = layout.getLineForVertical(
                        layout.getLineTop(pageStartLine) + pageHeight);
                // If the maximum line is the same line,
                // we're guaranteed an infinite loop.
                if (maxVisibleLine == pageStartLine)
                    ++maxVisibleLine;
                pageStart = layout.getLineStart(maxVisibleLine);
            }

            // An unchanged start means the text end was reached.
            if (pageStart == breaks.getLast())
                break;
            breaks.add(pageStart);
        } while (true);

        final int[] breaksArray = new int[breaks.size()];
        for (int i = 0; i < breaksArray.length; i++)
            breaksArray[i] = breaks.get(i);
        return breaksArray;
    }
}
