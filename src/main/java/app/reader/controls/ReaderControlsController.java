/*
 * Holds the reader's on-screen controls state and hides them: the action bar and controls view go
 * away, a queued hide task is dropped, the listener is told, and the window turns fullscreen.
 */
package app.reader.controls;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import co.ixtara.reader.ReaderActivity;

import app.pdf.BaseReaderFragment;

public final class ReaderControlsController {

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the controller must be
     * created on a Looper thread such as the UI thread.
     */
    public final Handler handler = new Handler();

    public boolean controlsVisible;

    public BaseReaderFragment listener = null;

    public final View controlsView;

    public final ActionBar actionBar;

    public final ReaderActivity activity;

    /**
     * hideControls removes this task from the handler, so a queued run is dropped once controls
     * are hidden.
     */
    public final ControlsHideTask hideControlsTask = new ControlsHideTask(this);

    public ReaderControlsController(ReaderActivity a, View v) {
        activity = a;
        actionBar = a.getSupportActionBar();
        controlsView = v;
        // controls start out visible
        controlsVisible = true;
    }

    public final void hideControls() {

        actionBar.hide();

        // Hide the toolbars.

        controlsView.setVisibility(View.GONE);

        handler.removeCallbacks(hideControlsTask);

        // The listener must also implement ControlsListener, otherwise this cast throws.
        if (listener != null) {
            ((ControlsListener) listener).onControlsVisibilityChanged(false);
        } else {
            Log.e("c", "hide: mListener null");
        }

        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        controlsVisible = false;

    }
}
