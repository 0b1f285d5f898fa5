/*
 * Wraps one shared Firebase Remote Config instance in static methods: init() creates it once and
 * registers true as the default for the fullscreen ad flag, fetch() asks the service for new
 * values and reports the outcome to a listener, and getBoolean() reads a flag. Call init() before
 * the others, because until the instance exists fetch() does nothing and getBoolean() hands back
 * the caller's default.
 */
package com.bravolor.mainmodel.utilities;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{

    public static final String FULLSCREEN_AD_ENABLED = "interstitial_ad_enabled";
    /**
     * Stays null until init() succeeds; fetch() and getBoolean() both test it to decide whether
     * Firebase can be used.
     */
    private static com.google.firebase.remoteconfig.FirebaseRemoteConfig instance = null;

    public static void init(){

        if (instance==null){

            try {

                instance = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .build();

                instance.setConfigSettings(configSettings);

                Map<String, Object> fullscreenAdDefault = new HashMap<>();
                fullscreenAdDefault.put(FULLSCREEN_AD_ENABLED, true);

                // With this default, getBoolean() on the ad flag returns true before any fetched
                // value has been activated.
                instance.setDefaults(fullscreenAdDefault);

            }catch (Exception e) {}
        }
    }

    public static void fetch(Activity activity, final OnFetchComplete listener) {

        if (instance==null){
            return;
        }

        instance.getInfo().getConfigSettings().isDeveloperModeEnabled();

        // Cached values younger than this are served without a new network request.
        long cacheExpiration = 3600; // 1 hour in seconds.

        // Registering with the activity scopes the callback to that activity's lifecycle.
        instance.fetch(cacheExpiration).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    // Fetched values reach getBoolean() only after activation, so this runs before
                    // the listener is told of success.
                    instance.activateFetched();

                    // A null listener is allowed; the fetch still runs and its values are still
                    // activated.
                    if (listener!=null)
                        listener.onComplete(true);
                }
                else {

                    if (listener!=null)
                        listener.onComplete(false);
                }
            }
        });
    }

    public static boolean getBoolean(String key, boolean defaultValue){

        // The remote value is returned once init() has set the instance, else the default
        if (instance!=null)
            return instance.getBoolean(key);

        return defaultValue;
    }


    public interface OnFetchComplete{

        void onComplete(boolean success);
    }
}
