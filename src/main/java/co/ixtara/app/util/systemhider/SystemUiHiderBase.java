package co.ixtara.app.util.systemhider;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A base implementation of {@link SystemUiHider} that uses window flags.
 *
 * @see SystemUiHider
 */
public class SystemUiHiderBase extends SystemUiHider {
    /**
     * Starts true, assuming the UI is shown when the activity opens.
     */
    private boolean mVisible = true;

    /**
     * Constructor not intended to be called by clients. Use
     * {@link SystemUiHider#getInstance} to obtain an instance.
     *
     * @param activity  The activity whose window's system UI should be controlled
     *                  by this class.
     * @param toolBarBg The toolbar background view.
     */
    protected SystemUiHiderBase(AppCompatActivity activity,View toolBarBg) {
        super(activity,toolBarBg);
    }

    @Override
    public void setup() {
        // Let the window lay out over the whole screen.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        // super.hide() notifies the listener before mVisible changes. A listener that calls
        // isVisible() there still sees true.
        super.hide();
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVisible = false;
    }

    @Override
    public void show() {
        // As in hide(), the listener runs before mVisible is updated.
        super.show();
        // Clears FLAG_FULLSCREEN set in hide(). The layout flags set in setup() are not touched here.
        mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVisible = true;
    }
}
