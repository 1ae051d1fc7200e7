/*
 * Shared base for login screens that enforces a per-user device limit after sign-in.
 * showDevicesDialog opens a DevicesDialog whose choice comes back through onLogout. A chosen
 * device is removed on the server and the stored user is refreshed through taskRunner; with no
 * device chosen, the user is asked whether to log out this device. Each path ends either by
 * showing the device list again or in proceedToMain, which restarts MainActivity and finishes the
 * current activity.
 */
package co.ixtara.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import co.ixtara.app.MainActivity;
import co.ixtara.app.R;
import co.ixtara.app.events.BookAddedEvent;
import co.ixtara.app.fragments.dialogs.DevicesDialog;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.user.ResultDevice;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.Util;

import org.greenrobot.eventbus.EventBus;

public abstract class LoginPerformingFragment extends Fragment implements DevicesDialog.DevicesDialogEvents {
    /**
     * One runner shared by every background call here; the value returned by the first lambda of
     * each executeAsync call is handed to the second.
     */
    TaskRunner taskRunner = new TaskRunner();

    /**
     * Registers this fragment as the dialog's event target so a choice made there returns through
     * onLogout; getActivity() is dereferenced, so the fragment must be attached.
     */
    void showDevicesDialog(ResultDevice[] devices) {
        DevicesDialog dialog = DevicesDialog.newInstance(devices);
        dialog.setDialogEvents(this);
        dialog.show(getActivity().getSupportFragmentManager(), "devices-dialog");
    }

    @Override
    public void onLogout(ResultDevice device) {
        // Dialog callbacks can arrive after the fragment is detached; with no host there is no
        // context for the server calls or dialogs, so nothing is done.
        if(!isAdded())
            return;

        // A null device means the user chose to log out this device rather than remove another
        // one.
        if(device==null){
            logout();
            return;
        }

        IxtaraWaitingDialog.show(getContext());
        taskRunner.executeAsync(() -> {
            ServerResponse response = LoginServer
                    .getInstance(getContext()).removeDevice(device.id);
            // A one-element array so the flag can be set inside the nested checks and returned; it
            // becomes true only when both server calls report code 0 and the refreshed response
            // starts with a ResultLoginUser.
            final Boolean[] success = {false};
            // A null response or any non-zero status code skips the refresh, leaves the stored
            // user as it was and returns false.
            if (response != null && response.getStatus().getCode() == 0) {
                ServerResponse response1 = LoginServer
                        .getInstance(getContext()).updateUser();
                if (response1 != null && response1.getStatus().getCode() == 0) {
                    if (response1.getResults().size() != 0)
                        if (response1.getResults().get(0) instanceof ResultLoginUser) {

                            ResultLoginUser user =
                                    (ResultLoginUser) response1.getResults()
                                            .get(0);
                            LoginSharedPreferences sharedPreferences =
                                    LoginSharedPreferences
                                            .getInstance(getContext());

                            // The refreshed user replaces the stored one, so the callback below
                            // reads the device list as it stands after the removal.
                            sharedPreferences.setUser(user);

                            success[0] = true;
                        }
                }
            }

            return success[0];

        }, success -> {
            // Checked again because the fragment may have been detached while the server calls
            // ran.
            if(!isAdded())
                return;


            IxtaraWaitingDialog.hide();

            if (success) {
                Util.showToast(getContext(),
                        getString(R.string.operation_done_successfuly));

            } else
                Util.showToast(getContext(), getString(R.string.error));

            // Read back from preferences: on success this is the user just saved, on failure the
            // older stored copy.
            ResultLoginUser user = LoginSharedPreferences
                    .getInstance(getContext()).getUser();

            // The list reappears on failure or while devices still exceed the limit; e.g. with a
            // device_limit of 2 and 3 devices left, 3 > 2 reopens the dialog, while 2 devices go
            // on to proceedToMain.
            if (!success || user.devices.length > user.user.device_limit) {
                showDevicesDialog(user.devices);
            } else {
                proceedToMain();
            }
        });

    }

    private void logout() {

        // Shared by both listeners: a positive-button click also dismisses the dialog, and this
        // flag keeps the dismiss listener from reopening the device list while logout runs.
        final boolean[] loggingOut = {false};
        DialogInterface.OnClickListener logoutListener =
                (dialog, which) -> {
                    loggingOut[0] = true;
                    preformLogout();
                };
        // Whenever the confirmation closes without logging out, including on cancel, the device
        // list is offered again if a user is still stored.
        DialogInterface.OnDismissListener dismissListener =
                dialog -> {
                    if (loggingOut[0])
                        return;
                    ResultLoginUser user = LoginSharedPreferences
                            .getInstance(getContext()).getUser();

                    if (user != null) {
                        showDevicesDialog(user.devices);
                    }
                };
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, logoutListener)
                .setOnDismissListener(dismissListener)
                .show();
    }


    /**
     * Logs out on the server and clears the stored login in the background, then registers an
     * anonymous user before returning to the main screen.
     */
    private void preformLogout() {
        IxtaraWaitingDialog.show(getActivity());

        taskRunner.executeAsync(() -> {
            LoginServer.getInstance(getContext()).logout();
            LoginSharedPreferences.getInstance(getContext()).logout(getActivity());
            return null;
        }, aVoid -> {
            // The waiting dialog is hidden and navigation happens 3000 ms after the background
            // logout has finished.
            new Handler().postDelayed(() -> {
                IxtaraWaitingDialog.hide();

                LoginHelper.getInstance(getContext()).registerAnonymousUser();
                // The activity may be gone once the delay ends; the toast is skipped then, and
                // proceedToMain checks again on its own.
                if (getActivity() != null)
                    Util.showToast(getActivity(), getString(R.string.logout_success));

                proceedToMain();
            }, 3000);
        });
    }

    private void proceedToMain() {
        if (getActivity() == null)
            return;

        // Sticky, so a subscriber that registers after this call still receives the event.
        EventBus.getDefault().postSticky(new BookAddedEvent());
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity in the task and removes the activities
        // above it instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }
}
