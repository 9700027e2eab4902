/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * the older axis label formatter interface.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

@Deprecated
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
