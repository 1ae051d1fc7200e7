/*
 * Swings each page about its bottom centre by -18.75 degrees per page of offset, so a page at pos
 * 0.5 turns -9.375 degrees.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class BottomRotateTransformer implements ViewPager2.PageTransformer {

    @Override
    public final void transformPage(View view, float pos) {
        float width = view.getWidth(), height = view.getHeight();
        view.setPivotX(0.5f * width);
        view.setPivotY(height);
        view.setRotation(-pos * 15 * 1.25f);
    }
}
