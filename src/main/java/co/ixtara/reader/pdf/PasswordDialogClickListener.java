/*
 * Handles the password dialog's button. It checks the typed text against the open document, then
 * calls onPasswordAccepted or onPasswordRejected and passes along the bundle given at
 * construction.
 */
package co.ixtara.reader.pdf;

import android.content.DialogInterface;
import android.os.Bundle;

import viewer.PdfDocument;

public final class PasswordDialogClickListener implements DialogInterface.OnClickListener {

    public final DocumentActivity activity;
    public final Bundle bundle;

    public PasswordDialogClickListener(DocumentActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PdfDocument doc = activity.document;
        String password = activity.passwordField.getText().toString();
        boolean valid;
        // Locking on the document keeps this check from running at the same time as other code
        // that synchronizes on it, such as searching and the reflow check.
        synchronized (doc) {
            valid = doc.core.authenticatePassword(password);
        }
        if (valid) {
            activity.onPasswordAccepted(bundle);
        } else {
            activity.onPasswordRejected(bundle);
        }
    }
}
