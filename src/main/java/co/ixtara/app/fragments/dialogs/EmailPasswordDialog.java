/*
 * A profile dialog of type 3 for the user's email and, when the account has no password yet, a new
 * password. The caller sets the email, the verified flag and the has-password flag before showing
 * it, and setValues turns those flags into field states. An editor action on either field runs
 * isValid. On success the dialog is passed to mOnSubmit and then closed, so the caller can read
 * getEmail and getPassword.
 */
package co.ixtara.app.fragments.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.util.Util;

import com.google.android.material.textfield.TextInputLayout;

public class EmailPasswordDialog extends ProfileInfoDialog implements TextView.OnEditorActionListener {

    private TextView mEmailTv;
    private TextView mPasswordTv;
    private TextInputLayout mPasswordTvLayout;
    private TextView mChangePasswordTv;
    private boolean mHasPassword, mEmailVerified;
    /**
     * mPassword starts empty, and later gets only toString results, so getPassword never returns
     * null.
     */
    private String mEmail, mPassword = "";
    private View mVerifyEmailLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mType is inherited from ProfileInfoDialog; 3 matches the type passed to onSubmit below.
        mType = 3;
        return inflater.inflate(R.layout.fragment_dialog_email_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmailTv = view.findViewById(R.id.login_email_editText);
        mPasswordTv = view.findViewById(R.id.login_password_editText);
        mChangePasswordTv = view.findViewById(R.id.change_password_button);
        mPasswordTvLayout = view.findViewById(R.id.password_layout);
        mEmailTv.setOnEditorActionListener(this);
        mPasswordTv.setOnEditorActionListener(this);
        mVerifyEmailLayout = view.findViewById(R.id.email_not_confirmed);
        // Opens ChangePasswordDialog on top; this dialog stays open underneath.
        mChangePasswordTv.setOnClickListener((changeTv) -> {
            ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog();
            changePasswordDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            changePasswordDialog.show(getActivity().getSupportFragmentManager(), "change-password");
        });

        setValues();
        setEventHandlers();
    }

    @Override
    protected void setValues() {
        super.setValues();

        mEmailTv.setText(mEmail);
        // A verified email can't be edited; an unverified one can.
        mEmailTv.setEnabled(!mEmailVerified);

        // With a password, the input is hidden and the change link shown; without one, the link is
        // hidden and the input shown.
        if (mHasPassword)
            mPasswordTvLayout.setVisibility(View.GONE);
        else
            mChangePasswordTv.setVisibility(View.GONE);

        if (mEmailVerified)
            mVerifyEmailLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (isValid()) {
            if (mOnSubmit != null)
                mOnSubmit.onSubmit(this, 3);
            Util.hideKeyboard(getActivity());
            this.dismiss();
        }
        // Returns false whether or not the input is valid, so the field's default handling of the
        // action still runs.
        return false;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.mEmailVerified = emailVerified;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setHasPassword(boolean hasPassword) {
        this.mHasPassword = hasPassword;
    }

    @Override
    public boolean isValid() {
        //Validate Email
        if (mEmailTv.getText().length() == 0) {
            mEmailTv.setError(getString(R.string.email_required));
            return false;
        }
        if (!Util.emailValidator(mEmailTv.getText().toString())) {
            mEmailTv.setError(getString(R.string.email_invalid));
            return false;
        }
        // The password rules apply only when the account has none; with a password, the hidden
        // field's text is still read into mPassword.
        if (!mHasPassword && mPasswordTv.getText().length() == 0) {
            mPasswordTv.setError(getString(R.string.password_required));
            return false;
        }
        // "abc12" (five characters) fails, "abc123" passes.
        if (!mHasPassword && mPasswordTv.getText().length() < 6) {
            mPasswordTv.setError(getString(R.string.password_at_least));
            return false;
        }
        // Only the stored email is trimmed; the checks above ran on the raw text.
        mEmail = mEmailTv.getText().toString().trim();
        mPassword = mPasswordTv.getText().toString();
        return true;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean getEmailVerified() {
        return mEmailVerified;
    }
}
