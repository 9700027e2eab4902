/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * labels an axis with the texts of a list, by the rounded value as index.
 */
package com.github.mikephil.charting.formatter;

import java.util.Collection;

public class IndexAxisValueFormatter extends ValueFormatter {

    private String[] values = new String[0];

    public IndexAxisValueFormatter() {
    }

    public IndexAxisValueFormatter(String[] values) {
        if (values != null) this.values = values;
    }

    public IndexAxisValueFormatter(Collection<String> values) {
        if (values != null) this.values = values.toArray(new String[0]);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index < 0 || index >= values.length || index != (int) value ? "" : values[index];
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values == null ? new String[0] : values;
    }
}
