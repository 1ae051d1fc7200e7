/*
 * Shows a date picker limited to a window that ends ten years before the current year, and hands
 * the chosen date back through OnDateSet. The caller can preset the shown date with setDate and
 * register a callback with setOnDateSet before showing it. OK copies the picker's year, month and
 * day into the stored Calendar and passes it on, and Cancel just closes.
 */
package co.ixtara.app.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    private DatePicker datePicker;

    public interface OnDateSet {
        void setDate(Calendar date);
    }

    private OnDateSet mOnDateSet;
    /**
     * Defaults to now; setDate replaces it with the caller's object, which OK then changes in
     * place.
     */
    private Calendar mCalendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation throws, the dialog closes with an error toast and returns no view, so
        // onViewCreated is not reached.
        try {
            return inflater.inflate(R.layout.fragment_dialog_datepicker, null);
        } catch ( Exception e ) {
            FirebaseCrashlytics.getInstance().log("unable to show datepicker");
            this.dismiss();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        datePicker = view.findViewById(R.id.date_picker);
        TextView cancelTv = view.findViewById(R.id.cancel);
        TextView okTv = view.findViewById(R.id.ok);

        //SET MAX/MIN DATE FOR DATEPICKER
        Calendar calendar = Calendar.getInstance();
        // The max date is January 1 of the year ten back, keeping the current time of day; in year
        // Y it becomes January 1 of Y-10.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 10);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        datePicker.setMaxDate(calendar.getTimeInMillis());

        //120 YEARS
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 120);
        datePicker.setMinDate(calendar.getTimeInMillis());
        //SET \END MAX/MIN DATE FOR DATEPICKER

        datePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));

        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCalendar.set(Calendar.YEAR, datePicker.getYear());
                mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                mCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                // Without a callback the choice is kept in mCalendar but not reported.
                if (mOnDateSet != null)
                    mOnDateSet.setDate(mCalendar);
                DatePickerDialog.this.dismiss();
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.this.dismiss();
            }
        });
    }

    public void setOnDateSet(OnDateSet onDateSet) {
        mOnDateSet = onDateSet;
    }

    public void setDate(Calendar calendar) {
        this.mCalendar = calendar;
    }

}
