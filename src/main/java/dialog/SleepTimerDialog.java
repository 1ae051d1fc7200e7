package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ixtara.reader.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.pdf.PlayerFragment;
import app.pdf.SleepTimerHolder;

/**
 * The Class SleepTimerDialog.
 */
public class SleepTimerDialog extends BottomSheetDialogFragment
{	
	/**
	 * Must be set before any option is clicked, because every handler reads holder.timer.
	 */
	public SleepTimerHolder holder;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{	
		final View rootView = inflater.inflate(R.layout.rr_audio_sleep_timer, container, false);
		
		// Each option passes a fixed code to PlayerFragment.applyTimerOption and then closes the
		// sheet. The codes run 0 to 5 in the order of these buttons.
		rootView.findViewById(R.id.close_timer).setOnClickListener(this::onCloseTimerClick);
        
        rootView.findViewById(R.id.eight_mins).setOnClickListener(this::onEightMinsClick);
        
        rootView.findViewById(R.id.fifteen_mins).setOnClickListener(this::onFifteenMinsClick);
        
        rootView.findViewById(R.id.thirty_mins).setOnClickListener(this::onThirtyMinsClick);
        
        rootView.findViewById(R.id.sixty_mins).setOnClickListener(this::onSixtyMinsClick);
        
        rootView.findViewById(R.id.end_of_chapter).setOnClickListener(this::onEndOfChapterClick);
		
		return rootView;
	}
	
	/**
	 * On close timer click.
	 *
	 * @param clickView the click view
	 */
	public final void onCloseTimerClick(final View clickView)
	{
		// Code 0 goes with the close-timer button; codes 1 to 4 go with the 8, 15, 30 and 60
		// minute buttons.
		PlayerFragment.applyTimerOption(this.holder.timer, 0);
		
		SleepTimerDialog.this.dismiss();
	}
	
	/**
	 * On eight mins click.
	 *
	 * @param clickView the click view
	 */
	public final void onEightMinsClick(final View clickView)
	{
		PlayerFragment.applyTimerOption(this.holder.timer, 1);
		
		SleepTimerDialog.this.dismiss();
	}
	
	/**
	 * On fifteen mins click.
	 *
	 * @param clickView the click view
	 */
	public final void onFifteenMinsClick(final View clickView)
	{
		PlayerFragment.applyTimerOption(this.holder.timer, 2);
		
		SleepTimerDialog.this.dismiss();
	}
	
	/**
	 * On thirty mins click.
	 *
	 * @param clickView the click view
	 */
	public final void onThirtyMinsClick(final View clickView)
	{
		PlayerFragment.applyTimerOption(this.holder.timer, 3);
		
		SleepTimerDialog.this.dismiss();
	}
	
	/**
	 * On sixty mins click.
	 *
	 * @param clickView the click view
	 */
	public final void onSixtyMinsClick(final View clickView)
	{
		PlayerFragment.applyTimerOption(this.holder.timer, 4);
		
		SleepTimerDialog.this.dismiss();
	}

	/**
	 * On end of chapter click.
	 *
	 * @param clickView the click view
	 */
	public final void onEndOfChapterClick(final View clickView)
	{
		// Code 5 goes with the end-of-chapter button, the only option here that is not a fixed
		// length of time.
		PlayerFragment.applyTimerOption(this.holder.timer, 5);
		
		SleepTimerDialog.this.dismiss();
	}
}
