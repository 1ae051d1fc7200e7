/*
 * Cube-style swipe that shows only pages within half a position of the centre, shrinking them and
 * spinning them about the vertical axis by their offset.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class CubeTransformer implements ViewPager2.PageTransformer {

    @Override
    public final void transformPage(View view, float pos) {
        float activePos = -pos;
        float absPos = 1 - Math.abs(activePos);
        view.setCameraDistance(12000);

        if (activePos < 0.5 && activePos > -0.5) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }

        view.setTranslationX(((View) view.getParent()).getScrollX() - view.getLeft());

        // Scale is 1 - |pos| except at pos 0 or -1, where it stays 1; pos 0.25 gives 0.75.
        float scale = activePos == 0 || activePos == 1
                ? 1 : absPos;
        view.setScaleX(scale);
        view.setScaleY(scale);

        // Rotation is plus or minus 180*(2-|pos|): -315 at pos -0.25, 315 at pos 0.25.
        if (activePos > 0)
            view.setRotationY(-(180 * (absPos + 1)));
        else
            view.setRotationY(180 * (absPos + 1));
    }
}
