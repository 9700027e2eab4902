/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * the chart's legend (kept as settings; not drawn).
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
