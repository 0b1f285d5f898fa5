/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no Maven
 * registry serves in a form the code compiles against. No ad ever loads: every request fails
 * with "no fill" through its listener on the main thread, as a real failed request would.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad request; carries the test device ids it was built with.
 */
public class AdRequest {
    /**
     * The request failed because of the network; callers retry on this one.
     */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    /**
     * The request succeeded but there is no ad to show; the answer of this stand-in.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Kept but never read, since no request is sent anywhere.
     */
    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
