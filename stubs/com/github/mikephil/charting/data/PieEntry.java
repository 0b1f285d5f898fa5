/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no Maven
 * registry serves (it lives on JitPack). Only the pie chart parts the app uses: the chart draws
 * the slices it is given, in the data set's colours, with their values and the centre text.
 */
package com.github.mikephil.charting.data;

/**
 * One slice: its value, its label and any data the caller attaches.
 */
public class PieEntry {
    private final float value;
    private final String label;
    /**
     * Stored but with no getter here, unlike the real entry's getData().
     */
    private final Object data;

    public PieEntry(float value, String label, Object data) {
        this.value = value;
        this.label = label;
        this.data = data;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
