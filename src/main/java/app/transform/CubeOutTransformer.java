/*
 * Turns pages around the vertical axis about their left edge for a cube-like swipe.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class CubeOutTransformer implements ViewPager2.PageTransformer {

    @Override
    public final void transformPage(View view, float pos) {
        float activePos = -pos;
        float absPos = 1 - Math.abs(activePos);
        view.setCameraDistance(12000);
        view.setTranslationX(((View) view.getParent()).getScrollX() - view.getLeft());
        view.setPivotX(0);

        // Pages at pos below 0 stay unrotated; the others turn 90*(2-|pos|)+180 degrees, which is
        // 360 at pos 0 and 315 at pos 0.5.
        if (activePos > 0)
            view.setRotationY(0);
        else
            view.setRotationY(90 * (absPos + 1) + 180);
    }
}
