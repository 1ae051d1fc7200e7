/*
 * Defines the four reading themes. Each bundles opaque ARGB colors for main text, secondary text,
 * page background and accent, plus two background drawables: one for pages with a border and one
 * without.
 */
package co.ixtara.reader.api;

import co.ixtara.reader.R;

import java.io.Serializable;

public enum ReaderColors implements Serializable {
    /**
     * Constructor order: foreground, light foreground, background, plain drawable, bordered
     * drawable, accent. This differs from the field order below, so arguments must be added in
     * this sequence.
     */
    LIGHT(0xff111111, 0xffa0a0a0, 0xffffffff, R.drawable.light_background, R.drawable.light_background_boarder, 0xffd70036),
    BROWN(0xff50443b, 0xff8a7565, 0xffecddc1, R.drawable.brown_background, R.drawable.brown_background_boarder, 0xffa64730),
    DARK(0xffcccccc, 0xffa0a0a0, 0xff262626, R.drawable.dark_background, R.drawable.dark_background_boarder, 0xffff979a),
    GREEN(0xff1b2923, 0xffa0a0a0, 0xffc7e8ce, R.drawable.green_background, R.drawable.green_background_boarder, 0xff008b1e);

    private final int mForegroundColor;
    private final int mBackgroundDrawable;
    private final int mBackgroundBoarderDrawable;
    private final int mBackgroundColor;
    private final int mForegroundLightColor;
    private final int mAccentColor;

    ReaderColors(int foreGroundColor, int foregroundLightColor, int backgroundColor,
                 int backgroundDrawable, int backgroundBoarderDrawable,
                 int accentColor) {
        this.mForegroundColor = foreGroundColor;
        this.mBackgroundDrawable = backgroundDrawable;
        this.mBackgroundBoarderDrawable = backgroundBoarderDrawable;
        this.mBackgroundColor = backgroundColor;
        this.mForegroundLightColor = foregroundLightColor;
        this.mAccentColor = accentColor;
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Picks the bordered drawable when the page border is on, otherwise the plain one.
     */
    public int getBackgroundDrawable(boolean hasPageBoarder) {
        if (hasPageBoarder)
            return mBackgroundBoarderDrawable;
        return mBackgroundDrawable;
    }

    public int getForegroundColor() {
        return mForegroundColor;
    }
    public int getForegroundLightColor() {
        return mForegroundLightColor;
    }
}
