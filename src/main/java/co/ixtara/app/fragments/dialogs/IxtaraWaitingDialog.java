/*
 * Shows one shared, non-cancelable, indeterminate progress dialog through static methods. show
 * rebuilds the dialog when there is none or when it was built for a different Context, dismissing
 * the old one first, and then shows it. hide dismisses the dialog if one exists. The message comes
 * from a string resource the first time and is then kept in a static field for later rebuilds.
 */
package co.ixtara.app.fragments.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.SpannableStringBuilder;

import co.ixtara.app.R;

@SuppressWarnings("unused")
public class IxtaraWaitingDialog {

    public interface DialogViewResponse {
        void onResponse(final boolean state, final int id);
    }

    /**
     * Shared by all callers. It is reused only while callers keep passing the Context it was built
     * with.
     */
    private static ProgressDialog waitingProgress;
    private static String sMessage;

    private static void init(Context mContext) {
        waitingProgress = new ProgressDialog(mContext);
        if (sMessage == null || sMessage.isEmpty()) {
            sMessage = mContext.getString(R.string.please_wait2);
        }
        SpannableStringBuilder longMessage = new SpannableStringBuilder(sMessage);
        waitingProgress.setMessage(longMessage);
        waitingProgress.setIndeterminate(true);
        waitingProgress.setCancelable(false);

    }

    public static void show(Context context) {
        if (context == null)
            return;
        if (waitingProgress == null || waitingProgress.getContext() != context) {
            hide();
            init(context);
        }
        waitingProgress.show();

    }

    public static void hide() {
        try {
            if (waitingProgress != null)
                waitingProgress.dismiss();
        } catch (Exception caught) {

        }

    }


}
