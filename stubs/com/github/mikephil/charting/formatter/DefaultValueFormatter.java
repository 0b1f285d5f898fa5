/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no Maven
 * registry serves (it lives on JitPack). Only the pie chart parts the app uses: the chart draws
 * the slices it is given, in the data set's colours, with their values and the centre text.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Formats a value with a fixed number of decimals, for example 7 with 0 decimals as "7".
 */
public class DefaultValueFormatter {
    private final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        StringBuilder pattern = new StringBuilder("###,###,###,##0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        format = new DecimalFormat(pattern.toString());
    }

    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
