/*
 * An AppCompatEditText subclass that adds no behavior; its three constructors pass context,
 * attributes and default style straight to the parent.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class SearchView extends AppCompatEditText {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
