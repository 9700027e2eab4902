/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * what every chart component has (the enabled flag).
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
