/*
 * A thin reader progress strip that fills from the right end toward the left as position grows
 * relative to total. It adds tick lines at chapter starts and an optional circle at the right end.
 * Callers feed it state through setters, but only setShowCircle requests a redraw, so the others
 * take effect on the next draw. onDraw paints the circle first. When progress is shown and pages
 * are set, it then paints the track, the filled part and the chapter ticks, in that order, so
 * later shapes land on top.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderColors;

import model.Chapter;

public class ReaderProgressBar extends View {

    /**
     * Geometry is converted from dp to pixels once per instance. Field initializers run after the
     * View super constructor, so getResources already works inside dpToPx.
     */
    private final int barBottom = dpToPx(8);
    private final int barTop = dpToPx(5);
    private final int sidePadding = dpToPx(22);
    private final int brandColor;

    private Chapter[] pages;
    private int position;
    private long total;
    private ReaderColors colors;
    private boolean showProgress;
    private boolean showCircle;
    private boolean nightMode;

    /**
     * One Paint is shared by every instance. Each drawing step below sets colour and style before
     * it draws.
     */
    private final static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReaderProgressBar(Context context) {
        super(context);
        brandColor = ContextCompat.getColor(context, R.color.brand);
    }

    public ReaderProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        brandColor = ContextCompat.getColor(context, R.color.brand);
    }

    public ReaderProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        brandColor = ContextCompat.getColor(context, R.color.brand);
    }

    public void setPages(Chapter[] pages) {
        this.pages = pages;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int measuredWidth = getWidth();

        if (showCircle) {
            //  Draw a circle at the end of the bar
            paint.setColor(brandColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(barTop / 3);

            // The centre sits sidePadding / 2 from the right edge and midway between barTop and
            // barBottom, with radius barBottom / 2, all by integer division.
            canvas.drawCircle(
                    measuredWidth - sidePadding / 2, (barTop + barBottom) / 2, barBottom / 2, paint);
        }

        if (!showProgress)
            return;

        if (pages == null)
            return;

        // p is the fraction read so far. colors must be set before this point whenever progress is
        // shown and pages are set.
        float p = (float)position / total;

        paint.setColor(colors.getForegroundColor());
        paint.setStyle(Paint.Style.STROKE);
        // The track is outlined in the foreground colour, then the same rectangle is filled with
        // the background colour.
        canvas.drawRect(sidePadding, barTop, measuredWidth - sidePadding, barBottom, paint);

        paint.setColor(colors.getBackgroundColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(sidePadding, barTop, measuredWidth - sidePadding, barBottom, paint);

        //  Current position
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(brandColor);

        final float oneSide = (measuredWidth - sidePadding * 2);
        // x is the unread width measured from the left of the track. With width 1000, sidePadding
        // 22 and p 0.25, oneSide is 956 and x is 717, so the brand fill spans 739 to 978, the
        // right-hand quarter of the track.
        final float x = oneSide - (p * oneSide);
        canvas.drawRect(x + sidePadding, barTop, measuredWidth - sidePadding, barBottom, paint);

        //  Lines for chapter markers
        for (int i = 0; i < pages.length - 1; i++) {
            Chapter chapter = pages[i + 1];
            float progress = (float)chapter.startOffset / total;
            final float full = oneSide;
            // ceil rounds the distance from the right end up. Progress 0.5 on a 956 px track gives
            // 1000 - 22 - 478 = 500.
            int lineX = measuredWidth - sidePadding - (int)Math.ceil(full * progress);

            // Chapters starting at or beyond the current position get a foreground tick. Ticks for
            // chapters already reached lie on the brand fill.
            if (progress >= p) {
                paint.setColor(colors.getForegroundColor());
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                canvas.drawLine(lineX, barTop, lineX, barBottom, paint);
            } else {
                paint.setColor(nightMode ? colors.getBackgroundColor() : Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                canvas.drawLine(lineX, barTop, lineX, barBottom, paint);
            }
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setColors(ReaderColors colors) {
        this.colors = colors;
    }

    private int dpToPx(float dp) {
        // The converted value is truncated toward zero by the int cast.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * In night mode the marks of chapters already read take the page colour instead of white.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * 0 hides the bar, any other mode shows it.
     */
    public void setDisplayMode(int mode) {
        setVisibility(mode == 0 ? GONE : VISIBLE);
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
        invalidate();
    }
}
