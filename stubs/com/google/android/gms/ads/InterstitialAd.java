/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no Maven
 * registry serves in a form the code compiles against. No ad ever loads: every request fails
 * with "no fill" through its listener on the main thread, as a real failed request would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A full-screen ad. A request is loading until its failure is reported; nothing is ever loaded,
 * so show() has nothing to show.
 */
public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // The ad unit id is not checked; the real ad throws IllegalStateException if it was not
        // set before loading.
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w(TAG, "show() called but no ad is loaded");
    }
}
