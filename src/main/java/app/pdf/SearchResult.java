/*
 * Holds one search hit: either a single word, or a chain of words built by joining an earlier
 * result with a following single-word hit. A joined result keeps the first hit's start and the
 * second hit's chapter, and its length runs from the first word's start to the end of the appended
 * word. compareTo puts longer word chains first, then shorter spans among multi-word hits, then
 * lower start offsets. equals and hashCode look only at the words and their starts, and
 * spannedText and header stay null until SearchTask2 fills them.
 */
package app.pdf;

import android.text.SpannableString;

import java.util.Arrays;

public final class SearchResult implements Comparable<SearchResult>
{
	/**
	 * Absolute offset of the first matched word; SearchTask2 subtracts the chapter's start offset
	 * from it to index into chapter text.
	 */
	public final int start;
	
	public final int chapterNumber;
	
	/**
	 * Characters from the first word's start to the end of the last word, including any text
	 * between the words.
	 */
	public final int length;
	
	public final String[] words;
	
	/**
	 * Parallel to words: each entry is the start offset of the word at the same index.
	 */
	public final int[] wordStarts;
	
	public SpannableString spannedText;
	
	public String header;

	public SearchResult(final String word, final int start, final int chapterNumber)
	{		
		this.start = start;
		this.chapterNumber = chapterNumber;
		this.length = word.length();
		this.words = new String[] {word};
		this.wordStarts = new int[] {start};
	}
	
	public SearchResult(final SearchResult searchResult, final SearchResult searchResult2)
	{		
		this.chapterNumber = searchResult2.chapterNumber;
		this.start = searchResult.start;
		final String word = searchResult2.words[0];
		// Worked example: first word at 100, appended word "cat" at 110 gives (110 - 100) + 3 =
		// 13.
		this.length = (searchResult2.start - searchResult.wordStarts[0]) + word.length();
		// Each array grows by one slot through a copy, so the earlier result's arrays stay as they
		// were.
		this.words = Arrays.copyOf(searchResult.words, searchResult.words.length + 1);
		this.words[this.words.length - 1] = word;
		this.wordStarts = Arrays.copyOf(searchResult.wordStarts, searchResult.wordStarts.length + 1);
		this.wordStarts[this.wordStarts.length - 1] = searchResult2.start;		
	}

	@Override
	public final int compareTo(final SearchResult searchResult)
	{
		if (this != searchResult)
		{
            if (this.words.length < searchResult.words.length)
            {
                return 1;
            }

            if (this.words.length > searchResult.words.length)
            {
                return -1;
            }

            // Single-word hits skip the length test and are ordered by start alone.
            if (this.words.length != 1)
            {
                if (this.length < searchResult.length)
                {
                    return -1;
                }

                if (this.length > searchResult.length)
                {
                    return 1;
                }
            }
            
            if (this.start < searchResult.start)
            {
                return -1;
            }
            
            if (this.start > searchResult.start)
            {
                return 1;
            }
        }

		return 0;
	}

	@Override
	public final boolean equals(final Object object) {

        if (this == object) return true;
        if ((object == null) || (this.getClass() != object.getClass())) return false;
        
        final SearchResult entry = (SearchResult)object;

        // Two results are equal when they hold the same words at the same offsets; chapterNumber,
        // header and spannedText are not compared.
        return (Arrays.equals(this.words, entry.words)) && (Arrays.equals(this.wordStarts, entry.wordStarts));
    }
	
	@Override
	public final int hashCode() {

        int result = Arrays.hashCode(this.words);
        
        // Uses the same two arrays as equals, so equal results get equal hash codes.
        result = 31 * result + Arrays.hashCode(this.wordStarts);
        
        return result;
    }
	
	@Override
	public final String toString()
	{		
		return "start=" + this.start + ", length=" + this.length + ", chapterNumber=" + this.chapterNumber + ", words=" + Arrays.toString(this.words);
	}
}
