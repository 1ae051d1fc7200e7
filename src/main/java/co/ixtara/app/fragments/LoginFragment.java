/*
 * Handles email and password sign-in, password reset requests and the social sign-in set up by the
 * parent class, reporting to the host activity through its result. The login button and the
 * keyboard action run the same checks before loginByEmail hands the credentials to LoginHelper. A
 * success from this route or from the social callback reads the stored user and goes through
 * loginSuccess, which logs an analytics event. It then either shows the devices dialog or finishes
 * with RESULT_OK and action 0. couchingPage, set through a chainable setter, is used only as the
 * page value of that event.
 */
package co.ixtara.app.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import co.ixtara.app.LoginByDigitsActivity;
import co.ixtara.app.R;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.Util;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * This class is responsible for user login
 * it also sets up facebook social login.
 */
public class LoginFragment extends SocialLoginFragment implements TextView.OnEditorActionListener {
    private static final String TAG = "LoginFragment";
    private EditText mEmailEditText, mPasswordEditText;
    /**
     * Stays 1 unless setCouchingPage is called.
     */
    private int couchingPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        getActivity().setTitle(getString(R.string.login));

        TextView tvForget = (TextView) rootView.findViewById(R.id.login_forget_password_textView);
        TextInputLayout emailTil = (TextInputLayout) rootView.findViewById(R.id.username);
        TextInputLayout passTil = (TextInputLayout) rootView.findViewById(R.id.user_password);

        TextView showLogin = (TextView) rootView.findViewById(R.id.show_login);
        Util.underLinePressHere(showLogin);
        // Returns RESULT_OK with action 1, which the host can tell apart from the action 0 sent
        // after a successful login.
        showLogin.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("action", 1);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        });

        mEmailEditText = rootView.findViewById(R.id.login_email_editText);

        // Prefills the email field with the name of the stored account, if there is one.
        Account account = LoginHelper.getInstance(getActivity()).getAccount();
        if (account != null) {
            mEmailEditText.setText(account.name);
        }

        mEmailEditText.setOnEditorActionListener(this);
        mPasswordEditText = rootView.findViewById(R.id.login_password_editText);
        mPasswordEditText.setOnEditorActionListener(this);
        TextView tvLogin = (TextView) rootView.findViewById(R.id.login_btnLogin);

        // Underlines the whole forgot-password label so it reads as a link.
        SpannableString content = new SpannableString(tvForget.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvForget.setText(content);

        // Checks for an empty email, then a malformed email, then an empty password, and marks
        // only the first failing field. The email is trimmed, but the password is sent as typed.
        tvLogin.setOnClickListener(view -> {
            String email = mEmailEditText.getText().toString().trim();
            String password = mPasswordEditText.getText().toString();

            if (email.length() == 0) {
                mEmailEditText.setError(getString(R.string.email_required));
            } else if (!Util.emailValidator(email)) {
                mEmailEditText.setError(getString(R.string.email_invalid));
            } else if (password.length() == 0) {
                mPasswordEditText.setError(getString(R.string.password_required));
            } else {
                loginByEmail();
                Util.hideKeyboard(getActivity());
            }
        });

        tvForget.setOnClickListener(view -> {
            showForgetPasswordDialog();
        });

        // A social sign-in success takes the same path as an email login, reading the user that
        // sign-in stored; errors are ignored here.
        initSocialLogin(new SocialLoginCallback() {
            @Override
            public void success(String action) {
                Util.showToast(getActivity(), action);
                final ResultLoginUser userData = LoginSharedPreferences.getInstance(getContext()).getUser();
                loginSuccess(userData);
            }

            @Override
            public void error(String msg, int code) {
            }
        });

        TextView facebookLoginBtn = rootView.findViewById(R.id.login_facebook);
        TextView digitsLoginBtn = rootView.findViewById(R.id.digits_button);

        // Both alternative buttons stay hidden, so openLoginByDigits is reachable only if this
        // visibility changes.
        digitsLoginBtn.setVisibility(View.GONE);

        TextView huwaweiLoginBtn = rootView.findViewById(R.id.huwawie_button);
        huwaweiLoginBtn.setVisibility(View.GONE);
        digitsLoginBtn.setOnClickListener(v -> {
            openLoginByDigits();
        });

        // Facebook setup is queued on the root view so it runs after onCreateView returns, not
        // during it.
        rootView.post(() -> setupFacebook(facebookLoginBtn));

        return rootView;
    }

    /**
     * Finishes the current activity before launching the phone login screen, so pressing back
     * there does not return here.
     */
    private void openLoginByDigits() {
        Intent intent = new Intent(getActivity(), LoginByDigitsActivity.class);
        intent.putExtra("type", 0);
        requireActivity().finish();
        startActivity(intent);
    }

    /**
     * The send button gets a null listener and is rewired after show(), because a builder button
     * always dismisses the dialog. This way a blank or malformed email only shows a toast and
     * keeps the dialog open. getButton returns null before show(), so the order matters.
     */
    private void showForgetPasswordDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        final EditText emailEt = new EditText(getActivity());
        emailEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEt.setText(mEmailEditText == null ? null : mEmailEditText.getText());
        emailEt.setContentDescription(getString(R.string.forget_password_title));
        alertDialog.setView(emailEt);

        alertDialog.setTitle(getString(R.string.forget_password_title));
        alertDialog.setMessage(getString(R.string.email_required));

        alertDialog.setPositiveButton(getString(R.string.send), null);
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String email = emailEt.getText().toString().trim();
            if (email.length() == 0) {
                Util.showToast(getActivity(), getString(R.string.email_required));
                return;
            }
            if (!Util.emailValidator(email)) {
                Util.showToast(getActivity(), getString(R.string.email_invalid));
                return;
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEt.getWindowToken(), 0);
            dialog.dismiss();
            // Server error codes 13, 5 and 3 map to their own messages and every other failure to
            // the generic error. The isAdded check drops responses that arrive after the fragment
            // was removed.
            LoginHelper.getInstance(getActivity()).forgotPassword(email, new IxtaraWaitingDialog.DialogViewResponse() {
                @Override
                public void onResponse(boolean success, int errorCode) {
                    if (!isAdded())
                        // if the fragment not added, then it means that it was closed
                        return;

                    if (success)
                        Util.showToast(getActivity(), getString(R.string.forget_password_request_sent));
                    else if (errorCode == 13) {
                        Util.showToast(getActivity(), getString(R.string.email_not_confirmed));
                    } else if (errorCode == 5) {
                        Util.showToast(getActivity(), getString(R.string.email_already_taken));
                    } else if (errorCode == 3) {
                        Util.showToast(getActivity(), getString(R.string.email_invalid));
                    } else {
                        Util.showToast(getActivity(), getString(R.string.forget_password_error));
                    }
                }
            });
        });
    }

    /*
        Sends the email and password from UI to user login
     */
    private void loginByEmail() {
        IxtaraWaitingDialog.show(getActivity());
        final String email = mEmailEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString();
        // On failure only error codes -1 and 6 show a message; other codes show nothing.
        LoginHelper.getInstance(getActivity()).login(email, password, true, (success, errorCode) -> {
            if (!isAdded())
                // if the fragment not added, then it means that it was closed or dismissed,
                // then it makes no sense to continue and show error.
                return;

            IxtaraWaitingDialog.hide();
            if (success) {
                Util.showToast(getActivity(), getString(R.string.login_success));

                final ResultLoginUser userData = LoginSharedPreferences.getInstance(getContext()).getUser();
                loginSuccess(userData);
            } else {
                switch (errorCode) {
                    case -1:
                        Util.showToast(getActivity(), getString(R.string.login_failed));
                        break;
                    case 6:
                        Util.showToast(getActivity(), getString(R.string.login_incorrect));
                        break;
                }
            }
        });
    }

    /**
     * Logs the analytics event first, then compares the user's device count with the account's
     * limit. For example, 3 devices with a limit of 2 opens the devices dialog instead of
     * finishing. Otherwise it refreshes the stored user in the background and finishes with
     * RESULT_OK and action 0.
     */
    private void loginSuccess(ResultLoginUser userData) {
        logLoginIntro();
        if (userData.devices.length > userData.user.device_limit) {
            showDevicesDialog(userData.devices);
        } else {
            LoginHelper.getInstance(getContext()).updateUser((success, errorCode) -> isAdded());
            final Intent intent = new Intent();
            intent.putExtra("action", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /*
     * listens on keyboard button click on each edit text
     * */
    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent key) {
        // Runs the same checks as the login button for any editor action from either field, though
        // the email is not trimmed here. Returning false leaves the event unconsumed, so the
        // default editor handling still runs.
        if (mEmailEditText.getText().toString().equals("")) {
            mEmailEditText.setError(getString(R.string.email_required));
        } else if (!Util.emailValidator(mEmailEditText.getText().toString())) {
            mEmailEditText.setError(getString(R.string.email_invalid));
        } else if (mPasswordEditText.getText().toString().equals("")) {
            mPasswordEditText.setError(getString(R.string.password_required));

        } else {
            loginByEmail();
            Util.hideKeyboard(getActivity());
        }

        return false;
    }

    /**
     * Returns early when the fragment has no context, which keeps requireContext below from
     * throwing.
     */
    private void logLoginIntro() {
        Context context = getContext();
        if (null == context) return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle loginIntroBundle = new Bundle();
        loginIntroBundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        loginIntroBundle.putString("page", String.valueOf(couchingPage));
        mFirebaseAnalytics.logEvent("login_intro", loginIntroBundle);
    }

    /**
     * Returns this so the page can be set in a chain right after construction.
     */
    public LoginFragment setCouchingPage(int page) {
        this.couchingPage = page;
        return this;
    }
}
