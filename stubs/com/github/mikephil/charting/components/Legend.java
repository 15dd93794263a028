/*
 * Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart v3.1, not served
 * here). The stand-in chart lists the lines' labels under its x labels, shifted right by the x
 * offset; the other placement settings are accepted.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    public enum LegendVerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setDrawInside(boolean enabled) {
    }
}
