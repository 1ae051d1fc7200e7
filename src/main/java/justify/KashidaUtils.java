package justify;

import android.text.SpannableStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides Arabic justification utilities.
 */
public abstract class KashidaUtils
{


    /**
     * Given a {@link SpannableStringBuilder}, insert up to the maximum requested number of kashidas into the specified
     * range.  Words that offer no place for a kashida are skipped.
     *
     * @param text      the text to insert kashidas into
     * @param lineStart the start of the line to insert kashidas into
     * @param lineEnd   the end of the line to insert kashidas into
     * @param number    the maximum number of kashidas to insert
     * @return the number of kashidas inserted.
     */
    public static int insertKashidas(SpannableStringBuilder text, int lineStart, int lineEnd, int number)
    {
        // Don't bother trying to insert kashidas if we're not able to
        if (number < 1)
            return 0;

        // This counts the kashidas inserted so far, and in the first pass it is also the shift
        // added to later match positions.
        int kashidas = 0;

        // First try to give every word of two or more characters the same number of kashidas.
        if (number >= 1)
        {
            Pattern arabicText = Pattern.compile("\\S+");
            // Match positions are relative to lineStart and describe the line before this pass,
            // because the subsequence does not grow as text does. The inserts add the offsets.
            Matcher match = arabicText.matcher(text.subSequence(lineStart, lineEnd));

            int wordCount = 0;
            while (match.find())
            {
                String ss = match.group();
                // Single-character words never get a kashida.
                if (ss.length() > 1)
                {
                    wordCount++;
                }
            }

            if (wordCount != 0)
            {
                match.reset();

                String kashida = "";
                // Integer division: 10 requested over 3 words gives 3 each and leaves 1 for the
                // passes below. Words with no usable position get none, so fewer may go in.
                int kashidasPerWord = number / wordCount;

                if (kashidasPerWord > 0)
                {
                    for (int i = 0; i < kashidasPerWord; i++)
                    {
                        kashida += "ـ";
                    }

                    while (match.find())
                    {
                        String ss = match.group();
                        if (ss.length() < 2)
                            continue;

                        int idx = findKashidaIndex(ss);
                        if (idx == -1)
                            continue;

                        // offset by the kashidas already inserted into this line
                        text.insert(match.start() + (lineStart + kashidas) + idx, kashida);
                        kashidas += kashida.length();
                    }
                }
            }
        }

        int remaining = number - kashidas;

        if (remaining < 1)
            return kashidas;

        // Place the rest one at a time: next to the kashidas already inserted, or else at each word's best position.

        int insertedSinceLast = 0;

        if (kashidas != 0)
        {
            // When kashidas are already present, each further one goes directly before an existing
            // kashida, in line order, until remaining is used up. Any kashida on the line counts,
            // not only new ones, and if there are fewer than remaining, fewer go in.
            Pattern arabicText = Pattern.compile("ـ");
            Matcher match = arabicText.matcher(text.subSequence(lineStart, lineEnd + kashidas));

            while (match.find())
            {
                // offset by the kashidas inserted so far in this pass
                text.insert(lineStart + (insertedSinceLast) + match.start(), "ـ");

                insertedSinceLast++;

                if (insertedSinceLast == remaining)
                    break;
            }

            kashidas += insertedSinceLast;
        }
        else
        {
            // This is reached when the first pass placed nothing. For example, with 2 requested
            // over 5 words, the first two words with a usable position get one each.
            Pattern arabicText = Pattern.compile("\\S+");
            Matcher match = arabicText.matcher(text.subSequence(lineStart, lineEnd));

            while (match.find())
            {
                String ss = match.group();
                if (ss.length() < 2)
                    continue;

                int idx = findKashidaIndex(ss);
                if (idx == -1)
                    continue;

                // offset by the kashidas inserted so far in this pass
                text.insert(match.start() + (lineStart + insertedSinceLast) + idx, "ـ");

                insertedSinceLast++;

                if (insertedSinceLast == remaining)
                    break;
            }

            kashidas += insertedSinceLast;
        }

        // Never more than number: the first pass places at most (number / wordCount) × wordCount,
        // and the second at most remaining.
        return kashidas;
    }


    /** Finds the ideal index within a given word string to insert a Kashida, or -1 if there is none. */
    public static int findKashidaIndex(final String match)
    {
        // The returned index is where the kashida is inserted, so it lands before the character
        // there. The searches run in order and the first hit wins.
        int j = 0;
        // The loop stops before the last character, so a kashida that ends the word is not chosen
        // here.
        for (int i = 0; i < match.length() - 1; i++)
        {
            char ch = match.charAt(i);
            if (ch == 'ـ') // Kashida itself
                return i;
        }

        // after a letter of shaping class 9, when the following letter joins
        for (int i = j; i < match.length() - 1; i++)
        {
            char ch = match.charAt(i);
            // Unmapped characters read as 0 in both maps, so a following non-Arabic character
            // blocks this spot.
            if (ShapingClasses.SHAPING_CLASSES.get(ch) == 9)
            {
                char fwd = match.charAt(i + 1);
                if (JoiningTypes.JOINING_TYPES.get(fwd) != 0)
                    return i + 1;
            }
        }

        // The following searches go through the shaping classes in order of preference; each one needs a
        // preceding letter that joins on both sides.
        for (j = 1; j < match.length(); j++)
        {
            char ch = match.charAt(j);
            if (ShapingClasses.SHAPING_CLASSES.get(ch) == 8)
                if (JoiningTypes.JOINING_TYPES.get(match.charAt(j - 1)) == 2)
                    return j;
        }

        for (j = 1; j < match.length(); j++)
        {
            char ch = match.charAt(j);
            if (ShapingClasses.SHAPING_CLASSES.get(ch) == 7)
            {
                char prev = match.charAt(j - 1);
                if (prev != 'ل' && JoiningTypes.JOINING_TYPES.get(prev) == 2)
                    return j;
            }
        }

        for (j = 1; j < match.length(); j++)
        {
            char ch = match.charAt(j);
            if (ShapingClasses.SHAPING_CLASSES.get(ch) == 3 && canJoinAt(match, j))
                if (JoiningTypes.JOINING_TYPES.get(match.charAt(j - 1)) == 2)
                    return j;
        }

        for (j = 1; j < match.length(); j++)
        {
            char ch = match.charAt(j);
            if (ShapingClasses.SHAPING_CLASSES.get(ch) == 6)
                if (JoiningTypes.JOINING_TYPES.get(match.charAt(j - 1)) == 2)
                    return j;
        }

        for (j = 1; j < match.length(); j++)
        {
            char ch = match.charAt(j);
            if (ShapingClasses.SHAPING_CLASSES.get(ch) == 5 && canJoinAt(match, j))
                if (JoiningTypes.JOINING_TYPES.get(match.charAt(j - 1)) == 2)
                    return j;
        }

        // any joining letter outside shaping class 7, searched from the end of the word
        for (j = match.length() - 1; j > 0; j--)
        {
            char ch = match.charAt(j);
            if (JoiningTypes.JOINING_TYPES.get(ch) != 0)
                if (ShapingClasses.SHAPING_CLASSES.get(match.charAt(j)) != 7)
                    if (canJoinAt(match, j))
                        if (JoiningTypes.JOINING_TYPES.get(match.charAt(j - 1)) == 2)
                            return j;
        }

        // Last resort: the same search without checking the following letter.
        for (j = match.length() - 1; j > 0; j--)
        {
            char ch = match.charAt(j);
            if (JoiningTypes.JOINING_TYPES.get(ch) != 0)
                if (ShapingClasses.SHAPING_CLASSES.get(match.charAt(j)) != 7)
                    if (JoiningTypes.JOINING_TYPES.get(match.charAt(j - 1)) == 2)
                        return j;
        }

        return -1;
    }

    // True when the letter at the index ends the word, is followed by a non-joining letter, or joins only backwards.
    public static boolean canJoinAt(String word, int kashidaIndex)
    {
        return kashidaIndex == word.length() - 1 || JoiningTypes.JOINING_TYPES.get(word.charAt(kashidaIndex + 1)) == 0 || JoiningTypes.JOINING_TYPES.get(word.charAt(kashidaIndex)) == 1;
    }


}
