/*
 * Drives navigation from a slider whose progress runs opposite to reading position. Dragging
 * previews the target offset. Touching stops the pending auto-hide of controls and stores the
 * start value. Releasing jumps to the target, snapping to a nearby stop point.
 */
package app.pdf;

import android.widget.SeekBar;

import co.ixtara.reader.api.IxtaraFileInfo;

public final class ProgressSeekListener
  implements SeekBar.OnSeekBarChangeListener
{
  public ProgressSeekListener(EpubReaderFragment reader)
  {
    this.reader = reader;
  }

   public final EpubReaderFragment reader;

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    IxtaraFileInfo fi = reader.fileInfo;
    if (fi == null) {
      return;
    }
    if ((progress == 100) ) {
      progress = 0;
    } else if (progress == 0) {
      progress = 99;
    } else {
      // Progress 30 becomes 69, so the preview is 69% of the length; 100 maps to 0 and 0 to 99.
      progress = (99 - progress);
    }
    float f = (float)progress / 100.0F;
    int page = Math.round((float)fi.length * f);
    reader.updatePageInfo(page);
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
    if (reader.autoHideController != null) {
      reader.autoHideController.handler.removeCallbacks(reader.autoHideController.hideControlsTask);
    }
    reader.lastProgressValue = seekBar.getProgress();
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
    if ((((reader.pagerAdapter == null) || (reader.fileInfo == null) || (reader.pager == null)) ? 1 : 0) != 0) {
      return;
    }
    // With max 100, progress 30 and length 1000 the target is 700.
    int page = Math.round((reader.pageSlider.getMax() - reader.pageSlider.getProgress()) / 100.0F * reader.fileInfo.length);

    // snap to a recently visited position when the slider is released close to it
    for (int i = 0; i < reader.stopPoints.size(); i++) {
      // The first history entry within 5 progress units of the release point wins; the slider moves
      // there and the entry is dropped.
      if (Math.abs((reader.stopPoints.get(i)) - reader.pageSlider.getProgress()) < 5) {

        page = Math.round((reader.pageSlider.getMax() - (reader.stopPoints.get(i))) / 100.0F * reader.fileInfo.length);

        reader.pageSlider.setProgress((reader.stopPoints.get(i)));


        // Passing the Integer removes the first equal value, not the entry at index i.
        reader.stopPoints.remove((reader.stopPoints.get(i)));
        break;


      }
    }

    reader.goToPage(page, true);
  }
}
