/*
 * Holds the app's language list and decides which language the app uses, caching the result in
 * static fields. init must run before anything else. It parses resource arrays of dash-separated
 * pairs into the language list and a map from device language to mapped language; later calls do
 * nothing. getLanguage first tries the stored application language. If that is missing or not in
 * the list, it uses the mapped or plain device language, and falls back to the default language
 * from resources. The result stays cached until setLanguage stores a new choice and clears the
 * cache.
 */
package com.bravolor.mainmodel.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
    private static final String TAG = "LanguageManager";

    private static String EN = "en";

    private static String currentLanguage;
    private static String defaultLanguage;
    private static HashMap<String, String> defaultLanguages;
    /**
     * Stays null until init runs. getLanguage relies on it being filled and throws a
     * NullPointerException otherwise.
     */
    private static List<Language> languages;

    public static void init(Context context) {
        // Initialize languages
        if (languages == null) {
            String[] availableLanguages = context.getResources().getStringArray(R.array.available_languages);
            String[] titles = context.getResources().getStringArray(R.array.language_titles);
            String[] defLanguages = context.getResources().getStringArray(R.array.default_languages);

            // Get default language
            defaultLanguage = context.getResources().getString(R.string.default_language);

            // Get default languages
            defaultLanguages = new HashMap<>();
            // Each entry is split on dashes: "pt-br" maps pt to br. Entries without a dash are
            // skipped, and any pieces after the second one are dropped.
            for (String def : defLanguages) {
                String[] parts = def.split("-");
                if (parts.length > 1) {
                    defaultLanguages.put(parts[0], parts[1]);
                }
            }

            // Get languages titles
            HashMap<String, String> lang_titles = new HashMap<>();
            // Titles use the same code-dash-title form, so "en-English" gives en → English. Any
            // text after a second dash in a title is lost.
            for (String title : titles) {
                String[] parts = title.split("-");
                if (parts.length > 1) {
                    lang_titles.put(parts[0], parts[1]);
                }
            }

            languages = new ArrayList<>();
            // A code enters the list only if it also has a title, and the list keeps the order of
            // available_languages.
            for (String lang : availableLanguages) {
                if (lang_titles.containsKey(lang)) {
                    languages.add(new Language(lang, lang_titles.get(lang)));
                }
            }
        }
    }

    public static List<Language> getLanguages() {
        return languages;
    }

    public static String getLanguage(Context context) {
        Log.v(TAG, "getLanguage: Current Language: " + getCurrentLocale(context).getLanguage());

        // A cached choice is returned at once. Only setLanguage clears it.
        if (currentLanguage != null) {
            Log.v(TAG, "getLanguage 0: " + currentLanguage);
            return currentLanguage;
        }

        String applicationLanguage = Configuration.getApplicationLanguage(context);
        // new Language(code) works as a lookup key because Language equality compares only ids.
        if (applicationLanguage == null || applicationLanguage.isEmpty() || !languages.contains(new Language(applicationLanguage))) {
            // Fall back to the device language
            String deviceLang = getCurrentLocale(context).getLanguage();
            // A device language that is both mapped and listed is replaced by its mapped value.
            // For example, device pt with the entry pt-br gives br. The mapped value is taken as
            // it is, without a check against the list.
            if (defaultLanguages.containsKey(deviceLang) && languages.contains(new Language(deviceLang))) {
                Log.v(TAG, "getLanguage 1: " + defaultLanguages.get(deviceLang));
                currentLanguage = defaultLanguages.get(deviceLang);
            } else if (languages.contains(new Language(deviceLang))) {
                Log.v(TAG, "getLanguage 2: set device language: " + defaultLanguage);
                currentLanguage = deviceLang;
            } else {
                Log.v(TAG, "getLanguage 3: " + defaultLanguage);
                currentLanguage = defaultLanguage;
            }
        } else {
            if (languages.contains(new Language(applicationLanguage))) {
                Log.v(TAG, "getLanguage 4: " + applicationLanguage);
                currentLanguage = applicationLanguage;
            } else {
                Log.v(TAG, "getLanguage 5: " + currentLanguage);
                currentLanguage = EN;
            }
        }

        return currentLanguage;
    }

    public static void setLanguage(Context context, String language) {
        // Clearing the cache makes the next getLanguage recompute the language from the newly
        // stored value.
        Configuration.setApplicationLanguage(context, language);
        currentLanguage = null;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getCurrentLocale(Context context) {
        // getLocales is available only from API 24; older releases read the deprecated locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * A selectable language. Equality and hashing use only id, so a title-less instance matches a
     * listed one in contains.
     */
    public static class Language {
        public String id;
        public String title;

        public Language() {
        }

        public Language(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Language(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "key: " + id + "; \t title: " + title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Language)) return false;
            Language language = (Language) o;
            return (this.id != null ? this.id.equals(language.id) : language.id == null);
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }
}
