package co.ixtara.reader.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import viewer.PdfDocument;

/**
 * Click listener for the outline button.
 * Lazily loads the PDF outline/table of contents and opens OutlineActivity for selection.
 */
public final class OutlineClickListener implements View.OnClickListener {

    public final DocumentActivity activity;

    public OutlineClickListener(DocumentActivity activity) {
        this.activity = activity;
    }

    /**
     * Loads the document outline on first click (synchronized for thread safety),
     * then opens the OutlineActivity with the outline data and current page.
     */
    @Override
    public final void onClick(View view) {
        // The outline is built on the first click only and cached on the activity, so later clicks
        // reuse it.
        if (activity.outline == null) {
            PdfDocument doc = activity.document;
            // Reading the outline holds the document lock, so it does not overlap other locked
            // document calls.
            synchronized (doc) {
                ArrayList<Object> items = new ArrayList<Object>();
                PdfDocument.loadOutline(items, doc.outline, "");
                activity.outline = items;
            }
        }
        if (activity.outline != null) {
            Intent intent = new Intent(activity, OutlineActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("POSITION", activity.readerView.currentPage);
            bundle.putSerializable("OUTLINE", activity.outline);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 0);
        }
    }
}
