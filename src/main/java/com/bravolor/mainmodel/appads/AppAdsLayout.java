/*
 * A LinearLayout that shows one promoted AppItem and acts on it. request() and close() both first
 * count a click for the item's token through AppAds.updateClickEvent, which feeds the show counts
 * and limit window used by AppAds.getPromotedApp; setAppItem must run before either.
 */
package com.bravolor.mainmodel.appads;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.bravolor.mainmodel.helper.Helper;

public class AppAdsLayout extends LinearLayout {

    private AppItem appItem;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AppAdsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AppAdsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppAdsLayout(Context context) {
        super(context);
    }

    public void setAppItem(AppItem item) {
        this.appItem = item;
    }

    public AppItem getAppItem() {
        return appItem;
    }

    /**
     * With no url set, opens the store page for the package id through the market scheme and, if
     * no activity handles that, through the web store address; otherwise it opens the item's own
     * url. Each path tracks a different event name.
     */
    public void request() {
        AppAds.updateClickEvent(appItem.token(), getContext());
        if (appItem.url.isEmpty()) {
            String url = "market://details?id=" + appItem.packageId;
            String url2 = "https://play.google.com/store/apps/details?id=" + appItem.packageId;
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                Helper.trackEvent("AppAds", "Open", appItem.packageId);

            } catch (ActivityNotFoundException e) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url2)));
                Helper.trackEvent("AppAds", "OpenWeb", appItem.packageId);
            }

        } else {
            Helper.trackEvent("AppAds", "OpenLink", appItem.packageId);
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appItem.url)));
        }
    }

    /**
     * Fades alpha to 0 over 200 ms while, after a 100 ms delay, the height shrinks to 0 over 300
     * ms, so both are done by 400 ms; the view stays in its parent at zero height.
     */
    public void close() {
        AppAds.updateClickEvent(appItem.token(), getContext());

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
        alphaAnimator.setDuration(200);
        alphaAnimator.setInterpolator(new DecelerateInterpolator(0.5f));

        // getHeight is read once here, so the collapse starts from the height the view had when
        // close was called.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(getHeight(), 0);
        heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        heightAnimator.setDuration(300);
        heightAnimator.setStartDelay(100);

        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Writing the layout params and requesting layout on each frame lets the
                // surrounding views move up as this one shrinks.
                getLayoutParams().height = value;
                requestLayout();
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(alphaAnimator).with(heightAnimator);
        animationSet.start();

        Helper.trackEvent("AppAds", "Close", appItem.packageId);
    }
}
