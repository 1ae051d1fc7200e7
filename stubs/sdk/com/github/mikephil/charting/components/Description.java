// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the chart's description label.
package com.github.mikephil.charting.components;

/**
 * The chart's description label. The stand-in chart draws no description text.
 */
public class Description extends ComponentBase {
}
