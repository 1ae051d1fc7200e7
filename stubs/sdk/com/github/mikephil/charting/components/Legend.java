// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): the chart's legend.
package com.github.mikephil.charting.components;

/**
 * The chart's legend. The stand-in chart draws no legend.
 */
public class Legend extends ComponentBase {
}
