// Stand-in for uCrop (com.yalantis:ucrop): builds the request that crops an image into a destination Uri.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * {@code UCrop.of(source, destination).withAspectRatio(x, y).start(context, fragment)} starts
 * {@link UCropActivity}; the fragment's onActivityResult then gets {@link #REQUEST_CROP}, and on
 * RESULT_OK {@link #getOutput} gives the Uri of the cropped image.
 */
public class UCrop {

    public static final int REQUEST_CROP = 69;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";

    private final Uri mSource;
    private final Uri mDestination;
    private float mAspectRatioX;
    private float mAspectRatioY;

    private UCrop(Uri source, Uri destination) {
        mSource = source;
        mDestination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /** Without an aspect ratio the image keeps its own proportions. */
    public UCrop withAspectRatio(float x, float y) {
        mAspectRatioX = x;
        mAspectRatioY = y;
        return this;
    }

    public void start(Context context, Fragment fragment) {
        Intent intent = new Intent(context, UCropActivity.class)
                .putExtra(EXTRA_INPUT_URI, mSource)
                .putExtra(EXTRA_OUTPUT_URI, mDestination)
                .putExtra(EXTRA_ASPECT_RATIO_X, mAspectRatioX)
                .putExtra(EXTRA_ASPECT_RATIO_Y, mAspectRatioY);
        fragment.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}
