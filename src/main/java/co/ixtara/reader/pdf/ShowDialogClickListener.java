/*
 * Click listener that shows the activity's prebuilt dialog; the dialog must already exist when the
 * view is clicked.
 */
package co.ixtara.reader.pdf;

import android.view.View;

public final class ShowDialogClickListener implements View.OnClickListener {

    public final DocumentActivity activity;

    public ShowDialogClickListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.dialog.show();
    }
}
