/*
 * A LinearLayout whose vertical offset is set as a fraction of its own height, so a translation
 * can be given relative to the view's size. When the height is still zero, the fraction is stored
 * and a one-shot pre-draw listener applies it again once layout has produced a height.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class DescriptionLayout extends LinearLayout {

    private float yFraction = 0;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public DescriptionLayout(Context context) {
        super(context);
    }

    public DescriptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DescriptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DescriptionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Example: with a height of 200 and a fraction of 0.5 the view moves down 100 pixels; a
     * fraction of -1 moves it up by its full height.
     */
    public void setYFraction(float fraction) {
        this.yFraction = fraction;

        // Height is not known yet: apply the fraction once the view is about to be drawn
        if (getHeight() == 0) {
            // The null check keeps repeated calls made before layout from registering a second
            // listener.
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener(){
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself before reapplying so it runs once, and it
                        // passes the field yFraction, so the latest fraction wins when several
                        // calls came before layout.
                        getViewTreeObserver().removeOnPreDrawListener(DescriptionLayout.this.preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);

            }
            return;
        }

        float translationY = getHeight() * fraction;
        setTranslationY(translationY);

    }

    public float getYFraction() {
        return yFraction;
    }

}
