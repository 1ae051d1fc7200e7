/*
 * Shows a congratulation dialog with the user's stored reading goal as Arabic text and a confetti
 * burst. onCreateView wires the buttons, formats the goal through format, then calls explode,
 * which needs konfettiView already looked up. The set-goal button opens SetReadingGoalDialog
 * through the activity's fragment manager before closing this dialog.
 */
package co.ixtara.app.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.settings.LoginSharedPreferences;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.xml.KonfettiView;

public class GoalAchievedDialog extends DialogFragment {
  private KonfettiView konfettiView;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_goal_achieved_dialog, container, false);
    konfettiView = view.findViewById(R.id.konfettiView);
    view.findViewById(R.id.later).setOnClickListener(v -> dismiss());
    view.findViewById(R.id.set_goal).setOnClickListener(v -> {
      SetReadingGoalDialog setReadingGoalDialog = new SetReadingGoalDialog();
      setReadingGoalDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
      setReadingGoalDialog.show(getActivity().getSupportFragmentManager(), "goal-dialog");
      dismiss();
    });
    // The goal is a whole number of minutes; a fixed weekly suffix is appended after the formatted
    // text.
    int mins = LoginSharedPreferences.getInstance(getContext()).getReadingGoal();
    TextView am = view.findViewById(R.id.achieved_goal);
    String text = format(mins);
    am.setText(text);
    am.append("أسبوعياً");
    explode();
    return view;
  }

  public void explode() {
    EmitterConfig emitterConfig = new Emitter(100L, TimeUnit.MILLISECONDS).max(100);
    // Particles start 50% across and 30% down the view and spread over a full circle at speeds
    // from 0 to 30. The emitter runs for 100 ms and is capped at 100 particles.
    konfettiView.start(
            new PartyFactory(emitterConfig)
                    .spread(360)
                    .shapes(Arrays.asList(Shape.Square.INSTANCE, Shape.Circle.INSTANCE))
                    .colors(Arrays.asList(0xfce18a, 0xff979a, 0xd70036, 0xb48def))
                    .setSpeedBetween(0f, 30f)
                    .position(new Position.Relative(0.5, 0.3))
                    .build()
    );
  }


  /**
   * Splits the minutes into hours and a remainder and picks a word form for each. For 1 and 2 it
   * uses fixed words with no digit. Any other count gets the number plus one word when above 10
   * and another from 0 to 10. A zero part is dropped. For 135 minutes this gives hours 2 and
   * minutes 15: the two-hour word, then " و ", then "15" with a minute word.
   */
  private String format(int totalMinutes) {
    int hours = totalMinutes / 60;
    int minutes = totalMinutes % 60;
    String h = "";
    String m = "";

    switch (hours) {
      case 1:
        h = " ساعة ";
        break;
      case 2:
        h = " ساعتين ";
        break;
      default:
        h = hours > 10 ? hours + " ساعة " : hours + " ساعات ";
    }

    switch (minutes) {
      case 1:
        m = " دقيقة ";
        break;
      case 2:
        m = " دقيقتين ";
        break;
      default:
        m = minutes > 10 ? minutes + " دقيقة " : minutes + " دقائق ";
    }

    return hours == 0 ? m : minutes == 0 ? h : h + " و " + m;
  }
}
