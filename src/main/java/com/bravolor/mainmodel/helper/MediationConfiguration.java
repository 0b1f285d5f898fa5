/*
 * Reports whether each ad mediation network is enabled. The first call with a non-null context
 * reads a boolean resource and caches it in a static field for that network. A null context gives
 * false, or an empty id array. For Mopub, the status and ad unit ids are read through
 * RemoteConfigs, with the resource value or resource array passed as the fallback.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.mainmodel.utilities.RemoteConfigs;
import com.bravolor.model.R;

public class MediationConfiguration {
    private static Boolean isSupportUnity;
    private static Boolean isSupportFacebook;
    private static Boolean isSupportMopub;

    public static boolean isSupportUnity(Context context) {
        if (context == null) {
            return false;
        }

        // Once filled, the cache is returned for every later context, so a changed resource value
        // is not picked up while the process lives.
        if (isSupportUnity == null)
            isSupportUnity = context.getResources().getBoolean(R.bool.mediation_support_unity);

        return isSupportUnity;
    }

    public static boolean isSupportFacebook(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportFacebook == null)
            isSupportFacebook = context.getResources().getBoolean(R.bool.mediation_support_facebook);

        return isSupportFacebook;
    }

    public static boolean isSupportMopub(Context context) {
        if (context == null) {
            return false;
        }

        if (isSupportMopub == null)
            isSupportMopub = context.getResources().getBoolean(R.bool.mediation_support_unity);

        // Only the fallback is cached; the remote value is looked up again on every call.
        return RemoteConfigs.getBoolean("rewarded_ad_mpb_status", isSupportMopub, context);
    }

    public static String[] getMopubAdIds(Context context) {
        if (context == null) {
            return new String[]{};
        }

        // The resource array is read on every call, because it is only the fallback for the remote
        // list.
        return RemoteConfigs.getStringList(
                "rewarded_ad_mpb_units",
                context.getResources().getStringArray(R.array.mopub_banner_id),
                context
        );
    }
}
