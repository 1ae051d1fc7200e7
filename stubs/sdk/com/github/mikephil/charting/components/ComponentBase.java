// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart): base of the chart's parts that can be switched off.
package com.github.mikephil.charting.components;

/**
 * A part of a chart that can be turned on or off.
 */
public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
