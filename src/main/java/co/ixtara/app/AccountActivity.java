package co.ixtara.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.fragments.AccountFragment;
import co.ixtara.app.fragments.LoginByDigitsFragment;
import co.ixtara.app.fragments.LoginFragment;
import co.ixtara.app.fragments.OtpFragment;
import co.ixtara.app.fragments.RegistrationFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Hosts one account screen in R.id.fragmentContainer, picked once from the int extra "type":
 * 0 the intro with log-in and registration, 1 e-mail log-in, 2 registration, 3 the intro after a
 * log-out, 4 phone sign-in, 5 the code check of a phone sign-in ("phone_number",
 * "verification_id"). Log-in and registration finish with RESULT_OK and an "action" extra for the
 * intro that started them. The intro brings MainActivity back up when it closes after a sign-in,
 * except when the caller passed "continue" to carry on with its own flow.
 */
public class AccountActivity extends BaseActivity {

    private static final String TAG = AccountActivity.class.getSimpleName();

    private static final int TYPE_INTRO = 0;
    private static final int TYPE_LOGIN = 1;
    private static final int TYPE_REGISTRATION = 2;
    private static final int TYPE_AFTER_LOGOUT = 3;
    private static final int TYPE_PHONE = 4;
    private static final int TYPE_OTP = 5;

    @Override
    protected void doCrashlyticsLogs() {
        FirebaseCrashlytics.getInstance().log("E/" + TAG + (getIntent() == null ? "null" : getIntent().toString()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the restored fragment is already in the container.
        if (fm.findFragmentById(R.id.fragmentContainer) != null) return;

        Intent intent = getIntent();
        int couchingPage = intent.getIntExtra("couching_page_number", 1);
        Fragment f;
        switch (intent.getIntExtra("type", TYPE_INTRO)) {
            case TYPE_LOGIN:
                f = new LoginFragment().setCouchingPage(couchingPage);
                break;
            case TYPE_REGISTRATION:
                f = new RegistrationFragment().setCouchingPage(couchingPage);
                break;
            case TYPE_AFTER_LOGOUT:
                f = new AccountFragment().setGotoMain(true);
                break;
            case TYPE_PHONE:
                f = new LoginByDigitsFragment();
                break;
            case TYPE_OTP:
                f = new OtpFragment()
                        .setPhoneNumber(intent.getStringExtra("phone_number"))
                        .setVerificationId(intent.getStringExtra("verification_id"));
                break;
            case TYPE_INTRO:
            default:
                f = new AccountFragment().setGotoMain(!intent.getBooleanExtra("continue", false));
                break;
        }
        fm.beginTransaction().add(R.id.fragmentContainer, f).commit();
    }
}
