/*
 * Sets the volume of audio stream type 3 live from the slider, with no flags, and saves the final
 * value through the reader when the drag ends.
 */
package app.pdf;

import android.widget.SeekBar;

public final class VolumeSeekListener
  implements SeekBar.OnSeekBarChangeListener
{
   public final EpubReaderFragment reader;

  public VolumeSeekListener(EpubReaderFragment reader)
  {
    this.reader = reader;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    reader.audioManager.setStreamVolume(3, progress, 0);
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
    reader.saveVolume(seekBar.getProgress());
  }
}
