/*
 * Flips between two views about the vertical axis through the animated view's center, hiding
 * fromView and showing toView once halfway through. Each frame, applyTransformation turns a camera
 * up to 90 degrees, pushes the view back in depth and pivots it about the center saved by
 * initialize. reverse has to be called before the run; it swaps the views and the turn direction.
 */
package co.ixtara.app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private boolean forward = true;
    private Camera camera;

    public FlipAnimation(View fromView, View toView, int duration) {
        this.fromView = fromView;
        this.toView = toView;

        this.setDuration(duration);
        this.setFillAfter(false);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        forward = false;
        View swap = toView;
        toView = fromView;
        fromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The PI factors cancel, so the angle is 180 degrees times progress. Past the middle it
        // drops by 180: for example 0.75 gives 135, then -45. The angle therefore runs from 0 to
        // 90, then from -90 back to 0.
        float rotation = (float) (interpolatedTime * Math.PI * 180.0 / Math.PI);
        if (interpolatedTime >= 0.5f) {
            rotation -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        if (forward)
            rotation = -rotation;

        final Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0.0f, 0.0f, (float) Math.abs(rotation) * 2);
        camera.getMatrix(matrix);
        camera.rotateY(rotation);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
