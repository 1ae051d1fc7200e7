/*
 * While a selection is pending, draws a loupe for the ReaderPageFragment. Each draw recycles the
 * previous crop and cuts a region around the touch point from the text view's drawing cache. It
 * enlarges that region, stores it on the page and paints it inside the shared frame bitmap above
 * the finger.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class MagnifierView extends View
{

  public MagnifierView(ReaderPageFragment pageView, FragmentActivity activity)
  {
    super(activity);
    this.pageView = pageView;
  }

   public final ReaderPageFragment pageView;


  public final void onDraw(Canvas canvas)
  {
    ReaderPageFragment page = pageView;
    if ((page.hasPendingSelection))
    {
      if (page.pageBitmap != null)
        page.pageBitmap.recycle();
          int xPos = page.touchX - page.layoutMetrics.topPadding;
          int yPos = page.touchY - page.layoutMetrics.sidePadding;
          double width = page.layoutMetrics.minWidth * 0.75;
          double height = page.layoutMetrics.minHeight * 0.75;
          int scaledWidth = (int) width;
          int scaledHeight = (int)height;
          // The crop is centred on the touch point: with minWidth 200 it is 150 wide and starts 75
          // pixels left of it.
          xPos = xPos - scaledWidth / 2;
          yPos = yPos - scaledHeight / 2;
          Bitmap source = page.mainTextView.getDrawingCache();
          Bitmap magnified;
          if (source == null) {
            magnified = null;
          } else {
            // keep the captured area inside the drawing cache
            if (yPos + scaledHeight > source.getHeight()) {
              // Overflow past the cache's bottom moves the crop up by that amount: cache height
              // 1000, yPos 900 and height 150 give 850.
              yPos -= yPos + scaledHeight - source.getHeight();
            }
            if (xPos + scaledWidth > source.getWidth()) {
              xPos -= xPos + scaledWidth - source.getWidth();
            }
            Matrix matrix = new Matrix();
            matrix.postScale(1.33F, 1.33F);
            // Negative origins are clamped to 0, and scaling by 1.33 brings the 75% crop back to
            // about the minimum size, 150 to roughly 200.
            magnified = Bitmap.createBitmap(source, xPos < 0 ? 0 : xPos, yPos < 0 ? 0 : yPos, scaledWidth, scaledHeight, matrix, true);
          }
          page.pageBitmap = magnified;

      xPos = page.touchX - page.layoutMetrics.minWidth / 2;
      // The frame sits two minimum heights above the touch and is kept within the page root
      // horizontally.
      yPos = page.touchY - page.layoutMetrics.minHeight * 2;
      xPos = xPos >= 0 ? xPos : 0;
      xPos = xPos + page.layoutMetrics.minWidth > page.pageRoot.getWidth() ? page.pageRoot.getWidth() - page.layoutMetrics.minWidth : xPos;
      int xOffset = xPos + page.layoutMetrics.cornerRadius;
      int yOffset = yPos + page.layoutMetrics.cornerRadius;
      if (page.pageBitmap == null)
      {
        canvas.drawBitmap(ReaderPageFragment.sharedBitmap, (float)xPos, (float)yPos, page.backgroundPaint);
        return;
      }
      canvas.drawRect(xOffset, yOffset, xOffset + page.pageBitmap.getWidth(), yOffset + page.pageBitmap.getHeight(), page.backgroundPaint);
      canvas.drawBitmap(page.pageBitmap, (float)xOffset, (float)yOffset, page.backgroundPaint);
      canvas.drawBitmap(ReaderPageFragment.sharedBitmap, (float)xPos, (float)yPos, page.backgroundPaint);
    }
  }
}
