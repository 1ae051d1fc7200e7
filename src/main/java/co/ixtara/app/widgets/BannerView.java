/*
 * Image view that sizes its own height from the width it is given, keeping a fixed width-to-height
 * ratio but never going below a minimum height in density-independent pixels.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class BannerView extends AppCompatImageView {

    public static final float ASPECT_RATIO = 1.7f;
    public static final int MIN_HEIGHT = 150;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For example, a width of 1080 px gives 1080 / 1.7 = 635.29, truncated to 635; at density 3.0
     * the floor is 150 dp = 450 px, so the height is an exact 635.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows the width by a fixed aspect ratio, but never below the minimum height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max((int) (MeasureSpec.getSize(widthMeasureSpec) / ASPECT_RATIO), dpToPx(MIN_HEIGHT)), MeasureSpec.EXACTLY));
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 150 dp at
     * density 1.5 gives 225.5, which becomes 225.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }
}
