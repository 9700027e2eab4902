/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * one pie slice (value, label).
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public float getValue() {
        return getY();
    }
}
