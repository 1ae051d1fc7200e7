/*
 * Sign-up screen that validates a name, an e-mail address and a password, then registers through
 * LoginHelper; social sign-in is set up through SocialLoginFragment. E-mail registration and a
 * successful social login both end in registrationSuccess. That method logs analytics events, then
 * shows the device dialog if the stored user is over its device limit. Otherwise it finishes the
 * activity with RESULT_OK and an "action" extra of 0. The login link finishes with action 2
 * instead, and a terms checkbox enables or disables the register button.
 */
package co.ixtara.app.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.R;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.Util;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RegistrationFragment extends SocialLoginFragment {
    private static final String TAG = "RegistrationFragment";
    private EditText mFullName;
    private EditText mEmail;
    private EditText mPassword;
    private LoginHelper mLoginHelper;
    /**
     * Set through setCouchingPage and used only as the "page" parameter of the register_intro
     * analytics event.
     */
    private int couchingPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registration, container, false);

        getActivity().setTitle(getString(R.string.register));

        mLoginHelper = LoginHelper.getInstance(getActivity());

        TextView showLoginTextView = root.findViewById(R.id.show_login);
        Util.underLinePressHere(showLoginTextView);
        // Returns to the caller with action 2, as opposed to the 0 sent after registration.
        showLoginTextView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("action", 2);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        });

        mFullName = (EditText) root.findViewById(R.id.register_fullname_editText);
        mEmail = (EditText) root.findViewById(R.id.register_email_editText);
        mPassword = (EditText) root.findViewById(R.id.register_password_editText);
        TextView btn_register = root.findViewById(R.id.register_btnRegister);


        // Prefills the e-mail field with the device account name from LoginHelper when one exists.
        Account account = mLoginHelper.getAccount();
        if (account != null) {
            mEmail.setText(account.name);
        }

        btn_register.setOnClickListener(v -> {
            String name, email, password;

            // Only the name is trimmed; the e-mail and password are checked as typed, so spaces
            // count towards validation and password length.
            name = mFullName.getText().toString().trim();
            email = mEmail.getText().toString();
            password = mPassword.getText().toString();


            // Checks stop at the first failure and mark only that field; e.g. with both name and
            // e-mail empty, only the name shows an error.
            if (name.length() == 0) {
                mFullName.setError(getString(R.string.first_name_required));
                return;
            }

            if (email.length() == 0) {
                mEmail.setError(getString(R.string.email_required));
                return;
            }

            if (!Util.emailValidator(email)) {
                mEmail.setError(getString(R.string.email_invalid));
                return;
            }

            // Fewer than 6 characters is rejected; exactly 6 passes.
            if (password.length() < 6) {
                mPassword.setError(getString(R.string.password_at_least));
                return;
            }
            registerByEmail(name, email, password);
        });

        TextView facebookLogin = root.findViewById(R.id.login_facebook);
        TextView digitsLogin = root.findViewById(R.id.digits_button);
        // Both of these buttons are hidden when the view is created.
        digitsLogin.setVisibility(View.GONE);
        TextView huaweiLogin = root.findViewById(R.id.huwawie_button);
        huaweiLogin.setVisibility(View.GONE);
        huaweiLogin.setOnClickListener(v -> signInByHwId());

        // Posted, so the Facebook setup runs after onCreateView returns and the view is attached.
        root.post(() -> setupFacebook(root.findViewById(R.id.login_facebook)));

        // A social login success shows the message and takes the same registrationSuccess path as
        // e-mail sign-up; errors are ignored here.
        this.initSocialLogin(new SocialLoginFragment.SocialLoginCallback() {
            @Override
            public void success(String message) {
                Util.showToast(getActivity(), message);

                LoginSharedPreferences
                        .getInstance(getContext()).getUser();

                registrationSuccess();
            }

            @Override
            public void error(String message, int errorId) {

            }
        });

        digitsLogin.setOnClickListener(v -> {
            openLoginByDigits();
        });

        TextView tosTextView = root.findViewById(R.id.tvTermsAndPrivacy);
        tosTextView.setText(this.getResources().getString(R.string.terms_and_conditions));
        tosTextView.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bookstore.example/privacy")));
            } catch (ActivityNotFoundException e) {
                Util.showToast(getActivity(), getString(R.string.no_browser));
            }
        });

        CheckBox mCheckBox = root.findViewById(R.id.tos_check_box);
        // Unchecking the terms box disables registration and swaps in the disabled background;
        // checking it restores the normal button.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                btn_register.setEnabled(false);
                btn_register.setBackgroundDrawable(getResources().getDrawable(R.drawable.disabled_action_button));
            } else {
                btn_register.setEnabled(true);
                btn_register.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_button));

            }
        });

        return root;
    }

    /**
     * Replaces the current activity with AccountActivity, opened with type 4.
     */
    private void openLoginByDigits() {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        intent.putExtra("type", 4);
        requireActivity().finish();
        startActivity(intent);
    }

    private void registerByEmail(String name, String email, String password) {
        Util.hideKeyboard(getActivity());
        IxtaraWaitingDialog.show(getActivity());
        mLoginHelper.register(name, email, password, new IxtaraWaitingDialog.DialogViewResponse() {
            @Override
            public void onResponse(boolean success, int errorId) {
                if (getActivity() == null)
                    return;
                IxtaraWaitingDialog.hide();
                if (success) {
                    registrationSuccess();
                } else if (isAdded()) {

                    // 5: the e-mail address is already registered
                    if (errorId == 5) {
                        Util.showToast(getActivity(), getString(R.string.email_already_taken));
                    } else
                        Util.showToast(getActivity(), getString(R.string.login_failed));
                }
            }
        });
    }

    private void registrationSuccess() {
        if (getActivity() == null)
            return;
        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Internal");
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
        Util.showToast(getActivity(), getString(R.string.registration_complete));

        logRegisterIntro();

        ResultLoginUser user = LoginSharedPreferences
                .getInstance(getContext()).getUser();
        // If the stored user lacks either devices or user details, the limit check is skipped and
        // the normal finish follows; only a count above device_limit stops here and shows the
        // dialog.
        if (user.devices == null || user.user == null) {
        } else if (user.devices.length > user.user.device_limit) {
            showDevicesDialog(user.devices);
            return;
        }

        // Marks that notification permission should be asked, then returns action 0 to the caller.
        LoginSharedPreferences.getInstance(getContext())
                .setAskNotificationPermission(true);
        Intent intent = new Intent();
        intent.putExtra("action", 0);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void logRegisterIntro() {
        if (getContext() == null)
            return;

        FirebaseAnalytics firebaseAnalytics =
                FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("page", String.valueOf(couchingPage));
        firebaseAnalytics.logEvent("register_intro", bundle);
    }

    public RegistrationFragment setCouchingPage(int couchingPage) {
        this.couchingPage = couchingPage;
        return this;
    }
}
