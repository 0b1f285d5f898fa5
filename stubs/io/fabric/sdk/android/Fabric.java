/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), the start-up of the crash reporting
 * service, which no Maven registry serves. It only logs which kits were started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits (here: logs them) and returns the single instance.
 */
public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Object kit : kits) {
            // Only logs each kit here, whereas Fabric initializes the kits it is given.
            Log.i(TAG, "started " + kit.getClass().getSimpleName() + " (log only)");
        }
        return instance;
    }
}
