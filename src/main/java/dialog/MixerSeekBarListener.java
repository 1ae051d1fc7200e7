package dialog;

import android.widget.SeekBar;

import app.panels.MixerAdapter;

import co.ixtara.reader.service.AmbientSoundService;

/**
 * Restarts the selected sound mode when the seek bar is released and
 * stops playback when it is released at its maximum position.
 */
public final class MixerSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	
	public final MixerDialog dialog;
	
	/**
	 * Instantiates a new mixer seek bar listener.
	 *
	 * @param mixerDialog the mixer dialog
	 */
	public MixerSeekBarListener(final MixerDialog mixerDialog)
	{
		this.dialog = mixerDialog;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {}
	
	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {}

	/**
	 * Acts only when the thumb is released, not while it moves. It restarts whichever mode is
	 * checked, turns the sounds switch on, and stops playback if the thumb was released at the
	 * maximum.
	 */
	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar)
	{
		final MixerDialog dialog = this.dialog;
		
		if (dialog.focusRadio.isChecked())
		{			
			final MixerAdapter soundAdapter = dialog.soundAdapter;
			
			final AmbientSoundService service = soundAdapter.service;
			
			if (service != null)
			{
				service.playNextMap();
	            
	            soundAdapter.scheduleRefresh();
			}
		}
		
		if (dialog.relaxRadio.isChecked())
		{			
			final MixerAdapter soundAdapter = dialog.soundAdapter;
			
			final AmbientSoundService service = soundAdapter.service;
			
			if (service != null)
			{
				service.playNextPreset();
				
				soundAdapter.scheduleRefresh();
			}
		}
		
		// If the switch was off, this also fires onSoundsSwitchChanged, which starts the checked
		// mode again.
		dialog.soundsSwitch.setChecked(true);
		
		// The maximum is 5, set in MixerDialog. Turning the switch off also runs the switch
		// listener, which releases the players as well.
		if (seekBar.getProgress() == dialog.seekBar.getMax())
    	{
    		final MixerAdapter soundAdapter = dialog.soundAdapter;
			
			dialog.soundsSwitch.setChecked(false);
	        
			if (soundAdapter.service != null) soundAdapter.service.releasePlayers();
	        
			soundAdapter.scheduleRefresh();
    	}
	}
}
