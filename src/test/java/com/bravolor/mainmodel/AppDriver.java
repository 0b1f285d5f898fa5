/*
 * Test support that launches the app and reads its screen. launch resets the pages' static
 * instances and offers a billing service where the store's package would. It then starts the
 * splash activity, waits for the MainActivity intent the splash starts, and builds that activity
 * until its current page lists rows. idle and waitUntil advance the main looper in 100 ms steps
 * with short real sleeps, so work on other threads can post back. currentPage, rowsOf and textsOf
 * then read the screen through the view tree alone.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bravolor.mainmodel.pages.PageApps;
import com.bravolor.mainmodel.pages.PageBookmark;
import com.bravolor.mainmodel.pages.PageFavorite;
import com.bravolor.mainmodel.pages.PageHistory;
import com.bravolor.mainmodel.pages.PageNote;
import com.bravolor.mainmodel.pages.PageSearch;
import com.bravolor.model.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's side for the start and the tests: launches the app the way the launcher does, runs
 * its loopers and background work, and reads what the main screen shows.
 */
public final class AppDriver {

    /**
     * Loaded by name with Class.forName in launch.
     */
    public static final String SPLASH_SCREEN = "com.bravolor.mainmodel.SplashScreenActivity";

    /** The billing stand-in the last launch() bound. */
    public static IInAppBillingService.StandIn billingService;

    private AppDriver() {
    }

    /** The launcher's query for the package's MAIN/LAUNCHER entries. */
    public static Intent launcherQuery(Application application) {
        // Carries the package; callers that set an explicit component clear it again.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
    }

    /**
     * Starts the splash screen as the launcher does, with the billing service offered where the
     * Play Store would offer it, lets the splash copy its database and hand over, and returns the
     * screen it opened, set up and with its start page loaded.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        // A new process holds none of the page instances that an earlier screen left behind.
        PageSearch.finish();
        PageHistory.finish();
        PageFavorite.finish();
        PageBookmark.finish();
        PageApps.finish();
        PageNote.finish();
        Application application = RuntimeEnvironment.getApplication();
        // Registered before the splash starts, so any bind during start-up resolves to it.
        billingService = registerBillingService(application);
        Intent launch = launcherQuery(application).setPackage(null)
                .setComponent(new ComponentName(application.getPackageName(), SPLASH_SCREEN))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // setup takes the activity through create, start and resume.
        Robolectric.buildActivity(Class.forName(SPLASH_SCREEN).asSubclass(Activity.class), launch).setup();

        // The splash copies the database in the background, then opens the next screen after a
        // short delay.
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent, since getNextStartedActivity hands each
        // intent out only once. The splash gets up to 120 s.
        waitUntil(() -> (next[0] = shadowOf(application).getNextStartedActivity()) != null, 120_000);
        assertNotNull("the splash screen opened the next screen", next[0]);

        // Fails the launch if the splash opens any screen other than MainActivity.
        assertEquals("the splash hands over to the main screen", MainActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // The start page counts as loaded once its list shows at least one row, within 15 s.
        waitUntil(() -> !rowsOf(currentPageView(controller.get())).isEmpty(), 15_000);
        idle(500);
        return controller;
    }

    /**
     * What the Play Store does on a device: its package offers the billing service under the bind
     * action, and binding to it reaches the billing stand-in, which answers unpaid.
     */
    public static IInAppBillingService.StandIn registerBillingService(Application application) {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        // The service entry and its intent filter let the package manager resolve the bind action.
        packageManager.addServiceIfNotPresent(IInAppBillingService.StandIn.COMPONENT);
        packageManager.addIntentFilterForService(IInAppBillingService.StandIn.COMPONENT, new IntentFilter(IInAppBillingService.StandIn.BIND_ACTION));
        IInAppBillingService.StandIn service = new IInAppBillingService.StandIn();
        // Robolectric then hands this object to onServiceConnected for any bindService with that
        // intent.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(IInAppBillingService.StandIn.bindIntent(),
                IInAppBillingService.StandIn.COMPONENT, service);
        return service;
    }

    /** Runs the main looper for the given time, leaving background threads room to work. */
    public static void idle(long millis) throws InterruptedException {
        // For 500 ms this runs five steps of 100 ms of looper time, with 10 ms real sleeps between
        // them, then a last idle runs whatever is already due. For 0 only that last idle runs.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and background work until the condition holds; false on timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The timeout is measured in real time, while each round advances the looper by 100 ms.
        // The condition is tested once more after the timeout, so a timeout of 0 gives exactly one
        // test.
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The page fragment on screen, which FragmentPagerAdapter tags with the pager id and item id. */
    public static Fragment currentPage(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // Null when the pager is missing or has no pages yet.
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) return null;
        long itemId = ((FragmentPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem());
        // Relies on the tag FragmentPagerAdapter gives the fragments it adds; null when none was
        // added for the current item.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + itemId);
    }

    public static View currentPageView(MainActivity main) {
        Fragment page = currentPage(main);
        // Null until the fragment's view exists.
        return page != null ? page.getView() : null;
    }

    /** The texts of each shown row of the first visible list in the view. */
    public static List<List<String>> rowsOf(View view) {
        List<List<String>> rows = new ArrayList<>();
        ViewGroup list = firstList(view);
        if (list == null) return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are read, that is, the rows the list currently lays out; rows
            // without visible text are skipped.
            List<String> texts = textsOf(list.getChildAt(i));
            if (!texts.isEmpty()) rows.add(texts);
        }
        return rows;
    }

    private static ViewGroup firstList(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        // A list with no children does not count, and the search goes on depth first through its
        // siblings. Hidden subtrees are never searched.
        if ((view instanceof RecyclerView || view instanceof AbsListView) && ((ViewGroup) view).getChildCount() > 0) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup list = firstList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** The visible, non-empty texts under the view, in layout order. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text is trimmed and newlines become spaces, so " Apple\nPie " becomes "Apple Pie";
            // blank texts are skipped.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
