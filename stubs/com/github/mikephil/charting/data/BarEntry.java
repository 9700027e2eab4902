/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * one bar (x position, height).
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
