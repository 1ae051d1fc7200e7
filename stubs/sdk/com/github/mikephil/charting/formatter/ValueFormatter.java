// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): turns a chart value into its label.
package com.github.mikephil.charting.formatter;

/**
 * Turns the value of an entry into the text drawn on its slice.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
