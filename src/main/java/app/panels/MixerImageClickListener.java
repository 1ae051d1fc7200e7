/*
 * Toggles one mixer track between muted and its remembered level when its image is tapped,
 * updating the colors and the inverted seek bar.
 */
package app.panels;

import android.view.View;

public final class MixerImageClickListener implements View.OnClickListener {
	public final MixerItemHolder viewHolder;

	public MixerImageClickListener(final MixerItemHolder v) {
		viewHolder = v;
	}

	public final void onClick(View v) {
		// With no service attached, the row just returns to its muted look.
		if (viewHolder.adapter.service == null) {
			viewHolder.seekBar.setProgress(10);
			viewHolder.imageView.setColorFilter(0xFFAAAAAA);
			viewHolder.label.setTextColor(0xFFAAAAAA);
			return;
		}
		if (viewHolder.adapter.service.getVolumeLevel(viewHolder.path) == 0) {
			viewHolder.adapter.service.setVolume(viewHolder.path, viewHolder.volume);
			viewHolder.imageView.setColorFilter(0xFFFFFFFF);
			viewHolder.label.setTextColor(0xFFFFFFFF);
			// The bar runs opposite to volume: level 3 sets progress 7, and mute sets progress 10.
			viewHolder.seekBar.setProgress(10-viewHolder.volume);
		} else {
			viewHolder.adapter.service.setVolume(viewHolder.path, 0);
			viewHolder.imageView.setColorFilter(0xFFAAAAAA);
			viewHolder.label.setTextColor(0xFFAAAAAA);
			viewHolder.seekBar.setProgress(10);
		}
	}

}
