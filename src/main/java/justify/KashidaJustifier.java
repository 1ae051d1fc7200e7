/*
 * Justifies each StaticLayout line by scaling its spaces with ScaleXSpan. When the needed scale
 * exceeds a limit set by the space and kashida widths, it first inserts kashidas through
 * KashidaUtils.insertKashidas, and keeps them only if the spaces would stay at 0.9 of their width
 * or more. Lines are handled in order over one SpannableStringBuilder, with pastInsertedCount
 * carrying kept kashidas into later offsets. Space positions before and after insertion go into
 * the JustifiedLayout, which maps offsets between the two texts.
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
 * Justifies Arabic text by widening the spaces between words and, where the spaces alone would have to stretch too
 * far, inserting kashidas into the words.
 */
public abstract class KashidaJustifier
{

    public static JustifiedLayout justifyKashida(final CharSequence origText, final int lineWidth, int justifyWidth,
                                                 final TextPaint paint, final boolean justifyAll)
    {
        // Null or empty input yields an empty text with null original spaces, so the returned
        // layout maps every offset to itself.
        if (origText == null || origText.length() == 0)
            return new JustifiedLayout(new SpannableStringBuilder(), origText, new int[0][], null);

        try
        {

            // Create a new StaticLayout with the original text to determine what lines are
            // present and where the line breaks occur.
            StaticLayout layout = new StaticLayout(origText, paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            layout.draw(new Canvas());

            justifyWidth--; // keep one unit of slack

            float spaceWidth = layout.getPaint().measureText(" ");
            float kashidaWidth = layout.getPaint().measureText("ـ");

            int numLines = layout.getLineCount();

            int[][] positionMap = new int[numLines][];
            int[][] originalPositions = new int[numLines][];

            SpannableStringBuilder text = new SpannableStringBuilder(origText);
            int pastInsertedCount = 0;

            for (int lineNum = 0; lineNum < numLines; lineNum++)
            {
                // Layout offsets index origText; adding pastInsertedCount moves them into text,
                // which already holds the kashidas kept on earlier lines.
                int lineStart = layout.getLineStart(lineNum) + pastInsertedCount;
                int lineEnd = layout.getLineEnd(lineNum) + pastInsertedCount;

                int lineEnding = lineEnd - 1;
                char lineEndChar = text.charAt(lineEnding);

                if (lineEndChar == ' ')
                {
                    // A same-length replace, so no offsets move; the replaced character drops out
                    // of the space scan, while lineEndChar still holds the space, so the line is
                    // still justified.
                    text.replace(lineEnding, lineEnd, "\n", 0, 1);
                }

                // Sized to the line length as an upper bound on its spaces, then trimmed to the
                // count found; positions are relative to lineStart.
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
                // The clone keeps the positions from before insertion; positionMap may later be
                // replaced with positions in the line widened by kashidas.
                originalPositions[lineNum] = spacePosMap.clone();

                // If justifyAll is specified, or this is not the last line, justify the line;
                // otherwise, just make a straight copy between the original text and the new text
                if (lineStart == lineEnd || lineEndChar == '\n')
                    continue;

                if (justifyAll || lineNum != numLines - 1)
                {
                    MetricAffectingSpan[] metricAffectingSpans = text.getSpans(lineStart, lineEnd, MetricAffectingSpan.class);
                    // A line carrying any MetricAffectingSpan is left unscaled, because the widths
                    // used below come from the plain paint.
                    if (metricAffectingSpans == null || metricAffectingSpans.length != 0)
                        continue;

                    // Example: 4 spaces of width 4 give 16; with justifyWidth 299 and a line max
                    // of 260, remaining is 39 and the ratio 55/16 = 3.4375, above the limit 1 +
                    // (5/4)(6/4) = 2.875 for a kashida width of 6. With no spaces the float
                    // divisions give Infinity or NaN, the comparison is false, and no kashidas are
                    // tried.
                    float currentSpacesWidth = positionMap[lineNum].length * spaceWidth;
                    float remaining = justifyWidth - layout.getLineMax(lineNum);
                    float totalSpacesWidth = currentSpacesWidth + remaining;

                    float currentRatio = totalSpacesWidth / currentSpacesWidth;
                    float maxSpaceJustWidth = 1 + (((float) positionMap[lineNum].length + 1) / (float) positionMap[lineNum].length) * (kashidaWidth / spaceWidth);

                    if (currentRatio > maxSpaceJustWidth)
                    {
                        // Whole kashidas that fit in the leftover width, 39 / 6 floored to 6 in
                        // the example; insertKashidas returns how many it really inserted, which
                        // can be fewer.
                        double idealKashidasToInsert = Math.floor(remaining / kashidaWidth);
                        int actualKashidasInserted = KashidaUtils.insertKashidas(text, lineStart, lineEnd, (int) idealKashidasToInsert);
                        int offsetLineEnd = lineEnd + actualKashidasInserted;

                        // Width left for the spaces after measuring the widened line without its
                        // last character: with 16 of spaces and a measured 290, this is 25 and the
                        // ratio 1.5625. A measured 302 gives 13/16 = 0.8125, so the kashidas are
                        // removed.
                        float newTotalWidth = justifyWidth + currentSpacesWidth - paint.measureText(text.subSequence(lineStart, offsetLineEnd - 1).toString());
                        float newRatio = newTotalWidth / currentSpacesWidth;

                        if (newRatio < 0.9f)
                        {
                            // the spaces would have to shrink too much, so take the kashidas out again
                            for (int i = lineStart; i < offsetLineEnd && offsetLineEnd > lineEnd; i++)
                            {
                                char ch = text.charAt(i);

                                if (ch == 'ـ')
                                {
                                    // Removes as many kashidas as were inserted, scanning from
                                    // the line start. The i-- rechecks the character that moved
                                    // into i.
                                    text.replace(i, i + 1, "");
                                    offsetLineEnd--;
                                    i--;
                                }
                            }
                        }
                        else
                        {
                            // After a removal the line keeps its first space map and ratio, and
                            // later offsets are not shifted.
                            pastInsertedCount += actualKashidasInserted;

                            spacePosMap = new int[offsetLineEnd - lineStart];

                            if (spacePosMap.length != 0)
                            {
                                int spaceCount = 0;

                                for (int i = lineStart; i < offsetLineEnd; i++)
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
                            currentRatio = newRatio;
                        }
                    }

                    for (int position : positionMap[lineNum])
                    {
                        int pos = position + lineStart;
                        // One span per space character; EXCLUSIVE_EXCLUSIVE keeps text inserted at
                        // either edge out of the span.
                        text.setSpan(new ScaleXSpan(currentRatio), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // The two maps are always distinct arrays here, so JustifiedLayout sets hasMapping.
            return new JustifiedLayout(text, origText, positionMap, originalPositions);
        }
        catch (Exception e)
        {
            // Any exception ends the whole pass; the partly edited text is dropped for the empty
            // fallback below.
            Log.e("m.b", "exception while justifying text", e);
        }

        return new JustifiedLayout(new SpannableStringBuilder(), origText, new int[0][], null);
    }


}
