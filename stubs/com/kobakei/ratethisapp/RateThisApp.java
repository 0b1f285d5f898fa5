/*
 * Stand-in for RateThisApp (com.kobakei.ratethisapp.RateThisApp), a rate-this-app dialog
 * library that no Maven registry serves. It counts launches and the days since the first one in
 * SharedPreferences and offers a plain AlertDialog (rate now / later / no thanks) once both
 * criteria of its Config are met.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Static rate dialog: init() and setCallback() once, onCreate() on each launch, then
 * showRateDialogIfNeeded().
 */
public class RateThisApp {
    private static final String TAG = "RateThisApp";
    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    /**
     * Set once the user rated or refused; the dialog is not offered again.
     */
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static Config config = new Config(7, 10);
    private static Callback callback;

    private RateThisApp() {
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    /**
     * Counts a launch; the first one also records the install date.
     */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the dialog when both the day and the launch criteria are met and the user has not
     * rated or refused yet; returns whether it was shown.
     */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (!shouldShowRateDialog(context)) return false;
        showRateDialog(context);
        return true;
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) return false;
        long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installDate);
        return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes && days >= config.installDays;
    }

    private static void showRateDialog(final Context context) {
        // The title, message and button texts are fixed English strings; the real library takes
        // them from its localised resources.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it? Thanks for your support!")
                .setCancelable(config.cancelable)
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onYesClicked();
                        openStorePage(context);
                        setOptOut(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onCancelClicked();
                        restartCount(context);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onNoClicked();
                        setOptOut(context);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) callback.onCancelClicked();
                        restartCount(context);
                    }
                })
                .show();
    }

    private static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no store app to rate in", e);
        }
    }

    /**
     * "Later": the days and launches are counted again from now.
     */
    private static void restartCount(Context context) {
        prefs(context).edit()
                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static void setOptOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * When to offer the dialog: after installDays days since the first launch and launchTimes
     * launches, both needed.
     */
    public static class Config {
        private final int installDays;
        private final int launchTimes;
        private boolean cancelable = true;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }
    }

    /**
     * The user's answer: rate now, no thanks, or later / dismissed.
     */
    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
