/*
 * Stand-in for com.github.mikephil.charting.components.ComponentBase (MPAndroidChart v3.1, not
 * served here): a part of the chart that can be switched off and moved sideways.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    boolean enabled = true;
    float xOffset = 5f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public float getXOffset() {
        return xOffset;
    }

    public void setYOffset(float yOffset) {
    }
}
