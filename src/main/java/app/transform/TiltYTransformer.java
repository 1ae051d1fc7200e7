/*
 * Tilts each page about its vertical axis by 30 degrees per page of offset.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class TiltYTransformer implements ViewPager2.PageTransformer {

    @Override
    public final void transformPage(View view, float pos) {
        view.setRotationY(pos * 30);
    }
}
