/*
 * Shrinks pages toward 85 % as they leave the centre, and hides pages more than one position away.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class ZoomOutTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public final void transformPage(View view, float pos) {
        int pageWidth = view.getWidth();
        float activePos = -pos;

        if (activePos < -1)
            view.setAlpha(0);
        else if (activePos <= 1) {
            view.setAlpha(1);

            // Both branches shift the page left by |pos| widths: pos 0.5 or -0.5 on a 1000-pixel
            // page moves it by -500.
            if (activePos < 0)
                view.setTranslationX(pageWidth * activePos);
            else
                view.setTranslationX(-pageWidth * activePos);

            // pos 0.5 gives 0.925, and |pos| 1 reaches the 0.85 floor.
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(activePos) * 0.15f);
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else
            view.setAlpha(0);
    }
}
