/*
 * A seek bar that draws a marker bitmap at each marker position on top of the normal bar. Callers
 * supply the positions, as Integer values on the progress scale, and the marker image. Each setter
 * invalidates, so onDraw repaints with the new data.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;

public class ProgressSeekbar extends AppCompatSeekBar {

    /**
     * A raw list, but onDraw unboxes every element as Integer, so only Integer values belong here.
     */
    private ArrayList markers = new ArrayList();
    private Bitmap markerBitmap = null;

    public ProgressSeekbar(Context context) {
        super(context);
    }

    public ProgressSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMarkers(ArrayList markers) {
        this.markers = markers;
        invalidate();
    }

    public void setMarkerResource(int resId) {
        this.markerBitmap = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }


    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int padding = 16;

        // Pixels per progress unit, truncated by integer division: width 1000 and max 100 give
        // (1000 - 32) / 100 = 9, so marker 50 is drawn at x = 50 * 9 + 16 = 466.
        final int stepWidth = (getMeasuredWidth() - padding * 2) / getMax();

        if (markers == null || markers.size() == 0 || markerBitmap == null)
            return;

        // The bitmap's top edge sits 15 px above the vertical centre of the view.
        for (int marker : (ArrayList<Integer>) markers)
            canvas.drawBitmap(markerBitmap, marker * stepWidth + padding, getHeight() / 2 - 15, null);
    }
}
