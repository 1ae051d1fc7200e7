// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the slices of a pie chart and their colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a pie and their colours. Colours repeat when there are fewer colours than
 * entries, e.g. one colour paints every slice. The label names the set in a legend, which the
 * stand-in chart does not draw.
 */
public class PieDataSet {

    private final List<PieEntry> mEntries;
    private List<Integer> mColors = new ArrayList<>();

    public PieDataSet(List<PieEntry> entries, String label) {
        mEntries = entries == null ? new ArrayList<>() : entries;
        mColors.add(Color.rgb(140, 234, 255));
    }

    /** The entries carry no icons, so there is nothing to switch. */
    public void setDrawIcons(boolean enabled) {
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
