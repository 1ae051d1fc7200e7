/*
 * Click listener that passes every click straight to DocumentActivity.toggleControls for its
 * activity and adds no logic of its own.
 */
package co.ixtara.reader.pdf;

import android.view.View;

public final class ToolbarClickListener implements View.OnClickListener {

    public final DocumentActivity activity;

    public ToolbarClickListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DocumentActivity.toggleControls(activity);
    }
}
