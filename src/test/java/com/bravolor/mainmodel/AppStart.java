/*
 * Launches the app the way a launcher would and prints what its main screen shows, with only two
 * assertions. start first asks the package manager which activities answer the launcher query and
 * checks that the splash screen is among them. It then sets the property named by
 * AppAds.SERVER_PROPERTY to the address returned by a locally started PromoServer and takes the
 * MainActivity from the controller that AppDriver.launch returns. printScreen walks the toolbar,
 * tabs, current page and latest dialog, and saveScreenshot draws the window into a PNG under
 * target. Both helpers need the launched, laid-out activity, so they run only after launch
 * returns.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.model.R;

import example.promo.PromoServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app the way the launcher does and shows its main screen.
 *
 * <p>It starts the manifest's MAIN/LAUNCHER entry of the app (the splash screen), lets the splash
 * copy its database and hand over to the activity it opens, and prints what that screen shows:
 * the title, the tabs and the first rows of the start page. A screenshot goes to
 * target/app-start.png. Where the Play Store would offer its billing service, the billing
 * stand-in is registered; it answers unpaid. The promoted apps come from the promo server's
 * stand-in, started on this machine.
 *
 * <p>Run: {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}
 * (the class name is not one Surefire picks up on its own).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Caps how many rows of the start page are printed: with twelve rows, only rows 1 to 8 are
     * printed, and a page with fewer rows prints all of them.
     */
    private static final int ROWS_SHOWN = 8;

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        List<String> entryNames = new ArrayList<>();
        // Every activity matching AppDriver.launcherQuery is listed, so the printed names show all
        // launcher entries the manifest declares; queryIntentActivities returns an empty list, not
        // null, when nothing matches.
        for (ResolveInfo entry : application.getPackageManager().queryIntentActivities(AppDriver.launcherQuery(application), 0)) {
            entryNames.add(entry.activityInfo.name);
        }
        System.out.println("launcher entries: " + entryNames);
        assertTrue("the manifest names the splash screen as a launcher entry", entryNames.contains(AppDriver.SPLASH_SCREEN));

        // The promoted apps come from the promo server's stand-in on this machine.
        System.setProperty(AppAds.SERVER_PROPERTY, new PromoServer().start());
        // The property is set before this call because launch runs the whole start; the class name
        // printed next is that of the MainActivity the returned controller holds.
        MainActivity main = AppDriver.launch().get();
        System.out.println("started: " + AppDriver.SPLASH_SCREEN + ", which handed over to " + main.getClass().getName());

        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        printScreen(main, pager);
        // The screenshot comes after printing and is taken from the same window the text was read
        // from.
        File screenshot = saveScreenshot(main, new File("target/app-start.png"));
        System.out.println("screenshot: " + screenshot.getAbsolutePath());
        // The page check runs last, so a screen without pages still prints its parts and saves its
        // screenshot before the test fails.
        assertTrue("the main screen shows pages", pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
    }

    /**
     * Each part is printed only when it exists and is shown: a missing toolbar falls back to the
     * activity title, hidden tabs are skipped, and a pager with no adapter or no pages prints
     * nothing for the page.
     */
    private static void printScreen(MainActivity main, ViewPager pager) {
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        // The toolbar title is used when it is set; with no toolbar or a null title, the
        // activity's own title is printed.
        CharSequence title = toolbar != null && toolbar.getTitle() != null ? toolbar.getTitle() : main.getTitle();
        System.out.println("title: " + title);
        if (toolbar != null) {
            // A page may put its own view (the bookmark folders) in place of the title.
            List<String> custom = new ArrayList<>();
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                // TextView children are skipped because they hold the title already printed; any
                // other child is read for all the texts inside it.
                if (!(toolbar.getChildAt(i) instanceof TextView)) custom.addAll(AppDriver.textsOf(toolbar.getChildAt(i)));
            }
            if (!custom.isEmpty()) System.out.println("toolbar: " + String.join(" | ", custom));
        }
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        if (tabs != null && tabs.getVisibility() == View.VISIBLE) {
            StringBuilder line = new StringBuilder("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                // The selected tab is bracketed, for example "tabs:  [Search]  Favorites
                // Bookmarks".
                line.append(tab.isSelected() ? "  [" + tab.getText() + "]" : "  " + tab.getText());
            }
            System.out.println(line);
        }
        if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            System.out.println("start page: " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
            View page = AppDriver.currentPageView(main);
            List<List<String>> rows = AppDriver.rowsOf(page);
            // When rowsOf finds no rows, all texts of the page are printed on one line instead, so
            // the output is never blank for a shown page.
            if (rows.isEmpty()) {
                System.out.println("  (no rows) " + String.join(" | ", AppDriver.textsOf(page)));
            }
            for (int i = 0; i < rows.size() && i < ROWS_SHOWN; i++) {
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", rows.get(i)));
            }
        }
        // The latest dialog may already be dismissed, so it is printed only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + String.join(" | ", AppDriver.textsOf(dialog.getWindow().getDecorView())));
        }
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap the size of the window and writes it as PNG,
     * which is lossless, so the quality value 100 has no effect. The decor must be laid out: a
     * width or height of zero makes createBitmap throw.
     */
    private static File saveScreenshot(MainActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // mkdirs creates the target folder when it is missing; its result is not checked, so a
        // folder that cannot be made shows up as the FileOutputStream exception.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
