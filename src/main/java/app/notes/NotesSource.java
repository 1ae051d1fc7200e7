package app.notes;

import android.widget.ListAdapter;

import co.ixtara.reader.api.NotesAndMarks;

/**
 * Adapter of a PinnedSectionListView. Rows of the view type of NotesAndMarks.TYPE_VIEW_PINNED are
 * section headers and stay pinned at the top of the list while their section scrolls.
 */
public interface NotesSource extends ListAdapter {

    default boolean isItemViewTypePinned(int viewType) {
        return viewType == NotesAndMarks.TYPE_VIEW_PINNED;
    }
}
