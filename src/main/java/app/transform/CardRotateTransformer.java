/*
 * Fans pages out like cards about a pivot far below them, fading them as they leave the current
 * position and hiding pages more than one position away.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class CardRotateTransformer implements ViewPager2.PageTransformer {

    public final float pivotFactor, minAlpha;

    public CardRotateTransformer() {
        // tan(80°)/2 is about 2.84, so the pivot sits about 2.84 page widths below the page's
        // bottom edge.
        pivotFactor = (float) Math.tan(Math.toRadians(80)) / 2;
        minAlpha = 0.7f;
    }

    @Override
    public final void transformPage(View view, float pos) {
        int width = view.getWidth(), height = view.getHeight();
        view.setPivotX(0.5f * width);
        view.setPivotY(pivotFactor * width + height);
        float activePos = -pos;

        if (activePos < -1) {
            view.setRotation(0);
            view.setAlpha(0);
        } else if (activePos <= 1) {
            view.setTranslationX(-activePos * width);
            view.setRotation(20 * activePos);
            // Alpha is 1 - |pos|/3 but never below 0.7: pos 0.6 gives 0.8, and pos 1 gives 0.7.
            view.setAlpha(Math.max(minAlpha, 1 - Math.abs(activePos) / 3));
        } else {
            view.setRotation(0);
            view.setAlpha(0);
        }
    }
}
