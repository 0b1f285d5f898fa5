/*
 * Drives the main screen through AppDriver.launch and checks its tabs, the start page, the message
 * on a missing database, back handling, events between pages and the return from settings. Every
 * test keeps its controller in one field, so closeScreen can take whatever screen is left through
 * pause, stop and destroy. The private helpers find views by walking the view tree: pageView finds
 * a page by its pager fragment tag, firstList and row find a list row by its text, and pick and
 * clickTab act as taps would. Each action is followed by an idle wait, so the screen has settled
 * before the next assertion reads it.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.pages.PageDescription;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen from the app's start: its pages and tabs, the start page, the database error,
 * and the rules the host itself carries (back routing, the event bus, the return from settings).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced by every launch; leaveAndReturn and the recreation test read it again, because
     * after a rebuild get() returns the new activity.
     */
    private ActivityController<MainActivity> controller;

    /** The page fragments are shared instances that only the screen's end lets go of. */
    @After
    public void closeScreen() {
        // The isDestroyed check keeps a screen a test has already destroyed from being driven
        // through its lifecycle a second time.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * The controller is kept in the field so that closeScreen and leaveAndReturn reach the same
     * screen the test uses.
     */
    private MainActivity launch() throws Exception {
        controller = AppDriver.launch();
        return controller.get();
    }

    @Test
    public void launchOpensTheMainScreenOnTheDefaultStartPage() throws Exception {
        MainActivity main = launch();

        // The tabs come in their default order, and the search page opens first; its first rows
        // are categories, each named with its count.
        assertEquals(Arrays.asList("Search", "Favorites", "Bookmarks", "Notes", "History", "Apps"), tabTitles(main));
        assertEquals(Configuration.SEARCH_PAGE_ID, main.getCurrentPageId());
        assertEquals("Search", toolbar(main).getTitle());
        assertEquals(Arrays.asList("Nature  (13)", "Food  (8)", "Colours  (6)", "Travel  (6)"), firstTexts(AppDriver.currentPageView(main)));
    }

    @Test
    public void tabsSwitchPagesAndEachPageTakesTheToolbar() throws Exception {
        MainActivity main = launch();
        // Page ids in tab order: the tab at index i must report pageIds[i], for example Favorites
        // at index 1 reports 3.
        int[] pageIds = {1, 3, 5, 8, 2, 7};

        // Walks from the last tab back to the first, so every click changes the page, and the
        // start page at index 0 comes last.
        for (int i = pageIds.length - 1; i >= 0; i--) {
            String title = tabTitles(main).get(i);
            clickTab(main, title);
            assertEquals(title, pageIds[i], main.getCurrentPageId());
            // isMenuVisible shows that the page just selected owns the toolbar menu; the
            // start-page item in it must then belong to each page in turn.
            assertTrue(title, AppDriver.currentPage(main).isMenuVisible());
            // The bookmark page shows its folder list in place of the title.
            if (pageIds[i] != Configuration.BOOKMARK_PAGE_ID) assertEquals(title, toolbar(main).getTitle());
            assertTrue(title, toolbar(main).getMenu().findItem(R.id.set_default_start_page) != null);
        }
    }

    @Test
    public void startPageChosenInAPageMenuOpensTheNextStart() throws Exception {
        MainActivity main = launch();
        // The favorites page is given a row, so the next start has something to show.
        DatabaseHelper.newInstance(main, null).updateFavorite(10, false);
        // Item 10 was made a favorite before the favorites page is shown, so the page the next
        // start opens has a row.
        clickTab(main, "Favorites");

        // The start page is chosen from the page's own menu item; the item must show as checked
        // and the choice must already be stored before the screen ends.
        pick(main, R.id.set_default_start_page);
        assertTrue(toolbar(main).getMenu().findItem(R.id.set_default_start_page).isChecked());
        assertEquals(Configuration.FAVORITE_PAGE_ID, Configuration.getDefaultStartPage(main));
        // Destroyed by hand so the next launch starts a new screen; closeScreen then only has the
        // second screen to close.
        controller.pause().stop().destroy();

        MainActivity next = launch();
        assertEquals(Configuration.FAVORITE_PAGE_ID, next.getCurrentPageId());
        assertEquals("Favorites", toolbar(next).getTitle());
        assertTrue(((TabLayout) next.findViewById(R.id.main_tabs)).getTabAt(1).isSelected());
        // Word rows start with their number, so the word is the second text: the favorite item 10
        // shows as apple.
        assertEquals(Arrays.asList("apple"), secondTexts(AppDriver.currentPageView(next)));
    }

    @Test
    public void listLoadOnAMissingDatabaseShowsTheMessageAndOkClosesTheScreen() throws Exception {
        MainActivity main = launch();
        // The helper is closed first so the file is not deleted while held open; deleteDatabase
        // returns true only when there was a file to delete.
        DatabaseHelper databaseHelper = DatabaseHelper.newInstance(main, null);
        databaseHelper.close();
        assertTrue(main.deleteDatabase(databaseHelper.getDatabaseName()));

        ((EditText) AppDriver.currentPageView(main).findViewById(R.id.main_search_edit_text)).setText("bre");
        // Typing in the search field starts the list load; the dialog may come later, so the test
        // polls for up to ten seconds.
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 10_000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.database_file_not_found), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen must stay open while the message shows and close only through the dialog's
        // positive button.
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the click's work run before isFinishing is read.
        AppDriver.idle(100);
        assertTrue(main.isFinishing());
    }

    /**
     * Back closes a description opened from another one, then the panel, then what the page has
     * open (a category), and only then leaves the screen.
     */
    @Test
    public void backClosesTheDescriptionsThenThePageStepThenLeaves() throws Exception {
        MainActivity main = launch();
        View searchPage = AppDriver.currentPageView(main);
        openRow(searchPage, "Food");
        // Food opens the category and bread opens its description; the link to milk followed next
        // stacks a second description on top of bread.
        openRow(searchPage, "bread");
        ((PageDescription) main.getSupportFragmentManager().findFragmentById(R.id.description_frame)).onClickUrlSpan("milk");
        AppDriver.idle(1000);
        assertEquals("milk", descriptionTitle(main));

        // The first back pops only the description opened from the link, leaving bread shown and
        // the panel visible.
        main.onBackPressed();
        AppDriver.idle(1000);
        assertEquals("bread", descriptionTitle(main));
        assertTrue(main.getDescriptionViewVisibility());

        // The second back closes the panel itself: its flag turns false and its container is GONE,
        // while the category list still shows bread.
        main.onBackPressed();
        AppDriver.idle(1000);
        assertFalse(main.getDescriptionViewVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.description_container).getVisibility());
        assertEquals("bread", secondTexts(searchPage).get(0));

        // The third back leaves the category, so the list is back at the categories, with Nature
        // (13) first, and the activity is still open.
        main.onBackPressed();
        AppDriver.idle(1000);
        assertEquals("Nature  (13)", firstTexts(searchPage).get(0));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eventFromOnePageReachesTheOtherPages() throws Exception {
        MainActivity main = launch();
        // The favorites page is looked up by its tag while the search page is shown, so the check
        // covers a page the user is not on.
        View favoritePage = pageView(main, Configuration.FAVORITE_PAGE_ID);
        assertTrue(AppDriver.rowsOf(favoritePage).isEmpty());

        // The heart is tapped on the search page; the favorites page must receive the change
        // without ever being selected.
        favoriteFromSearch(main, "bread");

        assertEquals(Configuration.SEARCH_PAGE_ID, main.getCurrentPageId());
        assertEquals(Arrays.asList("bread"), secondTexts(favoritePage));
    }

    /**
     * SettingActivity leaves flags for the main screen (SettingActivity:261-274,
     * TabVisibilityManager:122, 141): data it cleared reaches the pages as clear events, and a
     * change of tabs rebuilds the screen. A flag is acted on once: a later return changes nothing.
     */
    @Test
    public void returnFromSettingsActsOnTheFlagsItLeftOnce() throws Exception {
        MainActivity main = launch();
        favoriteFromSearch(main, "bread");

        // First round: the favorites are cleared and the favorite flag is set while the screen is
        // stopped, as the settings screen would do; the return must empty the favorites page.
        leaveAndReturn(() -> {
            DatabaseHelper.newInstance(main, null).clearFavorities();
            setContentUpdate(Configuration.KEY_UPDATE_FAVORITE_CONTENT);
        });
        assertTrue(AppDriver.rowsOf(pageView(main, Configuration.FAVORITE_PAGE_ID)).isEmpty());

        // Second round also hides the apps page and asks for recreation, so the return must build
        // a new activity with five tabs.
        favoriteFromSearch(main, "bread");
        leaveAndReturn(() -> {
            DatabaseHelper.newInstance(main, null).clearFavorities();
            setContentUpdate(Configuration.KEY_UPDATE_FAVORITE_CONTENT);
            Configuration.setPageVisibility(main, Configuration.APPS_PAGE_ID, false);
            Configuration.setActivityRecreate(main, true);
        });
        // After the recreation, controller.get() returns the new activity, not the one the test
        // began with.
        MainActivity recreated = controller.get();
        assertNotSame(main, recreated);
        assertEquals(Arrays.asList("Search", "Favorites", "Bookmarks", "Notes", "History"), tabTitles(recreated));
        // The hidden page's menu is gone with it: one start page item, the shown page's.
        Menu menu = toolbar(recreated).getMenu();
        // Counts the start-page items in the toolbar menu; more than one would mean a hidden
        // page's menu stayed behind.
        int startPageItems = 0;
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getItemId() == R.id.set_default_start_page) startPageItems++;
        assertEquals(1, startPageItems);
        // Bread was made a favorite again before the second clear, so an empty favorites page
        // shows the clear still reached the rebuilt screen.
        assertTrue(AppDriver.rowsOf(pageView(recreated, Configuration.FAVORITE_PAGE_ID)).isEmpty());

        // The third round sets no flags: the same activity must come back and keep bread, which
        // shows both flags were reset after being acted on.
        favoriteFromSearch(recreated, "bread");
        leaveAndReturn(() -> { });
        assertEquals(recreated, controller.get());
        assertEquals(Arrays.asList("bread"), secondTexts(pageView(recreated, Configuration.FAVORITE_PAGE_ID)));
    }

    /** A turn of the device while the splash loads rebuilds nothing, so it hands over once. */
    @Test
    public void turnDuringTheSplashOpensOneMainScreen() throws Exception {
        // setup runs create, start and resume, so the splash has begun its loading before the
        // turn.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // +land adds landscape to the current qualifiers; configurationChange then applies it to
        // the running splash.
        RuntimeEnvironment.setQualifiers("+land");
        splash.configurationChange();
        // Three seconds of idle give the splash time to finish and start the screen it hands over
        // to.
        AppDriver.idle(3000);

        int mainScreens = 0;
        // Drains every activity the application started; a count of two MainActivity intents would
        // mean the hand-over ran twice.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(MainActivity.class.getName())) mainScreens++;
        }
        assertEquals(1, mainScreens);
    }

    // ---------------------------------------------------------------------------------------

    /** The settings screen opened from the main menu; what it leaves behind; back to the main screen. */
    private void leaveAndReturn(Runnable settings) throws Exception {
        // The settings screen is never built here: only its intent is checked, the main screen is
        // paused and stopped, the runnable writes what settings would leave, and restart and
        // resume bring the main screen back.
        pick(controller.get(), R.id.main_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        settings.run();
        // The flags must be written before restart, since the return is where they are read; the
        // 1.5 second idle covers the page loads that follow.
        controller.restart().resume();
        AppDriver.idle(1500);
    }

    private static void setContentUpdate(String key) {
        // apply updates the in-memory preferences at once, so the flag is already visible when the
        // main screen returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, true).apply();
    }

    /** Taps the heart of a word's row on the search page, from its category list. */
    private static void favoriteFromSearch(MainActivity main, String word) throws Exception {
        View searchPage = pageView(main, Configuration.SEARCH_PAGE_ID);
        // Food is opened only when the word is not already listed, so a second call from the open
        // category does not look for a category row that is no longer shown.
        if (AppDriver.rowsOf(searchPage).stream().noneMatch(row -> row.contains(word))) openRow(searchPage, "Food");
        // The heart is a view inside the row; a click on the row itself opens the word's
        // description instead.
        row(searchPage, word).findViewById(R.id.dict_item_favorite).performClick();
        AppDriver.idle(1000);
    }

    private static void openRow(View page, String text) throws Exception {
        row(page, text).performClick();
        AppDriver.idle(1500);
    }

    /**
     * A text matches when it equals the given one or starts with it plus a space, so Food matches
     * "Food  (8)" but not "Foods".
     */
    private static View row(View page, String text) {
        ViewGroup shown = firstList(page);
        for (int i = 0; i < shown.getChildCount(); i++) {
            for (String shownText : AppDriver.textsOf(shown.getChildAt(i))) {
                if (shownText.equals(text) || shownText.startsWith(text + " ")) return shown.getChildAt(i);
            }
        }
        // The failure lists the rows that were there, to show what the page held.
        throw new AssertionError(text + " not in " + AppDriver.rowsOf(page));
    }

    /**
     * Depth-first search that returns the first RecyclerView it meets, or null when the tree has
     * none.
     */
    private static ViewGroup firstList(View view) {
        if (view instanceof android.support.v7.widget.RecyclerView) return (ViewGroup) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup list = firstList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    private static List<String> firstTexts(View page) {
        List<String> texts = new ArrayList<>();
        // Takes the first text of each row, which for category rows is the name with its count.
        for (List<String> row : AppDriver.rowsOf(page)) texts.add(row.get(0));
        return texts;
    }

    /** Word rows start with their number; the word follows. */
    private static List<String> secondTexts(View page) {
        List<String> texts = new ArrayList<>();
        for (List<String> row : AppDriver.rowsOf(page)) texts.add(row.get(1));
        return texts;
    }

    private static String descriptionTitle(MainActivity main) {
        // The first text found inside the description frame is taken as the description's title.
        return AppDriver.textsOf(main.findViewById(R.id.description_frame)).get(0);
    }

    private static View pageView(MainActivity main, int pageId) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
        // item id, so a page is found whether or not it is shown; this works only while the
        // adapter's item id is the page id.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pageId).getView();
    }

    private static Toolbar toolbar(MainActivity main) {
        return (Toolbar) main.findViewById(R.id.main_toolbar);
    }

    private static List<String> tabTitles(MainActivity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    private static void clickTab(MainActivity main, String title) throws Exception {
        // The first child of a TabLayout is its strip of tab views in tab order, so the title's
        // index picks the view to click.
        ViewGroup strip = (ViewGroup) ((TabLayout) main.findViewById(R.id.main_tabs)).getChildAt(0);
        strip.getChildAt(tabTitles(main).indexOf(title)).performClick();
        AppDriver.idle(1000);
    }

    /** Picks an item of the options menu the toolbar shows, as a tap on it would. */
    private static void pick(MainActivity main, int itemId) throws Exception {
        // Flag 0 passes no extra behaviour to the menu; the 500 ms idle lets the chosen action
        // take effect.
        toolbar(main).getMenu().performIdentifierAction(itemId, 0);
        AppDriver.idle(500);
    }
}
