/*
 * A spinner that reports a visible display frame with its top fixed at 500 px, and that calls
 * performClick for each touch event before the normal spinner handling.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatSpinner;

public class FontSpinner extends AppCompatSpinner {
    public FontSpinner(Context context) {
        super(context);
    }

    public FontSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSpinner(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    // Reports the whole display size as the visible frame, starting 500px from the top
    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        WindowManager wm = ((WindowManager) getContext().
                getSystemService(Context.WINDOW_SERVICE));
        // getRectSize fills the rect from origin 0,0 with the display's width and height. The next
        // line moves only the top edge and keeps the full width and the bottom.
        wm.getDefaultDisplay().getRectSize(outRect);
        outRect.set(outRect.left, 500, outRect.right, outRect.bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // performClick runs for every event passed in, and the return value still comes from the
        // base spinner.
        super.performClick();
        return super.onTouchEvent(event);
    }

}
