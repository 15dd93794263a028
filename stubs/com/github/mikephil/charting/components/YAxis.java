/*
 * Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart v3.1, not served
 * here). The stand-in chart plots from the lowest to the highest value with no extra space or
 * zero line, so those settings are accepted and not used.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public void setDrawZeroLine(boolean enabled) {
    }

    public void setSpaceBottom(float percent) {
    }
}
