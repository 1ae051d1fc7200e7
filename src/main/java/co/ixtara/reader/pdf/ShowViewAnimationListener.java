/*
 * Animation callback that makes the top bar visible the moment its animation begins, so the bar is
 * drawn for the whole animation; the end and repeat callbacks do nothing.
 */
package co.ixtara.reader.pdf;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the top bar when its animation starts.
 */
public final class ShowViewAnimationListener implements Animation.AnimationListener {

    public final DocumentActivity activity;

    public ShowViewAnimationListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        activity.topBar.setVisibility(View.VISIBLE);
    }
}
