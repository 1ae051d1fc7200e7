/*
 * Draws a thin horizontal reading-progress bar with optional chapter tick marks, plus a circular
 * loading sign in the right margin. Callers feed it state through the setters (length, progress,
 * toc, readerTheme, showProgress, loading), and onDraw derives everything from those fields on
 * each pass. The fill grows from the right edge leftwards, and chapter marks are placed the same
 * way. Only setLoading triggers a redraw by itself.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.ixtara.app.R;
import co.ixtara.app.Chapter;
import co.ixtara.app.ReaderTheme;

public class IxtaraProgressBar extends View{

    public final Context context;
    public long length;
    public int readerTheme;
    public int progress;
    public Chapter[] toc;
    public boolean loading;
    public boolean showProgress;
    /**
     * One Paint is shared by every instance, so each drawing step sets its own color and style
     * before drawing rather than relying on earlier state.
     */
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int progressColor;
    public final int bottomY;
    public final int topY;
    public final int margin;


    public IxtaraProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The bar spans vertically from topY to bottomY in pixels, and margin insets it on both
        // sides; the loading circle sits inside the right margin.
        bottomY = dpToPx(8);
        topY = dpToPx(5);
         margin = dpToPx(22);
         progressColor = context.getResources().getColor(R.color.ixtara_progress);

    }

    public IxtaraProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        bottomY = dpToPx(8);
        topY = dpToPx(5);
        margin = dpToPx(22);
        progressColor = context.getResources().getColor(R.color.ixtara_progress);

    }

    public final int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void drawVerticalLine(int x, Canvas canvas, int color){
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawLine(x, topY, x, bottomY, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();

        // Loading sign
        if (loading) {
            paint.setColor(progressColor);
            paint.setStyle(Paint.Style.STROKE);
            // Integer division sets the ring width, e.g. topY of 10 px gives a 3 px stroke; the
            // circle is centred in the right margin with radius bottomY/2.
            paint.setStrokeWidth(topY / 3);
            canvas.drawCircle(w - margin / 2, (topY + bottomY) / 2, bottomY / 2, paint);
        }

        // Do not draw anything if the progress bar is not needed
        if (!showProgress) {
            return;
        }

        // With no chapter list, only the loading sign (if any) is drawn.
        if (toc == null) {
            return;
        }


        // Progress bar
        float current = (float) progress / (float) length;

        // readerTheme is used directly as an index into the enum values, so it must be a valid
        // ordinal.
        ReaderTheme[] readerThemes = ReaderTheme.values();

        //gray border
        paint.setColor(readerThemes[readerTheme].getBorderColor());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(margin, topY, w - margin, bottomY, paint);

        // progress background
        paint.setColor(readerThemes[readerTheme].getBackgroundColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(margin, topY, w - margin, bottomY, paint);

        // progress bar
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);
        // The fill runs from x = (w - margin) - trackWidth*current to w - margin; e.g. w=300,
        // margin=22, current=0.25 gives a 256 px track and a fill from 214 to 278.
        canvas.drawRect(w - margin * 2 - (w - margin*2) * current + margin, topY, w - margin, bottomY, paint);


        // chapter marks
        Chapter chapter;
        float relativeSize;
        int pixels;
        // Starts at toc[1], so the first chapter never gets a mark.
        for (int i = 0; i < toc.length-1; ++i) {

            // draw vertical line
            chapter = toc[i+1];
            relativeSize = (float) chapter.position / (float) length;
            // Offset is rounded up and measured from the right edge, matching the fill direction.
            pixels = (int) Math.ceil((w - margin*2) * relativeSize);
            // Marks at or beyond the reading position use the border color, while those already
            // passed are drawn white over the fill.
            if (relativeSize >= current) {
                drawVerticalLine(w - margin - pixels, canvas, readerThemes[readerTheme].getBorderColor());
            }
            else {
                drawVerticalLine(w - margin - pixels, canvas, Color.WHITE);
            }

        }

    }

    /**
     * This setter and the others except setLoading do not invalidate, so callers must request a
     * redraw themselves.
     */
    public void setLength(long length) {
        this.length = length;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setReaderTheme(int readerTheme) {
        this.readerTheme = readerTheme;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setToc(Chapter[] toc) {
        this.toc = toc;
    }
}
