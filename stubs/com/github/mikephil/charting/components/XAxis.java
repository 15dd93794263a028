/*
 * Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart v3.1, not served
 * here). The stand-in chart draws the x labels below the plot; the other settings are accepted.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }
}
