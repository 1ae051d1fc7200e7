/*
 * Dialog showing pages and percentage radios with pages preselected. Both confirm and cancel only
 * dismiss it, and the choice is neither read nor stored.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

public class PagesOptionsDialog extends DialogFragment
{
	public PagesOptionsDialog()
    {
        super();
    }

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		setRetainInstance(true);
		
		final View rootView = inflater.inflate(R.layout.fragment_pages_options_dialog, container, false);
		
		final RadioButton rn = (RadioButton)rootView.findViewById(R.id.pages);
        
        final RadioButton en = (RadioButton)rootView.findViewById(R.id.percentage);
		
        // Both states are set on every view creation, so pages is always selected when the dialog
        // opens.
        rn.setChecked(true);
        
        en.setChecked(false);
        
        rootView.findViewById(R.id.confirm).setOnClickListener(v -> PagesOptionsDialog.this.dismiss());

        rootView.findViewById(R.id.cancel).setOnClickListener(v -> PagesOptionsDialog.this.dismiss());

		return rootView;
	}	
}
