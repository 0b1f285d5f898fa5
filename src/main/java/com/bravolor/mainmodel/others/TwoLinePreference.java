/*
 * A plain preference whose title may wrap across lines. Its three constructors only delegate, and
 * binding turns off single-line mode on the title.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TwoLinePreference extends Preference {
    public TwoLinePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLinePreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The lookup can return null for a custom layout without the standard title id, so the
        // change is guarded.
        TextView textView = (TextView)view.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
