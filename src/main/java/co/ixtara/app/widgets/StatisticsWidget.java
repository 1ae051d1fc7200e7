/*
 * Shows reading statistics stored in LoginSharedPreferences as a pie chart of minutes read against
 * the reading goal and a bar chart of minutes per label, or an empty-state image and text when no
 * minutes are recorded. initialize inflates the layout, looks up the child views, then builds the
 * pie chart before the bar chart; the pie step also decides which views are visible. Tapping
 * either chart opens the statistics screen, and refreshStats repeats both build steps to pick up
 * newer stored stats.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import co.ixtara.app.InnerActivity;
import co.ixtara.app.R;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.List;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.models.BarModel;

public class StatisticsWidget extends FrameLayout {
    private Context mContext;
    private View mEmptyText;
    private ImageView mEmptyIv;
    private TextView mStatsDetails;
    private PieChart mPieChart;
    private BarChart mBarChart;

    public StatisticsWidget(Context context) {
        super(context);
        initialize(context, null);
    }

    public StatisticsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public StatisticsWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public StatisticsWidget(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.statistics_widget, this, true);
        mEmptyText = findViewById(R.id.empty_stats_text);
        mEmptyIv = findViewById(R.id.empty_iv);
        mStatsDetails = findViewById(R.id.stats_details);

        mPieChart = findViewById(R.id.pie_chart);
        mBarChart = findViewById(R.id.barchart);
        setupPieChart();
        setUpBarChart();

        mPieChart.setOnClickListener((l) -> {
            mContext.startActivity(InnerActivity.getStatisticsIntent(getContext()));
        });
        mBarChart.setOnClickListener((l) -> {
            mContext.startActivity(InnerActivity.getStatisticsIntent(getContext()));
        });
    }

    private void setUpBarChart() {
        ResultReadingStats readingStats = LoginSharedPreferences.getInstance(mContext).getReadingStats();
        // The bar chart is rebuilt only when both arrays exist; otherwise its previous bars stay
        // as they are.
        if (readingStats != null && readingStats.chart_value_labels != null && readingStats.chart_value_minutes != null) {

            mBarChart.clearChart();
            // Bars are added from the last index to the first, so the last label is drawn first;
            // minutes are read at the same index, so that array must be at least as long as the
            // labels.
            for (int i = readingStats.chart_value_labels.length - 1; i >= 0; i--) {
                String label = readingStats.chart_value_labels[i];
                int minutes = readingStats.chart_value_minutes[i];

                mBarChart.addBar(new BarModel(
                        label,
                        minutes,
                        ResourcesCompat.getColor(getResources(), R.color.brand, null)
                ));
            }

            mBarChart.startAnimation();
        }
    }

    private void setupPieChart() {
        if (getContext() == null) return;
        mPieChart.getDescription().setEnabled(false);

        int completed = 0;
        ResultReadingStats readingStats = LoginSharedPreferences.getInstance(mContext).getReadingStats();
        if (readingStats != null && readingStats.chart_value_minutes != null) {
            for (int i = readingStats.chart_value_minutes.length - 1; i >= 0; i--) {
                int minutes = readingStats.chart_value_minutes[i];

                completed += minutes;
            }
        }

        // A zero total, which also covers missing stats, hides both charts and the details and
        // shows the empty state.
        if (completed == 0) {
            mEmptyIv.setVisibility(VISIBLE);
            mEmptyText.setVisibility(VISIBLE);
            mBarChart.setVisibility(GONE);
            mPieChart.setVisibility(GONE);
            mStatsDetails.setVisibility(GONE);
        } else {
            mEmptyIv.setVisibility(GONE);
            mEmptyText.setVisibility(GONE);
            mBarChart.setVisibility(VISIBLE);
            mPieChart.setVisibility(VISIBLE);
            mStatsDetails.setVisibility(VISIBLE);
        }

        int goal = LoginSharedPreferences.getInstance(getContext()).getReadingGoal();

        // Clamping keeps the percentage at most 100 and the grey remainder slice non-negative.
        if (completed > goal) {
            completed = goal;
        }

        // Integer math truncates: 59 minutes against a goal of 120 gives 5900 / 120 = 49, shown as
        // %49.
        int value = completed * 100 / goal;
        // configure pie chart
        mPieChart.setCenterText("%" + value);
        mPieChart.setCenterTextSize(20f);
        mPieChart.setCenterTextTypeface(getResources().getFont(R.font.regular));

        // configure hole
        mPieChart.setHoleColor(getContext().getColor(R.color.white));
        mPieChart.setCenterTextColor(getContext().getColor(R.color.med_grey));
        mPieChart.setHoleRadius(80f);
        mPieChart.setTransparentCircleRadius(80f);
        mPieChart.getLegend().setEnabled(false);

        // populate chart with data
        setData(completed, goal);
    }

    private void setData(int completed, int goal) {
        // create pie data set
        List<PieEntry> yValues = new ArrayList<>();
        // Example: 30 of 120 gives a brand-colored slice of 0.25 and a light grey slice of 0.75;
        // the two slices always sum to 1.
        float ratio = (float) completed / goal;

        yValues.add(new PieEntry(ratio));
        yValues.add(new PieEntry(1 - ratio));

        PieDataSet dataSet = new PieDataSet(yValues, "");
        dataSet.setDrawIcons(false);

        ArrayList<Integer> colors = new ArrayList<>();

        colors.add(ResourcesCompat.getColor(getResources(), R.color.brand, null));
        colors.add(ResourcesCompat.getColor(getResources(), R.color.light_grey, null));

        dataSet.setColors(colors);

        // wrap dataset inside a pie data object
        PieData pieData = new PieData(dataSet);
        pieData.setValueFormatter(new PercentFormatter());
        // A text size of zero keeps slice values from being drawn, so only the center text shows a
        // number.
        pieData.setValueTextSize(0f);

        mPieChart.setData(pieData);
        // Passing null clears any highlighted slice before the redraw.
        mPieChart.highlightValues(null);
        mPieChart.invalidate();
        mPieChart.animateX(800);
        mPieChart.setDrawRoundedSlices(true);
    }

    /**
     * Re-reads stored stats and rebuilds both charts in the same order as initialize, so
     * visibility is set before the bars are rebuilt.
     */
    public void refreshStats() {
        setupPieChart();
        setUpBarChart();
    }
}
