/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no Maven
 * registry serves in a form the code compiles against. No ad ever loads: every request fails
 * with "no fill" through its listener on the main thread, as a real failed request would.
 */
package com.google.android.gms.ads;

/**
 * Receives the events of a banner or interstitial ad; every event is empty by default.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
