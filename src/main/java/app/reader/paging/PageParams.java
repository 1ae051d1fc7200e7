/*
 * Holds the paint, page width and height, and line spacing multiplier that Paginator passes to
 * each StaticLayout and PageBreaker.
 */
package app.reader.paging;

import android.text.TextPaint;

public final class PageParams {
    public final TextPaint paint;
    public final int width, height;
    public final float lineSpacing;

    public PageParams(TextPaint paint, int width, int height, float lineSpacing) {
        this.paint = paint;
        this.width = width;
        this.height = height;
        this.lineSpacing = lineSpacing;
    }
}
