/*
 * Runs in the background over a list of search hits. For each hit it reads the chapter text, cuts
 * an excerpt of about 160 characters around the match, colours matched words red and builds a
 * chapter-and-page header. Each finished hit is published to the UI thread, where onProgressUpdate
 * appends it to the owner fragment's results list and refreshes the adapter. The background pass
 * reads several owner fields (book name and path, table of contents, found and pending word sets)
 * and changes the SearchResult objects in place. Null entries and chapters whose text comes back
 * null are not published.
 */
package app.pdf;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.text.BreakIterator;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.book.BookArchive;
import co.ixtara.app.util.ArabicSearch;

public final class SearchTask2 extends AsyncTask<Void, SearchResult, List<SearchResult>>
{	
	public final SearchResultsFragment owner;
	
	public final List<SearchResult> entries;
	
	public SearchTask2(final SearchResultsFragment owner, final List<SearchResult> entries)
	{
		this.owner = owner;
		this.entries = entries;
	}

	@Override
	public final List<SearchResult> doInBackground(final Void... params)
	{					
		final SearchResultsFragment owner = this.owner;
		
		for (final SearchResult searchResult: this.entries)
		{			
			SearchResult entry = null;

			if (searchResult == null)
			{								
				owner.getClass();
			}
			else
			{				
				// The archive key is set from the book name before every chapter read.
				BookArchive.setKey(owner.bookName);

				final String text = BookArchive.readChapterText(owner.bookPath, searchResult.chapterNumber);

				if (text != null)
				{					
					// chapterNumber is 1-based, so the table-of-contents entry sits at
					// chapterNumber - 1.
					final int chapterOffset = owner.tocEntries[searchResult.chapterNumber - 1].startOffset;

					// Excerpt of about 160 characters centred on the match
					final int newStart = 160 - searchResult.length;

					// Example: a match of length 10 at absolute 1000 in a chapter starting at 800
					// gives local offset 200 and half-padding 75, so the window is 125 to 285.
					int start = (searchResult.start - chapterOffset) - (newStart / 2);

					int stop = (searchResult.start + searchResult.length - chapterOffset) + (newStart / 2);

					if (start < 0)
					{
						start = 0;
					}

					if (stop > text.length())
					{
						stop = text.length();
					}

					// Whitespace runs collapse to single spaces, so later offsets index the
					// collapsed string, not the chapter text.
					final String string = text.substring(start, stop).replaceAll("\\s+", " ");

					final BreakIterator breakIterator = BreakIterator.getWordInstance();

					breakIterator.setText(string);

					// An edge clamped to the chapter's start or end is kept as is. Any other edge
					// is moved to a word boundary, dropping the partial word at that cut.
					final String textPart = string.subSequence(
							start == 0 ? 0 : breakIterator.following(0),
							stop == text.length() ? string.length() : breakIterator.preceding(string.length())).toString().trim();

					final SpannableString spannedText = new SpannableString(textPart);

					int i = 0;

					// i tracks where the next word should begin, since words are separated by
					// exactly one space after collapsing and trimming. For "ab cd", "ab" is
					// searched from 0 and "cd" from 3.
					for (final String word: textPart.split("\\s+"))
					{
						
						final String normalizedWord = ArabicSearch.normalizeArabicWord(word, owner.fileInfo.formatVersion);
						
						// The normalized form is tested against found items, while the raw word is
						// tested against pending items.
						if (owner.foundItems.contains(normalizedWord) || owner.pendingItems.contains(word))
						{
							final int pos = textPart.indexOf(word, i);

							spannedText.setSpan(new ForegroundColorSpan(Color.RED), pos, pos + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						i += word.length() + 1;
					}

					final StringBuilder builder = new StringBuilder("فصل:").append(searchResult.chapterNumber).append(" - صفحة:");
					
					final int[] pageNumbers = BookArchive.loadPageNumbers(owner.bookPath);
					
					// 1-based index of the first page boundary at or after the match
					int pageNo = -1;
		    		
		    		if (pageNumbers != null)
		    		{
		    			// Page boundaries are compared with the absolute match start. With
		    			// boundaries {500, 1200} and start 1000 the result is page 2; past the
		    			// last boundary, or with no boundary data, pageNo stays -1.
		    			for (int index = 0; index < pageNumbers.length; index++)
		    			{		    				
		    				if (searchResult.start <= pageNumbers[index])
		    				{
		    					pageNo = index + 1;
		    					
		    					break;
		    				}
		    			}
		    		}
					
		    		
		    		// MessageFormat formats the number with the default locale's grouping, so 1234
		    		// may show as "1,234".
		    		searchResult.header = builder.append(MessageFormat.format("{0}", pageNo)).toString();

					searchResult.spannedText = spannedText;

					entry = searchResult;
				}
				
			}

			if (entry != null)
			{
				publishProgress(entry);
			}
		}
		
		// This is the same list that onProgressUpdate appends to.
		return owner.results;
	}

	@Override
	public final void onProgressUpdate(final SearchResult... values)
	{		
		final Collection<SearchResult> results = this.owner.results;
		
		// Runs on the UI thread, so the adapter is notified right after its list grows.
		Collections.addAll(results, values);
		
		this.owner.adapter.notifyDataSetChanged();
	}
}
