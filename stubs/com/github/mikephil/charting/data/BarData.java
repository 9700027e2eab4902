/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * the bar chart's data, with the bar width in x units.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarData extends ChartData<IBarDataSet> {

    private float barWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
