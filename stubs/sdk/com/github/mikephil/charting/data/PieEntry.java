// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): one slice value of a pie chart.
package com.github.mikephil.charting.data;

/**
 * The value of one slice. Slices take their share of the circle from value / sum of values.
 */
public class PieEntry {

    private final float mValue;

    public PieEntry(float value) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }
}
