// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the data of a pie chart and how its values are labelled.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * One data set plus the formatter and text size of the value labels drawn on the slices. A text
 * size of 0 draws no labels.
 */
public class PieData {

    private final PieDataSet mDataSet;
    private ValueFormatter mValueFormatter;
    private float mValueTextSize = 13f;

    public PieData(PieDataSet dataSet) {
        mDataSet = dataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** Text size of the value labels, in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }
}
