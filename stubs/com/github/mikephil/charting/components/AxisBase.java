/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * the settings an axis keeps (lines, labels, granularity).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Only stores these axis settings; nothing in this stub reads them back, whereas MPAndroidChart's
 * axis renderers draw from them.
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean mDrawGridLines = true, mDrawAxisLine = true, mDrawLabels = true;
    protected int mGridColor = Color.GRAY, mAxisLineColor = Color.GRAY;
    protected float mAxisLineWidth = 1f;
    protected int mLabelCount = 6;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    /** Number of labels, 2 to 25. */
    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }
}
