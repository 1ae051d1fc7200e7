/*
 * Shows a three-choice dialog from a fixed layout and sends taps to two callbacks supplied by the
 * caller. The host sets the move and logout listeners through the setters before the view is
 * created and tapped. Each of those two taps runs its callback first and then dismisses, while the
 * later choice only dismisses.
 */
package co.ixtara.app.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;

public class AccountIsSubscribedDialog extends DialogFragment {

    /**
     * Both listeners are plain fields set through setters, so they live only as long as this
     * instance and are not restored if the system recreates the fragment.
     */
    private AccountIsSubscribedDialog.OnMoveAccountClickListener mOnMoveAccountClicked;
    private AccountIsSubscribedDialog.OnLogoutButtonClickListener mOnLogoutButtonClicked;

    public AccountIsSubscribedDialog() {
    }

    public void setOnMoveAccountClickListener(OnMoveAccountClickListener onMoveAccountClicked) {
        mOnMoveAccountClicked = onMoveAccountClicked;
    }

    public void setOnLogoutButtonClicked(OnLogoutButtonClickListener onLogoutButtonClicked) {
        mOnLogoutButtonClicked = onLogoutButtonClicked;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_exists_dialog, container, false);

        TextView moveSubscriptionView = (TextView) view.findViewById(R.id.move_subscription);
        TextView laterView = (TextView) view.findViewById(R.id.later);
        TextView logoutView = (TextView) view.findViewById(R.id.logout);

        moveSubscriptionView.setOnClickListener(
                view1 -> {
                   // The callback runs before dismiss, so the host handles the move while this
                   // dialog is still showing.
                   mOnMoveAccountClicked.move();
                   dismiss();
                }
        );

        laterView.setOnClickListener(
                view1 -> dismiss()
        );

        logoutView.setOnClickListener(
                view1 -> {
                    mOnLogoutButtonClicked.logout();
                    dismiss();
                }
        );

        return view;
    }

    public interface OnMoveAccountClickListener {
        void move();
    }

    public interface OnLogoutButtonClickListener {
        void logout();
    }
}
