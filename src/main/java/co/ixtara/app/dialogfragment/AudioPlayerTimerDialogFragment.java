/*
 * Presents sleep-timer choices in a bottom sheet and reports the picked one to a single
 * TimerDialogEvents receiver. Each of the six buttons calls the receiver and then dismisses. The
 * close button goes through onClose, and the other five go through onSetInterval with an option
 * code. The receiver must be set before the sheet is shown, because every click uses it.
 */
package co.ixtara.app.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ixtara.app.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class AudioPlayerTimerDialogFragment extends BottomSheetDialogFragment {
    /**
     * Option codes are indexes, not minutes: tapping thirty minutes passes 3, not 30. Code 0 is
     * not passed by any button here, because closing goes through onClose instead.
     */
    public static final int TIMER_OPTION_CLOSE_TIMER = 0, TIMER_OPTION_EIGHT_MINUTES = 1
            , TIMER_OPTION_FIFTEEN_MINUTES = 2, TIMER_OPTION_THIRTY_MINUTES = 3
            , TIMER_OPTION_SIXTY_MINUTES = 4, TIMER_OPTION_END_OF_CHAPTER = 5;

    /**
     * This field is package-private, so code in the same package can also assign it directly
     * without the setter.
     */
    TimerDialogEvents timerDialogEvents;

    public void setTimerDialogEvents(TimerDialogEvents timerDialogEvents) {
        this.timerDialogEvents = timerDialogEvents;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_sleep_timer, container, false);
        view.findViewById(R.id.close_timer)
                .setOnClickListener(v -> {
                    timerDialogEvents.onClose();
                    dismiss();
                });

        view.findViewById(R.id.eight_mins)
                .setOnClickListener(v -> {
                    timerDialogEvents.onSetInterval(TIMER_OPTION_EIGHT_MINUTES);
                    dismiss();
                });

        view.findViewById(R.id.fifteen_mins)
                .setOnClickListener(v -> {
                    timerDialogEvents.onSetInterval(TIMER_OPTION_FIFTEEN_MINUTES);
                    dismiss();
                });

        view.findViewById(R.id.thirty_mins)
                .setOnClickListener(v -> {
                    timerDialogEvents.onSetInterval(TIMER_OPTION_THIRTY_MINUTES);
                    dismiss();
                });

        view.findViewById(R.id.sixty_mins)
                .setOnClickListener(v -> {
                    timerDialogEvents.onSetInterval(TIMER_OPTION_SIXTY_MINUTES);
                    dismiss();
                });

        view.findViewById(R.id.end_of_chapter)
                .setOnClickListener(v -> {
                    timerDialogEvents.onSetInterval(TIMER_OPTION_END_OF_CHAPTER);
                    dismiss();
                });

        return view;
    }

    /**
     * Overriding getTheme applies the app's bottom-sheet style to the dialog this fragment builds.
     */
    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }

    public interface TimerDialogEvents {
        void onClose();
        void onSetInterval(int timerOption);
    }

}
