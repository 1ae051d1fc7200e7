/*
 * Lists the ambient sound names of a connected AmbientSoundService as mixer rows. Each row is
 * bound by a MixerItemHolder that reads levels and images from the service. Until attach is called
 * the list is empty and the service is null, which the holders and listeners check.
 */
package app.panels;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.reader.R;
import co.ixtara.reader.service.AmbientSoundService;

public final class MixerAdapter extends RecyclerView.Adapter {
	public String[] sounds = new String[0];
	public final FragmentActivity activity;
	public AmbientSoundService service;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the adapter.
	 */
	public final Handler handler = new Handler();

	public MixerAdapter(FragmentActivity a) {
		activity = a;
	}

	public final void scheduleRefresh() {
		handler.postDelayed(new NotifyRunnable(this), 200);
	}

	/**
	 * Shows the tracks of the service's sound pack, none while it has no pack.
	 */
	public final void attach(AmbientSoundService service) {
		this.service = service;
		// Names are read once here; later changes in the service show only after another attach.
		this.sounds = service.getSoundNames();
		notifyDataSetChanged();
	}

	public final int getItemCount() {
		return sounds.length;
	}

	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((MixerItemHolder) holder).bind(sounds[position]);
	}

	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MixerItemHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.sounder_mixer_item, parent, false));
	}
}
