/*
 * Holds layout sizes for the reader, converted once from fixed dp values to pixels for the given
 * display metrics, so callers read ready pixel values from the final fields.
 */
package model;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.Serializable;

public final class DisplayDimens implements Serializable {

    public final DisplayMetrics metrics;

    public final int topPadding, bottomPadding, sidePadding, iconSize, dividerHeight, cornerRadius;

    public final int thumbnailWidth, thumbnailHeight, minWidth, minHeight;

    public final int actionSize, buttonSize, labelSize, strokeWidth;

    public final int popupWidth, popupHeight;

    /**
     * Space around a page's text inside the pager, and the height of the footer below it.
     */
    public final int paddingStart, paddingEnd, paddingTop, paddingBottom, footerHeight;

    public static DisplayDimens instance;

    public DisplayDimens(DisplayMetrics metrics) {
        this.metrics = metrics;

        // Every value depends on metrics, so metrics is assigned before any toPixels call.
        this.topPadding = toPixels(25);
        this.bottomPadding = toPixels(25);

        this.sidePadding = toPixels(16);
        this.iconSize = toPixels(22);
        this.dividerHeight = toPixels(4);
        this.cornerRadius = toPixels(8);

        this.thumbnailWidth = toPixels(240);
        this.thumbnailHeight = toPixels(92);
        this.minWidth = toPixels(115);
        this.minHeight = toPixels(43);

        this.actionSize = toPixels(22);
        this.buttonSize = toPixels(22);
        this.labelSize = toPixels(20);
        this.strokeWidth = toPixels(9);

        this.popupWidth = toPixels(65);
        this.popupHeight = toPixels(30);

        this.paddingStart = toPixels(25);
        this.paddingEnd = toPixels(25);
        this.paddingTop = toPixels(16);
        this.paddingBottom = toPixels(16);
        this.footerHeight = toPixels(40);
    }

    /**
     * applyDimension multiplies dp by the display density and the cast drops the fraction: at
     * density 2.0 toPixels(25) is 50, at 1.5 it is 37.5 truncated to 37.
     */
    public final int toPixels(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

}
