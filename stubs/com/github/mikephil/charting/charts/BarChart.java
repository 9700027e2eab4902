/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * a bar chart; draws each entry as a plain bar in its data set's colour.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xMin = Math.min(xMin, set.getEntryForIndex(i).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(i).getX());
            }
        }
        float half = mData.getBarWidth() / 2f;
        float xRange = (xMax - xMin) + 2 * half;
        float yMin = Math.min(0f, mData.getYMin());
        float yMax = Math.max(0f, mData.getYMax());
        yMax += (yMax - yMin) * mAxisLeft.getSpaceTop() / 100f;
        float yRange = yMax - yMin == 0f ? 1f : yMax - yMin;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float zeroY = getPaddingTop() + h * (yMax / yRange);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                // Each bar spans from x to x plus the bar width, while the library centres bars on
                // x; adding one bar width to xRange keeps the last bar inside the view.
                float left = getPaddingLeft() + w * (e.getX() - xMin) / xRange;
                float right = left + w * mData.getBarWidth() / xRange;
                float top = zeroY - h * (e.getY() * mPhaseY) / yRange;
                mRenderPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, zeroY), right, Math.max(top, zeroY), mRenderPaint);
            }
        }
    }
}
