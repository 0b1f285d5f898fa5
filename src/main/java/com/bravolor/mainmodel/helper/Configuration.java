/*
 * Keeps the app's settings and feature switches in one static class that every screen can call,
 * with no instance needed for all but four array helpers. Fixed feature switches come from bool,
 * string and integer resources and are kept in nullable static fields after the first read. User
 * choices go to SharedPreferences in three stores: the "filter_mode_preferences" file, the default
 * preferences and the "database_config_preferences" file. Each ad and purchase getter that also
 * calls RemoteConfigs asks it again on every call, while the resource value it passes in is
 * cached. Most methods return a fixed fallback when the Context or Activity is null.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.pages.DialogTextToSpeech;
import com.bravolor.mainmodel.utilities.RemoteConfigs;
import com.bravolor.model.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Configuration {
    /**
     * Keys in the filter store for the filter mode now chosen and the mode last seen by
     * isFilterModeChanged; comparing the two lets a screen notice a switch exactly once.
     */
    public static final String CURRENT_FLAG = "current_flag";
    public static final String LAST_FLAG = "last_flag";
    public static final String RIGHT_TO_LEFT = "2";
    /**
     * Filter match modes stored under CURRENT_FLAG; start-with is the default, so
     * isFilterModeEnabled is true only when another mode is stored.
     */
    public static final int FILTER_MATCH_CRITERIA_STARTWITH_FLAG = 0;
    public static final int FILTER_MATCH_CRITERIA_ENDSWITH_FLAG = 1;
    private static final int DEFAULT_ENABLED_FILTER_FLAG = FILTER_MATCH_CRITERIA_STARTWITH_FLAG;
    private static final String SHARED_PREFERENCES = "filter_mode_preferences";
    public static final String LEFT_TO_RIGHT = "1";
    /**
     * Values for setPrimaryColor's switchtype: NEXT_COLOR steps forward through the color list,
     * and any other value, including PREVIOUS_COLOR, steps back.
     */
    public static final int PREVIOUS_COLOR = 1;
    public static final int NEXT_COLOR = 2;
    /**
     * The primary and dark colors in effect just before the latest setPrimaryColor call; they stay
     * 0 until that method runs once in this process.
     */
    public static int lastPrimaryColor;
    public static int lastPrimaryDarkColor;
    /**
     * Cached special-character strings, loaded lazily by their getters and kept for the rest of
     * the process.
     */
    public static String specialCharacterBegining;
    public static String specialCharacter;
    public static int PAGE_SEARCH_INDEX = 0;
    /**
     * Page ids used as the keys "page_visibility_<id>" and "page_order_id_<id>" and as cases in
     * the availability and lock switches; ids with no case there are treated as available and
     * locked.
     */
    public static final int SEARCH_PAGE_ID = 1;
    public static final int HISTORY_PAGE_ID = 2;
    public static final int FAVORITE_PAGE_ID = 3;
    public static final int DESCRIPTION_PAGE_ID = 4;
    public static final int BOOKMARK_PAGE_ID = 5;
    public static final int BOOKMARK_DIALOG_ID = 6;
    public static final int APPS_PAGE_ID = 7;
    public static final int NOTE_PAGE_ID = 8;
    public static final int ID_HOME_PAGE_ID = 9;
    public static final int TRAINING_PAGE_ID = 10;
    public static final int REMINDER_PAGE_ID = 11;
    public static int SMART_SEARCH_MIN_SEARCH_WORD_LENGHT = 3;
    /**
     * Values stored under "primary_language"; PRIMARY_LANGUAGE_BOTH is the default when nothing is
     * stored or the context is null.
     */
    public static final int PRIMARY_LANGUAGE_FIRST = 0;
    public static final int PRIMARY_LANGUAGE_SECOND = 1;
    public static final int PRIMARY_LANGUAGE_BOTH = 2;
    /**
     * Preference keys that mark a list as stale; isNeedContentUpdate reads one of them and clears
     * it in the same call.
     */
    public static final String KEY_UPDATE_BOOKMARK_CONTENT = "key_up_book";
    public static final String KEY_UPDATE_BOOKMARK_ITEM_CONTENT = "key_up_book_itm";
    public static final String KEY_UPDATE_HISTORY_CONTENT = "key_up_his";
    public static final String KEY_UPDATE_FAVORITE_CONTENT = "key_up_fav";
    public static final String KEY_UPDATE_NOTE_CONTENT = "key_up_note";
    public static final String KEY_PRIMARY_COLOR_INDEX = "key_primary_color_index";
    public static final String KEY_PRIMARY_COLOR = "key_primary_color";
    /**
     * Upper bounds for interstitial pacing: a count of 10 requests and 300,000 ms (1000 × 60 × 5).
     * Remote values can lower these bounds but never raise them.
     */
    private static final int showCountInterval = 10;
    private static final long showTimeInterval = 1000 * 60 * 5; //5min

    /**
     * Sort type codes. The name codes reuse the count codes' values, so SORT_BY_NAME_DESC equals 2
     * and SORT_BY_NAME_ASC equals 3, and a stored value alone cannot tell name order from count
     * order.
     */
    public static final int SORT_BY_DATE_DESC = 0;
    public static final int SORT_BY_DATE_ASC = 1;
    public static final int SORT_BY_COUNT_DESC = 2;
    public static final int SORT_BY_COUNT_ASC = 3;
    public static final int SORT_BY_NAME_DESC = SORT_BY_COUNT_DESC;
    public static final int SORT_BY_NAME_ASC = SORT_BY_COUNT_ASC;

    /**
     * Lazy caches for resource-backed switches and strings. Null means not loaded yet. The first
     * call with a non-null context fills a field, and it then keeps that value for the life of the
     * process, so changing the resources needs a restart to show.
     */
    private static Boolean isSpeechRecognizeSupport = null;
    private static Boolean isNormalizeText = null;
    private static Boolean isSpeechRecognizeSupportFirstLang = null;
    private static Boolean isSpeechRecognizeSupportSecondLang = null;
    private static Boolean isSearchListExpandable = null;
    private static Boolean isCategoryModeEnabled = null;
    private static Boolean includeAppLinkOnShareData = null;
    private static Boolean includeTitleOnShareData = null;
    private static Boolean isFulltextSearchEnabled = null;
    private static Boolean isBecomeTesterEnabled = null;
    private static Boolean isTwoLanguageSupport = null;
    private static String speechRecognizeLanguage = null;
    private static Boolean isSupportSearchFilter = null;
    private static Boolean isKeyboardForSearch = null;
    private static Boolean isSupportSearchSettings = null;
    private static String[] keyboardCharacters = null;
    private static Boolean isSupportBackup = null;
    private static Boolean isSupportAddNewWord = null;
    private static Boolean isSupportEditWord = null;
    private static Boolean isSupportDropboxBackup = null;
    private static Boolean isSupportFacebookPageLink = null;
    private static Boolean isSupportVKPageLink = null;
    private static Boolean isSupportIAP = null;
    private static Boolean isSupportIAPPermanentlyDisabled = null;
    private static Boolean isSupportAds = null;
    private static Boolean isSupportInterstitialAds = null;
    private static Boolean isSupportRemoveAdsWithReward = null;
    private static Integer getAdsDisabledIntervalWithReward = null;
    private static String adUnitId = null;
    private static String rewardedAdUnitId = null;
    private static String adAppId = null;
    private static String iApPublicKey = null;
    private static Boolean randomSupport = null;
    private static Boolean donateSupport = null;
    private static Boolean donateSupportWithAds = null;
    private static Boolean exportSupport = null;
    private static Boolean ttsSupport = null;
    private static Boolean ttsSupportFirstLang = null;
    private static Boolean ttsSupportSecondLang = null;
    private static Boolean isMonolingual = null;
    private static Locale locale = null;
    private static Map<Character, Character> replacerMaps = null;
    private static String mRemoveAdsPrice = null;
    private static Boolean showAlphabet = null;
    private static Boolean showRecentSearches = null;
    private static Boolean isSupportRecentSearches = null;
    private static Boolean isAddedWriteExternalStoragePermission = null;
    private static Boolean showWhatsNewDialog = null;
    private static Boolean showWhatsNewDialogOnUpdate = null;
    private static Boolean is24HourFormat = null;

    /**
     * UNDEFINED marks a stored position or source that was never set; the two orientation codes
     * are what getRotation returns.
     */
    public static final int UNDEFINED = -1;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 1;
    public static final int SCREEN_ORIENTATION_PORTRAIT = 2;
    private static final String SHARED_PREFERENCES_DATABASE = "database_config_preferences";

    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_TITLE = 0;
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_DESCRIPTION = 1;
    public static int DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH = 2;

    /**
     * Backup files use this extension and live under the relative path
     * "bravolor/<separator>backup" built with the platform separator.
     */
    public static final String BACKUP_FILE_EXT = ".backup";
    public static final String BACKUP_FILE = "bravolor"+File.separator+"backup";
    /**
     * Page sizes and caps for the history, favorite, search and note lists, all 100.
     */
    public static final int ASYSN_HISTORY_ITEMS_LIMIT = 100;
    public static final int ASYSN_FAVORITE_ITEMS_LIMIT = 100;
    public static final int ASYSN_SEARCH_ITEMS_LIMIT = 100;
    public static final int ASYSN_NOTE_ITEMS_LIMIT = 100;
    public static final int ASYSN_HISTORY_ITEMS_PER_QUERY = 100;
    public static final int ASYSN_FAVORITE_ITEMS_PER_QUERY = 100;
    public static final int ASYSN_SEARCH_ITEMS_PER_QUERY = 100;
    public static final int ASYSN_NOTE_ITEMS_PER_QUERY = 100;

    /**
     * Reports a filter-mode change once. It compares the current mode with LAST_FLAG, both
     * defaulting to start-with, and on a mismatch stores the current mode as LAST_FLAG. For
     * example, if CURRENT_FLAG is 1 and LAST_FLAG was never written (so 0), this writes 1 and
     * returns true, and the next call returns false.
     */
    public static boolean isFilterModeChanged(Activity activity) {
        if (activity == null)
            return false;

        SharedPreferences prefsGet = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The editor comes from a second lookup of the same store, so its write lands where
        // prefsGet reads from.
        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        int newflag = getFilterMode(activity);
        if (prefsGet.getInt(Configuration.LAST_FLAG, DEFAULT_ENABLED_FILTER_FLAG) != newflag) {
            prefsEditor.putInt(Configuration.LAST_FLAG, newflag);
            prefsEditor.apply();
            return true;
        }
        return false;
    }

    /**
     * True whenever the stored mode differs from start-with, for example ends-with (1).
     */
    public static boolean isFilterModeEnabled(Activity activity) {
        if (activity == null)
            return false;

        return getFilterMode(activity) != DEFAULT_ENABLED_FILTER_FLAG;
    }

    /**
     * Returns the mode stored under CURRENT_FLAG, or start-with when the context is null or
     * nothing is stored.
     */
    public static int getFilterMode(Context context) {
        if (context == null)
            return DEFAULT_ENABLED_FILTER_FLAG;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(Configuration.CURRENT_FLAG, DEFAULT_ENABLED_FILTER_FLAG);
    }

    /**
     * Writes start-with to both CURRENT_FLAG and LAST_FLAG, so a later isFilterModeChanged returns
     * false until a new mode is saved.
     */
    public static void resetSearchFilter(Activity activity) {
        if (activity == null)
            return;

        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        int newflag = Configuration.DEFAULT_ENABLED_FILTER_FLAG;
        prefsEditor.putInt(Configuration.CURRENT_FLAG, newflag);
        prefsEditor.putInt(Configuration.LAST_FLAG, newflag);
        prefsEditor.apply();
    }

    /**
     * Stores the mode as CURRENT_FLAG only; LAST_FLAG is left alone so isFilterModeChanged can
     * detect the switch.
     */
    public static void saveFilterModes(Activity activity, int type) {
        if (activity == null)
            return;

        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        prefsEditor.putInt(Configuration.CURRENT_FLAG, type);
        prefsEditor.apply();
    }

    /**
     * Per-language state is stored under this prefix plus the caller's key; for example key "1"
     * gives "key_language_state_1". It defaults to 0.
     */
    public static final String KEY_LANGUAGE_STATE = "key_language_state_";
    public static void saveLanguageState(int state, String key, Activity activity) {
        if (activity == null)
            return;

        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        // Verbose log of the full key and value being stored.
        Log.v("lll","lll : " + KEY_LANGUAGE_STATE+key+" : "+state);
        prefsEditor.putInt(KEY_LANGUAGE_STATE+key, state);
        prefsEditor.apply();
    }

    public static int getLanguageState(String key, Context context) {
        if (context == null)
            return 0;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_LANGUAGE_STATE+key, 0);
    }

    /**
     * Speech-recognition on/off per key, stored under this prefix. getRecognizeState defaults to
     * true, so a key never saved counts as enabled.
     */
    public static final String KEY_RECOGNIZE_STATE = "key_recognize_state_";
    public static void saveRecognizeState(String key, Boolean state, Activity activity) {
        if (activity == null)
            return;

        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();

        prefsEditor.putBoolean(KEY_RECOGNIZE_STATE+key, state);
        prefsEditor.apply();
    }

    public static boolean getRecognizeState(String key, Context context) {
        if (context == null)
            return true;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_RECOGNIZE_STATE+key, true);
    }

    /**
     * Favorite sort type under "favorite_sort_type" in the filter store, default 0. The default
     * preferences keep a separate string pair for favorites (LAST_FAVORITE_SORT_*).
     */
    public static int getFavoriteSortType(Context context) {
        if (context == null)
            return 0;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt("favorite_sort_type", 0);
    }

    public static void setFavoriteSortType(Context context, int type) {
        if (context == null)
            return;

        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        prefsEditor.putInt("favorite_sort_type", type);
        prefsEditor.apply();
    }

    /**
     * Resource-backed switch. A null context returns false without caching. After the first
     * non-null call, the cached resource value is returned.
     */
    public static boolean isSpeechRecognizeSupport(Context context) {
        if (context == null)
            return false;

        if (isSpeechRecognizeSupport == null)
            isSpeechRecognizeSupport = context.getResources().getBoolean(R.bool.sr_support);

        return isSpeechRecognizeSupport;
    }

    public static boolean isNormalizeText(Context context) {
        if (context == null)
            return false;

        if (isNormalizeText == null)
            isNormalizeText = context.getResources().getBoolean(R.bool.normalize_text);

        return isNormalizeText;
    }

    /**
     * Same lazy pattern for the first language's recognition support; it needs an Activity rather
     * than any Context.
     */
    public static boolean isSpeechRecognizeSupportFirstLang(Activity activity) {
        if (activity == null)
            return false;

        if (isSpeechRecognizeSupportFirstLang == null)
            isSpeechRecognizeSupportFirstLang = activity.getResources().getBoolean(R.bool.sr_support_lang_1);

        return isSpeechRecognizeSupportFirstLang;
    }

    public static boolean isSpeechRecognizeSupportSecondLang(Activity activity) {
        if (activity == null)
            return false;

        if (isSpeechRecognizeSupportSecondLang == null) {
            isSpeechRecognizeSupportSecondLang = activity.getResources().getBoolean(R.bool.sr_support_lang_2);
        }
        return isSpeechRecognizeSupportSecondLang;
    }
    /**
     * Returns a boxed Boolean; the value comes from the cache or the resource, or is false for a
     * null context.
     */
    public static Boolean isSearchListExpandable(Context context) {
        if (context == null)
            return false;

        if (isSearchListExpandable == null) {
            isSearchListExpandable = context.getResources().getBoolean(R.bool.is_search_list_expandable);
        }
        return isSearchListExpandable;
    }

    /**
     * Checks the cache before the null test, so once loaded the value is returned even for a null
     * context. showAlphabet and isSupportRecentSearches depend on it.
     */
    public static Boolean isCategoryModeEnabled(Context context) {
        if (isCategoryModeEnabled != null) {
            return isCategoryModeEnabled;
        }

        if (context == null)
            return false;

        isCategoryModeEnabled = context.getResources().getBoolean(R.bool.is_category_mode_enabled);
        return isCategoryModeEnabled;
    }

    /**
     * Defaults to true for a null context only while nothing is cached; the resource value is
     * cached on the first non-null call.
     */
    public static Boolean includeAppLinkOnShareData(Context context) {
        if (includeAppLinkOnShareData != null) {
            return includeAppLinkOnShareData;
        }

        if (context == null)
            return true;

        includeAppLinkOnShareData = context.getResources().getBoolean(R.bool.include_app_name_on_share);
        return includeAppLinkOnShareData;
    }

    public static Boolean includeTitleOnShareData(Context context) {
        if (includeTitleOnShareData != null) {
            return includeTitleOnShareData;
        }

        if (context == null)
            return true;

        includeTitleOnShareData = context.getResources().getBoolean(R.bool.include_title_on_share);
        return includeTitleOnShareData;
    }

    /**
     * Resource switch for full-text search, cached after the first non-null read.
     */
    public static Boolean isFulltextSearchEnabled(Context context) {
        if (context == null)
            return false;

        if (isFulltextSearchEnabled == null) {
            isFulltextSearchEnabled = context.getResources().getBoolean(R.bool.is_fulltext_search_enabled);
        }
        return isFulltextSearchEnabled;
    }

    public static Boolean isBecomeTesterEnabled(Context context) {
        if (context == null)
            return false;

        if (isBecomeTesterEnabled == null) {
            isBecomeTesterEnabled = context.getResources().getBoolean(R.bool.is_become_tester_enabled);
        }
        return isBecomeTesterEnabled;
    }

    /**
     * Resource switch for two-language mode, warmed by initStaticConfigurationVariables.
     */
    public static boolean isTwoLanguageSupport(Context context) {
        if (context == null)
            return false;

        if (isTwoLanguageSupport == null) {
            isTwoLanguageSupport = context.getResources().getBoolean(R.bool.support_two_language);
        }
        return isTwoLanguageSupport;
    }


    /**
     * The recognition language string is cached; a null activity gets "en_US" and leaves the cache
     * empty.
     */
    public static String getSpeechRecognizeLanguage(Activity activity) {
        if (activity == null)
            return "en_US";

        if (speechRecognizeLanguage == null) {
            speechRecognizeLanguage = activity.getResources().getString(R.string.sr_language);
        }
        return speechRecognizeLanguage;
    }

    /**
     * Unlike getSpeechRecognizeLanguage, the per-language codes are read from resources on every
     * call and not cached.
     */
    public static String getSpeechRecognizeLanguageFirst(Activity activity) {
        if (activity == null)
            return "en_US";

        return activity.getResources().getString(R.string.sr_lang_1);
    }

    public static String getSpeechRecognizeLanguageSecond(Activity activity) {
        if (activity == null)
            return "en_US";

        return activity.getResources().getString(R.string.sr_lang_2);
    }

    public static boolean isSupportSearchFilter(Context context) {
        if (context == null)
            return false;

        if (isSupportSearchFilter == null) {
            isSupportSearchFilter = context.getResources().getBoolean(R.bool.search_filter_support);
        }
        return isSupportSearchFilter;
    }

    public static boolean isSupportKeyboardForSearch(Context context) {
        if (context == null)
            return false;

        if (isKeyboardForSearch == null) {
            isKeyboardForSearch = context.getResources().getBoolean(R.bool.search_keyboard_support);
        }
        return isKeyboardForSearch;
    }

    /**
     * Search settings are offered when either the on-screen search keyboard or the search filter
     * is supported. The OR of the two cached switches is itself cached, so it is computed once.
     */
    public static boolean isSupportSearchSettings(Context context) {
        if (context == null)
            return false;

        if (isSupportSearchSettings == null) {
            isSupportSearchSettings = false;
            isSupportSearchSettings |= isSupportKeyboardForSearch(context);
            isSupportSearchSettings |= isSupportSearchFilter(context);
        }
        return isSupportSearchSettings;
    }

    /**
     * With a null context this returns whatever is cached, which is null before the first
     * successful load. Callers must handle a null array.
     */
    public static String[] getKeyboardCharacters(Context context) {
        if (context == null)
            return keyboardCharacters;

        if (keyboardCharacters == null) {
            keyboardCharacters = context.getResources().getStringArray(R.array.search_keyboard_characters);
        }
        return keyboardCharacters;
    }

    private static final String IS_KEYBOARD_SHOWN = "is_keyboard_shown";
    /**
     * Reads the default preferences directly with no null check, so the context must not be null
     * here. The default is true.
     */
    public static boolean isKeyboardShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_KEYBOARD_SHOWN, true);
    }

    public static void setKeyboardShown(Context context, boolean isKeyboardShown) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(IS_KEYBOARD_SHOWN, isKeyboardShown);
        edit.apply();
    }


    /**
     * Removes a key from the default preferences; removeString does exactly the same thing.
     */
    public static void remove(Context context, String key) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(key);
        edit.apply();
    }

    public static void removeString(Context context, String key) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Generic typed accessors on the default preferences. With a null context, puts do nothing and
     * gets return the caller's default. The sort column and sort type getters and setters below go
     * through these.
     */
    public static void putString(Context context, String key, String value) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (context == null)
            return defaultValue;

        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }


    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null)
            return defaultValue;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (context == null)
            return defaultValue;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Backup support from resources, cached after the first non-null call.
     */
    public static boolean isSupportBackup(Context context) {
        if (context == null)
            return false;

        if (isSupportBackup == null) {
            isSupportBackup = context.getResources().getBoolean(R.bool.backup_support);
        }
        return isSupportBackup;
    }

    public static boolean isSupportAddWord(Context context) {
        if (context == null)
            return false;

        if (isSupportAddNewWord == null) {
            isSupportAddNewWord = context.getResources().getBoolean(R.bool.support_add_new_word);
        }
        return isSupportAddNewWord;
    }

    public static boolean isSupportEditWord(Context context) {
        if (context == null)
            return false;

        if (isSupportEditWord == null) {
            isSupportEditWord = context.getResources().getBoolean(R.bool.support_edit_word);
        }
        return isSupportEditWord;
    }

    public static boolean isSupportDropboxBackup(Context context) {
        if (context == null)
            return false;

        if (isSupportDropboxBackup == null) {
            isSupportDropboxBackup = context.getResources().getBoolean(R.bool.support_dropbox_backup);
        }
        return isSupportDropboxBackup;
    }

    /**
     * External page-link switches are returned as boxed Booleans and cached like the others.
     */
    public static Boolean isSupportFacebookPageLink(Context context) {
        if (context == null)
            return false;

        if (isSupportFacebookPageLink == null) {
            isSupportFacebookPageLink = context.getResources().getBoolean(R.bool.support_facebook_link);
        }

        return isSupportFacebookPageLink;
    }

    public static Boolean isSupportVKPageLink(Context context) {
        if (context == null)
            return false;

        if (isSupportVKPageLink == null) {
            isSupportVKPageLink = context.getResources().getBoolean(R.bool.support_vk_link);
        }
        return isSupportVKPageLink;
    }

    /**
     * In-app purchase support from resources, cached and warmed at startup.
     */
    public static boolean isSupportIAP(Context context) {
        if (context == null)
            return false;

        if (isSupportIAP == null) {
            isSupportIAP = context.getResources().getBoolean(R.bool.iap_support);
        }
        return isSupportIAP;
    }

    /**
     * The resource value is cached and passed to RemoteConfigs as the fallback for key
     * "iap_support_permanently_disabled". The remote lookup runs on every call, so a remote change
     * shows without a restart.
     */
    public static boolean isIAPPermanentlyDisabled(Context context) {
        if (context == null)
            return false;

        if (isSupportIAPPermanentlyDisabled == null) {
            isSupportIAPPermanentlyDisabled = context.getResources().getBoolean(R.bool.iap_support_permanently_disabled);
        }
        return RemoteConfigs.getBoolean("iap_support_permanently_disabled", isSupportIAPPermanentlyDisabled, context);
    }


    public static boolean isSupportAds(Context context) {
        if (context == null)
            return false;

        if (isSupportAds == null) {
            isSupportAds = context.getResources().getBoolean(R.bool.ads_support);
        }
        return isSupportAds;
    }

    /**
     * Interstitial ad support comes from resources only; pacing is handled by the interstitial
     * counters further down.
     */
    public static boolean isSupportInterstitialAds(Context context) {
        if (context == null)
            return false;

        if (isSupportInterstitialAds == null) {
            isSupportInterstitialAds = context.getResources().getBoolean(R.bool.interstitial_ads_support);
        }
        return isSupportInterstitialAds;
    }

    /**
     * Same shape as isIAPPermanentlyDisabled, with remote key "rewarded_ad" and the cached
     * remove_ads_with_reward resource as the fallback.
     */
    public static boolean isSupportRemoveAdsWithReward(Context context) {
        if (context == null)
            return false;

        if (isSupportRemoveAdsWithReward == null) {
            isSupportRemoveAdsWithReward = context.getResources().getBoolean(R.bool.remove_ads_with_reward);
        }
        return RemoteConfigs.getBoolean("rewarded_ad", isSupportRemoveAdsWithReward, context);
    }

    /**
     * A null context gives 43,200 (60 × 60 × 12). Otherwise the remote "rewarded_ad_time_interval"
     * is capped by the resource value. For example, resource 43,200 and remote 86,400 give 43,200,
     * while remote 3,600 gives 3,600.
     */
    public static int getAdsDisabledIntervalWithReward(Context context) {
        if (context == null)
            return 60*60*12; // default 12hrs

        if (getAdsDisabledIntervalWithReward == null) {
            getAdsDisabledIntervalWithReward = context.getResources().getInteger(R.integer.ads_disable_interval);
        }
        return Math.min(RemoteConfigs.getInt("rewarded_ad_time_interval", getAdsDisabledIntervalWithReward, context), getAdsDisabledIntervalWithReward);
    }

    /**
     * Ad and purchase identifiers from string resources, cached. A null context returns an empty
     * string without caching.
     */
    public static String getAdUnitId(Context context) {
        if (context == null)
            return "";

        if (adUnitId == null) {
            adUnitId = context.getResources().getString(R.string.ad_unit_id);
        }
        return adUnitId;
    }

    public static String getRewardedAdUnitId(Context context) {
        if (context == null)
            return "";

        if (rewardedAdUnitId == null) {
            rewardedAdUnitId = context.getResources().getString(R.string.rewarded_ad_unit_id);
        }
        return rewardedAdUnitId;
    }

    public static String getAdAppId(Context context) {
        if (context == null)
            return "";

        if (adAppId == null) {
            adAppId = context.getResources().getString(R.string.ad_app_id);
        }
        return adAppId;
    }

    public static String getIapPublicKey(Context context) {
        if (context == null)
            return "";

        if (iApPublicKey == null) {
            iApPublicKey = context.getResources().getString(R.string.iap_public_key);
        }
        return iApPublicKey;
    }

    /**
     * True when at least one of the bookmark, favorite, note or history pages is visible. Each
     * check goes through getPageVisibility, so pages turned off in resources or hidden by the user
     * do not count.
     */
    public static boolean isSupportHistoryCategoryV2(Context context) {
        boolean totalHistory = false;
        totalHistory |= getPageVisibility(context, Configuration.BOOKMARK_PAGE_ID);
        totalHistory |= getPageVisibility(context, Configuration.FAVORITE_PAGE_ID);
        totalHistory |= getPageVisibility(context, Configuration.NOTE_PAGE_ID);
        totalHistory |= getPageVisibility(context, Configuration.HISTORY_PAGE_ID);

        return totalHistory;
    }

    /**
     * Random, donate and export switches from resources, cached after the first non-null call.
     */
    public static boolean isRandomSupport(Activity activity) {
        if (activity == null)
            return false;

        if (randomSupport == null) {
            randomSupport = activity.getResources().getBoolean(R.bool.random_support);
        }
        return randomSupport;
    }

    public static boolean isDonateSupport(Activity activity) {
        if (activity == null)
            return false;

        if (donateSupport == null) {
            donateSupport = activity.getResources().getBoolean(R.bool.donate_support);
        }
        return donateSupport;
    }

    public static boolean isDonateSupportWithAds(Activity activity) {
        if (activity == null)
            return false;

        if (donateSupportWithAds == null) {
            donateSupportWithAds = activity.getResources().getBoolean(R.bool.donate_support_with_ads);
        }
        return donateSupportWithAds;
    }

    public static boolean isExportSupport(Context context) {
        if (context == null)
            return false;

        if (exportSupport == null) {
            exportSupport = context.getResources().getBoolean(R.bool.export_support);
        }
        return exportSupport;
    }

    public static boolean isTtsSupport(Context context) {
        if (context == null)
            return false;

        if (ttsSupport == null) {
            ttsSupport = context.getResources().getBoolean(R.bool.tts_support);
        }
        return ttsSupport;
    }

    /**
     * Per-language text-to-speech switches, cached; both need an Activity.
     */
    public static boolean isTtsSupportFirstLang(Activity activity) {
        if (activity == null)
            return false;

        if (ttsSupportFirstLang == null) {
            ttsSupportFirstLang = activity.getResources().getBoolean(R.bool.tts_support_first_lang);
        }
        return ttsSupportFirstLang;
    }

    public static boolean isTtsSupportSecondLang(Activity activity) {
        if (activity == null)
            return false;

        if (ttsSupportSecondLang == null) {
            ttsSupportSecondLang = activity.getResources().getBoolean(R.bool.tts_support_second_lang);
        }
        return ttsSupportSecondLang;
    }

    /**
     * Compares the two text-to-speech language strings after lowercasing, so "en-US" and "en-us"
     * count as one language. The result is cached for the process.
     */
    public static boolean isMonolingual(Activity activity) {
        if (activity == null)
            return false;

        if (isMonolingual == null) {
            String ttsFirstLang = activity.getString(R.string.tts_first_lang).toLowerCase();
            String ttsSecondLang = activity.getString(R.string.tts_second_lang).toLowerCase();
            isMonolingual = ttsFirstLang.equals(ttsSecondLang);
        }
        return isMonolingual;
    }

    /**
     * Read on every call with no caching; a null activity gets "en-us".
     */
    public static String getTtsFirstLang(Activity activity) {
        if (activity == null)
            return "en-us";

        return activity.getResources().getString(R.string.tts_first_lang);
    }

    public static String getTtsSecondLang(Activity activity) {
        if (activity == null)
            return "en-us";

        return activity.getResources().getString(R.string.tts_second_lang);
    }

    /**
     * Moves the theme color one step around the resource list and stores the new color, not its
     * index. With 15 colors, NEXT_COLOR at index 14 gives 15 % 15 = 0. Stepping back from 0 gives
     * -1, which wraps to 14. The previous colors are saved first so getLastPrimaryColor and
     * getLastPrimaryDarkColor report them.
     */
    public static void setPrimaryColor(Activity activity, int switchtype) {
        if (activity == null)
            return;

        String[] primaryColors = activity.getResources().getStringArray(R.array.primarycolors);
        // The dark-color array is indexed with the same position as the primary array, so both
        // arrays need the same order and at least as many entries.
        String[] primaryDarkColors  = activity.getResources().getStringArray(R.array.primarydarkcolors);
        int numberOfItems = primaryColors.length;

        int prevIndex = getPrimaryColorIndex(activity);
        int index = prevIndex;

        lastPrimaryColor = Color.parseColor(primaryColors[prevIndex]);
        lastPrimaryDarkColor = Color.parseColor(primaryDarkColors[prevIndex]);

        if (switchtype == NEXT_COLOR) {
            index++;
        } else {
            index--;
            if (index < 0)
                index = numberOfItems - 1;
        }
        // The modulo only matters on the forward step; the backward step has already wrapped below
        // zero by hand.
        index = index % numberOfItems ;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt(KEY_PRIMARY_COLOR, Color.parseColor(primaryColors[index]));
        editor.apply();
    }

    public static int getLastPrimaryColor() {
        return lastPrimaryColor;
    }

    public static int getLastPrimaryDarkColor() {
        return lastPrimaryDarkColor;
    }

    /**
     * Maps the stored color back to its index and parses that entry. An index past the array end
     * leaves the dark gray fallback.
     */
    public static int getPrimaryColor(Activity activity) {
        if (activity == null)
            return -1;

        int primaryColor = Color.DKGRAY;
        String[] primaryColors = activity.getResources().getStringArray(R.array.primarycolors);
        try {
            primaryColor = Color.parseColor(primaryColors[getPrimaryColorIndex(activity)]);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return primaryColor;
    }

    /**
     * Uses an index found in the primary list to read the dark list. A shorter dark list triggers
     * the caught exception and returns green, and a null activity also gets green.
     */
    public static int getPrimaryDarkColor(Activity activity) {
        if (activity == null)
            return Color.GREEN;

        int primaryColor = Color.GREEN;
        String[] primaryColors = activity.getResources().getStringArray(R.array.primarydarkcolors);
        try {
            primaryColor = Color.parseColor(primaryColors[getPrimaryColorIndex(activity)]);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return primaryColor;
    }

    /**
     * Reads the stored color, defaulting to the entry named by the defaultcolorindex string
     * resource parsed as an integer. It scans primarycolors for the first equal color. If the
     * color is no longer in the list, index 0 is used, and duplicate colors resolve to their first
     * position.
     */
    private static int getPrimaryColorIndex(Activity activity) {
        if (activity == null)
            return 0;

        int index = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String[] primaryColors = activity.getResources().getStringArray(R.array.primarycolors);

        int prevColor = prefs.getInt(KEY_PRIMARY_COLOR, Color.parseColor(primaryColors[Integer.parseInt(activity.getResources().getString(R.string.defaultcolorindex))]));

        for (int i = 0; i < primaryColors.length; i++) {
            if (Color.parseColor(primaryColors[i]) == prevColor) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Font size is stored as a string "1", "2" or "3" under the key_font_size resource key,
     * default "2". It maps to small, medium or large text appearance, and any other number falls
     * back to medium.
     */
    public static int getTextAppearance(Context context) {
        if (context == null)
            return android.R.style.TextAppearance_Medium;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        switch (Integer.parseInt(prefs.getString(context.getResources().getString(R.string.key_font_size), "2"))) {
            case 1:
                return android.R.style.TextAppearance_Small;
            case 2:
                return android.R.style.TextAppearance_Medium;
            case 3:
                return android.R.style.TextAppearance_Large;
        }
        return android.R.style.TextAppearance_Medium;
    }



    private static final String DESCRIPTION_TEXT_SIZE = "description_text_size";
    /**
     * Returns the stored description text size, or -1 when unset or when the activity is null, so
     * callers can tell that no size was saved.
     */
    public static float getDescriptionTextSize(Activity activity) {
        if (activity == null)
            return -1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        return prefs.getFloat(DESCRIPTION_TEXT_SIZE, -1);
    }

    public static void updateDescriptionTextSize(Activity activity, float size) {
        if (activity == null)
            return;

        // Any exception while writing the size is swallowed, leaving the earlier value in place.
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putFloat(DESCRIPTION_TEXT_SIZE, size);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the stored description layout code ("1" or "2" as LEFT_TO_RIGHT or RIGHT_TO_LEFT),
     * default left to right.
     */
    public static String getDescriptionPositionType(Activity activity) {
        if (activity == null)
            return Configuration.LEFT_TO_RIGHT;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        return prefs.getString(activity.getResources().getString(R.string.key_desc_pos_type), Configuration.LEFT_TO_RIGHT);
    }

    /**
     * Raises the stored font-size step by one up to 3 and reports whether it changed. At "3" it
     * returns false and writes nothing. decreaseTextAppereance mirrors this with a floor of 1.
     */
    public static boolean increaseTextAppereance(Activity activity) {
        if (activity == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int index = Integer.parseInt(prefs.getString(activity.getResources().getString(R.string.key_font_size), "2"));
        if (index < 3) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(activity.getResources().getString(R.string.key_font_size), String.valueOf(index + 1));
            editor.apply();
            return true;
        }
        return false;
    }

    public static boolean decreaseTextAppereance(Activity activity) {
        if (activity == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int index = Integer.parseInt(prefs.getString(activity.getResources().getString(R.string.key_font_size), "2"));
        if (index > 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(activity.getResources().getString(R.string.key_font_size), String.valueOf(index - 1));
            editor.apply();
            return true;
        }
        return false;
    }

    private static final String KEY_IS_TAB_MINIMIZED = "is_tab_minimized";
    /**
     * Whether the tab bar is minimized, in the default preferences; the default is false.
     */
    public static void setTabMinimized(Activity activity, boolean minimized) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putBoolean(KEY_IS_TAB_MINIMIZED, minimized);
        edit.apply();

    }

    public static boolean isTabMinimized(Activity activity) {
        if (activity == null)
            return false;

       return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY_IS_TAB_MINIMIZED, false);
    }

    /**
     * Per-item description toolbar keys, each suffixed with the item id; for example item 3's
     * order is stored as "description_toolbar_item_order_id_3".
     */
    private static final String DESCRIPTION_TOOLBAR_ITEM_ORDER_ID = "description_toolbar_item_order_id_";
    private static final String DESCRIPTION_TOOLBAR_ITEM_STATE = "description_toolbar_item_state_";
    private static final String DESCRIPTION_TOOLBAR_ITEM_TOOLTIP_SHOWED_STATUS = "description_toolbar_item_tooltip_showed_status_";
    private static final String DESCRIPTION_TOOLBAR_ITEM_STATUS = "description_toolbar_item_status_";

    public static void setOrderId(Activity activity, int id, int order) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putInt(DESCRIPTION_TOOLBAR_ITEM_ORDER_ID+id, order);
        edit.apply();
    }

    /**
     * The default order comes from an integer resource with the same name as the preference key,
     * looked up by name. Every id passed here needs such a resource, because an unknown name gives
     * identifier 0, which getInteger cannot resolve.
     */
    public static int getOrderId(Activity activity, int id) {
        if (activity == null)
            return 0;

        int identifier = activity.getResources().getIdentifier(DESCRIPTION_TOOLBAR_ITEM_ORDER_ID+id, "integer", activity.getPackageName());
        int order = activity.getResources().getInteger(identifier);
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt(DESCRIPTION_TOOLBAR_ITEM_ORDER_ID+id, order);
    }

    /**
     * Removing the key makes getOrderId fall back to the resource default again.
     */
    public static void restoreOrderId(Activity activity, int id) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.remove(DESCRIPTION_TOOLBAR_ITEM_ORDER_ID+id);
        edit.apply();
    }

    private static final String PAGE_ORDER_ID = "page_order_id_";
    public static void setPageOrderId(Context context, int id, int order) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(PAGE_ORDER_ID+id, order);
        edit.apply();
    }

    /**
     * Same name-based default as getOrderId, using "page_order_id_<id>" integer resources.
     */
    public static int getPageOrderId(Context context, int id) {
        if (context == null)
            return 0;

        int identifier = context.getResources().getIdentifier(PAGE_ORDER_ID+id, "integer", context.getPackageName());
        int order = context.getResources().getInteger(identifier);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PAGE_ORDER_ID+id, order);
    }

    /**
     * Reads only the bool resource "description_toolbar_item_status_<id>"; this status has no
     * stored user override.
     */
    public static boolean getToolbarItemStatus(Activity activity, int id) {
        if (activity == null)
            return false;

        int identifierDefaultStatus = activity.getResources().getIdentifier(DESCRIPTION_TOOLBAR_ITEM_STATUS + id, "bool", activity.getPackageName());
        boolean status = activity.getResources().getBoolean(identifierDefaultStatus);

        return status;
    }

    /**
     * The user override in the default preferences wins, and the same-named bool resource is the
     * default. restoreToolbarItemState removes the override.
     */
    public static boolean getToolbarItemState(Activity activity, int id) {
        if (activity == null)
            return false;

        int identifier = activity.getResources().getIdentifier(DESCRIPTION_TOOLBAR_ITEM_STATE + id, "bool", activity.getPackageName());
        boolean state = activity.getResources().getBoolean(identifier);

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(DESCRIPTION_TOOLBAR_ITEM_STATE + id, state);
    }

    public static void setToolbarItemState(Activity activity, int id, boolean state) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putBoolean(DESCRIPTION_TOOLBAR_ITEM_STATE + id, state);
        edit.apply();
    }

    /**
     * Whether a toolbar item's tooltip was shown; false until set.
     */
    public static boolean getToolbarItemTooltipShowedState(Activity activity, int id) {
        if (activity == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(DESCRIPTION_TOOLBAR_ITEM_TOOLTIP_SHOWED_STATUS + id, false);
    }

    public static void setToolbarItemTooltipShowedState(Activity activity, int id, boolean state) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putBoolean(DESCRIPTION_TOOLBAR_ITEM_TOOLTIP_SHOWED_STATUS + id, state);
        edit.apply();
    }

    public static void restoreToolbarItemState(Activity activity, int id) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.remove(DESCRIPTION_TOOLBAR_ITEM_STATE+id);
        edit.apply();
    }

    /**
     * A separate preference file holds one "is_changed" flag. isSharedDataChanged defaults to
     * true, even for a null activity, so data counts as changed until someone stores false.
     */
    private static final String SHARED_DATA = "shared_date";
    private static final String IS_CHANGED = "is_changed";
    public static void setSharedDataChanged(Activity activity, boolean changed) {
        if (activity == null)
            return;

        SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_DATA, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_CHANGED, changed);
        editor.apply();
    }

    public static boolean isSharedDataChanged(Activity activity) {
        if (activity == null)
            return true;

        SharedPreferences prefs = activity.getSharedPreferences(SHARED_DATA, Context.MODE_PRIVATE);

        return prefs.getBoolean(IS_CHANGED, true);
    }

    private static final String APP_RESTORED = "app_restored";
    /**
     * Restored and recreate flags in the default preferences, both false by default.
     */
    public static boolean isAppRestored(Activity activity) {
        if (activity == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(APP_RESTORED, false);
    }

    public static void setAppRestored(Activity activity, boolean restored) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putBoolean(APP_RESTORED, restored);
        edit.apply();
    }


    private static final String RECREATE_ACTIVITY = "recreate_activity";
    public static boolean recreateActivity(Activity activity) {
        if (activity == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(RECREATE_ACTIVITY, false);
    }

    public static void setActivityRecreate(Activity activity, boolean  recreate) {
        if (activity == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        edit.putBoolean(RECREATE_ACTIVITY, recreate);
        edit.apply();
    }

    /**
     * The volume-button preference is a string set; its default comes from an array resource. Code
     * "1" in the set enables font-size changes and code "2" enables theme-color changes. Both can
     * be present at once.
     */
    public static boolean isChangeableFontSizeOnVolumeKey(Activity activity) {
        if (activity == null)
            return false;

        String key = activity.getResources().getString(R.string.key_volume_buttons);
        String[] defaultValue = activity.getResources().getStringArray(R.array.preferences_volume_buttons_events_default_value);
        Set<String> allowedKeys = PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(key, new HashSet<String>(Arrays.asList(defaultValue)));

        if (allowedKeys.contains("1")) {
            return true;
        }
        return false;
    }

    public static boolean isChangeableThemeColorOnVolumeKey(Activity activity) {
        if (activity == null)
            return false;

        String key = activity.getResources().getString(R.string.key_volume_buttons);
        String[] defaultValue = activity.getResources().getStringArray(R.array.preferences_volume_buttons_events_default_value);
        Set<String> allowedKeys = PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(key, new HashSet<String>(Arrays.asList(defaultValue)));

        if (allowedKeys.contains("2")) {
            return true;
        }
        return false;
    }

    /**
     * One-shot read: returns the flag under the key and always writes false back, so a second call
     * returns false until a KEY_UPDATE_* key is set true again.
     */
    public static boolean isNeedContentUpdate(Activity activity, String key) {
        if (activity == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean needsUpdate = prefs.getBoolean(key, false);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, false);
        editor.apply();
        return needsUpdate;
    }

    private static final String KEY_PRIMARY_LANGUAGE_TYPE = "primary_language";
    public static int getPrimaryLanguageType(Context context) {
        if (context == null)
            return PRIMARY_LANGUAGE_BOTH;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PRIMARY_LANGUAGE_TYPE, PRIMARY_LANGUAGE_BOTH);
    }

    public static void setPrimaryLanguageType(Context context, int type) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(KEY_PRIMARY_LANGUAGE_TYPE, type);
        edit.apply();
    }

    /**
     * No null check here, so the context must be non-null until the cache is filled. The value is
     * cached for the process.
     */
    public static String getSpecialCharacterBegining(Context context) {
        if (specialCharacterBegining == null)
            specialCharacterBegining = context.getResources().getString(R.string.special_character_begining);

        return specialCharacterBegining;
    }

    public static String getSpecialCharacter(Context context) {
        if (specialCharacter == null)
            specialCharacter = context.getResources().getString(R.string.special_character);

        return specialCharacter;
    }

    /**
     * Builds a Locale from the local_lang string resource once and caches it; a null context gets
     * English without caching.
     */
    public static Locale getLocale(Context context) {
        if (context == null)
            return Locale.ENGLISH;

        if (locale == null) {
            String local_lang_code = context.getResources().getString(R.string.local_lang);
            locale = new Locale(local_lang_code);
        }
        return locale;
    }

    /**
     * Each resource entry maps its first character to its third, and the middle character is
     * ignored. For example, an entry "x-y" maps 'x' to 'y'. Entries need at least three
     * characters, and a later entry with the same first character replaces an earlier one. A null
     * context gets a new empty map that is not cached.
     */
    public static Map<Character, Character> getReplacerMaps(Context context) {
        if (context == null)
            return new HashMap<>();

        if (replacerMaps == null) {
            replacerMaps = new HashMap<>();
            String[] maps = context.getResources().getStringArray(R.array.replacer_maps);
            for (String map : maps) {
                replacerMaps.put(map.charAt(0), map.charAt(2));
            }
        }

        return replacerMaps;
    }

    private static final String KEY_NIGHT_MODE_CHANGED = "key_night_mode_changed";
    /**
     * The night-mode-changed flag is kept apart from the night-mode setting itself, which
     * isNightModeEnabled reads under a resource key.
     */
    public static boolean isNightModeChanged(Context context) {
        if (context == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NIGHT_MODE_CHANGED, false);
    }

    public static void setNightModeChanged(boolean isNightModeChanged, Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(KEY_NIGHT_MODE_CHANGED, isNightModeChanged);
        edit.apply();
    }

    /**
     * A null context reports night mode as enabled. Otherwise the stored value is used, with false
     * as the default.
     */
    public static boolean isNightModeEnabled(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getResources().getString(R.string.key_night_mode), false);
    }

    /**
     * User toggles from the default preferences. Each key and its default come from resources, and
     * each returns true for a null context.
     */
    public static boolean isSearchInClipboardEnabled(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getResources().getString(R.string.key_search_in_clipboard), context.getResources().getBoolean(R.bool.preference_search_in_clipboard_default_value));
    }

    public static boolean showPagesInNavigationMenu(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_pages_on_navbar), context.getResources().getBoolean(R.bool.preference_show_page_in_navigation_menu_default_value));
    }

    public static boolean showTab(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_show_tab), context.getResources().getBoolean(R.bool.preference_show_tab_default_value));
    }

    /**
     * Per-bookmark order type under "ORDER_TYPE_<id>", default 0.
     */
    public static int getBookmarkOrderType(int bookmarkID, Context context) {
        int defaultType = 0;

        if (context == null)
            return defaultType;

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("ORDER_TYPE_" + bookmarkID, defaultType);
    }
    public static void setBookmarkOrderType(int bookmarkID, int type, Context context) {

        if (context == null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("ORDER_TYPE_" + bookmarkID, type);
        editor.apply();
    }

    /**
     * Confirmation dialogs count as enabled for a null context. Otherwise the stored value wins
     * over the resource default.
     */
    public static boolean isDisplayConfirmationDialogEnabled(Context context) {
        if (context == null)
            return true;

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getResources().getString(R.string.key_confirmation_dialog), context.getResources().getBoolean(R.bool.preference_confirmation_dialog_default_value));
    }
    public static void setDisplayConfirmationDialogEnable(boolean enabled, Context context) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getResources().getString(R.string.key_confirmation_dialog), enabled);
        editor.apply();
    }

    private static final String KEY_REMOVE_ADS_PRICE = "remove_ads_price";
    /**
     * Returns the cached price. It loads from preferences only while the cache is null, so a price
     * that was never stored is looked up again on each call.
     */
    public static String getRemoveAdsPrice(Context context) {
        if (context == null)
            return null;

        if (mRemoveAdsPrice == null)
            mRemoveAdsPrice = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_REMOVE_ADS_PRICE, null);

        return mRemoveAdsPrice;
    }

    /**
     * The cache is updated even when the context is null; only the persisted copy is skipped in
     * that case.
     */
    public static void setRemoveAdsPrice(final Context context, String price) {
        mRemoveAdsPrice = price;
        if (context == null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_REMOVE_ADS_PRICE, price);
        editor.apply();
    }

    private static final String KEY_FAVORITE_LIST_FIRST_VISIBLE_POSITION = "favorite_list_first_visible_position";
    private static final String KEY_FAVORITE_LIST_STARTOFFSET = "favorite_list_startoffset";
    /**
     * Saves the first visible position and its offset as a two-element array. Any other length is
     * ignored without writing.
     */
    public static void saveFavoriteListPosition(Context context, int[] pos) {
        if (context == null || pos.length != 2) return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(KEY_FAVORITE_LIST_FIRST_VISIBLE_POSITION, pos[0]);
        edit.putInt(KEY_FAVORITE_LIST_STARTOFFSET, pos[1]);
        edit.apply();
    }

    /**
     * Returns null unless both values are stored and not negative. A missing value reads as
     * UNDEFINED (-1), so after clearFavoriteListPosition the result is null.
     */
    public static int[] getFavoriteListPosition(Context context) {
        int[] result = new int[]{UNDEFINED, UNDEFINED};
        if (context == null) return null;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        result[0] = pref.getInt(KEY_FAVORITE_LIST_FIRST_VISIBLE_POSITION, UNDEFINED);
        result[1] = pref.getInt(KEY_FAVORITE_LIST_STARTOFFSET, UNDEFINED);
        return result[0] < 0 || result[1] < 0 ? null : result;
    }

    public static void clearFavoriteListPosition(Context context) {
        if (context == null) return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove(KEY_FAVORITE_LIST_FIRST_VISIBLE_POSITION);
        edit.remove(KEY_FAVORITE_LIST_STARTOFFSET);
        edit.apply();
    }

    private static final String EXPORT_VER = "export_ver";
    /**
     * Export version counter in the default preferences, starting at 0.
     */
    public static int getExportVersion(Context context) {
        if (context == null) return 0;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(EXPORT_VER, 0);
    }

    public static void setExportVersion(Context context, int version) {
        if (context == null) return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(EXPORT_VER, version);
        edit.apply();
    }

    /**
     * Reads, adds one, stores and returns the new value, so the first call returns 1. The read and
     * write are separate steps, so two concurrent callers could get the same number.
     */
    public static int increaseExportVersion(Context context) {
        if (context == null) return 0;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int version = sharedPreferences.getInt(EXPORT_VER, 0) + 1;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(EXPORT_VER, version);
        edit.apply();
        return version;
    }

    /**
     * Interstitial pacing state: a request counter ("i_c") and a last-shown time in milliseconds
     * ("i_t").
     */
    private static final String INTERSTITIAL_REQUEST_COUNT = "i_c";
    private static final String INTERSTITIAL_REQUEST_TIME = "i_t";
    /**
     * Adds one to the stored request count; resetInterstitialRequestCount sets it back to 0.
     */
    public static void updateInterstitialRequestCount(Context context) {
        if (context == null) return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int count = sharedPreferences.getInt(INTERSTITIAL_REQUEST_COUNT, 0) + 1;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(INTERSTITIAL_REQUEST_COUNT, count);
        edit.apply();
    }

    public static void resetInterstitialRequestCount(Context context) {
        if (context == null) return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(INTERSTITIAL_REQUEST_COUNT, 0);
        edit.apply();
    }

    public static int getInterstitialRequestCount(Context context) {
        if (context == null) return 0;

        return PreferenceManager.getDefaultSharedPreferences(context).getInt(INTERSTITIAL_REQUEST_COUNT, 0);
    }

    /**
     * When no time is stored yet, this first stores the current time. apply updates the in-memory
     * preferences at once, so the read that follows returns that time. This means a fresh install
     * starts its interval from the first check rather than from time zero.
     */
    public static long getInterstitialLastShowedTime(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.getLong(INTERSTITIAL_REQUEST_TIME, 0) == 0)
                updateInterstitialRequestLastTime(context);
            return sharedPreferences.getLong(INTERSTITIAL_REQUEST_TIME, System.currentTimeMillis());
        }
        return System.currentTimeMillis();
    }

    /**
     * The remote count can only lower the bound of 10: remote 20 gives 10, remote 4 gives 4. The
     * local default is also passed as the remote fallback.
     */
    public static int getInterstitialShowCountInterval(Context context) {
        int defaultValue = Configuration.showCountInterval;
        int currentValue = RemoteConfigs.getInt("interstitial_show_count_interval", showCountInterval, context);
        return Math.min(currentValue, defaultValue);
    }

    /**
     * The remote value is in seconds, with 300 as its fallback, and is scaled to milliseconds
     * before capping. For example, remote 600 gives 600,000 ms, capped to 300,000, while remote 60
     * gives 60,000.
     */
    public static long getInterstitialShowTimeInterval(Context context) {
        long defaultValue = Configuration.showTimeInterval; //5min
        long currentValue = RemoteConfigs.getInt("interstitial_show_time_interval", (int) (defaultValue/1000), context)*1000L;
        return Math.min(currentValue, defaultValue);
    }

    public static void updateInterstitialRequestLastTime(Context context) {
        if (context == null) return;

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(INTERSTITIAL_REQUEST_TIME, System.currentTimeMillis());
        edit.apply();
    }

    private final static String TAB_PAGES_VISIBILITY = "tab_pages_visibility";
    /**
     * Stores the set of visible tab pages in the database configuration file.
     */
    public static void setTabPagesVisibility(Context context, Set<String> pages) {
        if (context == null)
            return;

        // Verbose log of the page set being stored.
        Log.v("tabpage","tabpage set: "+pages);

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, Context.MODE_PRIVATE).edit();
        editor.putStringSet(TAB_PAGES_VISIBILITY, pages);
        editor.apply();

        resetTabMenusConfiguration();
    }

    private static void resetTabMenusConfiguration() {
    }

    private final static String IS_INITIALIZED = "is_configured";
    /**
     * Writes the "is_configured" flag in the database file; isDatabaseCopied reads the same flag
     * and defaults to false.
     */
    public static void setDatabaseConfigured(Context context, boolean configured) {
        if (context == null) return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_INITIALIZED, configured);
        editor.apply();
    }

    public static boolean isDatabaseCopied(Context context) {
        if (context == null) return false;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, context.MODE_PRIVATE);
        return preferences.getBoolean(IS_INITIALIZED, false);
    }

    /**
     * Folds the display rotation into two codes: 0° and 180° give portrait, and 90° and 270° give
     * landscape. Any failure while getting the display is reported to Crashlytics and treated as
     * portrait, as are a null context and unknown values.
     */
    public static int getRotation(Context context) {
        if (context == null)
            return Configuration.SCREEN_ORIENTATION_PORTRAIT;

        final int rotation;
        try {
            rotation = ((WindowManager) context.getSystemService(context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return Configuration.SCREEN_ORIENTATION_PORTRAIT;
        }
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return Configuration.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return Configuration.SCREEN_ORIENTATION_LANDSCAPE;
            default:
                return Configuration.SCREEN_ORIENTATION_PORTRAIT;
        }
    }


    /**
     * Alphabet display needs category mode off and the show_alphabet resource true. The result is
     * cached, and the cache is checked before the null test.
     */
    public static boolean showAlphabet(Context context) {
        if (showAlphabet != null) {
            return showAlphabet;
        }

        if (context == null)
            return false;

        showAlphabet = !isCategoryModeEnabled(context) &&
                context.getResources().getBoolean(R.bool.show_alphabet);
        return showAlphabet;
    }

    /**
     * Combines resource support, category mode and the user's preference, then caches the result.
     * resetRecentSearchesStatus clears the cache so the next call rereads the preference after the
     * user changes it.
     */
    public static boolean showRecentSearches(Context context) {
        if (showRecentSearches != null) {
            return showRecentSearches;
        }

        if (context == null)
            return false;

        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getResources().getString(R.string.key_recent_searches), context.getResources().getBoolean(R.bool.preference_recent_searches_default_value));

        // isSupportRecentSearches already requires category mode off; the second check gives the
        // same answer.
        showRecentSearches = isSupportRecentSearches(context) && !isCategoryModeEnabled(context) && enabled;
        return showRecentSearches;
    }

    public static void resetRecentSearchesStatus() {
        showRecentSearches = null;
    }

    /**
     * Resource support for recent searches, false whenever category mode is on; cached for the
     * process.
     */
    public static boolean isSupportRecentSearches(Context context) {
        if (isSupportRecentSearches != null) {
            return isSupportRecentSearches;
        }

        if (context == null)
            return false;

        isSupportRecentSearches = !isCategoryModeEnabled(context) &&
                context.getResources().getBoolean(R.bool.show_recent_searches);
        return isSupportRecentSearches;
    }

    /**
     * Fills the caches in one pass so later calls, including those that check the cache before the
     * null test, get real values. isCategoryModeEnabled runs first, and showAlphabet calls it too.
     */
    public static void initStaticConfigurationVariables(Context context) {
        isCategoryModeEnabled(context);
        showAlphabet(context);
        isAddedWriteExternalStoragePermission(context);
        showWhatsNewDialogOnInstallStartup(context);
        showWhatsNewDialogOnUpdateStartup(context);
        isTwoLanguageSupport(context);
        isSupportSearchFilter(context);
        isSupportIAP(context);
        isSupportEditWord(context);
        isSupportAddWord(context);
        isSupportDropboxBackup(context);
        isSupportInterstitialAds(context);
        isSpeechRecognizeSupport(context);
        isTtsSupport(context);
    }

    /**
     * Resource switches for the write-storage permission and the what's-new dialogs, loaded lazily
     * and cached.
     */
    public static boolean isAddedWriteExternalStoragePermission(Context context) {
        if (context == null)
            return false;

        if (isAddedWriteExternalStoragePermission == null)
            isAddedWriteExternalStoragePermission = context.getResources().getBoolean(R.bool.added_write_external_storage_permission);

        return isAddedWriteExternalStoragePermission;
    }


    public static boolean showWhatsNewDialogOnInstallStartup(Context context) {
        if (context == null)
            return false;

        if (showWhatsNewDialog == null)
            showWhatsNewDialog = context.getResources().getBoolean(R.bool.show_whatsnew_dialog_on_startup);

        return showWhatsNewDialog;
    }

    public static boolean showWhatsNewDialogOnUpdateStartup(Context context) {
        if (context == null)
            return false;

        if (showWhatsNewDialogOnUpdate == null)
            showWhatsNewDialogOnUpdate = context.getResources().getBoolean(R.bool.show_whatsnew_dialog_on_startup_update);

        return showWhatsNewDialogOnUpdate;
    }

    /**
     * Chooses a light or dark style by the stored color index, where indexes 0 to 14 have their
     * own styles and any other index uses the base style. It must run before the activity's views
     * are created for the style to apply.
     */
    public static void setTheme(boolean isBlackTheme, Activity activity) {
        int themeId = getPrimaryColorIndex(activity);
        if (isBlackTheme) {
            switch (themeId) {
                case 0:
                    activity.setTheme(R.style.AppThemeDark_0);
                    break;
                case 1:
                    activity.setTheme(R.style.AppThemeDark_1);
                    break;
                case 2:
                    activity.setTheme(R.style.AppThemeDark_2);
                    break;
                case 3:
                    activity.setTheme(R.style.AppThemeDark_3);
                    break;
                case 4:
                    activity.setTheme(R.style.AppThemeDark_4);
                    break;
                case 5:
                    activity.setTheme(R.style.AppThemeDark_5);
                    break;
                case 6:
                    activity.setTheme(R.style.AppThemeDark_6);
                    break;
                case 7:
                    activity.setTheme(R.style.AppThemeDark_7);
                    break;
                case 8:
                    activity.setTheme(R.style.AppThemeDark_8);
                    break;
                case 9:
                    activity.setTheme(R.style.AppThemeDark_9);
                    break;
                case 10:
                    activity.setTheme(R.style.AppThemeDark_10);
                    break;
                case 11:
                    activity.setTheme(R.style.AppThemeDark_11);
                    break;
                case 12:
                    activity.setTheme(R.style.AppThemeDark_12);
                    break;
                case 13:
                    activity.setTheme(R.style.AppThemeDark_13);
                    break;
                case 14:
                    activity.setTheme(R.style.AppThemeDark_14);
                    break;
                default:
                    activity.setTheme(R.style.AppThemeDark);
                    break;
            }
        } else {
            switch (themeId) {
                case 0:
                    activity.setTheme(R.style.AppTheme_0);
                    break;
                case 1:
                    activity.setTheme(R.style.AppTheme_1);
                    break;
                case 2:
                    activity.setTheme(R.style.AppTheme_2);
                    break;
                case 3:
                    activity.setTheme(R.style.AppTheme_3);
                    break;
                case 4:
                    activity.setTheme(R.style.AppTheme_4);
                    break;
                case 5:
                    activity.setTheme(R.style.AppTheme_5);
                    break;
                case 6:
                    activity.setTheme(R.style.AppTheme_6);
                    break;
                case 7:
                    activity.setTheme(R.style.AppTheme_7);
                    break;
                case 8:
                    activity.setTheme(R.style.AppTheme_8);
                    break;
                case 9:
                    activity.setTheme(R.style.AppTheme_9);
                    break;
                case 10:
                    activity.setTheme(R.style.AppTheme_10);
                    break;
                case 11:
                    activity.setTheme(R.style.AppTheme_11);
                    break;
                case 12:
                    activity.setTheme(R.style.AppTheme_12);
                    break;
                case 13:
                    activity.setTheme(R.style.AppTheme_13);
                    break;
                case 14:
                    activity.setTheme(R.style.AppTheme_14);
                    break;
                default:
                    activity.setTheme(R.style.AppTheme);
                    break;
            }
        }

        // On API 21 and above, sets the recents-screen entry to the app name, launcher icon and
        // the colorPrimary attribute. This comes after setTheme so the attribute is read from the
        // chosen style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.ic_launcher);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(activity.getString(R.string.app_name), icon,
                    Helper.getColorFromAttr(activity, R.attr.colorPrimary));
            activity.setTaskDescription(taskDesc);
        }
    }

    private final static String DATABASE_STATUS = "database_status";
    /**
     * Database status integer in the database file, default 0. Neither method checks for a null
     * context.
     */
    public static void setDatabaseStatus(int status, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, context.MODE_PRIVATE).edit();
        editor.putInt(DATABASE_STATUS, status);
        editor.apply();
    }

    public static int getDatabaseStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_DATABASE, context.MODE_PRIVATE);
        return preferences.getInt(DATABASE_STATUS, 0);
    }

    /**
     * Free bytes on the data partition, computed as available blocks × block size; for example,
     * 1,000 blocks of 4,096 bytes give 4,096,000. The long getters are used from API 18, where
     * they exist.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }

    private final static String DEFAULT_START_PAGE = "default_start_page";
    public static void setDefaultStartPage(Context context, int type) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(DEFAULT_START_PAGE, type);
        editor.apply();
    }

    /**
     * Returns the stored start page if it is still visible. Otherwise it returns the resource
     * default, whose own visibility is not checked. A null context gives the search page.
     */
    public static int getDefaultStartPage(Context context) {
        if (context == null)
            return Configuration.SEARCH_PAGE_ID;

        int defaultType = context.getResources().getInteger(R.integer.default_start_page_id);
        int type = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(DEFAULT_START_PAGE, defaultType);

        if (getPageVisibility(context, type))
            return type;
        else
            return defaultType;
    }

    private static final String TTS_DIALOG_SPEED = "tts_dialog_speed";
    /**
     * Stores the speed with toString and getTtsSpeed parses it with valueOf. Both must agree on
     * the constant name, or reading back fails. NORMAL is the default.
     */
    public static void saveTtsSpeed(Activity activity, DialogTextToSpeech.Speed speed) {
        if (activity == null)
            return;

        SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(TTS_DIALOG_SPEED, speed.toString());
        editor.apply();
    }

    public static DialogTextToSpeech.Speed getTtsSpeed(Context context) {
        if (context == null)
            return DialogTextToSpeech.Speed.NORMAL;

        return DialogTextToSpeech.Speed.valueOf(context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(TTS_DIALOG_SPEED, DialogTextToSpeech.Speed.NORMAL.toString()));
    }

    private static final String KEYBOARD_STATUS = "keyboard_status";
    /**
     * Keyboard and history status flags in the filter store, false by default.
     */
    public static void setKeyboardStatus(Context context, boolean status) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEYBOARD_STATUS, status);
        editor.apply();
    }

    public static boolean getKeyboardStatus(Context context) {
        if (context == null)
            return false;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEYBOARD_STATUS, false);
    }


    private static final String HISTORY_STATUS = "history_status";
    public static boolean getHistoryStatus(Context context) {
        if (context == null)
            return false;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(HISTORY_STATUS, false);
    }

    public static void setHistoryStatus(Context context, boolean status) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(HISTORY_STATUS, status);
        editor.apply();
    }

    private static final String LAST_DESCRIPTION_SOURCE = "last_description_source";
    /**
     * Remembers which page last opened a description; the default is the search page.
     */
    public static void setLastDescriptionSource(Context context, int source) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(LAST_DESCRIPTION_SOURCE, source);
        editor.apply();
    }

    public static int getLastDescriptionSource(Context context) {
        if (context == null)
            return Configuration.SEARCH_PAGE_ID;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(LAST_DESCRIPTION_SOURCE, Configuration.SEARCH_PAGE_ID);
    }

    private static final String LAST_BOOKMARK_SOURCE = "last_bookmark_source";
    /**
     * Last bookmark and category sources default to UNDEFINED (-1) when never set or when the
     * context is null.
     */
    public static void setLastBookmarkSource(Context context, int source) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(LAST_BOOKMARK_SOURCE, source);
        editor.apply();
    }

    public static int getLastBookmarkSource(Context context) {
        if (context == null)
            return UNDEFINED;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(LAST_BOOKMARK_SOURCE, UNDEFINED);
    }

    private static final String LAST_CATEGORY_SOURCE = "last_category_source";
    public static void setLastCategorySource(Context context, int source) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(LAST_CATEGORY_SOURCE, source);
        editor.apply();
    }

    public static int getLastCategorySource(Context context) {
        if (context == null)
            return UNDEFINED;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(LAST_CATEGORY_SOURCE, UNDEFINED);
    }

    private static final String LAST_SEARCH_KEYWORD = "last_search_keyword";
    /**
     * The last search keyword, with an empty string when unset.
     */
    public static void setLastSearchKeyword(Context context, String keyword) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(LAST_SEARCH_KEYWORD, keyword);
        editor.apply();
    }

    public static String getLastSearchKeyword(Context context) {
        if (context == null)
            return "";

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(LAST_SEARCH_KEYWORD, "");
    }

    private static final String LAST_FAVORITE_SORT_COLUMN = "last_favorite_sort_column";
    /**
     * Sort column and direction pairs in the default preferences, through putString and getString.
     * Each list has its own column default, and each direction defaults to DatabaseHelper.DESC.
     */
    public static void setLastFavoriteSortColumn(Context context, String column) {
        putString(context, LAST_FAVORITE_SORT_COLUMN, column);
    }

    public static String getLastFavoriteSortColumn(Context context) {
        return getString(context, LAST_FAVORITE_SORT_COLUMN, "f_created_date");
    }

    private final static String LAST_FAVORITE_SORT_TYPE = "last_favorite_sort_type";
    public static void setLastFavoriteSortType(Context context, String type) {
        putString(context, LAST_FAVORITE_SORT_TYPE, type);
    }

    public static String getLastFavoriteSortType(Context context) {
        return getString(context, LAST_FAVORITE_SORT_TYPE, DatabaseHelper.DESC);
    }

    private final static String LAST_NOTE_SORT_COLUMN = "last_note_sort_column";
    public static void setLastNoteSortColumn(Context context, String column) {
        putString(context, LAST_NOTE_SORT_COLUMN, column);
    }

    public static String getLastNoteSortColumn(Context context) {
        return getString(context, LAST_NOTE_SORT_COLUMN, "n_updated_date");
    }

    private final static String LAST_NOTE_SORT_TYPE = "last_note_sort_type";
    public static void setLastNoteSortType(Context context, String type) {
        putString(context, LAST_NOTE_SORT_TYPE, type);
    }

    public static String getLastNoteSortType(Context context) {
        return getString(context, LAST_NOTE_SORT_TYPE, DatabaseHelper.DESC);
    }

    private final static String LAST_HISTORY_SORT_COLUMN = "last_history_sort_column";
    public static void setLastHistorySortColumn(Context context, String column) {
        putString(context, LAST_HISTORY_SORT_COLUMN, column);
    }

    public static String getLastHistorySortColumn(Context context) {
        return getString(context, LAST_HISTORY_SORT_COLUMN, "hi_created_date");
    }

    private final static String LAST_HISTORY_SORT_TYPE = "last_history_sort_type";
    public static void setLastHistorySortType(Context context, String type) {
        putString(context, LAST_HISTORY_SORT_TYPE, type);
    }

    public static String getLastHistorySortType(Context context) {
        return getString(context, LAST_HISTORY_SORT_TYPE, DatabaseHelper.DESC);
    }

    private final static String LAST_BOOKMARK_SORT_COLUMN = "last_bookmark_sort_column";
    public static void setLastBookmarkSortColumn(Context context, String column) {
        putString(context, LAST_BOOKMARK_SORT_COLUMN, column);
    }

    public static String getLastBookmarkSortColumn(Context context) {
        return getString(context, LAST_BOOKMARK_SORT_COLUMN, "bi_created_date");
    }

    private final static String LAST_BOOKMARK_SORT_TYPE = "last_bookmark_sort_type";
    public static void setLastBookmarkSortType(Context context, String type) {
        putString(context, LAST_BOOKMARK_SORT_TYPE, type);
    }

    public static String getLastBookmarkSortType(Context context) {
        return getString(context, LAST_BOOKMARK_SORT_TYPE, DatabaseHelper.DESC);
    }


    /**
     * Instance methods, unlike the rest of the class, so a Configuration object is needed. The
     * length goes under "<name>_size" and each element under "<name>_<i>". Saving a shorter array
     * later leaves the old higher keys in place, but loading reads only up to the stored size.
     */
    public void saveArray(String[] array, String arrayName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName +"_size", array.length);
        for(int i=0;i<array.length;i++)
            editor.putString(arrayName + "_" + i, array[i]);
        editor.apply();
    }

    /**
     * A missing size gives an empty array, and a missing element reads as null.
     */
    public String[] loadStringArray(String arrayName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    public void saveArray(int[] array, String arrayName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName +"_size", array.length);
        for(int i=0;i<array.length;i++)
            editor.putInt(arrayName + "_" + i, array[i]);
        editor.apply();
    }

    /**
     * A missing element reads as UNDEFINED (-1).
     */
    public int[] loadIntegerArray(String arrayName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        int array[] = new int[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getInt(arrayName + "_" + i, UNDEFINED);
        return array;
    }

    /**
     * Maps a page id to its availability resource. Ids without a case, such as the description,
     * reminder and bookmark dialog ids, and a null context all return true.
     */
    public static boolean getPageAvailability(Context context, int pageId) {
        int id = -1;
        switch (pageId) {
            case Configuration.SEARCH_PAGE_ID:
                id = R.bool.search_page_availability;
                break;
            case Configuration.HISTORY_PAGE_ID:
                id = R.bool.history_page_availability;
                break;
            case Configuration.FAVORITE_PAGE_ID:
                id = R.bool.favorite_page_availability;
                break;
            case Configuration.BOOKMARK_PAGE_ID:
                id = R.bool.bookmark_page_availability;
                break;
            case Configuration.NOTE_PAGE_ID:
                id = R.bool.note_page_availability;
                break;
            case Configuration.TRAINING_PAGE_ID:
                id = R.bool.training_page_availability;
                break;
            case Configuration.ID_HOME_PAGE_ID:
                id = R.bool.home_page_availability;
                break;
            case Configuration.APPS_PAGE_ID:
                id = R.bool.apps_page_availability;
                break;
        }

        if (id != -1 && context != null)
            return context.getResources().getBoolean(id);

        return true;
    }

    /**
     * Same mapping for lock resources. Unmapped ids and a null context return true, so they count
     * as locked.
     */
    public static boolean isPageLocked(Context context, int pageId) {
        int id = -1;
        switch (pageId) {
            case Configuration.SEARCH_PAGE_ID:
                id = R.bool.search_page_locked;
                break;
            case Configuration.HISTORY_PAGE_ID:
                id = R.bool.history_page_locked;
                break;
            case Configuration.FAVORITE_PAGE_ID:
                id = R.bool.favorite_page_locked;
                break;
            case Configuration.BOOKMARK_PAGE_ID:
                id = R.bool.bookmark_page_locked;
                break;
            case Configuration.NOTE_PAGE_ID:
                id = R.bool.note_page_locked;
                break;
            case Configuration.TRAINING_PAGE_ID:
                id = R.bool.training_page_locked;
                break;
            case Configuration.ID_HOME_PAGE_ID:
                id = R.bool.home_page_locked;
                break;
            case Configuration.APPS_PAGE_ID:
                id = R.bool.apps_page_locked;
                break;
        }

        if (id != -1 && context != null)
            return context.getResources().getBoolean(id);

        return true;
    }

    /**
     * Availability comes first: a page turned off in resources is never visible, whatever the user
     * stored. Otherwise the stored "page_visibility_<id>" flag decides, and its default is the
     * same availability, which is true at that point.
     */
    public static boolean getPageVisibility(Context context, int pageId) {
        if (!getPageAvailability(context, pageId)) {
            return false;
        }

        if (context == null)
            return true;

        return context.getSharedPreferences(SHARED_PREFERENCES, context.MODE_PRIVATE).getBoolean("page_visibility_" + pageId, getPageAvailability(context, pageId));
    }

    public static void setPageVisibility(Context context, int pageId, boolean visible) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, context.MODE_PRIVATE).edit();
        editor.putBoolean("page_visibility_" + pageId, visible);
        editor.apply();
    }


    /**
     * Returns the stored language id, or null when none has been chosen or the context is null.
     */
    public static String getApplicationLanguage(Context context) {
        if (context == null)
            return null;

        return context.getSharedPreferences(SHARED_PREFERENCES, context.MODE_PRIVATE).getString("application_language", null);
    }

    public static void setApplicationLanguage(Context context, String langID) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES, context.MODE_PRIVATE).edit();
        editor.putString("application_language", langID);
        editor.apply();
    }

    /**
     * Cached on the first call for the process, so a later change of the system clock format is
     * not seen until restart.
     */
    public static boolean is24HourFormat(Context context) {
        if (is24HourFormat != null) {
            return is24HourFormat;
        }

        return is24HourFormat = DateFormat.is24HourFormat(context);
    }

    public static void setDescriptionToolbarCopyingType(int type, Activity activity) {
        if (activity == null)
            return;

        SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt("description_toolbar_copying_type", type);
        editor.apply();
    }

    /**
     * Copy type for the description toolbar, with the default from an integer resource. A null
     * context gets DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH.
     */
    public static int getDescriptionToolbarCopyingType(Context context) {
        if (context == null)
            return Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH;

        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getInt("description_toolbar_copying_type", context.getResources().getInteger(R.integer.description_toolbar_clipboard_types_default_value));
    }
}
