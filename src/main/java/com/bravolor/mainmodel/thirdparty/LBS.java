/*
 * Draws the label box line by line. For each line the span touches, drawBackground clips
 * start..end to that line and measures the clipped part with the TextView's layout. It scales the
 * box height by the RelativeSizeSpan found at start, then fills a rounded rectangle using the
 * shared paint, which is recoloured only for that draw.
 */
package com.bravolor.mainmodel.thirdparty;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

/**
 * Line background span that draws a rounded box of one colour behind the characters start..end
 * (end exclusive) of the view's text, such as the "NEW" / "UPDATED" label of a category row. The
 * span may cover more text than the label; the box is placed with the view's layout, and its
 * height follows a RelativeSizeSpan at start, so it fits a label drawn smaller than the line.
 */
public class LBS implements LineBackgroundSpan {

    /**
     * The view is kept because the left and right passed to drawBackground bound the whole line,
     * while the box needs the x positions of single characters.
     */
    private final TextView view;
    private final int start;
    private final int end;
    private final int color;
    /**
     * Reused on every call, so drawing allocates no rectangle.
     */
    private final RectF rect = new RectF();

    public LBS(TextView view, int start, int end, int color) {
        this.view = view;
        this.start = start;
        this.end = end;
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int lineStart, int lineEnd, int lineNumber) {
        int from = Math.max(start, lineStart);
        int to = Math.min(end, lineEnd);
        if (from >= to) return;

        Layout layout = view.getLayout();
        // Null before the view has been laid out; nothing is drawn then.
        if (layout == null) return;

        // The end of a wrapped line is the start of the next one, so there the line's right edge
        // is taken instead.
        float boxLeft = layout.getPrimaryHorizontal(from);
        float boxRight = (to < lineEnd || to == text.length()) ? layout.getPrimaryHorizontal(to) : layout.getLineRight(lineNumber);

        float size = 1f;
        if (text instanceof Spanned) {
            // Only size spans covering the character at start count, and nested ones multiply: 0.8
            // inside 0.5 gives 0.4 of the line's height.
            for (RelativeSizeSpan sizeSpan : ((Spanned) text).getSpans(start, start + 1, RelativeSizeSpan.class)) {
                size *= sizeSpan.getSizeChange();
            }
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so the top lies above the baseline. With ascent -20, descent 5 and
        // size 0.5 the box runs from baseline-10 to baseline+2.5.
        rect.set(boxLeft, baseline + metrics.ascent * size, boxRight, baseline + metrics.descent * size);

        // This paint also draws the text, so its colour and style are put back afterwards.
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        float radius = rect.height() / 4;
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
