/*
 * Dialog offering eleven page-flip animation buttons. A tap reports the tapped button's index in
 * pageButtonIds to the listener, then closes the dialog.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

/**
 * The Class PageFlipDialog.
 */
public class PageFlipDialog extends DialogFragment implements View.OnClickListener
{
	/** The page button ids. */
	public final int[] pageButtonIds = new int[] {
			R.id.animation_0,
			R.id.animation_1,
			R.id.animation_2,
			R.id.animation_3,
			R.id.animation_4,
			R.id.animation_5,
			R.id.animation_6,
			R.id.animation_7,
			R.id.animation_8,
			R.id.animation_9,
			R.id.animation_10
	};
	
	/** The listener. */
	public PageFlipListener listener;
	
	/**
	 * Instantiates a new page flip dialog.
	 */
	public PageFlipDialog()
    {
        super();
    }

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		setRetainInstance(true);
		
		final View rootView = inflater.inflate(R.layout.fragment_page_flip_dialog, container, false);
		
		return rootView;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final View rootView = getView();
		
		// Returns without wiring any button if the view is missing.
		if (rootView == null)
		{
			return;
		}
		
		for (final int id: this.pageButtonIds)
		{
			rootView.findViewById(id).setOnClickListener(this);
		}
	}
	
	@Override
	public final void onClick(final View v)
	{
		// The index is the animation number: a tap on animation_3 reports 3. listener must be set
		// before any button is tapped.
		for (int i = 0; i < this.pageButtonIds.length; ++i)
		{
			if (this.pageButtonIds[i] == v.getId())
			{
				this.listener.onPageSelected(i);
				
				this.dismiss();
				
				break;
			}
		}
	}
}
