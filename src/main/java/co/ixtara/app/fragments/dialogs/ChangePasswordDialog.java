/*
 * Collects the old password and a new password typed twice, checks them locally, then sends the
 * change to LoginServer off the main thread through TaskRunner. The change button's handler runs
 * its checks in a fixed order and stops at the first failure, marking only that field. Only when
 * all checks pass does it show the waiting dialog, hide the keyboard and call
 * executeChangePassword. That method's callback hides the waiting dialog and turns the server
 * status into a toast or a field error; the dialog closes by itself only on a status not handled
 * as a failure.
 */
package co.ixtara.app.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.util.Util;

public class ChangePasswordDialog extends DialogFragment {

    /**
     * Kept as fields because both the click handler and the server callback set errors on them.
     */
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        oldPasswordEditText = view.findViewById(R.id.old_password_editText);
        newPasswordEditText = view.findViewById(R.id.new_password_editText);
        confirmPasswordEditText = view.findViewById(R.id.confirm_password_editText);
        Button changePasswordButton = view.findViewById(R.id.change_password_button);

        View laterView = view.findViewById(R.id.later);
        // Closes without any server call.
        laterView.setOnClickListener(v -> dismiss());
        changePasswordButton.setOnClickListener(v -> {
            String oldPassword = oldPasswordEditText.getText().toString();
            String password = newPasswordEditText.getText().toString();
            String confirmPassword = confirmPasswordEditText.getText().toString();

            // Empty fields are checked before length or match, so new "abc" with an empty confirm
            // field reports the confirm field, not the short password.
            if (oldPassword.length() == 0) {
                oldPasswordEditText.setError(getString(R.string.password_required));
                return;
            }
            if (password.length() == 0) {
                newPasswordEditText.setError(getString(R.string.reg_enter_new_password));
                return;
            }
            if (confirmPassword.length() == 0) {
                confirmPasswordEditText.setError(getString(R.string.enter_confirm_password));
                return;
            }
            // Only the new password's length is checked, because the confirm field must equal it
            // next; "abc12" (five characters) fails here, "abc123" passes.
            if (password.length() < 6) {
                newPasswordEditText.setError(getString(R.string.password_at_least));
                return;
            }
            if (!password.equals(confirmPassword)) {
                confirmPasswordEditText.setError(getString(R.string.error_new_password_not_match));
                return;
            }
            // Shown before the request starts; every path of the callback hides it again.
            IxtaraWaitingDialog.show(getActivity());
            Util.hideKeyboard(getActivity());
            executeChangePassword(oldPassword, password);

        });
    }

    private void executeChangePassword(String oldPassword, String newPassword) {
        // The first lambda makes the server call in the background and the second gets its result;
        // the passwords come from the click, not from the fields again.
        new TaskRunner().executeAsync(() -> LoginServer.getInstance(getActivity()).changePassword(oldPassword, newPassword), (result) -> {
            // Hidden before the isAdded check so it does not stay on screen when this dialog is
            // already gone.
            IxtaraWaitingDialog.hide();
            // A fragment detached while waiting has no activity for getActivity or getString, so
            // the result is dropped.
            if (!isAdded())
                return;

            // A missing result or status gives a generic error and leaves the dialog open for
            // another try.
            if (result == null || result.getStatus() == null ) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.getStatus().getCode() == 6) {
                Toast.makeText(getActivity(), R.string.error_worng_old_password, Toast.LENGTH_SHORT).show();
                oldPasswordEditText.setError(getString(R.string.error_worng_old_password));
                return;
            }
            // Any status code other than 6 or 1 falls through to success.
            if (result.getStatus().getCode() == 1) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                newPasswordEditText.setError(getString(R.string.error));
                return;
            }

            Toast.makeText(getActivity(), R.string.change_password_success, Toast.LENGTH_SHORT).show();
            dismiss();
        });
    }
}
