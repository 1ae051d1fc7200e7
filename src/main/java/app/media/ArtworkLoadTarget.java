/*
 * Hands a Picasso-loaded bitmap back to the caller by writing it into slot 0 of a shared array;
 * failure and placeholder callbacks leave that slot untouched.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public final class ArtworkLoadTarget implements Target {
  /**
   * Needs at least one element, or a successful load throws.
   */
  public final Bitmap[] result;

  public ArtworkLoadTarget(Bitmap[] result) {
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
