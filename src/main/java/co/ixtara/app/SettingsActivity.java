/*
 * Hosts a single SettingsFragment under a toolbar whose navigation icon is a grey-tinted arrow.
 * The fragment is created once and reused after recreation, with its additional settings hidden.
 * Both the back key and the toolbar home button go through onBackPressed. That method lets the
 * fragment react first, then falls back to the default back handling.
 */
package co.ixtara.app;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.fragments.SettingsFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();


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
        // The forward-arrow drawable is used as the navigation icon and is tinted med_grey with
        // SRC_ATOP, so only its visible pixels are recoloured.
        Drawable upArrow = this.getResources().getDrawable(R.drawable.ic_arrow_forward);
        upArrow.setColorFilter(this.getResources().getColor(R.color.med_grey),
                PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.settings));

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // made only when the container is empty.
        SettingsFragment frag = (SettingsFragment) fm.findFragmentById(R.id.fragmentContainer);
        if (frag == null) {
            frag = new SettingsFragment();
            frag.setShowAdditionalSettings(false);
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, (Fragment) frag).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Gives the fragment a chance to react before the default back handling. A null or
        // differently typed fragment throws, which is caught and logged, so back still proceeds.
        // The boolean result of backPressed is ignored.
        Fragment f = null;
        try {
            f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            ((SettingsFragment) f).backPressed();
        } catch (Exception e) {
            Log.e(TAG, "error getting fragment", e);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing home through onBackPressed means the fragment is notified the same way as on
            // the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
