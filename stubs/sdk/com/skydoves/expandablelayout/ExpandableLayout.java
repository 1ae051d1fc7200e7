// Stand-in for skydoves ExpandableLayout (com.github.skydoves:expandablelayout): a header that shows or hides the layout under it.
package com.skydoves.expandablelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Its first child is the parent layout, which is always shown; its second child is the second
 * layout, which is placed under the parent layout while expanded and hidden while collapsed
 * (the starting state). A spinner arrow is drawn on the parent layout, at the start or end
 * side; it points down while collapsed and up while expanded.
 */
public class ExpandableLayout extends FrameLayout {

    private final Paint mSpinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mSpinnerPath = new Path();
    private SpinnerGravity mSpinnerGravity = SpinnerGravity.END;
    private boolean mExpanded;

    public ExpandableLayout(Context context) {
        super(context);
        init();
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mSpinnerPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View second = getSecondLayout();
        if (second != null)
            second.setVisibility(mExpanded ? VISIBLE : GONE);
    }

    public void setSpinnerColor(int color) {
        mSpinnerPaint.setColor(color);
        invalidate();
    }

    public void setSpinnerGravity(SpinnerGravity gravity) {
        mSpinnerGravity = gravity;
        invalidate();
    }

    /**
     * This stub takes the parent and second layouts from its first two children, while the library
     * inflates them from the layouts named in its XML attributes.
     */
    public View getParentLayout() {
        return getChildAt(0);
    }

    private View getSecondLayout() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    /**
     * In this stub, expanding and collapsing take effect at once, while the library animates the
     * change in height and the turn of the spinner.
     */
    private void setExpanded(boolean expanded) {
        mExpanded = expanded;
        View second = getSecondLayout();
        if (second != null)
            second.setVisibility(expanded ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < Math.min(2, getChildCount()); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, unbounded, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        for (int i = 0; i < Math.min(2, getChildCount()); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int x = getPaddingLeft() + lp.leftMargin;
            y += lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View parent = getParentLayout();
        if (parent == null || parent.getVisibility() == GONE)
            return;
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getResources().getDisplayMetrics());
        boolean atLeft = (mSpinnerGravity == SpinnerGravity.START) != (getLayoutDirection() == LAYOUT_DIRECTION_RTL);
        float cx = atLeft ? parent.getLeft() + size : parent.getRight() - size;
        float cy = (parent.getTop() + parent.getBottom()) / 2f;
        float half = size / 2f;
        float tip = mExpanded ? -half / 2f : half / 2f;
        mSpinnerPath.reset();
        mSpinnerPath.moveTo(cx - half, cy - tip);
        mSpinnerPath.lineTo(cx + half, cy - tip);
        mSpinnerPath.lineTo(cx, cy + tip);
        mSpinnerPath.close();
        canvas.drawPath(mSpinnerPath, mSpinnerPaint);
    }
}
