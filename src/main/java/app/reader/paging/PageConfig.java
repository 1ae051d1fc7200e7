/*
 * Holds the page size, font family and screen density, which is read from the activity when built.
 */
package app.reader.paging;

import androidx.fragment.app.FragmentActivity;

public final class PageConfig {
    public final float density;
    public final int pageWidth, pageHeight;
    public final String fontFamily;
    public final FragmentActivity activity;

    public PageConfig(FragmentActivity activity, int w, int h, String family) {
        this.activity = activity;
        this.pageWidth = w;
        // Only two thirds of the given height is kept, truncated toward zero: h 1200 gives 800.
        this.pageHeight = (int) (h / 1.5);
        this.fontFamily = family;
        this.density = activity.getResources().getDisplayMetrics().density;
    }
}
