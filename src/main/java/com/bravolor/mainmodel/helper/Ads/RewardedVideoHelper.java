/*
 * Tracks an ad-free window granted by a reward and passes rewarded-ad events to registered
 * listeners. saveState stores the reward time in the default SharedPreferences and fires
 * onRewarded. isAdsRemoved later measures the time since then against TIME_INTERVAL. Each check
 * also stores the elapsed time, so a later check that sees less elapsed time clears both keys and
 * ends the window.
 */
package com.bravolor.mainmodel.helper.Ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravolor.mainmodel.helper.Blabla;
import com.bravolor.mainmodel.helper.Configuration;

import java.util.ArrayList;
import java.util.List;

public class RewardedVideoHelper {
    private static final String KEY_TS = "key_lkdlskdls";
    private static final String KEY_DIFFER_TS = "key_lkdlskdlswewesd";

    /**
     * Milliseconds: the configured interval times 1000, so a configured 3600 gives 3,600,000.
     */
    private long TIME_INTERVAL;

    private Context mContext;
    private boolean isReady;

    public interface Listener {
        void onRewardedAdLoaded();
        void onRewarded();
    }

    private List<Listener> listeners;

    public RewardedVideoHelper(Context context) {
        mContext = context;
        isReady = false;
        TIME_INTERVAL = Configuration.getAdsDisabledIntervalWithReward(mContext) * 1000;

        listeners = new ArrayList<>();
    }

    /**
     * True only while 0 < elapsed <= TIME_INTERVAL. For example, saved at 1,000,000, now 1,500,000
     * and previous elapsed 200,000: the elapsed 500,000 is stored, and with a 3,600,000 interval
     * the result is true.
     */
    public boolean isAdsRemoved() {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String lastUsageRaw = prefs.getString(KEY_TS, "");
        long lastUsage;
        try {
            Blabla blabla0 = new Blabla(mContext.getPackageName());
            lastUsage = blabla0.aopdblah(lastUsageRaw);
        } catch (Exception e) {
            lastUsage = now;
        }
        long differ = now - lastUsage;

        long lastDiffer = getLastDiffer();
        // An elapsed time smaller than at an earlier check means the current time now reads
        // earlier than before, so the window is dropped.
        if(differ < lastDiffer) {
            reset();
            return false;
        }
        setCurrentDiffer(differ);
        return differ <= TIME_INTERVAL && differ > 0;
    }

    private long getLastDiffer(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String lastDifferRaw = prefs.getString(KEY_DIFFER_TS, "");
        long lastDiffer = 0;

        try {
            Blabla blabla0 = new Blabla(mContext.getPackageName());
            lastDiffer = blabla0.aopdblah(lastDifferRaw);
        } catch (Exception e) {}

        return lastDiffer;
    }

    private void setCurrentDiffer(long differ){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        Blabla blabla0 = new Blabla(mContext.getPackageName());
        editor.putString(KEY_DIFFER_TS, blabla0.erteblah(differ));
        editor.apply();
    }

    public void saveState() {
        long ts = System.currentTimeMillis();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        Blabla blabla = new Blabla(mContext.getPackageName());
        editor.putString(KEY_TS, blabla.erteblah(ts));
        // Clearing the stored elapsed time restarts the backwards-time check from this new reward.
        editor.remove(KEY_DIFFER_TS);
        editor.apply();
        rewarded();
    }

    public void reset() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.remove(KEY_TS);
        editor.remove(KEY_DIFFER_TS);
        editor.apply();
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Every listener gets onRewardedAdLoaded whatever value is passed; null entries are skipped.
     */
    public void setReady(boolean ready) {
        isReady = ready;

        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onRewardedAdLoaded();
            }
        }
    }

    public void rewarded(){
        for (Listener listener : listeners) {
            if (listener != null) {
                listener.onRewarded();
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    public void addListener(Listener listener){
        if(listeners == null){
            listeners = new ArrayList<>();
        }

        listeners.add(listener);
    }
}
