/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that no Maven
 * registry serves in a form the code compiles against. No ad ever loads: every request fails
 * with "no fill" through its listener on the main thread, as a real failed request would.
 */
package com.google.android.gms.ads.reward;

/**
 * Receives the events of a rewarded video ad.
 */
public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoCompleted();
}
