/*
 * Fills the reading statistics screen from the reading stats cached in LoginSharedPreferences and
 * from the user's book list. setValues redraws every section on creation and on swipe refresh.
 * Each section reads the stats itself and returns early when they are missing. Weekly goal
 * progress is the sum of chart_value_minutes compared with the stored reading goal, and it drives
 * both the pie chart and the achieved or in-progress panel, with confetti when the goal is met.
 * The goal dialog redraws only those two goal-dependent parts. Two bar charts show per-label pages
 * and minutes, each with its total and daily average.
 */
package co.ixtara.app.fragments.stats;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ixtara.app.R;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.dialogs.SetReadingGoalDialog;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.UserBooksUtil;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.models.BarModel;

public class StatisticsFragment extends Fragment {

    /**
     * Selects which array setUpBarChart reads: chart_value_pages or chart_value_minutes.
     */
    private static final int TYPE_PAGES = 0;
    private static final int TYPE_MINUTES = 1;

    private SwipeRefreshLayout mSwipeRefresh;
    private PieChart mPieChart;
    private BarChart mPagesBarChart, mMinutesBarChart;
    private TextView mRemaining, mAchieved, mGoal, mBooksInProgress, mBooksFinished, mNOPages, mNOMinutes, mPagesSum, mPagesAvg, mMinutesSum, mMinutesAvg, mDaysValue, mHoursValue, mMinutesValue, mAchievedGoal;
    private View mGoalAchieved, mGoalInProgress;

    private KonfettiView konfettiView;


    public StatisticsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);

        if (getActivity() != null)
            getActivity().setTitle("");

        mSwipeRefresh = view.findViewById(R.id.swipeRefresh);
        mPieChart = view.findViewById(R.id.pie_chart);
        mPagesBarChart = view.findViewById(R.id.pages_barchart);
        mMinutesBarChart = view.findViewById(R.id.minutes_barchart);
        mRemaining = view.findViewById(R.id.remaining);
        mAchieved = view.findViewById(R.id.achieved);
        mGoal = view.findViewById(R.id.target);
        mBooksInProgress = view.findViewById(R.id.books_in_progress);
        mBooksFinished = view.findViewById(R.id.books_finished);
        mNOPages = view.findViewById(R.id.nopages);
        mNOMinutes = view.findViewById(R.id.nominutes);
        mPagesSum = view.findViewById(R.id.pages_sum);
        mPagesAvg = view.findViewById(R.id.pages_avg);
        mMinutesSum = view.findViewById(R.id.minutes_sum);
        mMinutesAvg = view.findViewById(R.id.minutes_avg);
        mDaysValue = view.findViewById(R.id.days_value);
        mHoursValue = view.findViewById(R.id.hours_value);
        mMinutesValue = view.findViewById(R.id.minutes_value);
        mGoalAchieved = view.findViewById(R.id.goal_achieved);
        mGoalInProgress = view.findViewById(R.id.in_progress);
        mAchievedGoal = view.findViewById(R.id.achieved_goal);
        konfettiView = view.findViewById(R.id.konfettiView);

        view.findViewById(R.id.edit)
                .setOnClickListener(clicked -> {
                    SetReadingGoalDialog setReadingGoalDialog = new SetReadingGoalDialog();
                    setReadingGoalDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    // Only the pie chart and target panel depend on the goal, so only they are
                    // redrawn after the goal changes.
                    setReadingGoalDialog.setOnUpdateListener(() -> {
                        setupPieChart();
                        setTarget();
                    });
                    setReadingGoalDialog.show(getActivity().getSupportFragmentManager(), "goal-dialog");
                });

        mSwipeRefresh.setOnRefreshListener(this::setValues);

        setValues();

        return view;
    }

    public void explode() {
        // Emit up to 100 particles within 100 ms
        EmitterConfig emitter = new Emitter(100, TimeUnit.MILLISECONDS)
                .max(100);

        // Spreads the burst in all directions from a point horizontally centred and 30% down the
        // view, mixing squares and circles.
        PartyFactory party = new PartyFactory(emitter)
                .spread(360)
                .shapes(Arrays.asList(Shape.Square.INSTANCE, Shape.Circle.INSTANCE))
                .colors(Arrays.asList(0xfce18a, 0xff979a, 0xd70036, 0xb48def))
                .setSpeedBetween(0f, 30f)
                .position(new Position.Relative(0.5, 0.3));

        konfettiView.start(party.build());

    }

    private void setValues() {
        setupPieChart();
        setTarget();
        setNumberOfBooks();
        setSummary();
        setUpBarChart(mPagesBarChart, TYPE_PAGES, mPagesSum, mPagesAvg);
        setUpBarChart(mMinutesBarChart, TYPE_MINUTES, mMinutesSum, mMinutesAvg);

        // Hides the refresh spinner after a fixed second rather than on completion; the book
        // counts load asynchronously and may finish later.
        new Handler().postDelayed(() -> mSwipeRefresh.setRefreshing(false), 1000);
    }

    private void setSummary() {

        ResultReadingStats result = LoginSharedPreferences.getInstance(getActivity()).getReadingStats();
        if (result == null)
            return;

        // Zero-pads each part to two digits, so 5 days shows as "05".
        mDaysValue.setText(String.format(Locale.getDefault(), "%02d", result.days));
        mHoursValue.setText(String.format(Locale.getDefault(), "%02d", result.hours));
        mMinutesValue.setText(String.format(Locale.getDefault(), "%02d", result.minutes));

        int pages = result.pages_read;
        int minutes = result.total_in_minutes;

        // Counts the totals up from 0 over 3 seconds; both animators start together.
        ValueAnimator animator1 = ValueAnimator.ofInt(0, pages);
        animator1.setDuration(3000);
        animator1.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            mNOPages.setText(String.valueOf(animatedValue));
        });

        ValueAnimator animator2 = ValueAnimator.ofInt(0, minutes);
        animator2.setDuration(3000);
        animator2.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            mNOMinutes.setText(String.valueOf(animatedValue));
        });
        animator1.start();
        animator2.start();

    }

    private void setNumberOfBooks() {

        // The book list is loaded through TaskRunner's first callback and counted in the second; a
        // null list leaves both counters unchanged.
        new TaskRunner().executeAsync(
                () -> UserBooksUtil.getBooksAndUpdateDb(getContext(), false),
                (data) -> {

                    if (data == null)
                        return;


                    int numberInProgress = 0, numberFinished = 0;

                    for (int i = 0; i < data.size(); i++) {
                        Book book = data.get(i);
                        int position = book.getPosition(), length = book.getLength();
                        // A book counts as in progress once its position is past 0, and as
                        // finished also when the position equals the length, so finished books are
                        // counted in both. Positions 0, 5 of 10 and 10 of 10 give 2 in progress
                        // and 1 finished.
                        if (position > 0) {
                            numberInProgress++;
                            if (position == length)
                                numberFinished++;
                        }
                    }

                    ValueAnimator animator1 = ValueAnimator.ofInt(0, numberInProgress);
                    animator1.setDuration(1000);
                    animator1.addUpdateListener(animation -> {
                        int animatedValue = (int) animation.getAnimatedValue();
                        mBooksInProgress.setText(String.valueOf(animatedValue));
                    });

                    ValueAnimator animator2 = ValueAnimator.ofInt(0, numberFinished);
                    animator2.setDuration(1000);
                    animator2.addUpdateListener(animation -> {
                        int animatedValue = (int) animation.getAnimatedValue();
                        mBooksFinished.setText(String.valueOf(animatedValue));
                    });
                    animator1.start();
                    animator2.start();

                }
        );

    }

    private void setTarget() {

        ResultReadingStats result = LoginSharedPreferences.getInstance(getActivity()).getReadingStats();
        if (result == null || result.chart_value_minutes == null)
            return;

        // Achieved minutes are the sum of every chart_value_minutes entry, compared with the
        // stored goal in minutes; with a goal of 0 any sum counts as achieved.
        int achieved = 0;
        for (int i = result.chart_value_minutes.length - 1; i >= 0; i--) {
            achieved += result.chart_value_minutes[i];
        }
        int goal = LoginSharedPreferences.getInstance(getContext()).getReadingGoal();

        if (achieved >= goal) {

            mGoalAchieved.setVisibility(View.VISIBLE);
            mGoalInProgress.setVisibility(View.GONE);
            mAchievedGoal.setText(format(goal));
            // The achieved panel shows the goal in words, and confetti fires on every call that
            // finds the goal met, including refreshes and goal edits.
            mAchievedGoal.append("أسبوعياً");

            explode();

        } else {

            mGoalAchieved.setVisibility(View.GONE);
            mGoalInProgress.setVisibility(View.VISIBLE);

            // Remaining and achieved use the HH : MM form, so a 300 goal with 180 achieved shows
            // "02 : 00" remaining and "03 : 00" achieved.
            int remaining = goal - achieved;

            mRemaining.setText(formatNumbers(remaining));
            mAchieved.setText(formatNumbers(achieved));

            mGoal.setText("الهدف : ");
            mGoal.append(format(goal));
            mGoal.append("أسبوعياً");
        }

    }

    /**
     * @param minutes minutes to format
     * @return hours and minutes written out in Arabic words
     */
    private String format(int minutes) {

        int hours = minutes / 60;
        String hoursTxt = getHoursStr(hours);

        int min = minutes % 60;
        String minTxt = getMinutesStr(min);

        String text;
        // 45 minutes gives only the minutes text, 120 gives only the hours text, and 90 joins 1
        // hour and 30 minutes with the connector between them.
        if (hours == 0)
            text = minTxt;
        else if (min == 0)
            text = hoursTxt;
        else
            text = hoursTxt + " و " + minTxt;

        return text;

    }

    private static String getMinutesStr(int min) {
        String text;
        // The wording depends on the count: 1 and 2 get their own forms without a number, counts
        // above 10 use the singular form after the number, and 0 and 3 to 10 use the plural form
        // after the number.
        if (min == 1)
            text = " دقيقة ";
        else if (min == 2)
            text = " دقيقتين ";
        else if (min > 10)
            text = min + " دقيقة ";
        else
            text = min + " دقائق ";
        return text;
    }

    private static String getHoursStr(int hours) {
        String text;
        // Uses the same count rules as getMinutesStr, applied to the hour words.
        if (hours == 1)
            text = " ساعة ";
        else if (hours == 2)
            text = " ساعتين ";
        else if (hours > 10)
            text = hours + " ساعة ";
        else
            text = hours + " ساعات ";
        return text;
    }

    /**
     * @param minutes minutes to format
     * @return "HH : MM"
     */
    private String formatNumbers(int minutes) {
        int hours = minutes / 60;
        int min = minutes % 60;
        // 125 minutes gives "02 : 05"; hours are not capped, so 6000 minutes gives "100 : 00".
        return String.format(Locale.getDefault(), "%02d", hours) + " : " + String.format(Locale.getDefault(), "%02d", min);
    }

    private void setUpBarChart(BarChart chart, int type, TextView total, TextView avg) {

        ResultReadingStats result = LoginSharedPreferences.getInstance(getActivity()).getReadingStats();
        if (result == null || result.chart_value_labels == null || result.chart_value_pages == null || result.chart_value_minutes == null)
            return;

        // Clears old bars so a refresh does not add them twice.
        chart.clearChart();

        int totalValues = 0;

        // Walks the labels from last to first, so the bars appear in reverse array order; the
        // value arrays are indexed by the label position.
        for (int i = result.chart_value_labels.length - 1; i >= 0; i--) {
            String label = result.chart_value_labels[i];
            int value;
            if (type == TYPE_PAGES)
                value = result.chart_value_pages[i];
            else
                value = result.chart_value_minutes[i];
            totalValues += value;
            chart.addBar(new BarModel(label, value, ResourcesCompat.getColor(getResources(), R.color.brand, null)));
        }

        total.setText(String.valueOf(totalValues));
        // The average always divides by 7, so a total of 35 shows as "5.00".
        avg.setText(String.format(Locale.getDefault(), "%.02f", (float) totalValues / 7));

        chart.startAnimation();
    }

    private void setupPieChart() {
        if (getContext() == null)
            return;

        mPieChart.getDescription().setEnabled(false);

        ResultReadingStats result = LoginSharedPreferences.getInstance(getActivity()).getReadingStats();
        if (result == null || result.chart_value_labels == null || result.chart_value_pages == null || result.chart_value_minutes == null)
            return;

        int achieved = 0;
        for (int i = result.chart_value_labels.length - 1; i >= 0; i--) {
            achieved += result.chart_value_minutes[i];
        }
        int goal = LoginSharedPreferences.getInstance(getContext()).getReadingGoal();
        // Integer percentage that is not capped, so 150 of 300 gives "%50" and 400 of 300 gives
        // "%133".
        int percentage = achieved * 100 / goal;

        mPieChart.setCenterText("%" + percentage);
        mPieChart.setCenterTextSize(40f);
        mPieChart.setCenterTextTypeface(getResources().getFont(R.font.regular));
        mPieChart.setHoleColor(getContext().getColor(R.color.white));
        mPieChart.setCenterTextColor(getContext().getColor(R.color.med_grey));
        mPieChart.setHoleRadius(80f);
        mPieChart.setTransparentCircleRadius(80f);
        mPieChart.getLegend().setEnabled(false);
        setData(achieved, goal);
    }

    private void setData(int achievedInMinutes, int weeklyGoalInMinutes) {

        List<PieEntry> entries = new ArrayList<>();

        // The filled slice is capped at 1 while the rest fills the ring: 150 of 300 gives 0.5 and
        // 0.5, and 400 of 300 gives 1 and 0.
        float achieved = Math.min(1f, (float) achievedInMinutes / weeklyGoalInMinutes);
        entries.add(new PieEntry(achieved));
        entries.add(new PieEntry(1 - achieved));

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ResourcesCompat.getColor(getResources(), R.color.brand, null));
        colors.add(ResourcesCompat.getColor(getResources(), R.color.light_grey, null));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        // A zero text size keeps slice values from showing, leaving the centre text as the only
        // number.
        data.setValueTextSize(0f);
        mPieChart.setData(data);

        // undo all highlights
        mPieChart.highlightValues(null);

        mPieChart.invalidate();

        mPieChart.animateX(800);

        mPieChart.setDrawRoundedSlices(true);

    }

}
