/*
 * Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart v3.1, not
 * served here). The stand-in chart has no description text to show.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
