/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.mikephil.charting), which the package registry does not serve:
 * a labelled list of entries with colours and value-drawing options.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    protected List<T> mValues;
    private String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true, highlightEnabled = true, drawIcons = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;
    private ValueFormatter valueFormatter;

    public DataSet(List<T> values, String label) {
        this.mValues = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getValues() {
        return mValues;
    }

    public void setValues(List<T> values) {
        mValues = values;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public boolean addEntry(T entry) {
        return mValues.add(entry);
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T e : mValues) min = Math.min(min, e.getY());
        return min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T e : mValues) max = Math.max(max, e.getY());
        return max;
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColors(int... colors) {
        this.colors = new ArrayList<>();
        for (int c : colors) this.colors.add(c);
    }

    @Override
    public int getColor() {
        return colors.get(0);
    }

    @Override
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    @Override
    public List<Integer> getColors() {
        return colors;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    @Override
    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
