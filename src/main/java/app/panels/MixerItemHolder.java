/*
 * Holds one mixer row's views and wires its tap and seek listeners. On bind it shows a track's
 * current service level through colors and an inverted seek bar position.
 */
package app.panels;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.reader.R;

public final class MixerItemHolder extends RecyclerView.ViewHolder {
	public final MixerAdapter adapter;
	public String path;
	public final SeekBar seekBar;
	public final ImageView imageView;
	public final TextView label;
	/**
	 * Last audible level, restored when a muted track is tapped; it stays 3 until a non-zero level
	 * is seen.
	 */
	public int volume = 3;

	public MixerItemHolder(MixerAdapter a, final View v) {
		super(v);
		adapter = a;
		seekBar = v.findViewById(R.id.seekbar);
		imageView = v.findViewById(R.id.image);
		label = v.findViewById(R.id.label);
		imageView.setOnClickListener(new MixerImageClickListener(this));
		seekBar.setOnSeekBarChangeListener(new MixerSeekBarListener(this));
	}

	public final void bind(final String v) {
		path = v;
		// Without a service the row is greyed out, and the image and label are left as they were.
		if (adapter.service == null) {
			label.setTextColor(0xFFAAAAAA);
			imageView.setColorFilter(0xFFAAAAAA);
			seekBar.setProgress(10);
			return;
		}
		final int level = adapter.service.getVolumeLevel(v);
		volume = level == 0 ? 3 : level;

		final int IMAGE_SIZE = (int) adapter.activity.getResources().getDimension(R.dimen.mixer_image_size);
		imageView.setImageBitmap(adapter.service.getBitmap(v, IMAGE_SIZE, IMAGE_SIZE));

		if (level == 0) {
			label.setTextColor(0xFFAAAAAA);
			imageView.setColorFilter(0xFFAAAAAA);
		} else {
			label.setTextColor(0xFFFFFFFF);
			imageView.setColorFilter(0xFFFFFFFF);
		}
		// Level 0 gives progress 10 and level 4 gives 6, matching the inversion used by both
		// listeners.
		seekBar.setProgress(10-level);
		label.setText(adapter.service.getSoundPath(v));
	}
}
