/*
 * Swings each page around the vertical axis about its outer edge, by 45 degrees per page of
 * offset.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class EdgeFlipTransformer implements ViewPager2.PageTransformer {

    @Override
    public final void transformPage(View view, float pos) {
        float pivotX;

        if (pos > 0)
            pivotX = view.getWidth();
        else
            pivotX = 0;

        view.setPivotX(pivotX);
        view.setPivotY(0.5f * view.getHeight());
        // pos 1 gives -45 degrees, and pos -0.5 gives 22.5.
        view.setRotationY(pos * -45);
    }
}
