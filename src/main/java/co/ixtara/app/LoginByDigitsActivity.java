package co.ixtara.app;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.fragments.LoginByDigitsFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Hosts the phone sign-in (LoginByDigitsFragment), started from the e-mail log-in. The fragment
 * opens the code check itself and finishes this activity with its result.
 */
public class LoginByDigitsActivity extends BaseActivity {

    private static final String TAG = LoginByDigitsActivity.class.getSimpleName();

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
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction().add(R.id.fragmentContainer, new LoginByDigitsFragment()).commit();
        }
    }
}
