package span;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Keeps the line-spacing multiplier from stretching an image line. StaticLayout adds
 * (height * (lineSpacing - 1)) below every line; the image line is shortened at the bottom by that
 * share, so with the added space it is exactly as tall as the image.
 */
public final class ImageLineSpacingSpan implements LineHeightSpan {

    public final float lineSpacing;

    public ImageLineSpacingSpan(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        int height = fm.bottom - fm.top;
        if (lineSpacing <= 1f || height <= 0) {
            return;
        }
        int shrink = height - Math.round(height / lineSpacing);
        fm.descent -= shrink;
        fm.bottom -= shrink;
    }
}
