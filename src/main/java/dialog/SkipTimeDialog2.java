/*
 * Dialog for choosing the audio skip interval. It reads the current value in milliseconds from
 * ReaderSettings and checks the matching radio. On confirm it writes the chosen value both to the
 * shared settings object and to its preferences under "audioSkipTime", then closes.
 */
package dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

import reading.ReaderSettings;

/**
 * The Class SkipTimeDialog2.
 */
public class SkipTimeDialog2 extends DialogFragment
{
	/** The skip time. */
	public int skipTime;
	
	/** The sec10Radio. */
	public RadioButton sec10Radio;
	
	/** The sec15Radio. */
	public RadioButton sec15Radio;
	
	/** The sec30Radio. */
	public RadioButton sec30Radio;
	
	/** The sec60Radio. */
	public RadioButton sec60Radio;
	
	/** The sec90Radio. */
	public RadioButton sec90Radio;

	/** Instantiates a new skip time dialog2. */
	public SkipTimeDialog2()
    {
        super();
    }

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		setRetainInstance(true);
		
		final View rootView = inflater.inflate(R.layout.fragment_skip_time_dialog, container, false);

		final Context context = getContext();
		
		final ReaderSettings settings = ReaderSettings.getInstance(context);

		// Read once when the view is created; later changes to the settings are not shown until
		// the view is built again.
		this.skipTime = settings.skipTime;

		this.sec10Radio = (RadioButton)rootView.findViewById(R.id.sec_10);

        this.sec15Radio = (RadioButton)rootView.findViewById(R.id.sec_15);
		
        this.sec30Radio = (RadioButton)rootView.findViewById(R.id.sec_30);
        
        this.sec60Radio = (RadioButton)rootView.findViewById(R.id.sec_60);
        
        this.sec90Radio = (RadioButton)rootView.findViewById(R.id.sec_90);
        
        // Values are milliseconds, so 10000 is 10 seconds; a stored value outside these five cases
        // leaves no radio checked.
        switch (this.skipTime)
        {
            case 10000:
        
            	this.sec10Radio.setChecked(true);
        
        		break;
        
            case 15000:
            
	        	this.sec15Radio.setChecked(true);
            
	    		break;
	    		
            case 30000:
            
	        	this.sec30Radio.setChecked(true);
            
	    		break;
	    		
            case 60000:
            
	        	this.sec60Radio.setChecked(true);
            
	    		break;
        
            case 90000:
            
            	this.sec90Radio.setChecked(true);
            
            	break;
        }
        
        rootView.findViewById(R.id.confirm).setOnClickListener(this::saveSkipTime);
        
		return rootView;
	}
	
	/**
	 * Save skip time.
	 *
	 * @param clickView the click view
	 */
	public final void saveSkipTime(final View clickView)
	{
		// Falls back to 10000 when no radio is checked. For example, a stored 20000 shows no
		// selection, and confirming without a choice saves 10000.
		int selectedSkipTime = 10000;
		
		if (this.sec10Radio.isChecked())
		{
			selectedSkipTime = 10000;
		}else if(this.sec15Radio.isChecked())
		{
			selectedSkipTime = 15000;
		}else if(this.sec30Radio.isChecked())
		{
			selectedSkipTime = 30000;
		}else if(this.sec60Radio.isChecked())
		{
			selectedSkipTime = 60000;
		}else if(this.sec90Radio.isChecked())
		{
			selectedSkipTime = 90000;
		}
		
		final ReaderSettings settings = ReaderSettings.getInstance(getContext());
		
		// The in-memory field is updated along with the preference, so code holding the shared
		// settings instance sees the new value without reloading.
		settings.skipTime = selectedSkipTime;

		// commit writes the preference synchronously, before the dialog is dismissed.
		settings.prefs.edit().putInt("audioSkipTime", selectedSkipTime).commit();

		SkipTimeDialog2.this.dismiss();
	}
}
