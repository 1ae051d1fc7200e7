/*
 * Hides two controls at different moments of one animation: the page label as soon as the
 * animation starts, and the seek bar only after it finishes, so the bar can be seen animating out.
 */
package co.ixtara.reader.pdf;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation listener that hides the page label and the seek bar.
 */
public final class HideViewsAnimationListener implements Animation.AnimationListener {

    public final DocumentActivity activity;

    public HideViewsAnimationListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.seekBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        activity.pageLabel.setVisibility(View.INVISIBLE);
    }
}
