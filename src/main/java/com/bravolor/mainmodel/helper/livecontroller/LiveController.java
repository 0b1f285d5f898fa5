/*
 * Decides from stored remote-control values whether to show the PageLiveController dialog. Each
 * value sits in Configuration under "live_controller_" plus its name. The setters write these
 * values, and the getters read them with defaults: status false, package id the app's own, version
 * null, code -1 and cancelable false. init does nothing unless status is true. A stored package id
 * unlike the installed one asks for a full update, a differing version name or higher version code
 * asks for a version update, and otherwise no dialog is shown. reset removes all six keys.
 */
package com.bravolor.mainmodel.helper.livecontroller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;

public class LiveController {
    public static final String LIVE_CONTROLLER = "live_controller";

    public static final String STATUS = "status";
    public static final String PACKAGE_ID = "package_id";
    public static final String VERSION = "version";
    public static final String VERSION_CODE = "version_code";
    public static final String URL = "url";
    public static final String CANCELABLE = "cancelable";

    public static void init(Context context, FragmentManager fragmentManager){
        String currentPackageId = context.getPackageName().toLowerCase();
        String versionRaw = getLiveVersion(context);
        int versionCodeRaw = getLiveVersionCode(context);

        int type = 0;
        if(!getControllerStatus(context)) return;

        if(!currentPackageId.equals(getLivePackageId(context))){
            type = PageLiveController.TYPE_FULL_UPDATE;
        } else if((versionRaw != null && !getCurrentVersion(context).equals(versionRaw)) || (versionCodeRaw > -1 && getCurrentVersionCode(context) > -1 && versionCodeRaw > getCurrentVersionCode(context))) {
            type = PageLiveController.TYPE_VERSION_UPDATE;
        } else {
            return;
        }

        PageLiveController pageLiveController = PageLiveController.newInstance(type);
        // A false value keeps the back button from dismissing the dialog; PageLiveController
        // applies the same stored value to outside touches.
        pageLiveController.setCancelable(isCancelable(context));
        try {
            // show can throw, for example IllegalStateException once the activity has saved its
            // state; the error is logged to Crashlytics instead of crashing the app.
            pageLiveController.show(fragmentManager, PageLiveController.TAG);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Afterwards status reads false, so init returns before any comparison.
     */
    public static void reset(Context context){
        Configuration.remove(context, LIVE_CONTROLLER + "_" + PACKAGE_ID);
        Configuration.remove(context, LIVE_CONTROLLER + "_" + VERSION);
        Configuration.remove(context, LIVE_CONTROLLER + "_" + VERSION_CODE);
        Configuration.remove(context, LIVE_CONTROLLER + "_" + STATUS);
        Configuration.remove(context, LIVE_CONTROLLER + "_" + URL);
        Configuration.remove(context, LIVE_CONTROLLER + "_" + CANCELABLE);
    }

    public static void setControllerStatus(Context context, boolean value) {
        Configuration.putBoolean(context, LIVE_CONTROLLER + "_" + STATUS, value);
    }

    public static boolean getControllerStatus(Context context) {
        return Configuration.getBoolean(context, LIVE_CONTROLLER + "_" + STATUS, false);
    }

    public static void setLivePackageId(Context context, String value) {
        Configuration.putString(context, LIVE_CONTROLLER + "_" + PACKAGE_ID, value);
    }

    public static String getLivePackageId(Context context) {
        return Configuration.getString(context, LIVE_CONTROLLER + "_" + PACKAGE_ID, context.getPackageName());
    }

    public static void setLiveVersion(Context context, String value) {
        Configuration.putString(context, LIVE_CONTROLLER + "_" + VERSION, value);
    }

    public static String getLiveVersion(Context context) {
        return Configuration.getString(context, LIVE_CONTROLLER + "_" + VERSION, null);
    }

    public static void setLiveVersionCode(Context context, int value) {
        Configuration.putInt(context, LIVE_CONTROLLER + "_" + VERSION_CODE, value);
    }

    public static int getLiveVersionCode(Context context) {
        return Configuration.getInt(context, LIVE_CONTROLLER + "_" + VERSION_CODE, -1);
    }

    public static void setLiveUrl(Context context, String url){
        Configuration.putString(context, LIVE_CONTROLLER + "_" + URL, url);
    }

    public static String getLiveUrl(Context context) {
        return Configuration.getString(context, LIVE_CONTROLLER + "_" + URL, null);
    }

    public static void setCancelable(Context context, boolean cancelable){
        Configuration.putBoolean(context, LIVE_CONTROLLER + "_" + CANCELABLE, cancelable);
    }

    public static boolean isCancelable(Context context) {
        return Configuration.getBoolean(context, LIVE_CONTROLLER + "_" + CANCELABLE, false);
    }

    /**
     * Returns the installed version name, or "" if the package lookup fails; a non-null stored
     * name then always differs, so init asks for a version update.
     */
    public static String getCurrentVersion(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
        return version;
    }

    /**
     * Returns the installed version code, or -1 if the lookup fails, which makes init skip the
     * code comparison.
     */
    public static int getCurrentVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return versionCode;
        }
        return versionCode;
    }
}
