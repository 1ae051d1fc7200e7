/*
 * Animation callback that leaves the top bar visible while its animation runs and hides it only
 * afterwards; the start and repeat callbacks need no action.
 */
package co.ixtara.reader.pdf;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the top bar when its animation ends.
 */
public final class HideViewAnimationListener implements Animation.AnimationListener {

    public final DocumentActivity activity;

    public HideViewAnimationListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // INVISIBLE keeps the bar's layout space, so other views do not shift.
        activity.topBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
