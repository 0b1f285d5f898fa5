package com.bravolor.mainmodel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bravolor.model.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: launches the app the way the launcher does and shows its main screen.
 *
 * <p>It starts the manifest's MAIN/LAUNCHER entry of the app (the splash screen), lets the splash
 * copy its database and hand over to the activity it opens, and prints what that screen shows:
 * the title, the tabs and the first rows of the start page. A screenshot goes to
 * target/app-start.png. Where the Play Store would offer its billing service, the billing
 * stand-in is registered; it answers unpaid.
 *
 * <p>Run: {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}
 * (the class name is not one Surefire picks up on its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static final String SPLASH_SCREEN = "com.bravolor.mainmodel.SplashScreenActivity";
    private static final int ROWS_SHOWN = 8;

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        registerBillingService(application);

        // The launcher lists the package's MAIN/LAUNCHER activities and starts the app's entry.
        Intent launcherQuery = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        List<ResolveInfo> entries = application.getPackageManager().queryIntentActivities(launcherQuery, 0);
        List<String> entryNames = new ArrayList<>();
        for (ResolveInfo entry : entries) entryNames.add(entry.activityInfo.name);
        System.out.println("launcher entries: " + entryNames);
        assertTrue("the manifest names the splash screen as a launcher entry", entryNames.contains(SPLASH_SCREEN));

        Intent launch = new Intent(launcherQuery).setPackage(null)
                .setComponent(new ComponentName(application.getPackageName(), SPLASH_SCREEN))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Activity splash = Robolectric.buildActivity(Class.forName(SPLASH_SCREEN).asSubclass(Activity.class), launch).setup().get();
        System.out.println("started: " + SPLASH_SCREEN);

        // The splash copies the database in the background, then opens the next screen after a
        // short delay: run the main looper and give the background work time, until it does.
        Intent next = null;
        for (long end = System.currentTimeMillis() + 120_000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(application).getNextStartedActivity();
        }
        assertNotNull("the splash screen opened the next screen", next);
        System.out.println("splash handed over to: " + next.getComponent().getClassName() + (splash.isFinishing() ? " (splash finished)" : ""));

        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // The start page loads its rows in the background.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            List<List<String>> rows = rowsOf(currentPageView(main, pager));
            if (!rows.isEmpty()) break;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        printScreen(main, pager);
        File screenshot = saveScreenshot(main, new File("target/app-start.png"));
        System.out.println("screenshot: " + screenshot.getAbsolutePath());
        assertTrue("the main screen shows pages", pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
    }

    /**
     * What the Play Store does on a device: its package offers the billing service under the bind
     * action, and binding to it reaches the billing stand-in, which answers unpaid.
     */
    private static void registerBillingService(Application application) {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(IInAppBillingService.StandIn.COMPONENT);
        packageManager.addIntentFilterForService(IInAppBillingService.StandIn.COMPONENT, new IntentFilter(IInAppBillingService.StandIn.BIND_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(IInAppBillingService.StandIn.bindIntent(),
                IInAppBillingService.StandIn.COMPONENT, new IInAppBillingService.StandIn());
    }

    private static void printScreen(Activity main, ViewPager pager) {
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        CharSequence title = toolbar != null && toolbar.getTitle() != null ? toolbar.getTitle() : main.getTitle();
        System.out.println("title: " + title);
        if (toolbar != null) {
            // A page may put its own view (the bookmark folders) in place of the title.
            List<String> custom = new ArrayList<>();
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (!(toolbar.getChildAt(i) instanceof TextView)) collectTexts(toolbar.getChildAt(i), custom);
            }
            if (!custom.isEmpty()) System.out.println("toolbar: " + String.join(" | ", custom));
        }
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        if (tabs != null && tabs.getVisibility() == View.VISIBLE) {
            StringBuilder line = new StringBuilder("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                line.append(tab.isSelected() ? "  [" + tab.getText() + "]" : "  " + tab.getText());
            }
            System.out.println(line);
        }
        if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            System.out.println("start page: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
            View page = currentPageView(main, pager);
            List<List<String>> rows = rowsOf(page);
            if (rows.isEmpty()) {
                List<String> texts = new ArrayList<>();
                collectTexts(page, texts);
                System.out.println("  (no rows) " + String.join(" | ", texts));
            }
            for (int i = 0; i < rows.size() && i < ROWS_SHOWN; i++) {
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", rows.get(i)));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog: " + String.join(" | ", texts));
        }
    }

    /**
     * The view of the page on screen, which FragmentPagerAdapter tags with the pager id and the
     * page's item id.
     */
    private static View currentPageView(Activity main, ViewPager pager) {
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() == 0) return null;
        long itemId = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem());
        Fragment page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + itemId);
        return page != null ? page.getView() : null;
    }

    /**
     * The texts of each shown row of the first visible list in the view.
     */
    private static List<List<String>> rowsOf(View view) {
        List<List<String>> rows = new ArrayList<>();
        ViewGroup list = firstList(view);
        if (list == null) return rows;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (!texts.isEmpty()) rows.add(texts);
        }
        return rows;
    }

    private static ViewGroup firstList(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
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

    private static void collectTexts(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static File saveScreenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
