/*
 * Builds a context whose resources use a chosen language. For a non-empty language code, wrap
 * makes that locale the JVM default and writes it into the configuration of the given context. It
 * uses the API 24 setter, or the deprecated locale field on older releases. From API 17 it then
 * creates a new configuration context; on earlier releases it updates the existing resources in
 * place. The result is always returned inside a new wrapper.
 */
package com.bravolor.mainmodel.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.Locale;

public class LanguageContextWrapper extends ContextWrapper {
    public LanguageContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String newLocale) {
        android.content.res.Configuration config = context.getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getSystemLocale(config);
        } else {
            getSystemLocaleLegacy(config);
        }

        // An empty code returns the original context wrapped and unchanged. A null code throws
        // here, because equals is called on it.
        if(!newLocale.equals("")) {
            Locale locale = new Locale(newLocale);
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(config, locale);
            } else {
                setSystemLocaleLegacy(config, locale);
            }

            // createConfigurationContext exists only from API 17, so older releases must change
            // the shared resources directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config,
                        context.getResources().getDisplayMetrics());
            }
        }

        return new LanguageContextWrapper(context);
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(android.content.res.Configuration config){
        return config.locale;
    }

    /**
     * getLocales exists only from API 24, so callers check the version first, as wrap does.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(android.content.res.Configuration config){
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(android.content.res.Configuration config, Locale locale){
        config.locale = locale;
    }

    /**
     * setLocale exists only from API 24, so older releases go through setSystemLocaleLegacy.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(android.content.res.Configuration config, Locale locale){
        config.setLocale(locale);
    }
}
