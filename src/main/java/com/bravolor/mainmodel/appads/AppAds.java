/*
 * Keeps a cached list of promoted apps in SharedPreferences and refreshes it from a promo server.
 * initializeAndUpdate gates on a time interval. checkVersion then fetches a version number on a
 * background task, also refreshing LiveController and RemoteConfigs from the same response, and
 * hands it to checkList on the main thread. checkList downloads and stores the list only when that
 * version is newer than the stored one. The listener hears onAppAdsStarted before the first
 * request and onAppAdsFinished with an AppAdsResult when the run ends, while getApps parses the
 * stored JSON on each call and getPromotedApp picks an item using per-token click counts and a
 * call/time limit kept in the same preferences.
 */
package com.bravolor.mainmodel.appads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.livecontroller.LiveController;
import com.bravolor.mainmodel.utilities.RemoteConfigs;
import com.bravolor.model.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAds {

    public static final int NATIVE_ADD_ID = -1;

    private static final String SHARED_PREFERENCES = "app_ads_preferences";
    private static final String KEY_APPADDS_VERSION = "key_appadds_version";
    private static final String KEY_APPADDS_DATE = "key_app_date";
    private static final String KEY_LAST_UPDATE_DATE = "key_last_update_date";
    private static final String KEY_ERROR_COUNT = "key_error_count";
    private static final String KEY_LIMIT_COUNT = "key_limit_count";
    private static final String KEY_REQUEST_COUNT = "key_request_count";
    private static final String KEY_LIMIT_TIME = "key_limit_time";

    /**
     * Failures are counted by saveErrorEvent; the fourth one (count 4 > 3) resets the count and
     * backdates the last update date.
     */
    private static final int LIMIT_ERROR_COUNT = 3;

    /**
     * 3 h is 10,800,000 ms; a non-forced initializeAndUpdate proceeds only once this much time has
     * passed since the stored last update date.
     */
    private static final long checkTimeInterval = 1000 * 60 * 60 * 3; // 3 hour check interval
    /**
     * saveErrorEvent stores the last update date as now minus this 5 h, which already exceeds the
     * 3 h check interval, so the next non-forced update is not held back by checkDate.
     */
    private static final long errorTimeInterval = 1000 * 60 * 60 * 5; // 5 hour error interval

    /**
     * System property with the promo server's address (scheme, host and port); without it the
     * apps come from https://promo.example.
     */
    public static final String SERVER_PROPERTY = "appads.server";

    /**
     * Filled only by getInstance, from the system property and the first Context's package name;
     * an AppAds made through the public constructor relies on getInstance having run first.
     */
    private static String versionUrl;
    private static String listUrl;
    private static String assets;

    /**
     * JSON key names read from string resources in getInstance, so the keys expected in the server
     * response are set by resources rather than in code; getApps, saveData and the list check all
     * use them.
     */
    private static String C_APPS;
    private static String C_TOKENID;
    private static String C_TITLE;
    private static String C_DESC;
    private static String C_ICON;
    private static String C_URL;
    private static String C_PACKAGEID;
    private static String C_SHOW_IN_LIST;
    private static String C_PROMOTE_ON_DESC;
    private static String C_PROMOTE_ON_DESC_ORDER;
    private static String C_PROMOTE_ON_DESC_SHOW_COUNT;

    private static AppAds instance;

    /**
     * Static, so shared by all instances: a true update status makes getPromotedApps rebuild its
     * cache, and a false check status makes getPromotedApp return null at once. checkList sets
     * both true after a successful list download.
     */
    private static boolean promotedAppUpdateStatus = true;
    private static boolean promotedAppCheckStatus = true;

    private Context context;
    private AppAdsListener listener;
    /**
     * Set by setRunning: true from the start of checkVersion until a finish result is delivered.
     */
    public boolean isRunning;

    /**
     * Cache of promoted items sorted by promoteOnDescOrder, built by getPromotedApps; null until
     * its first call.
     */
    private List<AppItem> appItems = null;

    /**
     * Lazily creates the single instance; the URLs and column names are captured from the first
     * Context passed, and later Contexts are ignored.
     */
    public static AppAds getInstance(Context context) {
        if (instance == null) {
            instance = new AppAds(context);
            String server = System.getProperty(SERVER_PROPERTY, "https://promo.example");
            assets = server + "/data/assets";
            versionUrl = server + "/data/"+context.getPackageName()+".php?mode=version";
            listUrl = server + "/data/"+context.getPackageName()+".php?mode=list";

            C_APPS = context.getResources().getString(R.string.appads_column_apps);
            C_TOKENID = context.getResources().getString(R.string.appads_column_token_id);
            C_DESC = context.getResources().getString(R.string.appads_column_description);
            C_ICON = context.getResources().getString(R.string.appads_column_icon);
            C_PACKAGEID = context.getResources().getString(R.string.appads_column_packageid);
            C_TITLE = context.getResources().getString(R.string.appads_column_title);
            C_URL = context.getResources().getString(R.string.appads_column_url);
            C_SHOW_IN_LIST = context.getResources().getString(R.string.appads_column_show_in_list);
            C_PROMOTE_ON_DESC = context.getResources().getString(R.string.appads_column_promote_on_desc);
            C_PROMOTE_ON_DESC_ORDER = context.getResources().getString(R.string.appads_column_promote_on_desc_order);
            C_PROMOTE_ON_DESC_SHOW_COUNT = context.getResources().getString(R.string.appads_column_promote_on_desc_show_count);
        }
        return instance;
    }

    public AppAds(Context context) {
        this.context = context;
        isRunning = false;
    }

    /**
     * showToast doubles as the force flag: true skips the interval test in checkDate, and the same
     * value is carried into every AppAdsResult of this run.
     */
    public void initializeAndUpdate(boolean showToast) {

        // check date of last update
        if (!checkDate(showToast)) {
            return;
        }

        checkVersion(showToast);
    }

    private boolean checkDate(boolean force) {
        // Example: last update 2 h ago with force false gives 7,200,000 > 10,800,000, which is
        // false, so no request is made; a stored date of 0 (never updated, or after resetAllData)
        // passes.
        return force || (System.currentTimeMillis() - getLastUpdateDate()) > checkTimeInterval;
    }

    /**
     * Returns the stored apps minus those whose promote-on-desc value is 2; items without that key
     * are kept.
     */
    public List<AppItem> getAppsForList() {

        List<AppItem> list = new ArrayList<>();
        List<AppItem> items = getApps();

        for (AppItem item:items) {
            if (!item.promoteOnDescOnly) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Parses the stored list JSON on every call, so the result follows the last saveAppList; an
     * empty store gives an empty list.
     */
    public List<AppItem> getApps() {

        List<AppItem> list = new ArrayList<>();
        String data = getAppList();
        if (data.isEmpty()) {
            return list;
        }

        // A JSONException anywhere in the loop, such as an entry without the icon key (read with
        // getString, unlike the optional keys), ends parsing and returns the items built up to
        // that entry.
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray(C_APPS);
            AppItem item;
            if (jsonArray.length() > 0) {
                for (int i=0; i<jsonArray.length(); i++) {
                    item = new AppItem();
                    jsonObject = jsonArray.getJSONObject(i);

                    item.title = jsonObject.has(C_TITLE) ? jsonObject.getString(C_TITLE) : "";
                    item.description = jsonObject.has(C_DESC) ? jsonObject.getString(C_DESC) : "";
                    item.url = jsonObject.has(C_URL) ? jsonObject.getString(C_URL) : "";
                    item.packageId = jsonObject.has(C_PACKAGEID) ? jsonObject.getString(C_PACKAGEID) : "";
                    // The icon name is joined onto the assets base path; this is the one key every
                    // entry must carry.
                    item.icon = assets + "/" + jsonObject.getString(C_ICON);
                    item.tokenId = jsonObject.has(C_TOKENID) ? jsonObject.getString(C_TOKENID) : "";
                    // Defaults to 1, so a promoted item without this key is offered until its
                    // token has one click or close counted.
                    item.showCount = jsonObject.has(C_PROMOTE_ON_DESC_SHOW_COUNT) ? jsonObject.getInt(C_PROMOTE_ON_DESC_SHOW_COUNT) : 1;

                    if (jsonObject.has(C_SHOW_IN_LIST)) {
                        item.showInList = jsonObject.getBoolean(C_SHOW_IN_LIST);
                    }

                    if (jsonObject.has(C_PROMOTE_ON_DESC)) {
                        // Presence of the key marks the item as promoted, whatever its value.
                        item.promoteOnDesc = true;
                        // value 2 means the app is promoted on the description only
                        item.promoteOnDescOnly = jsonObject.getInt(C_PROMOTE_ON_DESC) == 2;
                    }

                    if (jsonObject.has(C_PROMOTE_ON_DESC_ORDER)) {
                        item.promoteOnDescOrder = jsonObject.getInt(C_PROMOTE_ON_DESC_ORDER);
                    }

                    list.add(item);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    private void setPromotedAppUpdateStatus(boolean update) {
        promotedAppUpdateStatus = update;
    }

    /**
     * One-shot read: returns the flag and clears it, so setting it to true triggers a single cache
     * rebuild.
     */
    private boolean getPromotedAppUpdateStatus() {
        boolean update = promotedAppUpdateStatus;
        setPromotedAppUpdateStatus(false);

        return update;
    }

    private void setPromotedAppCheckStatus(boolean check) {
        promotedAppCheckStatus = check;
    }

    private boolean getPromotedAppCheckStatus() {
        return promotedAppCheckStatus;
    }

    /**
     * Returns true when the promoted app may be shown: after 20 counted calls since the last
     * reset, or once more than 10 minutes (600,000 ms) have passed since the stored limit time.
     * Calls below the cap increment the counter even when the time test already allows showing.
     * Example: right after a click the count is 0 and the time is now; calls 1 to 20 return false
     * within ten minutes, and call 21 returns true.
     */
    private boolean getPromotedAppLimitCheckStatus() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        int limitCount = sharedPreferences.getInt(KEY_LIMIT_COUNT, 0);
        long limitTime = sharedPreferences.getLong(KEY_LIMIT_TIME, 0);
        long now = System.currentTimeMillis();
        boolean limit = false;

        // A time of 0 means nothing has been stamped yet; the first call stamps now, so the
        // ten-minute window starts here.
        if (limitTime == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(KEY_LIMIT_TIME, now);
            editor.apply();

            limitTime = now;
        }

        if (limitCount < 20) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_LIMIT_COUNT, (limitCount+1));
            editor.apply();
        } else {
            limit = true;
        }

        if ((now-limitTime) > (1000*60*10)) {
            limit = true;
        }

        return limit;
    }

    private List<AppItem> getPromotedApps() {
        // While appItems is null the update flag is not read, so a flag left true also makes the
        // following call rebuild once more before it is cleared.
        if (appItems == null || getPromotedAppUpdateStatus()) {

            appItems = new ArrayList<>();

            for (AppItem item:getApps()) {
                if (item.promoteOnDesc) {
                    appItems.add(item);
                }
            }

            // Ascending by promoteOnDescOrder; items without the order key keep -1 and sort first.
            Collections.sort(appItems, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem item0, AppItem item1) {
                   return item0.promoteOnDescOrder > item1.promoteOnDescOrder ? 1 : -1;
                }
            });
        }

        return appItems;
    }

    /**
     * Returns the first promoted item, in sort order, whose click count is below its showCount,
     * but only if the limit check passes; otherwise null. When every promoted item has reached its
     * count, checking stays off until the next successful list download.
     */
    public AppItem getPromotedApp() {
        if (!getPromotedAppCheckStatus()) {
            return null;
        }

        if (!Helper.isNetworkAvailable(context)) {
            return null;
        }

        for (AppItem item:getPromotedApps()) {
            if (getClickEventCount(item.token()) < item.showCount) {
                // The limit counter advances only when a candidate exists, and a failed limit
                // check returns null rather than trying later items.
                if (getPromotedAppLimitCheckStatus()) {
                    return item;
                }
                return null;
            }
        }

        setPromotedAppCheckStatus(false);
        return null;
    }

    @SuppressLint("StaticFieldLeak")
    private void checkVersion(final boolean force) {

        // Announces the start; the result passed here is not delivered, because setRunning
        // forwards results only when finishing.
        setRunning(true, new AppAdsResult(AppAdsResultEnum.SUCCESS, force));

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchVersion((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleVersionResult((Integer) o);
            }

            @Override
            protected void onCancelled() {
                setRunning(false, new AppAdsResult(AppAdsResultEnum.NO_INTERNET, force));
            }

            // Runs on the background thread: POSTs to the version URL, reads the body and returns
            // the version number, or -1 when offline, cancelled, or when the request or parsing
            // fails.
            protected Integer fetchVersion(String... param) {

                // A cancelled task gets onCancelled instead of onPostExecute, so only
                // NO_INTERNET is reported, from onCancelled on the main thread.
                if (!Helper.isNetworkAvailable(context)) {
                    cancel(true);
                    return -1;
                }

                if (isCancelled()) {
                    return -1;
                }

                StringBuilder content = new StringBuilder("");
                int version = -1;
                try {
                    URL url = new URL(versionUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent","");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.connect();

                    InputStream is = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ( (line = br.readLine()) != null )
                        content.append(line);

                    try {
                        JSONObject jsonObject = new JSONObject(content.toString());
                        // A missing or non-integer version throws here, before LiveController and
                        // RemoteConfigs are touched.
                        int newVersion = jsonObject.getInt("version");

                        /*
                         * Live controller check version
                         */
                        Log.v("live", "live: 1");
                        LiveController.reset(context);

                        // Each value comes from the live_controller object, with false, null or -1
                        // for missing keys; without the object only the controller status is set,
                        // to false.
                        if (jsonObject.has("live_controller")) {
                            JSONObject controller = jsonObject.getJSONObject("live_controller");
                            Log.v("live", "live: 2:"+controller);

                            LiveController.setControllerStatus(context, controller.has("status") && controller.getBoolean("status"));
                            LiveController.setLivePackageId(context, controller.has("package_id") ? controller.getString("package_id") : null);
                            LiveController.setLiveVersion(context, controller.has("version") ? controller.getString("version") : null);
                            LiveController.setLiveVersionCode(context, controller.has("version_code") ? controller.getInt("version_code") : -1);
                            LiveController.setLiveUrl(context, controller.has("url") ? controller.getString("url") : null);
                            LiveController.setCancelable(context, controller.has("cancelable") && controller.getBoolean("cancelable"));

                        } else {
                            LiveController.setControllerStatus(context, false);
                            Log.v("live", "live: 3:");
                        }

                        /*
                         * Remote config
                         */

                        RemoteConfigs remoteConfigs = new RemoteConfigs(context);
                        // open and clear run on every parsed version response before any put, and
                        // save runs afterwards even when rmt_cnfgs is absent.
                        remoteConfigs.open();
                        remoteConfigs.clear();

                        if (jsonObject.has("rmt_cnfgs")) {
                            try {
                                JSONObject remote = jsonObject.getJSONObject("rmt_cnfgs");

                                JSONArray remoteNames = remote.names ();

                                for (int i=0; i<remoteNames.length(); ++i) {
                                    String key = remoteNames.getString(i);
                                    Object value = remote.get (key);

                                    // Array values are stored as String[], each element read with
                                    // getString; other values are passed on as their JSON types.
                                    if (value instanceof JSONArray) {
                                        JSONArray array = (JSONArray) value;
                                        String[] temp = new String[array.length()];

                                        for (int j = 0; j < array.length(); j++) {
                                            String keyStr = array.getString(j);
                                            temp[j] = keyStr;
                                        }

                                        value = temp;
                                    }

                                    remoteConfigs.put(key, value);
                                }
                            } catch (Exception e) {
                                // A failure while copying configs is logged and does not stop the
                                // version from being returned.
                                Crashlytics.logException(e);
                                remoteConfigs.save();
                            }
                        }

                        remoteConfigs.save();
                        /*
                        * End of remote config
                        */

                        version = newVersion;

                    } catch (JSONException e) {
                        // A malformed body counts as an error event and leaves version at -1, as
                        // does an I/O failure below.
                        saveErrorEvent();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    saveErrorEvent();
                }

                return version;
            }

            // Runs on the main thread via onPostExecute and passes the version to checkList, which
            // decides whether to download the list.
            protected void handleVersionResult(Integer version) {
                super.onPostExecute(version);
                checkList(version, force);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    @SuppressLint("StaticFieldLeak")
    private void checkList(final int version, final boolean showToast) {
        // 0 or -1 means the version step failed.
        if (version <= 0) {
            setRunning(false, new AppAdsResult(AppAdsResultEnum.ERROR, showToast));
            return;
        }

        // A server version not newer than the stored one (0 before any successful save) counts as
        // a successful check: the update date is stamped, so the next non-forced check waits the
        // full interval.
        if(version <= getVersion()) {
            resetErrorEvent();

            saveLastUpdateDate(System.currentTimeMillis());
            setRunning(false, new AppAdsResult(AppAdsResultEnum.NO_NEW_APPS, showToast));
            return;
        }

        new AsyncTask() {
            // Set to -1 on the background thread when the download or the JSON check fails;
            // handleListResult reads it to choose ERROR or SUCCESS.
            int pendingVersion = version;

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchList((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleListResult((String) o);
            }

            @Override
            protected void onCancelled() {
                setRunning(false, new AppAdsResult(AppAdsResultEnum.NO_INTERNET, showToast));
            }

            // Downloads the list with shorter timeouts than the version request (3 s connect, 5 s
            // read) and returns the raw body, which the main thread stores.
            protected String fetchList(String... param) {

                if (!Helper.isNetworkAvailable(context)) {
                    // A cancelled task gets onCancelled instead of onPostExecute, so only
                    // NO_INTERNET is reported, from onCancelled on the main thread.
                    cancel(true);
                    return null;
                }

                if (isCancelled()) {
                    return null;
                }

                StringBuilder content = new StringBuilder("");
                try {
                    URL url = new URL(listUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent","");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.connect();

                    InputStream is = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ( (line = br.readLine()) != null )
                        content.append(line);

                    try {
                        JSONObject jsonObject = new JSONObject(content.toString());
                        // Only checks that the apps array exists; the body is returned unparsed.
                        jsonObject.getJSONArray(C_APPS);

                    } catch (JSONException e) {
                        saveErrorEvent();
                        pendingVersion = -1;
                    }

                } catch (IOException e) {
                    pendingVersion = -1;
                }

                return content.toString();
            }

            protected void handleListResult(String content) {
                super.onPostExecute(content);

                if (pendingVersion == -1) {
                    setRunning(false, new AppAdsResult(AppAdsResultEnum.ERROR, showToast));

                } else {
                    // saveData persists version, list and date only for a non-empty apps array;
                    // the flags then make the next getPromotedApps rebuild and getPromotedApp
                    // search again.
                    saveData(version, content);
                    setPromotedAppUpdateStatus(true);
                    setPromotedAppCheckStatus(true);
                    setRunning(false, new AppAdsResult(AppAdsResultEnum.SUCCESS, showToast));
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Updates isRunning and notifies the listener: onAppAdsStarted when true, onAppAdsFinished
     * with result when false; nothing is sent while no listener is set.
     */
    private void setRunning(boolean isRunning, AppAdsResult result) {
        this.isRunning = isRunning;

        if (listener != null) {
            if (isRunning) {
                listener.onAppAdsStarted();

            } else {
                listener.onAppAdsFinished(result);
            }
        }
    }

    public void setListener(AppAdsListener l) {
        this.listener = l;
    }

    /**
     * Writes the version (which also clears the error count), the list and the update date, then
     * restarts the limit window, so no promoted item is offered until the limit check passes
     * again.
     */
    private void saveData(int version, String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray(C_APPS);
            if (jsonArray.length() > 0) {
                setVersion(version);
                saveAppList(data);
                saveLastUpdateDate(System.currentTimeMillis());

                resetLimitParams();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list JSON is kept under KEY_APPADDS_DATE; getAppList reads the same key and gives an
     * empty string when nothing is stored.
     */
    private void saveAppList(String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_APPADDS_DATE, data);
        editor.apply();
    }

    private String getAppList() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_APPADDS_DATE, "");
    }

    private void saveLastUpdateDate(long millis) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_LAST_UPDATE_DATE, millis);
        editor.apply();
    }

    private long getLastUpdateDate() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(KEY_LAST_UPDATE_DATE, 0);
    }

    private void setVersion(int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_APPADDS_VERSION, version);
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.apply();
    }

    private int getVersion() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(KEY_APPADDS_VERSION, 0);
    }

    /**
     * Trace: counts 1, 2 and 3 are stored; the fourth failure (4 > 3) stores 0 and a last update
     * date 5 h in the past.
     */
    private void saveErrorEvent() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int errorCount = sharedPreferences.getInt(KEY_ERROR_COUNT, 0);
        errorCount++;

        if (errorCount > LIMIT_ERROR_COUNT) {
            editor.putInt(KEY_ERROR_COUNT, 0);
            editor.putLong(KEY_LAST_UPDATE_DATE, (System.currentTimeMillis() - errorTimeInterval));

        } else {
            editor.putInt(KEY_ERROR_COUNT, errorCount);
        }

        editor.apply();
    }

    private void resetErrorEvent() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.apply();
    }

    /**
     * Clears version, error count and update date but keeps the stored list and click counts; the
     * next update then passes the interval test, and any server version above 0 downloads the list
     * again.
     */
    public void resetAllData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_ERROR_COUNT, 0);
        editor.putInt(KEY_APPADDS_VERSION, 0);
        editor.putLong(KEY_LAST_UPDATE_DATE, 0);
        editor.apply();
    }

    /**
     * Static, so views can call it with their own Context. Each token's count lives in the same
     * preferences under the token string itself; the limit counter and time restart, so
     * getPromotedApp holds back for 20 calls or 10 minutes after a click or close.
     */
    public static void updateClickEvent(String token, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int count = sharedPreferences.getInt(token, 0);
        count++;

        editor.putInt(token, count);

        editor.putInt(KEY_LIMIT_COUNT, 0);
        editor.putLong(KEY_LIMIT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public int getClickEventCount(String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(token, 0);
    }

    /**
     * Also zeroes the request counter used by initializeAndUpdateEachRequest.
     */
    public void resetLimitParams() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_LIMIT_COUNT, 0);
        editor.putInt(KEY_REQUEST_COUNT, 0);
        editor.putLong(KEY_LIMIT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Counts calls and runs a non-forced update once the count exceeds interval. Example with
     * interval 5: calls 1 to 6 raise the count from 0 to 6, and call 7 sees 6 > 5, starts the
     * update and stores 0, so an update is attempted every seventh call and still goes through the
     * time test.
     */
    public void initializeAndUpdateEachRequest(int interval) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int count = sharedPreferences.getInt(KEY_REQUEST_COUNT, 0);

        if (count > interval) {
            initializeAndUpdate(false);
            editor.putInt(KEY_REQUEST_COUNT, 0);
        } else {
            count++;
            editor.putInt(KEY_REQUEST_COUNT, count);
        }

        editor.apply();
    }

    public interface AppAdsListener {
        void onAppAdsStarted();
        void onAppAdsFinished(AppAdsResult result);
    }

    /**
     * ERROR covers a failed version or list step; NO_INTERNET comes from a task cancelled while
     * offline.
     */
    public enum AppAdsResultEnum {
        ERROR,
        SUCCESS,
        NO_INTERNET,
        NO_NEW_APPS,
    }

    /**
     * Inner non-static class, so each result is tied to an AppAds instance; showToast carries the
     * force flag of the run.
     */
    public class AppAdsResult {

        public boolean showToast;
        public AppAdsResultEnum result;

        public AppAdsResult(AppAdsResultEnum result, boolean showToast) {
            this.result = result;
            this.showToast = showToast;
        }
    }



}
