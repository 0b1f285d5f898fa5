/*
 * A CheckBoxPreference whose title can wrap onto several lines: once the normal binding has run,
 * it turns off single-line mode on the title view.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomTwoLineCheckBoxPreference extends CheckBoxPreference {
    public CustomTwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomTwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomTwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTwoLineCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // android.R.id.title is the standard title id in preference layouts; the null check skips
        // any layout that lacks it.
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
