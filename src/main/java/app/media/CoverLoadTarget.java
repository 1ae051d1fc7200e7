/*
 * Collects a Picasso load result by storing the bitmap in slot 0 of a caller-owned array; a failed
 * load stores nothing there.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public final class CoverLoadTarget implements Target {
  /**
   * Needs at least one element, or a successful load throws.
   */
  public final Bitmap[] result;

  public CoverLoadTarget(Bitmap[] result) {
    this.result = result;
  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    result[0] = bitmap;
  }

  @Override
  public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

  @Override
  public void onPrepareLoad(Drawable placeHolderDrawable) {}
}
