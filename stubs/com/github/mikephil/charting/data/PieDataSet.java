/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no Maven
 * registry serves (it lives on JitPack). Only the pie chart parts the app uses: the chart draws
 * the slices it is given, in the data set's colours, with their values and the centre text.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie with their look. Colours are used in turn, one per slice.
 */
public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    /**
     * The real data set starts out with one default colour; this one starts with none.
     */
    private List<Integer> colors = new ArrayList<>();
    private boolean drawIcons = true;
    private float sliceSpace;
    private MPPointF iconsOffset = new MPPointF(0, 0);
    /**
     * The icon settings and the selection shift are only stored: this chart draws no icons and
     * reacts to no taps.
     */
    private float selectionShift = 18f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<PieEntry>() : entries;
        this.label = label;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public void setDrawIcons(boolean drawIcons) {
        this.drawIcons = drawIcons;
    }

    /**
     * Gap between slices, in dp.
     */
    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setIconsOffset(MPPointF iconsOffset) {
        this.iconsOffset = iconsOffset;
    }

    public void setSelectionShift(float selectionShift) {
        this.selectionShift = selectionShift;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /**
     * The colour of the slice at the index.
     */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }
}
