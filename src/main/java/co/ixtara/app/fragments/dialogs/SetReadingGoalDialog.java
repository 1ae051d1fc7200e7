/*
 * Bottom sheet where the user picks a reading goal in whole hours from 0 to 99, either with a
 * number picker or with three preset circles for 4, 7 and 14 hours. mHours is the shared state.
 * Each input path updates it and then refreshes the preset highlight, the goal text, the unit
 * label and the confirm button. The confirm button is disabled for 0 hours or when the minutes in
 * the stored reading stats already reach the goal. Confirming saves the goal in minutes, calls the
 * update listener and dismisses the sheet.
 */
package co.ixtara.app.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Locale;

public class SetReadingGoalDialog extends BottomSheetDialogFragment {

    private NumberPicker hourPicker;

    private TextView mGoalTv;
    private LinearLayout mTopInterval;
    private LinearLayout mMedInterval;
    private LinearLayout mLowInterval;
    private int mHours;
    private View mButton;
    private TextView mErrorMessage;
    private TextView mHoursUnit;

    /**
     * By default this only dismisses the sheet; setOnUpdateListener replaces it.
     */
    private UpdateListener onUpdateListener = () -> dismiss();

    public void setOnUpdateListener(UpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.dialog_set_reading_goal, container, false);
        hourPicker = inflate.findViewById(R.id.hourPicker);
        mTopInterval = inflate.findViewById(R.id.top);
        mMedInterval = inflate.findViewById(R.id.mid);
        mLowInterval = inflate.findViewById(R.id.low);
        mGoalTv = inflate.findViewById(R.id.target);
        mButton = inflate.findViewById(R.id.confirm);
        mErrorMessage = inflate.findViewById(R.id.error_message);
        mHoursUnit = inflate.findViewById(R.id.hours_unit);
        // The range is 0 to 99 hours. The formatter pads values to two digits, so 5 shows as 05.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(99);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });
        // Runs only after every view has been found, because it touches the picker, the circles,
        // the goal text and the button.
        defaultGoal();
        mMedInterval.setOnClickListener(v -> selectMid());
        mTopInterval.setOnClickListener(v -> selectTop());
        mLowInterval.setOnClickListener(v -> selectLow());
        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            mHours = newVal;
            setSelectedOption();
            checkButton();
            setHoursUnit();
        });
        mButton.setOnClickListener(v -> confirmGoal());

        return inflate;
    }

    /**
     * Chooses the unit label by count. It uses the hour_unit resource for 1 and for counts above
     * 10, one fixed literal for 2, and another literal for 0 and for 3 through 10.
     */
    private void setHoursUnit() {
        String unit;
        if (mHours == 1)
            unit = getString(R.string.hour_unit);
        else if (mHours == 2)
            unit = " ساعتين ";
        else if (mHours > 10)
            unit = getString(R.string.hour_unit);
        else
            unit = " ساعات ";

        mHoursUnit.setText(unit);
    }

    /**
     * Disables confirm when the goal is 0 or the minutes already read reach it. Example: 300
     * minutes read; 4 h (240) is disabled with a message, 7 h (420) is enabled. Without stats a
     * non-zero goal enables the button.
     */
    private void checkButton() {
        if (mHours == 0) {
            disableButton();
            mErrorMessage.setVisibility(View.INVISIBLE);
            return;
        }
        ResultReadingStats stats = LoginSharedPreferences.getInstance(getActivity()).getReadingStats();
        int target = convertToMinutes();
        if (stats != null && stats.chart_value_minutes != null) {
            int sum = 0;
            // Adds up every entry. For example, entries 30, 45 and 45 give 120, so a 2-hour goal
            // (120 minutes) is disabled because sum >= target.
            for (int i = stats.chart_value_minutes.length - 1; i >= 0; i--) {
                sum += stats.chart_value_minutes[i];
            }
            if (sum >= target) {
                disableButton();
                setErrorMessage(sum);
                mErrorMessage.setVisibility(View.VISIBLE);
            } else {
                enableButton();
                mErrorMessage.setVisibility(View.INVISIBLE);
            }
        } else {
            enableButton();
        }
    }

    private void enableButton() {
        mButton.setEnabled(true);
    }

    private void disableButton() {
        mButton.setEnabled(false);
    }

    private void setErrorMessage(int sum) {
        mErrorMessage.setText("لقد حققت بالفعل");
        mErrorMessage.append(format(sum));
        mErrorMessage.append("، اجعل هدفك أعلى");
    }

    private void defaultGoal() {
        // The stored goal is in minutes and the integer division drops any leftover, so 450
        // minutes becomes 7 hours and highlights the middle preset.
        mHours = LoginSharedPreferences.getInstance(getContext()).getReadingGoal() / 60;
        hourPicker.setValue(mHours);
        setSelectedOption();
        checkButton();
        setHoursUnit();
    }

    private void setSelectedOption() {
        // Only exact values of 14, 7 or 4 highlight a preset. For example, 8 greys all three
        // circles.
        switch (mHours) {
            case 14:
                selectTop();
                break;
            case 7:
                selectMid();
                break;
            case 4:
                selectLow();
                break;
            default:
                selectNone();
                break;
        }
        setGoalText();
    }

    private void confirmGoal() {
        LoginSharedPreferences.getInstance(getContext()).setReadingGoal(convertToMinutes());
        // The goal is saved before the listener runs, so the listener can already read the new
        // value.
        onUpdateListener.onUpdate();
        dismiss();
    }

    private int convertToMinutes() {
        return mHours * 60;
    }

    private void setGoalText() {
        // Builds the label, then the formatted minutes, then a suffix. For a 0-hour goal the whole
        // text is cleared afterwards.
        mGoalTv.setText("الهدف :");
        mGoalTv.append(format(convertToMinutes()));
        mGoalTv.append(" ");
        mGoalTv.append("أسبوعياً");
        if (mHours == 0)
            mGoalTv.setText("");
    }

    /**
     * Splits minutes into hours and a remainder. 90 gives the hour text and the minute text joined
     * by a literal, 120 gives hours only, and 45 gives minutes only. The goals here are whole
     * hours, but setErrorMessage passes any stats sum.
     */
    private String format(int minutes) {
        int hours = minutes / 60;
        int sugMinutes = minutes % 60;
        if (hours == 0)
            return getMinutesStr(sugMinutes);
        if (sugMinutes == 0)
            return getHoursStr(hours);
        return getHoursStr(hours) + " و " + getMinutesStr(sugMinutes);
    }

    /**
     * Uses the same count rules as getHoursStr. For 1 and 2 it returns a fixed word without the
     * number. Above 10 it returns the number with one form, and for 0 and 3 to 10 the number with
     * another form.
     */
    private static String getMinutesStr(int sugMinutes) {
        String minutes;
        if (sugMinutes == 1)
            minutes = " دقيقة ";
        else if (sugMinutes == 2)
            minutes = " دقيقتين ";
        else if (sugMinutes > 10)
            minutes = sugMinutes + " دقيقة ";
        else
            minutes = sugMinutes + " دقائق ";
        return minutes;
    }

    private static String getHoursStr(int hours) {
        String hoursStr;
        if (hours == 1)
            hoursStr = " ساعة ";
        else if (hours == 2)
            hoursStr = " ساعتين ";
        else if (hours > 10)
            hoursStr = hours + " ساعة ";
        else
            hoursStr = hours + " ساعات ";
        return hoursStr;
    }

    /**
     * Each preset highlights its own circle and greys the other two. It then moves both the picker
     * and mHours to its value and refreshes the goal text, the button and the unit label.
     */
    private void selectMid() {
        mMedInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.brand_border_circle, null));
        mLowInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        mTopInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        hourPicker.setValue(7);
        mHours = 7;
        setGoalText();
        checkButton();
        setHoursUnit();
    }

    private void selectTop() {
        mMedInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        mLowInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        mTopInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.brand_border_circle, null));
        hourPicker.setValue(14);
        mHours = 14;
        setGoalText();
        checkButton();
        setHoursUnit();
    }

    private void selectLow() {
        mMedInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        mLowInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.brand_border_circle, null));
        mTopInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        hourPicker.setValue(4);
        mHours = 4;
        setGoalText();
        checkButton();
        setHoursUnit();
    }

    /**
     * Only greys the circles. The picker and mHours keep the value the user chose, and the caller
     * setSelectedOption sets the goal text afterwards.
     */
    private void selectNone() {
        mMedInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        mLowInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        mTopInterval.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.light_grey_circle, null));
        checkButton();
        setHoursUnit();
    }

    public interface UpdateListener {
        void onUpdate();
    }

}
