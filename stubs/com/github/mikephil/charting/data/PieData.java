/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no Maven
 * registry serves (it lives on JitPack). Only the pie chart parts the app uses: the chart draws
 * the slices it is given, in the data set's colours, with their values and the centre text.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

/**
 * The data of a pie chart: one data set and how its values are written on the slices.
 */
public class PieData {
    private final PieDataSet dataSet;
    /**
     * This one-decimal default is fixed; the real chart works out the decimals from the data's
     * range when no formatter is set.
     */
    private DefaultValueFormatter valueFormatter = new DefaultValueFormatter(1);
    private float valueTextSize = 13f;
    private int valueTextColor = Color.BLACK;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public void setValueFormatter(DefaultValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public DefaultValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * Size of the value texts, in dp.
     */
    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
