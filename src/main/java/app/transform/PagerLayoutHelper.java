/*
 * Maps a stored integer mode to one of ten ViewPager2 page transformers and installs it on the
 * given pager in one static call.
 */
package app.transform;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Applies the page transition chosen in the settings (PageFlipDialog options 0-10) to the reader
 * pager. 0, and any value outside 1-10, turns pages without a transformer.
 */
public final class PagerLayoutHelper {

    /**
     * Private constructor, because the class offers only the static apply method.
     */
    private PagerLayoutHelper() {
    }

    /**
     * Each call builds a fresh transformer, so two pagers given the same mode never share one
     * instance.
     */
    public static void apply(int mode, ViewPager2 pager) {
        ViewPager2.PageTransformer transformer;
        switch (mode) {
            case 1:
                transformer = new DepthTransformer();
                break;
            case 2:
                transformer = new ZoomOutTransformer();
                break;
            case 3:
                transformer = new CubeTransformer();
                break;
            case 4:
                transformer = new CubeOutTransformer();
                break;
            case 5:
                transformer = new CardRotateTransformer();
                break;
            case 6:
                transformer = new EdgeFlipTransformer();
                break;
            case 7:
                transformer = new ShrinkTransformer();
                break;
            case 8:
                transformer = new TiltYTransformer();
                break;
            case 9:
                transformer = new TopRotateTransformer();
                break;
            case 10:
                transformer = new BottomRotateTransformer();
                break;
            // Mode 0, or a value such as -1 or 11, reaches setPageTransformer as null, which
            // clears whatever transformer the pager had before.
            default:
                transformer = null;
                break;
        }
        pager.setPageTransformer(transformer);
    }
}
