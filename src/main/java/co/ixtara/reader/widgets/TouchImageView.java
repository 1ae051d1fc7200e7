/*
 * An image view that zooms with a pinch or double tap and pans by dragging, all through one
 * Matrix. fitImage resets the matrix to a centred fit whenever the size or drawable changes, and
 * records fitScale. zoomBy scales about the touch point within 1 to MAX_SCALE times the fit. After
 * each zoom or pan, keepInside corrects the translation so the image covers the view or stays
 * centred on an axis where it is smaller than the view.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the user can zoom with two fingers (up to 4x) and pan when zoomed. A double tap
 * zooms in twice or back to fit. The image starts fitted and centred.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * This limit is relative to the fitted size, so 4 means four times fitScale, not four times
     * the image's pixels.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image, so 1 means fitted; the matrix's actual scale is this
     * value times fitScale.
     */
    private float scale = 1f;
    private float fitScale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
                // Panning is ignored at fit size, where keepInside would centre the image anyway.
                if (scale > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                // When zoomed, a factor of 1/scale returns to fit; for example, at scale 2.5 the
                // factor is 0.4, which gives 1. Otherwise the factor 2 doubles the zoom.
                zoomBy(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so both detectors keep receiving the move and
        // up events.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // The fit waits until the view is laid out and the drawable has a size, which also avoids
        // dividing by zero.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // For a 1000x500 image in a 500x500 view, min(0.5, 1) gives 0.5, so the image is drawn
        // 500x250 and translated by (0, 125).
        fitScale = Math.min(getWidth() / dw, getHeight() / dh);
        scale = 1f;
        matrix.reset();
        matrix.postScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - dw * fitScale) / 2f, (getHeight() - dh * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The factor is recomputed so the matrix only gets the part allowed by the clamp: at scale
        // 3 with a pinch factor of 2, the target is min(4, 6) = 4 and the factor becomes 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInside();
    }

    /**
     * Keeps the image over the view: no gap at an edge while the image is wider or taller than the
     * view, centred otherwise.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        // With a view width of 500 and an image width of 1000, x = 100 gives min(0, max(-500,
        // 100)) - 100 = -100, putting the left edge flush; x = -700 gives -500 + 700 = 200,
        // putting the right edge flush.
        float dx = width <= getWidth() ? (getWidth() - width) / 2f - x : Math.min(0f, Math.max(getWidth() - width, x)) - x;
        float dy = height <= getHeight() ? (getHeight() - height) / 2f - y : Math.min(0f, Math.max(getHeight() - height, y)) - y;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
