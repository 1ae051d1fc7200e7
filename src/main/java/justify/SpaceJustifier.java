/*
 * Justifies text by scaling each space on a line with one ScaleXSpan, using a ratio that makes the
 * spaces absorb the width the line lacks. A StaticLayout supplies the line breaks. The text length
 * never changes, so its offsets index the copy directly. Each line's space positions go into two
 * equal maps in the returned JustifiedLayout.
 */
package justify;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import android.text.style.ScaleXSpan;

/**
 * Justifies text by widening the spaces between words.
 */
public abstract class SpaceJustifier
{
    /**
     * Holds KashidaJustifier's class name, so errors logged here appear under that class.
     */
    public static final String TAG = KashidaJustifier.class.getName();

    public static JustifiedLayout justifySpaces(final CharSequence origText, final int lineWidth, int justifyWidth,
                                                final TextPaint paint, final boolean justifyAll)
    {
        // Null or empty input returns an empty text with null original spaces, so no offset
        // mapping takes place.
        if (origText == null || origText.length() == 0)
            return new JustifiedLayout(new SpannableStringBuilder(), origText, new int[0][], null);

        try
        {
            StaticLayout layout = new StaticLayout(origText, paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            layout.draw(new Canvas());

            justifyWidth--; // keep one unit of slack

            float spaceWidth = layout.getPaint().measureText(" ");

            int numLines = layout.getLineCount();

            int[][] positionMap = new int[numLines][];
            int[][] originalPositions = new int[numLines][];

            SpannableStringBuilder text = new SpannableStringBuilder(origText);

            for (int lineNum = 0; lineNum < numLines; lineNum++)
            {
                int lineStart = layout.getLineStart(lineNum);
                int lineEnd = layout.getLineEnd(lineNum);

                int lineEnding = lineEnd - 1;
                char lineEndChar = text.charAt(lineEnding);

                // A same-length replace: offsets stay valid and the trailing space is neither
                // counted nor scaled, while lineEndChar still holds the space so the line is
                // justified.
                if (lineEndChar == ' ')
                    text.replace(lineEnding, lineEnd, "\n", 0, 1);

                int[] spacePosMap = new int[lineEnd - lineStart];

                if (spacePosMap.length != 0)
                {
                    int spaceCount = 0;

                    for (int i = lineStart; i < lineEnd; i++)
                    {
                        char ch = text.charAt(i);

                        if (ch == ' ')
                        {
                            spacePosMap[spaceCount] = i - lineStart;
                            spaceCount++;
                        }
                    }

                    int[] smallerMap = new int[spaceCount];
                    System.arraycopy(spacePosMap, 0, smallerMap, 0, spaceCount);

                    spacePosMap = smallerMap;
                }

                positionMap[lineNum] = spacePosMap;
                // Both maps hold equal values in distinct arrays, so JustifiedLayout reports a
                // mapping even though the positions match.
                originalPositions[lineNum] = spacePosMap.clone();

                // Empty lines and lines ending in an original newline keep their natural spacing.
                if (lineStart == lineEnd || lineEndChar == '\n')
                    continue;

                if (justifyAll || lineNum != numLines - 1)
                {
                    MetricAffectingSpan[] metricAffectingSpans = text.getSpans(lineStart, lineEnd, MetricAffectingSpan.class);

                    // A line carrying any MetricAffectingSpan is left unscaled, because spaceWidth
                    // comes from the plain paint.
                    if (metricAffectingSpans == null || metricAffectingSpans.length != 0)
                        continue;

                    float currentSpacesWidth = positionMap[lineNum].length * spaceWidth;
                    float remaining = justifyWidth - layout.getLineMax(lineNum);
                    float totalSpacesWidth = currentSpacesWidth + remaining;

                    // Example: 3 spaces of width 5 give 15; with justifyWidth 199 after the
                    // decrement and a line max of 184, remaining is 15 and the ratio 30/15 = 2,
                    // which doubles each space.
                    float newRatio = totalSpacesWidth / currentSpacesWidth;

                    for (int position : positionMap[lineNum])
                    {
                        int pos = position + lineStart;
                        text.setSpan(new ScaleXSpan(newRatio), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            return new JustifiedLayout(text, origText, positionMap, originalPositions);
        }
        catch(Exception e)
        {
            // Any exception ends the pass; the partly built text is dropped and the empty fallback
            // is returned.
            Log.e(TAG, "exception while justifying text", e);
        }

        return new JustifiedLayout(new SpannableStringBuilder(), origText, new int[0][], null);
    }


}
