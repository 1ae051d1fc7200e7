/*
 * Links the volume SeekBar to the owning PlayerFragment: each progress change sets the stream
 * volume to the bar's value, and releasing the bar hides the fragment's volume view.
 */
package app.pdf;

import android.view.View;
import android.widget.SeekBar;

public final class VolumeBarListener implements SeekBar.OnSeekBarChangeListener {

    public final PlayerFragment owner;

    public VolumeBarListener(PlayerFragment owner) {
        this.owner = owner;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.owner.audioManager.setStreamVolume(3, progress, 0);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBar.getProgress();
        this.owner.volumeView.setVisibility(View.GONE);
    }
}
