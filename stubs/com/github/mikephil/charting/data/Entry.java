/*
 * Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart v3.1, not served here):
 * one point of a data set.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry() {
        this(0f, 0f);
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
