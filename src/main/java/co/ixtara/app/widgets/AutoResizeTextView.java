/*
 * Fits text by lowering its size one pixel at a time, starting from the size captured at
 * construction. It stops when a StaticLayout of the text fits the content height and the max line
 * count, or when it reaches a floor of 10sp. If resizeText runs before the view has a size, it
 * sets a flag, and onLayout runs it once the view is laid out. Each call starts again from the
 * captured size, so text that became shorter can grow back.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shrinks its text size, one pixel at a time down to a floor, until the text fits
 * inside the view. resizeText() starts again from the size set in the layout.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 10;

    private float mBaseTextSize;
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        // Read after the superclass constructor has applied any textSize from the layout, so it
        // holds that size in pixels. The setTextSize calls in resizeText do not change it.
        mBaseTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBaseTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBaseTextSize = getTextSize();
    }

    /**
     * Fits the current text. Before the view has a size, the fitting waits for the next layout.
     */
    public void resizeText() {
        // Compound paddings include the space taken by drawables, so width and height are the area
        // the text can use.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            mNeedsResize = true;
            return;
        }
        mNeedsResize = false;
        CharSequence text = getText();
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float size = mBaseTextSize;
        // Works on a copy of the paint, so trying sizes does not change the paint the view draws
        // with.
        TextPaint paint = new TextPaint(getPaint());
        // For example, with a 40px base and a 20px floor at density 2, it tries 40, 39 and so on
        // down to at most 20. The last size tried is applied even if the text still does not fit.
        // When the floor is not a whole number, the size can end up under it by less than a pixel.
        while (size > minSize && !fits(text, paint, width, height, size)) {
            size -= 1;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(CharSequence text, TextPaint paint, int width, int height, float size) {
        paint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        // The text fits only if both the laid-out height and the line count stay within the
        // limits.
        return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // resizeText clears the flag once the view has a size, so a pending fit runs once and not
        // on every layout.
        if (mNeedsResize) {
            resizeText();
        }
    }
}
