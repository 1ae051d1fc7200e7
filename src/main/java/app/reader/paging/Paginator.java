package app.reader.paging;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.Arrays;

/**
 * Slices text into pages that fit within the view dimensions, producing a
 * {@link PageResult} with computed page break offsets.
 * Retries without {@link StyleSpan}s when malformed spans cause layout exceptions.
 */
public abstract class Paginator {
    /**
     * Paginates the given {@code text} into multiple pages and returns the result.
     * A non-zero offset inside the text splits it at a space and lays out both parts separately.
     *
     * @param text         text to paginate
     * @param chapterIndex index of the chapter (text)
     * @param chapterOffset offset of the chapter start, from book start
     * @param offset       offset inside the chapter (initial offset)
     * @return the paginated text result
     */
    public static PageResult paginate(Spanned text, int chapterIndex, final int chapterOffset, int offset, final PageParams p) {
        // A chapter that could not be read paginates to null.
        if (text == null) return null;

        StaticLayout mainLayout, tailLayout;
        // Split only for an offset strictly inside the text; zero or less, or an offset at or
        // after the end, lays out the whole text.
        if (offset < text.length() && offset > 0) {

            // Scan from offset - 1 for the next space at index s; splitIndex ends as s + 2. For
            // "hello world" and offset 3 the space is at 5, so splitIndex is 7. If the character
            // before offset is already a space, the loop does not run and splitIndex equals
            // offset + 1.
            char c = text.charAt(offset - 1);
            int shiftRight = 0;
            while (c != ' ') {
                shiftRight++;
                // No space from offset - 1 to the end: lay out the whole text.
                if (offset - 1 + shiftRight == text.length())
                    return paginate(text, chapterIndex, chapterOffset, 0, p);
                c = text.charAt(offset - 1 + shiftRight);
            }
            int splitIndex = offset + shiftRight + 1;

            // Main is the text before the space plus a newline in its place, so its length equals
            // the tail's start in text: "hello" plus newline (length 6), then "world". The page
            // break then falls at the split.
            SpannableStringBuilder mainString = new SpannableStringBuilder(text.subSequence(0, splitIndex - 2)).append('\n');
            Spanned tailString = (Spanned) text.subSequence(splitIndex - 1, text.length());

            try {

            mainLayout = new StaticLayout(mainString, p.paint, p.width,
                    Layout.Alignment.ALIGN_NORMAL, p.lineSpacing, 0f, false);

            tailLayout = new StaticLayout(tailString, p.paint, p.width,
                    Layout.Alignment.ALIGN_NORMAL, p.lineSpacing, 0f, false);
            } catch (IndexOutOfBoundsException exception) {
                Log.e("c", "paginate: error while creating layouts", exception);

                /* retry without StyleSpans */
                SpannableStringBuilder doubleSSB = new SpannableStringBuilder(text);
                StyleSpan[] invalidSpans = text.getSpans(0, text.length(), StyleSpan.class);
                if (invalidSpans != null && invalidSpans.length != 0) {
                    for (StyleSpan r : invalidSpans)
                        doubleSSB.removeSpan(r);
                    // Retry on the whole text without StyleSpans, split at splitIndex - 1. With no
                    // StyleSpans to drop, give up with null.
                    return paginate(doubleSSB, chapterIndex, chapterOffset, splitIndex - 1, p);
                } else {
                    Log.e("c", "paginate: error while creating trying work around", exception);
                    return null;
                }
            }

            mainLayout.draw(new Canvas());
            tailLayout.draw(new Canvas());
            // merge offsets
            int[] p1 = PageBreaker.computeBreaks(p.height, mainLayout),
                    p2 = PageBreaker.computeBreaks(p.height, tailLayout);
            Log.i("c", "paginate: p1 = " + Arrays.toString(p1));
            // Shift tail breaks into text coordinates. p2[0] is skipped because, once shifted, it
            // equals p1's last entry. p1 {0, 6} and p2 {0, 5} give {0, 6, 11}.
            for (int a = 1; a < p2.length; a++)
                p2[a] += mainString.length();
            Log.i("c", "paginate: p2 = " + Arrays.toString(p2));
            int[] result = new int[p2.length + p1.length - 1];
            System.arraycopy(p1, 0, result, 0, p1.length);
            System.arraycopy(p2, 1, result, p1.length, p2.length - 1);
            if (result.length < 2)  // always at least one page range
                result = new int[]{0, text.length()};
            Log.i("c", "paginate: pagesOffset = " + Arrays.toString(result));
            // Offsets refer to the original text, which is stored, not the split parts.
            return new PageResult(chapterIndex, result, text, chapterOffset);
        } else {
            try {
                mainLayout = new StaticLayout(text, p.paint, p.width,
                        Layout.Alignment.ALIGN_NORMAL, p.lineSpacing, 0f,
                        false);
            } catch (IndexOutOfBoundsException exception) {
                /* retry without StyleSpans */
                SpannableStringBuilder doubleSSB = new SpannableStringBuilder(text);
                StyleSpan[] invalidSpans = text.getSpans(0, text.length(), StyleSpan.class);
                for (StyleSpan r : invalidSpans)
                    doubleSSB.removeSpan(r);
                mainLayout = new StaticLayout(doubleSSB, p.paint, p.width,
                        Layout.Alignment.ALIGN_NORMAL, p.lineSpacing, 0f,
                        false);

                // Store the text without StyleSpans so it matches the layout the breaks came from.
                text = doubleSSB;
            }
            mainLayout.draw(new Canvas());

            int[] result = PageBreaker.computeBreaks(p.height, mainLayout);
            if (result.length < 2)  // always at least one page range
                result = new int[]{0, text.length()};
            return new PageResult(chapterIndex, result, text, chapterOffset);
        }
    }
}
