/*
 * Stores config values in a private SharedPreferences file through an instance that batches
 * writes, and reads them back through static getters that need only a Context. Writing follows a
 * fixed order: open() obtains an editor, put() and clear() stage changes on it, and save() applies
 * them. If open() was never called or the context was null, the other instance methods only log.
 * The getters return the caller's default when the context is null or the key is absent.
 */
package com.bravolor.mainmodel.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RemoteConfigs {

    public static final String KEY = "rmt_cnfgs";
    private static final String SP_NAME = "remote_configs_shared_preferences";

    /**
     * Null until open() runs with a non-null context; one editor collects every staged change
     * until save().
     */
    private SharedPreferences.Editor spEditor;

    private Context mContext;

    public RemoteConfigs(Context context) {

        mContext = context;
    }


    /**
     * The lint warning is suppressed because the edit is applied later in save(), not here.
     */
    @SuppressLint("CommitPrefEdits")
    public void open() {

        Log.v(KEY, "opened");

        if (mContext == null) {
            return;
        }

        spEditor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
    }


    public void save() {

        Log.v(KEY, "saved");

        if (spEditor!=null) {

            try {
                // apply() updates memory at once and writes to disk in the background, giving no
                // success result.
                spEditor.apply();
            }catch (Exception e){}
        }
    }

    public void clear(){

        Log.v(KEY, "cleared");

        if (spEditor!=null) {

            try {
                // In SharedPreferences a staged clear runs before the puts of the same edit, so
                // clear() then put() still keeps the new value after save().
                spEditor.clear();
            }catch (Exception e){}
        }
    }

    /**
     * Values of any type but Integer, String, Boolean or String[] are logged and not stored; a
     * Long or Float, for example, is ignored.
     */
    public <T> void put(String key, T value) {

        Log.v(KEY, "key: " + key + " : " + value);

        if (spEditor == null) {
            return;
        }

        if (value instanceof Integer) {
            spEditor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            spEditor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            spEditor.putBoolean(key, (Boolean) value);
        }else if (value instanceof String[]) {
            // Saving as a set drops duplicates and order: {"a","b","a"} comes back from
            // getStringList() as two entries in set order.
            spEditor.putStringSet(key, new HashSet<String>(Arrays.asList((String[]) value)));
        }
    }


    public static boolean getBoolean(String key, boolean defaultValue, Context context) {

        if (context == null)
            return defaultValue;

        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        return preferences.getBoolean(key, defaultValue);
    }


    public static String getString(String key, String defaultValue, Context context) {

        if (context == null)
            return defaultValue;

        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        return preferences.getString(key, defaultValue);
    }


    public static int getInt(String key, int defaultValue, Context context) {

        if (context == null)
            return defaultValue;

        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        return preferences.getInt(key, defaultValue);
    }


    public static String[] getStringList(String key, String[] defaultValue, Context context) {

        if (context == null)
            return defaultValue;

        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        // For a missing key, the default is wrapped as a set, so the caller gets a new array
        // holding the default's unique entries.
        Set<String> stringSet = preferences.getStringSet(key, new HashSet<>(Arrays.asList(defaultValue)));

        if (stringSet == null)
            return defaultValue;

        return stringSet.toArray(new String[0]);
    }

}
