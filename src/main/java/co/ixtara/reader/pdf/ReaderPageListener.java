/*
 * Reader view that keeps DocumentActivity's page label and seek bar in step with the shown page.
 * It drops a search selection once the reader leaves that selection's page. It reacts to scrolling
 * and resizing by updating the activity or laying out the document again.
 */
package co.ixtara.reader.pdf;

import android.widget.TextView;

import java.util.Locale;

import viewer.BaseReaderView;
import viewer.PdfDocument;
import viewer.SelectionHolder;

/**
 * Main reader view -- handles page changes, scrolling, document ready, and resizing.
 */
public final class ReaderPageListener extends BaseReaderView {

    public final DocumentActivity activity;

    public ReaderPageListener(DocumentActivity activity, DocumentActivity context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onReady() {
        activity.refreshViews();
    }

    @Override
    public final void onPageChanged(int page) {
        if (activity.document == null) {
            return;
        }
        TextView textView = activity.pageLabel;
        Locale locale = Locale.ROOT;
        // Pages are zero-based, so page 0 of 10 shows 1 / 10. With seekStep 100 the seek bar range
        // becomes 0 to 900 with progress 0, which matches PageSeekBarListener's rounding.
        textView.setText((page + 1) + " / " + activity.document.pageCount);
        activity.seekBar.setMax((activity.document.pageCount - 1) * activity.seekStep);
        activity.seekBar.setProgress(activity.seekStep * page);
        // Clear text search selection if page changed away from search result
        SelectionHolder holder = SelectionHolder.current;
        if (holder != null && holder.page != page) {
            SelectionHolder.current = null;
            clearHighlights();
        }
    }

    @Override
    public final void onScrollDone() {
        if (!activity.continuous) {
            activity.updateScrollPosition();
        } else if (activity.viewMode == 1) {
            activity.refreshViews();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        PdfDocument doc = activity.document;
        boolean reflowable;
        synchronized (doc) {
            reflowable = doc.core.isReflowable();
        }
        if (reflowable) {
            // Reflowable documents get a page size of 72 times the view size divided by scale,
            // then are laid out again. For example, width 1080 with scale 480 gives 162. Fixed
            // documents only rerun layoutFixed.
            activity.pageWidth = 72*width/activity.scale;
            activity.pageHeight = height*72/activity.scale;
            activity.relayoutDocument();
            return;
        }
        layoutFixed();
    }
}
