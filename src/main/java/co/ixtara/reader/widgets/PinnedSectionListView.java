/*
 * Draws a copy of the section header row over the top of the list while that section scrolls
 * underneath it. Once initPinnedSection installs the scroll listener, each scroll runs
 * updatePinnedView. That method picks the header for the top row, builds and measures a detached
 * copy of it, and works out how far the next header pushes that copy up. dispatchDraw then paints
 * the copy after the rows, using the pinnedView and pinnedOffset that the last update left behind.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.notes.NotesSource;

/**
 * A ListView whose section header rows stay pinned at the top while their section scrolls under
 * them; the next header pushes the pinned one up. The adapter says which rows are headers
 * (NotesSource.isItemViewTypePinned).
 */
public class PinnedSectionListView extends ListView {

    /**
     * A copy of the header row built by adapter.getView with no recycled view and never added as a
     * child; when it is null, nothing is drawn over the list.
     */
    private View pinnedView;
    /**
     * The adapter position pinnedView was built from, or -1 for none; a different header position
     * forces a rebuild.
     */
    private int pinnedPosition = -1;
    /**
     * A shift of zero or less that moves the pinned copy up as the next header arrives.
     */
    private int pinnedOffset;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts following the scroll; call after the adapter is set.
     */
    public void initPinnedSection() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updatePinnedView(firstVisibleItem, visibleItemCount);
            }
        });
    }

    private boolean isHeader(NotesSource source, int position) {
        return source.isItemViewTypePinned(source.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisible, int visibleCount) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof NotesSource) || adapter.getCount() == 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        NotesSource source = (NotesSource) adapter;
        int header = -1;
        // Walks back from the first visible row, so the nearest header at or above it owns the
        // section at the top; Math.min keeps the start inside the adapter when firstVisible is
        // past its last row.
        for (int position = Math.min(firstVisible, adapter.getCount() - 1); position >= 0; position--) {
            if (isHeader(source, position)) {
                header = position;
                break;
            }
        }
        // A header that is itself the first row, fully shown, needs no pinned copy.
        View firstChild = getChildAt(0);
        // With no header above the top, or with the header row itself fully in view at the top,
        // nothing is pinned and drawing stops.
        if (header == -1 || (header == firstVisible && firstChild != null && firstChild.getTop() >= getPaddingTop())) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        // The copy is rebuilt only when the header changes, not on every scroll tick.
        if (header != pinnedPosition || pinnedView == null) {
            View view = adapter.getView(header, null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // The width is set exactly to the list's inner width, while the height is left
            // unspecified so the row takes its natural height; layout at the origin works because
            // dispatchDraw translates the canvas.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = header;
        }
        pinnedOffset = 0;
        // Starts at the second visible row and stops at the first header found. With a 40 px copy,
        // padding top 0 and the next header's top at 25, the offset is 25 - 40 - 0 = -15, so the
        // copy's bottom meets that header.
        for (int i = 1; i < visibleCount; i++) {
            int position = firstVisible + i;
            if (position >= adapter.getCount()) {
                break;
            }
            if (isHeader(source, position)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < pinnedView.getHeight() + getPaddingTop()) {
                    pinnedOffset = next.getTop() - pinnedView.getHeight() - getPaddingTop();
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            // The copy is drawn after the rows so it covers them; the save and restoreToCount undo
            // the translate and clip.
            int save = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
