/*
 * Leaves pages right of centre unscaled and fully visible, shrinks and shifts pages left of
 * centre, and hides pages more than one position away.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class DepthTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.5f;
    private static final float SCALE_FACTOR = 1 - MIN_SCALE;

    @Override
    public final void transformPage(View view, float pos) {
        int pageWidth = view.getWidth();
        float activePos = -pos;

        if (activePos < -1)
            view.setAlpha(0f);
        else if (activePos <= 0) {
            view.setAlpha(1f);
            view.setTranslationX(0);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (activePos <= 1) {
            view.setAlpha(1f);
            view.setTranslationX(-activePos * pageWidth);
            // Scale runs from 1 at pos 0 down to MIN_SCALE 0.5 at pos -1; pos -0.5 gives 0.75.
            float scaleFactor = MIN_SCALE + (1 - Math.abs(activePos)) * SCALE_FACTOR;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else
            view.setAlpha(0f);
    }
}
