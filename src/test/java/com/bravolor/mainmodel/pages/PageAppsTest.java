/*
 * Drives the real MainActivity under Robolectric against a PromoServer started before each test,
 * whose address AppAds reads from a system property. Before each test the AppAds statics are
 * reset: the instance is cleared and both status flags are set to true, so no state carries over.
 * Teardown stops the server and destroys any activity that was launched. The tests check the Apps
 * page's rows and started intents, what AppAds saves in its preferences, toasts and listener
 * results, the server's request count, and the promoted card on a word's description.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.model.R;

import example.promo.PromoServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Promoted apps: the Apps page (list, open, refresh, submit an idea), the refresh's results and
 * throttle, and the promoted-app card on the description, with the promo server's stand-in
 * running on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PageAppsTest {

    /**
     * Version 1 is what the server answers first. A successful refresh makes two requests, the
     * version and then the list, as the request counts below show.
     */
    private static final String VERSION_1 = "{\"version\":1}";
    /**
     * The three apps each take a different open path: an installed package, a package that is not
     * installed, and one with only a URL. Only Store App carries promote_on_desc, and the
     * description test expects its card.
     */
    private static final String LIST = "{\"apps\":["
            + "{\"token_id\":\"1\",\"title\":\"Installed App\",\"description\":\"On this phone\",\"icon\":\"1.png\",\"package_id\":\"com.example.installed\",\"url\":\"\"},"
            + "{\"token_id\":\"2\",\"title\":\"Store App\",\"description\":\"In the store\",\"icon\":\"2.png\",\"package_id\":\"com.example.store\",\"url\":\"\","
            + "\"promote_on_desc\":1,\"promote_on_desc_show_count\":1},"
            + "{\"token_id\":\"3\",\"title\":\"Web App\",\"description\":\"On the web\",\"icon\":\"3.png\",\"package_id\":\"\",\"url\":\"https://web.example/app\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly by the tests to check what AppAds saved, using the same preferences file name.
     */
    private final SharedPreferences appAdsPrefs = app.getSharedPreferences("app_ads_preferences", 0);
    private PromoServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void startPromoServer() throws Exception {
        // A fresh server per test keeps request counts starting at zero. Its start() result is the
        // value AppAds reads through SERVER_PROPERTY.
        server = new PromoServer(VERSION_1, LIST);
        System.setProperty(AppAds.SERVER_PROPERTY, server.start());
        // As in a new process: AppAds builds its instance, and reads the server setting, again.
        setStatic("instance", null);
        // Both flags go back to true so one test's throttle state does not leak into the next. The
        // names must match AppAds' private fields, or getDeclaredField throws and every test fails
        // in setup.
        setStatic("promotedAppUpdateStatus", true);
        setStatic("promotedAppCheckStatus", true);
    }

    @After
    public void stopPromoServerAndApp() {
        server.stop();
        // controller stays null in tests that never launch the activity, such as the throttle
        // test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity launch() throws Exception {
        controller = AppDriver.launch();
        return controller.get();
    }

    private static void setStatic(String name, Object value) throws Exception {
        // The target passed to set is null because the field is static.
        Field field = AppAds.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Picks the Apps tab; returns the page. */
    private static View openAppsPage(MainActivity main) throws Exception {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Clicks the child of the tab strip at the same index as the tab labelled Apps. The
            // code takes the TabLayout's first child as the strip holding one view per tab.
            if ("Apps".equals(String.valueOf(tabs.getTabAt(i).getText()))) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        }
        final Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        // The renew item in the toolbar menu marks the Apps page as shown; this fails after 5 s
        // otherwise.
        assertTrue(AppDriver.waitUntil(() -> toolbar.getMenu().findItem(R.id.menu_apps_renew) != null, 5_000));
        return AppDriver.currentPageView(main);
    }

    /** "Renew" in the Apps page's menu. */
    private static void refresh(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_apps_renew, 0);
    }

    /** Opens the first word of the first categories on the search page. */
    public static void openFirstWord(MainActivity main) throws Exception {
        RecyclerView list = (RecyclerView) AppDriver.currentPageView(main).findViewById(R.id.recycler_view);
        // Clicks the first row up to four times, descending through categories, and stops as soon
        // as a description fragment appears.
        for (int depth = 0; depth < 4 && main.getSupportFragmentManager().findFragmentById(R.id.description_frame) == null; depth++) {
            list.getChildAt(0).performClick();
            AppDriver.idle(1_000);
        }
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.description_frame) instanceof PageDescription);
    }

    private static Intent nextStarted(MainActivity main) {
        // Robolectric removes each intent as it returns it, so successive calls give the started
        // intents in order.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void appsPage_refreshListsTheApps_opensThem_submitsAnIdea() throws Exception {
        ComponentName installed = new ComponentName("com.example.installed", "com.example.installed.Main");
        // Registers a MAIN/LAUNCHER activity for the installed package, so the package manager has
        // a launch intent for it. The store package gets none and is treated as not installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installed, launcher);

        MainActivity main = launch();
        final View page = openAppsPage(main);
        // Before any list is saved, the result view is visible. After a successful refresh it
        // turns invisible.
        assertEquals("nothing saved yet", View.VISIBLE, page.findViewById(R.id.app_result).getVisibility());

        refresh(main);
        // The Started toast is shown as the refresh begins, before the rows arrive.
        assertEquals("Started", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.waitUntil(() -> AppDriver.rowsOf(page).size() == 3, 10_000));
        List<List<String>> rows = AppDriver.rowsOf(page);
        assertEquals(Arrays.asList("Installed App", "On this phone"), rows.get(0).subList(0, 2));
        assertEquals("Web App", rows.get(2).get(0));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.app_result).getVisibility());
        assertEquals(1, appAdsPrefs.getInt("key_appadds_version", 0));
        // The whole list document is saved verbatim, and the saved version matches the served one.
        assertEquals(LIST, appAdsPrefs.getString("key_app_date", ""));

        // installed: it starts; not installed: its store page; a link: the link
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list_app);
        list.getChildAt(0).performClick();
        assertEquals(installed, nextStarted(main).getComponent());
        list.getChildAt(1).performClick();
        assertEquals("market://details?id=com.example.store", nextStarted(main).getDataString());
        // The web row is opened through its app_button, not the row itself.
        list.getChildAt(2).findViewById(R.id.app_button).performClick();
        assertEquals("https://web.example/app", nextStarted(main).getDataString());

        // the same version again
        refresh(main);
        assertTrue(AppDriver.waitUntil(() -> "No new apps".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The served version equals the saved 1, so this refresh stops after the version request:
        // 2 + 1 = 3 requests.
        assertEquals("version and list, then the version alone", 3, server.getRequestCount());
        assertEquals(3, AppDriver.rowsOf(page).size());

        // Submitting an idea wraps a mailto SENDTO intent in a chooser.
        page.findViewById(R.id.submit).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void refresh_withoutInternetSaysSoAlone_aBrokenVersionDocumentIsAnError() throws Exception {
        MainActivity main = launch();
        View page = openAppsPage(main);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network, the refresh ends before any request is made. The 500 ms idle
        // gives an error toast time to appear if one would.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        refresh(main);
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.showedToast("No internet connection"), 10_000));
        AppDriver.idle(500);
        assertFalse(ShadowToast.showedToast("An error occurred"));
        assertEquals(0, server.getRequestCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // This version document parses but has no version field. It counts as an error and sets
        // the saved error count to 1.
        server.setDocuments("{\"apps\":[]}", LIST);
        refresh(main);
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.showedToast("An error occurred"), 10_000));
        assertFalse("a new refresh could start", ShadowToast.showedToast("Already running"));
        assertEquals(1, appAdsPrefs.getInt("key_error_count", 0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.app_result).getVisibility());

        // A lost connection is told on the main thread: before the version request, and between it and the list.
        final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        AppAds appAds = AppAds.getInstance(app);
        appAds.setListener(new AppAds.AppAdsListener() {
            @Override
            public void onAppAdsStarted() {
            }

            @Override
            public void onAppAdsFinished(AppAds.AppAdsResult result) {
                if (result.result == AppAds.AppAdsResultEnum.NO_INTERNET) onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // First case: the network is gone before the version request.
        appAds.initializeAndUpdate(true);
        assertTrue(AppDriver.waitUntil(() -> onMainThread.size() == 1, 10_000));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.setDocuments(VERSION_1, LIST);
        appAds.initializeAndUpdate(true);
        // the version is asked for; the main looper, which then starts the list's task, has not run yet
        for (long end = System.currentTimeMillis() + 10_000; server.getRequestCount() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // Dropping the network now puts the loss between the version request and the list request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(AppDriver.waitUntil(() -> onMainThread.size() == 2, 10_000));
        assertEquals(Arrays.asList(true, true), onMainThread);
        assertEquals("no list request", 2, server.getRequestCount());
    }

    @Test
    public void refreshThrottle_onceIn3h_theFourthErrorInARowMovesTheLastCheck5hBack() throws Exception {
        // No activity is launched here; AppAds is driven through its singleton and listener alone.
        AppAds appAds = AppAds.getInstance(app);
        final List<AppAds.AppAdsResultEnum> results = new CopyOnWriteArrayList<>();
        appAds.setListener(new AppAds.AppAdsListener() {
            @Override
            public void onAppAdsStarted() {
            }

            @Override
            public void onAppAdsFinished(AppAds.AppAdsResult result) {
                results.add(result.result);
            }
        });

        // Called with false, the call is subject to the 3 h throttle. Called with true it is not,
        // as the error loop below shows.
        appAds.initializeAndUpdate(false);
        assertTrue(AppDriver.waitUntil(() -> results.size() == 1, 10_000));
        assertEquals(AppAds.AppAdsResultEnum.SUCCESS, results.get(0));
        assertEquals(3, appAds.getAppsForList().size());
        appAds.initializeAndUpdate(false);
        AppDriver.idle(500);
        assertEquals("no check within 3 h", 1, results.size());
        // Two requests, the version and the list, come from the first call; the second call made
        // none.
        assertEquals(2, server.getRequestCount());

        // An unparsable version makes each forced refresh end in ERROR. The saved count runs 1, 2,
        // 3, then resets to 0 on the fourth, when the last update date is moved back.
        server.setDocuments("not json", LIST);
        for (int error = 1; error <= 4; error++) {
            final int count = 1 + error;
            appAds.initializeAndUpdate(true);
            assertTrue(AppDriver.waitUntil(() -> results.size() == count, 10_000));
            assertEquals(AppAds.AppAdsResultEnum.ERROR, results.get(error));
            assertEquals(error < 4 ? error : 0, appAdsPrefs.getInt("key_error_count", -1));
        }
        // The expected value is now minus 5 h (5 × 3 600 000 = 18 000 000 ms). The 60 s slack
        // covers the time the loop took.
        long fiveHoursAgo = System.currentTimeMillis() - 5 * 60 * 60 * 1000;
        assertEquals(fiveHoursAgo, appAdsPrefs.getLong("key_last_update_date", 0), 60_000);
        // The last check now lies 5 h back, past the 3 h limit, so the unforced call runs. That
        // gives 6 results and 2 + 4 + 1 = 7 requests.
        appAds.initializeAndUpdate(false);
        assertTrue(AppDriver.waitUntil(() -> results.size() == 6, 10_000));
        assertEquals(7, server.getRequestCount());
    }

    @Test
    public void description_showsThePromotedAppCard_aTapOpensItsStorePage() throws Exception {
        // the list was fetched 11 minutes ago: a promotion may show
        AppAds.getInstance(app).initializeAndUpdate(true);
        // Waits on the saved version rather than a listener, so the list is stored before the
        // activity starts.
        assertTrue(AppDriver.waitUntil(() -> appAdsPrefs.getInt("key_appadds_version", 0) == 1, 10_000));
        // Overwrites the saved limit time with now minus 660 000 ms.
        appAdsPrefs.edit().putLong("key_limit_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();

        MainActivity main = launch();
        openFirstWord(main);
        View card = main.findViewById(R.id.native_ad_layout);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Store App", ((TextView) main.findViewById(R.id.desc_app_title)).getText().toString());
        assertEquals("In the store", ((TextView) main.findViewById(R.id.desc_app_description)).getText().toString());

        card.performClick();
        assertEquals("market://details?id=com.example.store", nextStarted(main).getDataString());
        // The counter key joins Store App's package_id and token_id: com.example.store + _ + 2.
        assertEquals("the tap counts the request and the close", 2, appAdsPrefs.getInt("com.example.store_2", 0));
    }
}
