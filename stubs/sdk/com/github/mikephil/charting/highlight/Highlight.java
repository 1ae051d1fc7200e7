// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): a highlighted entry of a chart.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted entry. The stand-in pie chart highlights nothing.
 */
public class Highlight {
}
