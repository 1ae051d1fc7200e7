package app.reader.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * Touch listener of a page that turns raw touches into taps and long presses. A long press that
 * returns true starts a press-and-drag: the finger's moves are reported as drags and its release
 * as the touch end. Subclasses override the reports they need.
 */
public abstract class GestureDetectorBase implements View.OnTouchListener {

    private final GestureDetector detector;
    private boolean pressing;

    public GestureDetectorBase(FragmentActivity activity) {
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
                onTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                pressing = GestureDetectorBase.this.onLongPress((int) e.getX(), (int) e.getY());
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (pressing) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                onDrag((int) event.getX(), (int) event.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pressing = false;
                onTouchEnd((int) event.getX(), (int) event.getY());
            }
            return true;
        }
        return detector.onTouchEvent(event);
    }

    /**
     * A press held in place at (x, y). Returning true takes the following moves and the release.
     */
    public boolean onLongPress(int x, int y) {
        return false;
    }

    public void onTap(int x, int y) {
    }

    public void onDrag(int x, int y) {
    }

    public void onTouchEnd(int x, int y) {
    }
}
