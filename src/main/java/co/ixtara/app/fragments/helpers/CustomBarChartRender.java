/*
 * Draws bar chart data sets with rounded bars and shadows, in place of the library's square-corner
 * bar drawing. drawDataSet follows the base renderer's order: it styles the border and shadow
 * paints from the data set, draws one full-height shadow per visible entry, fills the shared bar
 * buffer with pixel rectangles, then paints each bar and its optional border as a path built by
 * roundRect. One radius, set through setRadius, is shared by shadows, bars and borders; it is 0
 * until set, which gives square corners.
 */
package co.ixtara.app.fragments.helpers;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomBarChartRender extends BarChartRenderer {

    /**
     * Corner radius in pixels, used as both the horizontal and the vertical radius; roundRect caps
     * it at half the bar's width and height, but shadows receive it as given.
     */
    private int mRadius;

    public CustomBarChartRender ( BarDataProvider chart , ChartAnimator animator , ViewPortHandler viewPortHandler ) {
        super(chart , animator , viewPortHandler);
    }

    /**
     * The rect object that is used for drawing the bar shadows.
     */
    private final RectF mBarShadowRectBuffer = new RectF();

    /**
     * Takes effect on the next draw; negative values become 0 in roundRect for bars but reach
     * drawRoundRect unchanged for shadows.
     */
    public void setRadius(int radius) {
        this.mRadius = radius;
    }

    /**
     * Called once per data set with that set's index, which selects the matching BarBuffer;
     * shadows are drawn first so the bars paint over them.
     */
    @Override
    protected void drawDataSet ( Canvas c , IBarDataSet dataSet , int index ) {

        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        // Border width is given in dp and converted to pixels; a width of 0 also turns drawBorder
        // off below.
        mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

        mShadowPaint.setColor(dataSet.getBarShadowColor());

        final boolean drawBorder = dataSet.getBarBorderWidth() > 0.f;

        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        // draw the bar shadow before the values
        if ( mChart.isDrawBarShadowEnabled() ) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());

            float barWidthHalf = mChart.getBarData().getBarWidth() / 2.0f;

            // Number of entries shown at the current horizontal animation phase: the int cast
            // truncates before ceil, so 10 entries at phaseX 0.55 give 5.5, then 5, and count 5;
            // min keeps it within the entry count.
            final double ceil = Math.ceil((int) (double) (dataSet.getEntryCount() * phaseX));
            int count = (int) (Math.min(ceil , ( double ) dataSet.getEntryCount()));

            for ( int j = 0; j < count; j++ ) {

                BarEntry e = dataSet.getEntryForIndex(j);

                float x = e.getX();

                mBarShadowRectBuffer.left = x - barWidthHalf;
                mBarShadowRectBuffer.right = x + barWidthHalf;

                // Only the x range is converted here; the shadow's vertical extent is set in
                // pixels just after.
                trans.rectValueToPixel(mBarShadowRectBuffer);

                // Entries are walked in x order, so a shadow wholly left of the view is skipped
                // and the first one starting past the right edge ends the loop.
                if ( !mViewPortHandler.isInBoundsLeft(mBarShadowRectBuffer.right) )
                    continue;

                if ( !mViewPortHandler.isInBoundsRight(mBarShadowRectBuffer.left) )
                    break;

                // Shadows fill the whole content height whatever the entry's value.
                mBarShadowRectBuffer.top = mViewPortHandler.contentTop();
                mBarShadowRectBuffer.bottom = mViewPortHandler.contentBottom();

                c.drawRoundRect(mBarShadowRectBuffer , mRadius , mRadius , mShadowPaint);

            }
        }

        // initialize the buffer
        BarBuffer buffer = mBarBuffers[index];
        // The buffer turns each entry into four floats, left, top, right and bottom, scaled by the
        // animation phases and flipped when the axis is inverted.
        buffer.setPhases(phaseX , phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());

        buffer.feed(dataSet);

        // Converts all buffered values to pixels in place, so the loop below reads screen
        // coordinates.
        trans.pointValuesToPixel(buffer.buffer);

        final boolean isSingleColor = dataSet.getColors().size() == 1;

        if ( isSingleColor ) {
            mRenderPaint.setColor(dataSet.getColor());
        }

        // Steps one bar at a time; j / 4 is the bar's index for per-bar colors and gradients. The
        // same skip and stop rule as for shadows is tested on the right edge (j + 2) and the left
        // edge (j).
        for ( int j = 0; j < buffer.size(); j += 4 ) {

            if ( !mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]) )
                continue;

            if ( !mViewPortHandler.isInBoundsRight(buffer.buffer[j]) )
                break;

            if ( !isSingleColor ) {
                // Set the color for the currently drawn value.
                mRenderPaint.setColor(dataSet.getColor(j / 4));
            }
            // The gradient runs vertically at the bar's left x, from its bottom (j + 3) to its top
            // (j + 1); a shader on the paint takes over from the plain color.
            if ( dataSet.getGradientColor() != null ) {
                GradientColor gradientColor = dataSet.getGradientColor();
                mRenderPaint.setShader(
                        new LinearGradient(buffer.buffer[j] ,
                                buffer.buffer[j + 3] ,
                                buffer.buffer[j] ,
                                buffer.buffer[j + 1] ,
                                gradientColor.getStartColor() ,
                                gradientColor.getEndColor() ,
                                Shader.TileMode.MIRROR));
            }

            // Checked after the single gradient, so when per-bar gradient colors exist their
            // shader replaces the one just set.
            if ( dataSet.getGradientColors() != null ) {
                mRenderPaint.setShader(
                        new LinearGradient(buffer.buffer[j] ,
                                buffer.buffer[j + 3] ,
                                buffer.buffer[j] ,
                                buffer.buffer[j + 1] ,
                                dataSet.getGradientColor(j / 4).getStartColor() ,
                                dataSet.getGradientColor(j / 4).getEndColor() ,
                                Shader.TileMode.MIRROR));
            }

            Path path = roundRect(new RectF(buffer.buffer[j] ,
                    buffer.buffer[j + 1] ,
                    buffer.buffer[j + 2] ,
                    buffer.buffer[j + 3]) , mRadius , mRadius);

            c.drawPath(path , mRenderPaint);

            // The border strokes the same rounded outline with the border paint.
            if ( drawBorder ) {
                Path pathBorder = roundRect(new RectF(buffer.buffer[j] ,
                        buffer.buffer[j + 1] ,
                        buffer.buffer[j + 2] ,
                        buffer.buffer[j + 3]) , mRadius , mRadius);

                c.drawPath(pathBorder , mBarBorderPaint);
            }
        }

    }

    /**
     * Builds a closed outline of rect with rounded top corners and square bottom corners, tracing
     * from the right side across the top, down the left, along the bottom and back up. Radii are
     * clamped to 0 and to half the size: a bar 20 px wide with rx 15 gets rx 10 and
     * widthMinusCorners 0, so the two top curves meet in the middle.
     */
    private Path roundRect(RectF rect , float rx , float ry) {
        float top = rect.top;
        float left = rect.left;
        float right = rect.right;
        float bottom = rect.bottom;
        Path path = new Path();
        if ( rx < 0 ) rx = 0;
        if ( ry < 0 ) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if ( rx > width / 2 ) rx = width / 2;
        if ( ry > height / 2 ) ry = height / 2;
        float widthMinusCorners = ( width - ( 2 * rx ) );
        float heightMinusCorners = ( height - ( 2 * ry ) );

        path.moveTo(right , top + ry);
        path.rQuadTo(0 , -ry , -rx , -ry);//top-right corner
        path.rLineTo(-widthMinusCorners , 0);
        path.rQuadTo(-rx , 0 , -rx , ry); //top-left corner
        // The left side goes down heightMinusCorners and then a further ry; the bottom uses
        // straight rx segments, so its corners stay square.
        path.rLineTo(0 , heightMinusCorners);

        path.rLineTo(0 , ry);
        path.rLineTo(rx , 0);

        path.rLineTo(widthMinusCorners , 0);
        path.rLineTo(rx , 0);

        path.rLineTo(0 , -ry);
        path.rLineTo(0 , -heightMinusCorners);


        path.close();//Given close, last lineto can be removed.
        return path;
    }


}
