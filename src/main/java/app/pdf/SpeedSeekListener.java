/*
 * Sends a seek bar's value to the owning EpubReaderFragment: values above 125 go to
 * setScreenBrightness, values of 125 and below to updateBrightnessOverlay.
 */
package app.pdf;

import android.widget.SeekBar;

public final class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final EpubReaderFragment owner;

    public SpeedSeekListener(EpubReaderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act, so progress set from code does not re-apply.
        if (fromUser) {
            if (progress > 125) {
                owner.setScreenBrightness(progress);
            }
            else
                owner.updateBrightnessOverlay(progress);
        }

    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

        // Applies the final value once more on release.
        int progress = seekBar.getProgress();
        if (progress > 125) {
            owner.setScreenBrightness(progress);
        }
        else
            owner.updateBrightnessOverlay(progress);

    }
}
