// Stand-in for uCrop (com.yalantis:ucrop): the screen that crops the image, here without a UI (a centre crop).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the source image upright (from its EXIF orientation), cuts the largest centred
 * rectangle of the requested aspect ratio out of it and writes it as JPEG to the destination
 * Uri, off the main thread. It finishes with RESULT_OK and the destination as
 * {@link UCrop#getOutput output}, or RESULT_CANCELED when the image can't be read or written.
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float ratioX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float ratioY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        new Thread(() -> {
            boolean cropped = crop(source, destination, ratioX, ratioY);
            runOnUiThread(() -> {
                if (cropped)
                    setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
                else
                    setResult(RESULT_CANCELED);
                finish();
            });
        }, TAG).start();
    }

    private boolean crop(Uri source, Uri destination, float ratioX, float ratioY) {
        try {
            Bitmap image;
            int orientation;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            try (InputStream in = getContentResolver().openInputStream(source)) {
                orientation = new ExifInterface(in).getRotationDegrees();
            }
            if (image == null)
                return false;
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            }

            int width = image.getWidth();
            int height = image.getHeight();
            if (ratioX > 0 && ratioY > 0) {
                // 4000x3000 at 1:1 keeps the centred 3000x3000.
                if (width * ratioY > height * ratioX)
                    width = Math.round(height * ratioX / ratioY);
                else
                    height = Math.round(width * ratioY / ratioX);
            }
            Bitmap result = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                    (image.getHeight() - height) / 2, width, height);
            try (OutputStream out = getContentResolver().openOutputStream(destination)) {
                return result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not crop " + source, e);
            return false;
        }
    }
}
