// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a pie chart view with a hole and centre text.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Draws the entries of a {@link PieData} as slices, clockwise from twelve o'clock, each taking
 * |value| / sum of |values| of the circle. A hole of {@link #setHoleRadius} percent of the radius
 * is cut out (with a half-transparent ring up to {@link #setTransparentCircleRadius} percent), and
 * the centre text is drawn in it. With rounded slices the slices become a ring with round ends.
 */
public class PieChart extends View {

    /**
     * The start angle is fixed at 270 degrees in this stub, while MPAndroidChart's PieChart also
     * starts at 270 degrees but lets the angle be changed with setRotationAngle and by dragging
     * the chart.
     */
    private static final float ROTATION_ANGLE = 270f;

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTransparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mCenterTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBox = new RectF();

    private PieData mData;
    private CharSequence mCenterText = "";
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private boolean mDrawRoundedSlices;
    private float mPhase = 1f;
    private ValueAnimator mAnimator;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHolePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setColor(Color.WHITE);
        mTransparentCirclePaint.setAlpha(105);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextSize(dp(12f));
        mValuePaint.setColor(Color.BLACK);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    /** Size of the centre text, in dp. */
    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(dp(size));
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        mCenterTextPaint.setTypeface(typeface);
        invalidate();
    }

    public void setCenterTextColor(int color) {
        mCenterTextPaint.setColor(color);
        invalidate();
    }

    public void setHoleColor(int color) {
        mHolePaint.setColor(color);
        invalidate();
    }

    /** Radius of the hole, in percent of the chart's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
        invalidate();
    }

    /** Radius of the half-transparent ring around the hole, in percent of the chart's radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
        invalidate();
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    /** Nothing is highlighted in this chart, so this only redraws it. */
    public void highlightValues(Highlight[] highs) {
        invalidate();
    }

    /** Grows the slices from nothing to their full angle in the given time. */
    public void animateX(int durationMillis) {
        if (mAnimator != null)
            mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(durationMillis);
        mAnimator.addUpdateListener(animation -> {
            mPhase = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void setDrawRoundedSlices(boolean enabled) {
        mDrawRoundedSlices = enabled;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mPhase = 1f;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0)
            return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float holeRadius = radius * mHoleRadiusPercent / 100f;

        drawSlices(canvas, cx, cy, radius, holeRadius);
        if (mTransparentCircleRadiusPercent > mHoleRadiusPercent)
            canvas.drawCircle(cx, cy, radius * mTransparentCircleRadiusPercent / 100f, mTransparentCirclePaint);
        if (holeRadius > 0)
            canvas.drawCircle(cx, cy, holeRadius, mHolePaint);
        drawCenterText(canvas, cx, cy, holeRadius > 0 ? holeRadius : radius);
    }

    private void drawSlices(Canvas canvas, float cx, float cy, float radius, float holeRadius) {
        // Without data, this stub draws only the hole and the centre text, while MPAndroidChart
        // draws its no-data text in place of the chart.
        if (mData == null || mData.getDataSet() == null)
            return;
        PieDataSet set = mData.getDataSet();
        float sum = 0f;
        for (int i = 0; i < set.getEntryCount(); i++)
            sum += Math.abs(set.getEntryForIndex(i).getValue());
        if (sum <= 0f)
            return;

        boolean rounded = mDrawRoundedSlices && holeRadius > 0;
        float ringRadius = rounded ? (radius + holeRadius) / 2f : radius;
        mBox.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        mSlicePaint.setStyle(rounded ? Paint.Style.STROKE : Paint.Style.FILL);
        mSlicePaint.setStrokeWidth(rounded ? radius - holeRadius : 0f);
        mSlicePaint.setStrokeCap(rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT);

        float valueTextSize = dp(mData.getValueTextSize());
        mValuePaint.setTextSize(valueTextSize);
        float labelRadius = holeRadius > 0 ? (radius + holeRadius) / 2f : radius * 0.6f;

        float angle = ROTATION_ANGLE;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = set.getEntryForIndex(i).getValue();
            float sweep = Math.abs(value) / sum * 360f * mPhase;
            if (sweep > 0f) {
                mSlicePaint.setColor(set.getColor(i));
                canvas.drawArc(mBox, angle, sweep, !rounded, mSlicePaint);
                if (valueTextSize > 0f) {
                    double middle = Math.toRadians(angle + sweep / 2f);
                    String text = mData.getValueFormatter() != null
                            ? mData.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
                    canvas.drawText(text, cx + labelRadius * (float) Math.cos(middle),
                            cy + labelRadius * (float) Math.sin(middle) + valueTextSize / 3f, mValuePaint);
                }
            }
            angle += sweep;
        }
    }

    private void drawCenterText(Canvas canvas, float cx, float cy, float radius) {
        if (mCenterText.length() == 0)
            return;
        int width = Math.max(1, (int) (radius * 2f * 0.9f));
        StaticLayout layout = StaticLayout.Builder
                .obtain(mCenterText, 0, mCenterText.length(), mCenterTextPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        canvas.save();
        canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
