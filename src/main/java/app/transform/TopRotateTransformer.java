/*
 * Rotates each page about its top centre by 15 degrees per page of offset, with no horizontal
 * shift.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class TopRotateTransformer implements ViewPager2.PageTransformer {

    @Override
    public final void transformPage(View view, float pos) {
        view.setPivotX(0.5f * view.getWidth());
        view.setPivotY(0);
        view.setTranslationX(0);
        view.setRotation(15 * pos);
    }
}
