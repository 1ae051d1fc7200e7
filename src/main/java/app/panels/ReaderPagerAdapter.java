/*
 * Builds the tab fragments of the reader's side panel once, in the constructor, from the book's
 * file type, then serves them by position with matching titles. The titles and fragments arrays
 * always have the same length: one for PDFs and two otherwise. getCount follows the titles. A book
 * with no info is handled as a non-PDF.
 */
package app.panels;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.book.BookArchive;
import app.pdf.NoteBookmarksFragment;
import app.pdf.TableOfContentsFragment;
import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.IxtaraFileInfo;

import java.io.Serializable;
import java.util.List;

public final class ReaderPagerAdapter extends FragmentPagerAdapter {

	public final Fragment[] fragments;
	public final CharSequence[] titles;

	public ReaderPagerAdapter(final FragmentManager fm, final TabsActivity a, final String path, final boolean showFilteredOptions, final List<NotesAndMarks> notes) {
		super(fm);
		final IxtaraFileInfo info = BookArchive.getBookInfo(path);

		// PDFs get only the notes tab, and their path and notes go into fields. Other formats get
		// notes and contents, with notes receiving the path through arguments.
		if (info != null && info.type.equals("pdf")) {
			titles = new String[]{a.getResources().getString(R.string.notes_and_marks)};
			final NoteBookmarksFragment fragment0 = new NoteBookmarksFragment();
			fragment0.path = path;
			fragment0.notes = notes;
			fragments = new Fragment[]{fragment0};
		}
		else {
			titles = new String[]{a.getResources().getString(R.string.notes_and_marks), a.getResources().getString(R.string.table_of_content)};

			final Fragment fragment0 = new NoteBookmarksFragment();
			final Bundle bundle0 = new Bundle();
			bundle0.putString("path", path);
			// The notes list must itself be Serializable, since it is cast here; a list that is
			// not throws ClassCastException.
			bundle0.putSerializable("notes", (Serializable) notes);
			fragment0.setArguments(bundle0);

			final Fragment fragment1 = new TableOfContentsFragment();
			((TableOfContentsFragment) fragment1).bookPath = path;
			((TableOfContentsFragment) fragment1).filteredOnly = showFilteredOptions;

			fragments = new Fragment[]{fragment0, fragment1};
		}
	}

	public int getCount() {
		return titles.length;
	}

	public final Fragment getItem(final int position) {
		// Returns the same instance for a position each time; no new fragment is created here.
		return fragments[position];
	}

	public final CharSequence getPageTitle(final int position) {
		return titles[position];
	}
}
