/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no Maven
 * registry serves in a form the code compiles against. No ad ever loads: every request fails
 * with "no fill" through its listener on the main thread, as a real failed request would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner: a plain empty view that can be added to a layout. Its requests never load an ad.
 */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports, later on the main thread, that no ad was available.
     */
    public void loadAd(AdRequest adRequest) {
        // Ad size and ad unit id are not checked here; the real banner throws
        // IllegalStateException when they are missing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
