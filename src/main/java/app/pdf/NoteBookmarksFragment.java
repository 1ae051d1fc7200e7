/*
 * Shows a book's notes and bookmarks, received as the "path" and "notes" arguments, in a
 * pinned-section list. A tapped entry's start offset is returned to the host activity, which is
 * then finished. onCreate must run first to read the arguments. onCreateView then sizes the
 * adapter with the book length from BookArchive and shows the empty hint when no list came.
 */
package app.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.book.BookArchive;
import app.panels.NotesAndMarksAdapter;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.widgets.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class NoteBookmarksFragment extends Fragment {
    /**
     * Raw list from the "notes" argument; it is replaced by an empty list when absent, so the
     * adapter never gets null.
     */
    public List notes;

    public String path;


    public NoteBookmarksFragment() {
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
          this.path = (String)getArguments().getString("path");
          this.notes = (List)getArguments().getSerializable("notes");
        }
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_note_bookmarks, container, false);
        
        PinnedSectionListView notesList = (PinnedSectionListView)inflate.findViewById(R.id.notes_list);
        View viewById = inflate.findViewById(R.id.empty_hint);
        
        int bookLength = 0;
        // The hint depends only on whether a list was passed; an empty list keeps it hidden.
        if (this.notes == null) {
            viewById.setVisibility(View.VISIBLE);
            this.notes = new ArrayList();
        } else {
            viewById.setVisibility(View.GONE);
        }
        // Without archive info the adapter gets length 0.
        IxtaraFileInfo bookInfo = BookArchive.getBookInfo(this.path);
        if (bookInfo != null) {
          bookLength = bookInfo.length;
        }
        NotesAndMarksAdapter adapter = new NotesAndMarksAdapter(getActivity(), this.notes, bookLength, this.path);
        notesList.setAdapter(adapter);
        notesList.initPinnedSection();
        notesList.setOnItemClickListener((parent, itemView, position, id) -> onNoteItemClick(adapter, parent, itemView, position, id));
        return inflate;
    }

    public final void onDestroyView() {
        super.onDestroyView();
        // Loader id 1 is torn down together with the view.
        LoaderManager.getInstance(this).destroyLoader(1);
    }

    public final void onNoteItemClick(NotesAndMarksAdapter adapter, AdapterView<?> adapterView, final View view, int position, long id) {
        // Entries of type 3 do nothing when tapped.
        if (((NotesAndMarks)adapter.marks.get(position)).getType() == 3) {
            return;
        }
        Intent intent = new Intent();
        // Without an activity no result can be set.
        if (getActivity() == null) {
            return;
        }
        // The type is read from the adapter's list but the offset from the notes field, both at
        // index position. The caller receives this offset as a long under "gotoPosition" with RESULT_OK
        // (-1).
        intent.putExtra("gotoPosition", (long)((NotesAndMarks)notes.get(position)).getFromOffset());
        getActivity().setResult(-1, intent);
        getActivity().finish();
    }

    public final boolean onOptionsItemSelected(MenuItem item) {
        // 16908332 is the framework's home item id; the activity finishes and the event still goes
        // to the superclass.
        if (item.getItemId() == 16908332) {
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
