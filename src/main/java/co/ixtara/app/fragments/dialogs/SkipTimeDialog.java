/*
 * Lets the user choose a skip interval from five radio options (10, 15, 30, 60 and 90 seconds) and
 * stores the choice through SettingsManager in milliseconds. When the view is created, the option
 * matching the stored value is checked; a stored value outside these five leaves every option
 * unchecked. Confirm saves the checked option and dismisses the dialog.
 */
package co.ixtara.app.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.settings.SettingsManager;

public class SkipTimeDialog extends DialogFragment  implements View.OnClickListener {
    private RadioButton sec10;
    private RadioButton sec15;
    private RadioButton sec30;
    private RadioButton sec60;
    private RadioButton sec90;

    public SkipTimeDialog() {
        // Required empty public constructor
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        View view = getView();

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);
        View view =  inflater.inflate(R.layout.fragment_skip_time_dialog, container, false);

        final SettingsManager settings = SettingsManager.getInstance(getContext());


        sec10 = view.findViewById(R.id.sec_10);
        sec15 = view.findViewById(R.id.sec_15);
        sec30 = view.findViewById(R.id.sec_30);
        sec60 = view.findViewById(R.id.sec_60);
        sec90 = view.findViewById(R.id.sec_90);

        // The value is in milliseconds, so 15000 checks the 15-second option.
        int currentSkip = settings.getSkipTime();

        switch (currentSkip){
            case 10000:
                sec10.setChecked(true);
                break;
            case 15000:
                sec15.setChecked(true);
                break;
            case 30000:
                sec30.setChecked(true);
                break;
            case 60000:
                sec60.setChecked(true);
                break;
            case 90000:
                sec90.setChecked(true);
                break;
        }


        View confirm= view.findViewById(R.id.confirm);
        confirm.setOnClickListener(view1 -> {
            int skip = getSkipTime();
            settings.setSkipTime(skip);
            dismiss();
        });
        return view;
    }

    /**
     * Checks the options in order from 10 to 90 seconds and returns the first one that is checked.
     * With nothing checked it falls back to 10000, so confirming always stores one of the five
     * values.
     */
    private int getSkipTime() {
        if (sec10.isChecked())
            return 10000;

        if (sec15.isChecked())
            return 15000;

        if (sec30.isChecked())
            return 30000;

        if (sec60.isChecked())
            return 60000;

        if (sec90.isChecked())
            return 90000;
        return 10000;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }


    @Override
    public void onClick(View v) {



    }



}
