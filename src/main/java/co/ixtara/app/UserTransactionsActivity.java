/*
 * Hosts a single UserTransactionsFragment under a toolbar titled with the ledger string, with a
 * grey-tinted arrow as the navigation icon. The fragment is created only when the container is
 * empty, so recreation reuses the restored one. Both the back key and the toolbar home button
 * close the activity.
 */
package co.ixtara.app;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.fragments.UserTransactionsFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class UserTransactionsActivity extends BaseActivity {

    private static final String TAG = UserTransactionsActivity.class.getSimpleName();


    @Override
    protected void doCrashlyticsLogs() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("E/" + TAG + (getIntent() == null ? "null" : getIntent().toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        // The forward-arrow drawable is tinted med_grey with SRC_ATOP before it is set as the
        // navigation icon.
        Drawable upArrow = this.getResources().getDrawable(R.drawable.ic_arrow_forward);
        upArrow.setColorFilter(this.getResources().getColor(R.color.med_grey),
                PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.ledger));

        FragmentManager fm = getSupportFragmentManager();
        UserTransactionsFragment frag =
                (UserTransactionsFragment) fm.findFragmentById(R.id.fragmentContainer);
        // A restored fragment is kept after a configuration change; a new one is added only on
        // first creation.
        if (frag == null) {
            frag = new UserTransactionsFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, (Fragment) frag).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default handling, so the activity closes even if the
        // default back behaviour would do something else first.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button reuses onBackPressed, so both exits close the activity the same way.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
