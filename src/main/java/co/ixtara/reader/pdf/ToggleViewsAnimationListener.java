/*
 * Counterpart of HideViewsAnimationListener for showing the controls. The seek bar becomes visible
 * when the animation starts so it can be seen animating in, and the page label appears only once
 * the animation has ended.
 */
package co.ixtara.reader.pdf;

import android.view.View;
import android.view.animation.Animation;

public final class ToggleViewsAnimationListener implements Animation.AnimationListener {

    public final DocumentActivity activity;

    public ToggleViewsAnimationListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.pageLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        activity.seekBar.setVisibility(View.VISIBLE);
    }
}
