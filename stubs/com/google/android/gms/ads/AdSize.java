/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no Maven
 * registry serves in a form the code compiles against. No ad ever loads: every request fails
 * with "no fill" through its listener on the main thread, as a real failed request would.
 */
package com.google.android.gms.ads;

/**
 * Size of a banner.
 */
public final class AdSize {

    /**
     * As wide as the screen, as high as the screen size calls for.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
