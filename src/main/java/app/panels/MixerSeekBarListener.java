/*
 * Applies a mixer seek bar's position as a track volume only when the user lifts the finger, so
 * dragging sends no levels in between.
 */
package app.panels;

import android.widget.SeekBar;

public final class MixerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	public final MixerItemHolder viewHolder;

	public MixerSeekBarListener(final MixerItemHolder v) {
		viewHolder = v;
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
		if (viewHolder.adapter.service == null) {
			viewHolder.seekBar.setProgress(10);
			viewHolder.imageView.setColorFilter(0xFFAAAAAA);
			viewHolder.label.setTextColor(0xFFAAAAAA);
			return;
		}
		// The bar is inverted: progress 4 becomes volume 6, and progress 10 becomes 0, which is
		// mute.
		final int progress = 10-seekBar.getProgress();
		viewHolder.adapter.service.setVolume(viewHolder.path, progress);
		// A mute leaves volume unchanged, so a later image tap restores the last audible level.
		if (progress == 0) {
			viewHolder.imageView.setColorFilter(0xFFAAAAAA);
			viewHolder.label.setTextColor(0xFFAAAAAA);
		} else {
			viewHolder.volume = progress;
			viewHolder.imageView.setColorFilter(0xFFFFFFFF);
			viewHolder.label.setTextColor(0xFFFFFFFF);
		}
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}
}
