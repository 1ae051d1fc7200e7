/*
 * Shrinks every page from pos -1 rightward to no less than 85 %, nudging it sideways by the size
 * difference; pages further left are untouched.
 */
package app.transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class ShrinkTransformer implements ViewPager2.PageTransformer {

    @Override
    public final void transformPage(View view, float pos) {
        int width = view.getWidth(), height = view.getHeight();
        float activePos = -pos;

        if (activePos <= 1) {
            float scaleFactor = Math.max(0.85f, 1 - Math.abs(activePos));
            float vertMargin = height * (1 - scaleFactor) / 2;
            float horzMargin = width * (1 - scaleFactor) / 2;

            // For a page 1000 wide and 1600 high at scale 0.9, horzMargin 50 and vertMargin 80
            // give a shift of plus or minus 10.
            if (activePos < 0)
                view.setTranslationX(horzMargin - vertMargin / 2);
            else
                view.setTranslationX(-horzMargin + vertMargin / 2);

            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }
}
