/*
 * Lets a pull-to-refresh layout decide whether the refresh gesture may start by asking a view
 * chosen with setScrollingView, rather than its direct child.
 */
package com.bravolor.mainmodel.dialogs.toolbar;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private View mScrollingView;

    public MySwipeRefreshLayout( Context context) {
        super( context );
    }

    public MySwipeRefreshLayout( Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    @Override
    public boolean canChildScrollUp() {
        // With no view set this returns false, so pulling down can always refresh; -1 asks whether
        // the view can scroll up.
        return mScrollingView != null && ViewCompat.canScrollVertically( mScrollingView, -1 );
    }

    public void setScrollingView( View scrollingView) {
        mScrollingView = scrollingView;
    }
}
