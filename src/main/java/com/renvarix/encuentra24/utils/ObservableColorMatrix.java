/*
 * A ColorMatrix whose saturation can be animated. setSaturation records the value it applies, and
 * the SATURATION property reads and writes that value through the matrix, so an animator can start
 * from the current level.
 */
package com.renvarix.encuentra24.utils;

import android.graphics.ColorMatrix;
import android.util.Property;

class ObservableColorMatrix extends ColorMatrix {

    /**
     * Starts at 1, the full-colour level that matches the identity matrix a new ColorMatrix holds.
     */
    private float saturation = 1f;

    public static final Property<ObservableColorMatrix, Float> SATURATION =
            AnimationUtilsE24.createFloatProperty(new AnimationUtilsE24.FloatProp<ObservableColorMatrix>("saturation") {
                @Override
                public float get(ObservableColorMatrix cm) {
                    return cm.getSaturation();
                }

                @Override
                public void set(ObservableColorMatrix cm, float value) {
                    cm.setSaturation(value);
                }
            });

    private float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
        super.setSaturation(saturation);
    }

}
