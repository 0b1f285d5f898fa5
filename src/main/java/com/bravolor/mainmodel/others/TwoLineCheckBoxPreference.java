/*
 * A switch preference whose title can wrap onto several lines instead of being cut to one. All
 * four constructors pass straight through to SwitchPreference; only view binding is changed.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TwoLineCheckBoxPreference extends SwitchPreference {
    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // The base class binds first, then the standard title view is looked up and single-line
        // mode turned off. The null check covers layouts without android.R.id.title.
        super.onBindView(view);
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
