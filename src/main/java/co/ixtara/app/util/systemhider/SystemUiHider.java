package co.ixtara.app.util.systemhider;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows and hides the action bar together with the toolbar background, and
 * can hide them again after a delay.
 * <p>
 * Use {@link #getInstance} to obtain a new instance of this class.
 *
 * @see SystemHiderListener
 */
public abstract class SystemUiHider {
    /**
     * The activity to be used.
     */
    protected final AppCompatActivity mActivity;

    /**
     * getSupportActionBar returns null when the activity has no support action bar. Such an
     * activity must set one before this is constructed, since hide and show call it directly.
     */
    private final ActionBar mActionBar;
    private final View mToolBarBg;
    private static final String TAG = "SystemUiHider";

    private SystemHiderListener mListener = null;
    /**
     * Creates and returns a {@link SystemUiHiderBase} instance.
     *
     * @param activity  The activity whose window's system UI should be controlled
     *                  by this class.
     * @param toolBarBg The toolbar background view shown and hidden with the action bar.
     * @return A {@link SystemUiHider} instance.
     */
    public static SystemUiHider getInstance(AppCompatActivity activity,View toolBarBg ) {
    	return   new SystemUiHiderBase(activity,toolBarBg);
    }

    /**
     * Sets up the system UI hider.
     */
    public abstract void setup();

    /**
     * Returns whether or not the system UI is visible.
     */
    public abstract boolean isVisible();

    /**
     * Handler() binds to the Looper of the constructing thread, so instances must be created on a
     * thread that has one, normally the main thread.
     */
    final Handler mHideHandler = new Handler();
    final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * In milliseconds, as used by postDelayed.
     */
    public static final int HIDE_TIME_OUT=3000;
    protected SystemUiHider(AppCompatActivity activity,View toolBarBg) {
        mActivity = activity;
        mActionBar =activity.getSupportActionBar();
        mToolBarBg = toolBarBg;
    }

    /**
     * Hide the system UI.
     */
    public void hide() {
        mActionBar.hide();
        mToolBarBg.setVisibility(View.GONE);
        mHideHandler.removeCallbacks(mHideRunnable);
        // The listener is notified after the views change, and only if one is set.
        if (mListener != null)
            mListener.onChange(false);
    }

    /**
     * Show the system UI.
     */
    public void show() {
        mActionBar.show();
        mToolBarBg.setVisibility(View.VISIBLE);
        mHideHandler.removeCallbacks(mHideRunnable);
        if (mListener != null)
            mListener.onChange(true);
    }
    public void stopAutoHide()
    {
        mHideHandler.removeCallbacks(mHideRunnable);
    }
    /**
     * Schedules the delayed hide call.
     */
    public void resumeAutoHide()
    {
        // Earlier posts are not removed here, so repeated calls queue several hides. Any hide(),
        // show() or stopAutoHide() cancels all of them.
        mHideHandler.postDelayed(mHideRunnable, HIDE_TIME_OUT);
    }
    /**
     * Toggle the visibility of the system UI.
     */
    public void toggle() {
    	if (isVisible())
    		hide();
    	else
    		show();
    }
	public void setListener(SystemHiderListener  listener){
		mListener = listener;
	}
    /**
     * A callback interface used to listen for system UI visibility changes.
     */
    public  interface SystemHiderListener {
		void onChange(boolean shown);
	}



}
