/*
 * Lists a book's chapters and returns the start offset of the tapped one to the calling activity.
 * onCreateView loads chapters and file info for bookPath and closes the activity when there are
 * none. When filteredOnly is set, only chapters with a non-empty title are listed. onListItemClick
 * maps the tapped row back to the full chapter array before reading its offset.
 */
package app.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.book.BookArchive;
import app.panels.ContentsAdapter;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.IxtaraFileInfo;

import model.Chapter;

import java.util.ArrayList;
import java.util.Collections;

public class TableOfContentsFragment extends ListFragment {

    public Chapter[] entries;
    public String bookPath;
    public ArrayList titledEntries;
    public IxtaraFileInfo fileInfo;
    public boolean filteredOnly;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_table_of_content, container, false);

        entries = BookArchive.loadChapters(bookPath);
        fileInfo = BookArchive.getBookInfo(bookPath);
        // A book with no chapters closes the screen at once, still returning the inflated view as
        // onCreateView requires.
        if (entries == null || entries.length == 0) {
            requireActivity().finish();
            return v;
        }

        final ArrayList list = new ArrayList();
        Collections.addAll(list, entries);
        // Rebuilds entries as a new array holding the same Chapter objects, so the array is no
        // longer the one loadChapters returned.
        entries = (Chapter[])list.toArray(new Chapter[list.size()]);
        if (filteredOnly) {
            final FragmentActivity activity = getActivity();
            titledEntries = new ArrayList();

            for (int i = 0; i < entries.length; i++) {
                Chapter entry = entries[i];
                if (entry.title != null && !entry.title.isEmpty()) {
                    // Records each titled chapter's position in the full array; e.g. with titles
                    // Intro, none, Part 1, rows 0 and 1 get index 0 and 2, so tapping row 1 reads
                    // entries[2].
                    entry.index = i;
                    titledEntries.add(entry);
                }
            }

            Chapter[] filteredList = (Chapter[]) titledEntries.toArray(new Chapter[0]);
            final int fontStyle = Font.DEFAULT.getTypeface().getStyle();
            final IxtaraFileInfo document = fileInfo;
            final String bookPath = this.bookPath;
            final ContentsAdapter adapter = new ContentsAdapter(activity, filteredList, document, bookPath);
            setListAdapter(adapter);

        } else {
            final FragmentActivity activity = getActivity();
            final Chapter[] entries = this.entries;
            final int fontStyle = Font.DEFAULT.getTypeface().getStyle();
            final IxtaraFileInfo document = fileInfo;
            final String bookPath = this.bookPath;
            final ContentsAdapter adapter = new ContentsAdapter(activity, entries, document, bookPath);
            setListAdapter(adapter);
        }

        return v;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = new Intent();
        if (this.entries == null || getActivity() == null) {
            return;
        }

        // In filtered mode the row position counts only titled chapters and is translated through
        // index; otherwise row and array positions match.
        final long pageIndex = this.filteredOnly ? (long)this.entries[(int)((Chapter)titledEntries.get(position)).index].startOffset : (long)this.entries[position].startOffset;
        intent.putExtra("gotoPosition", pageIndex);
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();
    }

}
