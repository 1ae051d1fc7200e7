/*
 * Common base for the app's activities. onCreate runs the subclass logging hook, initializes the
 * Facebook SDK and sends one screen-view hit through App's tracker. setSupportActionBar captures a
 * toolbar TextView that setTitle then fills in place of the action bar's own title.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Null until setSupportActionBar runs; setTitle calls made before that only log an error.
     */
    TextView mToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doCrashlyticsLogs();
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Requires App as the manifest's application class, otherwise the cast throws.
        App application = (App) getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    protected abstract void doCrashlyticsLogs();

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // The toolbar must contain a view with id toolbar_title, or this stays null.
        mToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        super.setSupportActionBar(toolbar);
    }

    @Override
    public void setTitle(final int titleId) {
        setTitle(getText(titleId));
    }

    @Override
    public void setTitle(final CharSequence customTitle) {
        super.setTitle(customTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && customTitle != null && mToolbarTitle != null) {
            // The built-in title is blanked so the text shows only once, in the custom view.
            actionBar.setTitle("");
            mToolbarTitle.setText(customTitle);
        } else {
            Log.e("Toolbar", "something was null " + mToolbarTitle);
        }
    }

    void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Sets or clears just the translucent status bit, leaving the other window flags
        // unchanged.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
