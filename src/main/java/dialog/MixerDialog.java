/*
 * Controls the ambient sound mixer. It gets the sound service from ReaderManager, shows either the
 * mixer panel or the download panel depending on whether a sound pack is present, and wires a
 * switch, two mode radios, three buttons and a seek bar to that service. Relax mode calls
 * playNextPreset, focus mode calls playNextMap, and turning sounds off releases the players; each
 * change then asks the adapter to refresh. Download state arrives as EventBus events, which are
 * received only between onStart and onStop and ignored once the fragment is no longer added.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import font.FontHolder;
import app.panels.MixerAdapter;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AmbientSoundService;

import com.skydoves.expandablelayout.ExpandableLayout;
import com.skydoves.expandablelayout.SpinnerGravity;

import notes.DownloadProgressEvent2;
import notes.DownloadStateEvent;
import notes.SoundsReadyEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MixerDialog extends DialogFragment
{	
	public RadioButton focusRadio;
	
	public RadioButton relaxRadio;
	
	public ExpandableLayout expandableLayout;
	
	public ProgressBar progressBar;
	
	public Button downloadButton;
	
	public SwitchCompat soundsSwitch;
	
	public AmbientSoundService soundService;
	
	public View downloadLayout;
	
	public View mixerLayout;
	
	public MixerAdapter soundAdapter;
	
	public SeekBar seekBar;
	
	public MixerDialog()
    {
        super();
    }

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{			
		// Keeps this fragment instance, and the view references stored in its fields, across
		// activity recreation.
		setRetainInstance(true);
		
		final View rootView = inflater.inflate(R.layout.fragment_mixer_dialog, container, false);
		
		return rootView;
	}
	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{	
		super.onActivityCreated(savedInstanceState);
		
		final View rootView = getView();
		
		this.soundService = ReaderManager.getInstance().getAmbientSoundService();
		
		// Without a service or a view, the dialog shows an error toast and closes before any view
		// field is assigned.
		if (this.soundService == null || rootView == null)
		{
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();

			this.dismiss();

			return;
		}
		
		this.soundsSwitch = (SwitchCompat)rootView.findViewById(R.id.sounds_switch);
		
		this.relaxRadio = (RadioButton)rootView.findViewById(R.id.relax_radio_button);
		
		this.focusRadio = (RadioButton)rootView.findViewById(R.id.focus_radio_button);
		
		// The relax radio is checked before its listener is attached below, so opening the dialog
		// does not start playback.
		this.relaxRadio.setChecked(true);
		
		this.seekBar = (SeekBar)rootView.findViewById(R.id.seekbar);

		this.soundsSwitch.setOnCheckedChangeListener(this::onSoundsSwitchChanged);
		
		this.relaxRadio.setOnCheckedChangeListener(this::onRelaxRadioChanged);
				
		this.focusRadio.setOnCheckedChangeListener(this::onFocusRadioChanged);
		
		this.expandableLayout = (ExpandableLayout)rootView.findViewById(R.id.expandable_layout);
		
		// Must come after expandableLayout is assigned, because setSpinnerView reads that field.
		setSpinnerView();
		
		this.downloadLayout = rootView.findViewById(R.id.download_layout);
		
		this.mixerLayout = rootView.findViewById(R.id.mixer_layout);

		this.progressBar = (ProgressBar)rootView.findViewById(R.id.progress);

		this.downloadButton = (Button)rootView.findViewById(R.id.download_button);
		
		final FragmentActivity activity = getActivity();
		
		FontHolder.getInstance(activity);

		this.downloadButton.setOnClickListener(v -> onDownLoadButtonClicked());

		final RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.list);

		this.soundAdapter = new MixerAdapter(getActivity());

		final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		mLayoutManager.setSmoothScrollbarEnabled(true);

		recyclerView.setLayoutManager(mLayoutManager);

		recyclerView.setHasFixedSize(true);

		recyclerView.setAdapter(this.soundAdapter);
				
		// Handlers reach the service through soundAdapter.service, so the adapter must be attached
		// before any of them run.
		this.soundAdapter.attach(this.soundService);
		
		// Positions run 0 to 5; MixerSeekBarListener turns sounds off when the bar is released at
		// 5.
		this.seekBar.setMax(5);
		
		this.seekBar.setOnSeekBarChangeListener(new MixerSeekBarListener(this));

		final Button focusButton = (Button)rootView.findViewById(R.id.focus);

		final Button relaxButton = (Button)rootView.findViewById(R.id.relax);

		final Button stopButton = (Button)rootView.findViewById(R.id.stop);

		focusButton.setOnClickListener(v -> onFocusClicked(v));
		
		relaxButton.setOnClickListener(v -> onRelaxClicked(v));
		
		stopButton.setOnClickListener(v -> onStopClicked(v));

		rootView.findViewById(R.id.close).setOnClickListener(v -> MixerDialog.this.dismiss());

    	// Only one of the two panels is visible at a time: the mixer when a sound pack exists,
    	// otherwise the download panel.
    	if (this.soundService.hasSoundPack())
    	{
    		this.mixerLayout.setVisibility(View.VISIBLE);
    		
    		this.downloadLayout.setVisibility(View.GONE);
    	}
    	else 
    	{
    		this.mixerLayout.setVisibility(View.GONE);
    		
    		this.downloadLayout.setVisibility(View.VISIBLE);
    	}
    	
    	// If a download is already running when the dialog opens, the button shows cancel, so a
    	// tap stops the download.
    	if (this.soundService.isDownloading())
    	{
    		this.downloadButton.setText(R.string.cancel);
    	}
	}
	
	private void setSpinnerView()
	{
		this.expandableLayout.setSpinnerColor(ContextCompat.getColor(getContext(), R.color.fixed_white));
		this.expandableLayout.setSpinnerGravity(SpinnerGravity.START);
		
		// Tapping the header toggles between expanded and collapsed.
		this.expandableLayout.getParentLayout().setOnClickListener(v -> {
			if (expandableLayout.isExpanded())
			{
				expandableLayout.collapse();
			}else 
			{
				expandableLayout.expand();
			}
		});
	}
	
	/**
	 * Turning the switch off releases the players. Turning it on starts whichever mode radio is
	 * checked; with neither radio checked, nothing plays.
	 */
	public final void onSoundsSwitchChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		if (!isChecked)
        {
    		final MixerAdapter soundAdapter = this.soundAdapter;
    		
    		if (soundAdapter.service != null) soundAdapter.service.releasePlayers();
            
            soundAdapter.scheduleRefresh();
        }
        else
        {
        	if (this.relaxRadio.isChecked())
    		{
        		final MixerAdapter soundAdapter = this.soundAdapter;
    			
    			final AmbientSoundService service = soundAdapter.service;
    			
    			if (service != null)
    			{
    				service.playNextPreset();
    				
    				soundAdapter.scheduleRefresh();
    			}
    		}
    		
    		else if (this.focusRadio.isChecked())
    		{
    			final MixerAdapter soundAdapter = this.soundAdapter;
    			
    			final AmbientSoundService service = soundAdapter.service;
    			
    			if (service != null)
    			{
    				service.playNextMap();
               
    				soundAdapter.scheduleRefresh();
    			}
    		}
        }
	}
	
	/**
	 * Only the check event acts; an uncheck does nothing. If the switch was off, setChecked(true)
	 * fires onSoundsSwitchChanged, which calls playNextPreset a second time.
	 */
	public final void onRelaxRadioChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		if (isChecked)
		{
			final MixerAdapter soundAdapter = this.soundAdapter;
			
			final AmbientSoundService service = soundAdapter.service;
			
			if (service != null)
			{
				service.playNextPreset();
				
				soundAdapter.scheduleRefresh();
			}
			
			this.soundsSwitch.setChecked(true);
		}
	}
	
	/**
	 * Mirrors onRelaxRadioChanged, using playNextMap; if the switch was off, turning it on calls
	 * playNextMap again.
	 */
	public final void onFocusRadioChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		if (isChecked)
		{
			final MixerAdapter soundAdapter = this.soundAdapter;
			
			final AmbientSoundService service = soundAdapter.service;
			
			if (service != null)
			{
				service.playNextMap();
				
				soundAdapter.scheduleRefresh();
			}
			
			this.soundsSwitch.setChecked(true);
		}
	}
	
	/**
	 * Does not change the switch or the radios; it only advances playback.
	 */
	public final void onFocusClicked(final View clickView)
	{
		final MixerAdapter soundAdapter = this.soundAdapter;
		
		final AmbientSoundService service = soundAdapter.service;
		
		if (service != null)
		{
			service.playNextMap();
			
			soundAdapter.scheduleRefresh();
		}
	}
	
	public final void onRelaxClicked(final View clickView)
	{
		final MixerAdapter soundAdapter = this.soundAdapter;
		
		final AmbientSoundService service = soundAdapter.service;
		
		if (service != null)
		{
			service.playNextPreset();
			
			soundAdapter.scheduleRefresh();
		}
	}
	
	/**
	 * Releases the players without turning off the sounds switch.
	 */
	public final void onStopClicked(final View clickView)
	{
		final MixerAdapter soundAdapter = this.soundAdapter;
		
		soundAdapter.service.releasePlayers();
		
		soundAdapter.scheduleRefresh();
	}

	/**
	 * On down load button clicked.
	 */
	private void onDownLoadButtonClicked()
	{
		// The button toggles: during a download it stops the download, restores the download label
		// and resets progress to 0; otherwise it starts a download and relabels the button as
		// cancel.
		if (this.soundService.isDownloading())
		{
			AmbientSoundService.stopDownload();
			
			this.downloadButton.setText(R.string.download);
			
			this.progressBar.setProgress(0);
			
			this.progressBar.setVisibility(View.VISIBLE);
			
			return;
		}

		this.soundService.startDownload();

		this.downloadButton.setText(R.string.cancel);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final SoundsReadyEvent event)
	{		
		// Events can arrive after the fragment is detached; view updates are skipped then.
		if (!isAdded())
		{
			return;
		}				

		// Attaches the service again so the adapter shows the sounds from the newly ready pack,
		// then swaps in the mixer panel.
		this.soundAdapter.attach(this.soundService);

		this.downloadLayout.setVisibility(View.GONE);
		
		this.mixerLayout.setVisibility(View.VISIBLE);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final DownloadStateEvent event)
	{				
		if (!isAdded())
		{
			return;
		}

		// The bar is indeterminate and the button disabled while the download state says it is
		// downloading; the other state resets and hides the bar.
		this.progressBar.setIndeterminate(event.downloading);

		if (event.downloading)
		{
			this.downloadButton.setEnabled(false);
			
			this.downloadButton.setText(R.string.please_wait2);
		} 
		else 
		{
			this.downloadButton.setEnabled(true);
			
			this.downloadButton.setText(R.string.download);
			
			this.progressBar.setProgress(0);

			this.progressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final DownloadProgressEvent2 event)
	{
		if (!isAdded())
		{
			return;
		}

		// A progress event makes the bar visible and determinate even if an earlier state event
		// hid it.
		this.progressBar.setVisibility(View.VISIBLE);

		this.progressBar.setIndeterminate(false);

		this.progressBar.setProgress(event.progress);
	}
	
	@Override
	public final void onStart()
	{
		super.onStart();
		
		// Registration here pairs with unregistering in onStop, so events are delivered only while
		// the dialog is started.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public final void onStop()
	{
		super.onStop();
		
		EventBus.getDefault().unregister(this);
	}
}
