/*
 * Draws a horizontal row of small dots, filling a leading share of them in the brand colour to
 * show progress. setProgress only stores a fraction and requests a redraw. On every draw, onDraw
 * works out again how many dots fit in the current width, how many are filled, and where each one
 * goes. Beyond the two paints, the only state kept is the radius and margin set once in init.
 */
package co.ixtara.app.swipeitem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.ixtara.app.R;
import co.ixtara.app.util.Util;

public class DotsProgressBar extends View {

    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private float mIndex;
    private int margin;

    public DotsProgressBar(Context context) {
        super(context);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * init view components
     */
    private void init(Context context) {
        mRadius = Util.getPxFromDp(2,context);
        // The cast binds to mRadius before the multiply, so a radius of 5.25 px truncates to 5 and
        // gives a 10 px margin.
        margin = (int) mRadius * 2;
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(ContextCompat.getColor(getContext(), R.color.brand));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.light_grey));
    }

    /**
     * Sets the progress of circles
     */
    public void setProgress(float index) {
        // Only the stored fraction changes here. invalidate schedules onDraw, which recomputes the
        // filled count from the width the view has at that time.
        this.mIndex = index;
        invalidate();
    }

    /**
     * Draw dots progress bar to view
     *
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Each dot takes its diameter plus one margin, so a width of 100 with radius 5 and margin
        // 10 gives floor(100 / 20) = 5 dots.
        int circleCount = (int) Math.floor(width / (mRadius * 2 + margin));
        // mIndex is a fraction of the row: 0.5 of 5 dots is 2.5, which rounds to 3 filled dots,
        // and 1 fills all 5.
        int current = Math.round(mIndex * circleCount);
        // start is the space left after the dots and the gaps between them, halved: (100 - 50 -
        // 40) / 2 = 5, so centres are drawn at 95, 75, 55, 35 and 15.
        float start = (width - (circleCount * mRadius * 2) - (circleCount - 1) * margin) / 2;
        // dots are laid out from the right edge towards the left
        for (int i = 0; i < circleCount; i++) {
            // The first current dots counted from the right get the fill paint, and the rest get
            // the grey paint.
            if (i < current)
                canvas.drawCircle(width - start, height / 2, mRadius, mPaintFill);
            else
                canvas.drawCircle(width - start, height / 2, mRadius, mPaint);
            start += (mRadius * 2 + margin);
        }
    }
}
