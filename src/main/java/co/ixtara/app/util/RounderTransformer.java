/*
 * A Picasso transformation that copies an image into a new ARGB bitmap with rounded corners, then
 * draws a thin outline along the rounded edge. The corner radius and outline color are fixed when
 * the object is built.
 */
package co.ixtara.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RounderTransformer implements Transformation {

    /**
     * Outline colors given as packed ARGB ints.
     */
    public static final int DARK_STROKE = -14540254;
    public static int LIGHT_STROKE = -891758376;
    private final float mCoverRadius;
    private final float mDarkStroke;
    private final int mStrokeColor;

    /**
     * Uses the light outline color by default.
     */
    public RounderTransformer(float coverRadius) {
        this.mCoverRadius = coverRadius;
        // Both constructors set the stroke width to 0, which Paint draws as a one-pixel hairline.
        mDarkStroke = 0;
        mStrokeColor = LIGHT_STROKE;
    }


    public RounderTransformer(int strokeColor, float coverRadius) {
        this.mCoverRadius = coverRadius;
        this.mDarkStroke = 0;
        this.mStrokeColor = strokeColor;

    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // With CLAMP on both axes, the shader fills the rounded rectangle with the source pixels
        // at the same coordinates.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                this.mCoverRadius, this.mCoverRadius, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.mDarkStroke);
        paint.setColor(this.mStrokeColor);
        paint.setAntiAlias(true);

        // The outline rectangle is inset by one pixel so the hairline lands inside the bitmap
        // instead of on its outer edge.
        RectF rect = new RectF(1f, 1f, source.getWidth() - 1, source.getHeight() - 1);
        canvas.drawRoundRect(rect, this.mCoverRadius, this.mCoverRadius, paint);

        // Picasso expects the source to be recycled when a different bitmap is returned.
        if (source != output)
            source.recycle();

        return output;
    }

    @Override
    public String key() {
        // Picasso folds this key into the cache key for the transformed image.
        return "rounded";
    }
}
