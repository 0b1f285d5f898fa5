/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no Maven
 * registry serves (it lives on JitPack). Only the pie chart parts the app uses: the chart draws
 * the slices it is given, in the data set's colours, with their values and the centre text.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description text; it has no text here, so only whether it is enabled is kept.
 */
public class Description {
    /**
     * The flag is never read, and no description is drawn; the real chart draws its description
     * text while this is enabled.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
