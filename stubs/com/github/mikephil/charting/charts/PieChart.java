/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no Maven
 * registry serves (it lives on JitPack). Only the pie chart parts the app uses: the chart draws
 * the slices it is given, in the data set's colours, with their values and the centre text.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * A pie chart with a hole: each entry gets an arc proportional to its value, starting at the
 * top and going clockwise; the values are written on the slices and the centre text in the hole.
 */
public class PieChart extends View {
    /**
     * Radius of the hole, as a part of the pie's radius.
     */
    private static final float HOLE_RADIUS = 0.5f;

    private PieData data;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private boolean drawEntryLabels = true;
    private final Description description = new Description();
    /**
     * Part of the full sweep drawn, 1 when no animation runs.
     */
    private float phase = 1f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        holePaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setCenterText(CharSequence centerText) {
        this.centerText = centerText == null ? "" : centerText;
    }

    /**
     * Size of the centre text, in dp.
     */
    public void setCenterTextSize(float size) {
        this.centerTextSize = size;
    }

    public void setDrawEntryLabels(boolean enabled) {
        this.drawEntryLabels = enabled;
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Draws the slices growing from nothing to full over the longer of the two durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) return;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // With no data, only the hole and the centre text are drawn; the real chart shows its
        // no-data message instead.
        if (data != null && data.getDataSet() != null) {
            drawSlices(canvas, data.getDataSet(), centerX, centerY, radius);
        }

        // Only the white hole is drawn; the real chart also draws a translucent ring just outside
        // the hole by default.
        canvas.drawCircle(centerX, centerY, radius * HOLE_RADIUS, holePaint);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(centerTextSize));
        String text = centerText.toString();
        canvas.drawText(text, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, float centerX, float centerY, float radius) {
        List<PieEntry> entries = dataSet.getEntries();
        float total = 0;
        for (PieEntry entry : entries) {
            total += Math.abs(entry.getValue());
        }
        if (total <= 0) return;

        // The gap between slices is taken from each slice's sweep, measured at the outer edge.
        float gapAngle = (float) Math.toDegrees(dp(dataSet.getSliceSpace()) / radius);
        float angle = -90f;
        textPaint.setColor(data.getValueTextColor());
        textPaint.setTextSize(dp(data.getValueTextSize()));
        float textRadius = radius * (1f + HOLE_RADIUS) / 2f;

        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f * phase;
            if (sweep <= 0) continue;
            float drawnSweep = sweep > gapAngle ? sweep - gapAngle : sweep;
            slicePaint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle + (sweep - drawnSweep) / 2f, drawnSweep, true, slicePaint);

            double middle = Math.toRadians(angle + sweep / 2f);
            float x = centerX + (float) Math.cos(middle) * textRadius;
            // The text is centred on the point, not standing on it.
            float y = centerY + (float) Math.sin(middle) * textRadius
                    - (textPaint.descent() + textPaint.ascent()) / 2f;
            String value = data.getValueFormatter().getFormattedValue(entry.getValue());
            canvas.drawText(value, x, y, textPaint);
            if (drawEntryLabels && entry.getLabel() != null) {
                // Labels share the value text's colour and size here, while the real chart gives
                // entry labels their own colour, white by default.
                canvas.drawText(entry.getLabel(), x, y + textPaint.getTextSize(), textPaint);
            }
            angle += sweep;
        }
    }
}
