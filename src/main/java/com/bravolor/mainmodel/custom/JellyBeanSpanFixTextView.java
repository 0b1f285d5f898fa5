/*
 * A text view that changes only how it measures: a failed measure of styled text is retried once
 * with the spans removed, and the plain text stays set on the view afterwards.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * An AppCompatTextView with the three standard view constructors, so layouts can inflate it.
 * Android 4.1 (Jelly Bean) can throw IndexOutOfBoundsException while measuring text with some
 * spans; the measure is then done again with the text's plain characters.
 */
public class JellyBeanSpanFixTextView extends AppCompatTextView {

    public JellyBeanSpanFixTextView(Context context) {
        super(context);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JellyBeanSpanFixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            // Passing a String rather than the CharSequence drops every span, so links and styles
            // are gone from this view for good; setText has to run before the retry so the second
            // measure sees plain characters only.
            setText(getText().toString());
            // A second IndexOutOfBoundsException is not caught here and reaches the caller.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
