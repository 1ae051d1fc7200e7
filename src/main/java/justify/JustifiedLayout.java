package justify;

import android.text.SpannableStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class holds string and position data for the justified text, allowing callers to convert between positions in
 * the original unjustified text and the justified text.
 */
public final class JustifiedLayout
{
    // matches each run of non-whitespace characters
    public static final Pattern WORD_PATTERN = Pattern.compile("\\S+");

    public final SpannableStringBuilder justifiedText;
    public final CharSequence originalText;
    public final int[][] justifiedSpaces;
    public final int[][] originalSpaces;
    public final boolean hasMapping;


    public JustifiedLayout(final SpannableStringBuilder text, final CharSequence origText,
                           final int[][] justSpaces, final int[][] origSpaces)
    {
        justifiedText = text;
        originalText = origText;
        justifiedSpaces = justSpaces;
        originalSpaces = origSpaces;

        // positions only need mapping when separate original space positions were recorded
        this.hasMapping = origSpaces != null && !(justSpaces == origSpaces);
    }


    // Maps a position in the original text to the corresponding position in the justified text.
    public final int toJustifiedOffset(int originalPosition)
    {
        if (!this.hasMapping || originalPosition == 0)
            return originalPosition;

        // Words of both texts are walked in step, pairing the nth of each. Kashidas are not
        // whitespace and a trailing space only turns into a newline, so both texts hold the same
        // words in the same order.
        Matcher thisMatcher = WORD_PATTERN.matcher(justifiedText);
        Matcher thatMatcher = WORD_PATTERN.matcher(originalText);

        while (thisMatcher.find() && thatMatcher.find())
        {
            // A position inside a word maps to the end of its partner, since kashidas may have
            // moved the letters within it. With an original word at 5..9, position 7 gives the
            // partner's end.
            if (originalPosition == thatMatcher.start())
                return thisMatcher.start();
            else if (originalPosition == thatMatcher.end())
                return thisMatcher.end();
            else if (originalPosition > thatMatcher.start() && originalPosition < thatMatcher.end())
                return thisMatcher.end();
        }

        for (int line = 0; line < justifiedSpaces.length; line++)
        {
            for (int pos = 0; pos < justifiedSpaces[line].length; pos++)
            {
                if ((originalPosition) == (originalSpaces[line][pos]))
                {
                    originalPosition = justifiedSpaces[line][pos];
                    return originalPosition;
                }
            }
        }

        thisMatcher.reset();
        thatMatcher.reset();

        while (thisMatcher.find() && thatMatcher.find())
        {
            // A position still left lies in whitespace, and it maps to the end of the next word.
            if (originalPosition < thatMatcher.end())
                return thisMatcher.end();
        }

        // If the match isn't found, just return the end of the string
        originalPosition = justifiedText.length();
        // The fallback is the length, the position just past the last character.
        return originalPosition;
    }

    // Maps a position in the justified text to the corresponding position in the original text.
    public final int toOriginalOffset(int justifiedPosition)
    {
        if (!this.hasMapping || justifiedPosition == 0)
            return justifiedPosition;

        // This mirrors toJustifiedOffset with the roles of the two texts swapped.
        Matcher thisMatcher = WORD_PATTERN.matcher(justifiedText);
        Matcher thatMatcher = WORD_PATTERN.matcher(originalText);

        while (thisMatcher.find() && thatMatcher.find())
        {
            if (justifiedPosition == thisMatcher.start())
                return thatMatcher.start();
            else if (justifiedPosition == thisMatcher.end())
                return thatMatcher.end();
            else if (justifiedPosition > thisMatcher.start() && justifiedPosition < thisMatcher.end())
                return thatMatcher.end();
        }

        for (int line = 0; line < justifiedSpaces.length; line++)
        {
            for (int pos = 0; pos < justifiedSpaces[line].length; pos++)
            {
                if ((justifiedPosition) == (justifiedSpaces[line][pos]))
                {
                    justifiedPosition = originalSpaces[line][pos];
                    return justifiedPosition;
                }
            }
        }

        thisMatcher.reset();
        thatMatcher.reset();

        while (thisMatcher.find() && thatMatcher.find())
        {
            if (justifiedPosition < thisMatcher.end())
                return thatMatcher.end();
        }

        // If the match isn't found, just return the end of the string
        justifiedPosition = originalText.length();
        return justifiedPosition;
    }

}
