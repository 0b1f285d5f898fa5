/*
 * Exercises SettingActivity as the user reaches it from the main screen and checks what the main
 * screen does on the way back. openSettings pauses main, builds the settings activity from the
 * intent main started, then stops main; backToMain runs the reverse order and destroys settings.
 * launchWith seeds user data between two launches, so pages load it at start, and the tests then
 * act on preference rows and dialogs through clickPreference, clearWith, chooseItem and clickItem.
 * Results that arrive later are awaited with waitForText or AppDriver.waitUntil. resetProcessState
 * undoes static fields and system properties, since these outlive a test.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DropboxApi;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.model.R;
import com.dropbox.core.android.AuthActivity;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.woxthebox.draglistview.DragListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Settings from the app's start: the main screen's options menu opens SettingActivity, the user
 * works its preferences and dialogs, and the main screen acts on what the settings left behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The main screen; reassigned whenever a test relaunches it, so the helpers always act on the
     * latest one.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by openSettings and used until backToMain destroys it; after a language or night-mode
     * switch, get() returns the recreated instance.
     */
    private ActivityController<SettingActivity> settings;

    @After
    public void resetProcessState() {
        // What the app keeps in static fields outlives the test: the chosen language, the night
        // mode, the Dropbox sign-in result and client.
        LanguageManager.setLanguage(RuntimeEnvironment.getApplication(), null);
        // Night mode is set back to follow the system because switchesNightMode turns it on for
        // the whole process.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // The sign-in result is a static field that backsUpToDropboxThroughItsSignIn sets; left in
        // place, it would count as a fresh sign-in in a later test.
        AuthActivity.result = null;
        DropboxApi.DropboxClient.reset();
        // Removes the proxy set by dropboxOutOfReach; left set, every later HTTPS request in the
        // process would go to the closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Dropbox's servers are out of reach: the SDK's requests go through a proxy setting that
     * points at a closed port of this machine, so they fail the same way with or without a network.
     */
    private static void dropboxOutOfReach() {
        // The JVM's HTTPS connections read these properties, so every request is refused on this
        // machine, and the failure text names the proxy host, which the tests look for in the
        // toast.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
    }

    // Clear data

    @Test
    public void clearsHistoryFavouritesAndNotes() throws Exception {
        // Each kind of data gets one row, written in the first run and loaded by the second, so
        // each page starts with exactly one row.
        main = launchWith(db -> {
            db.addHistory(1, 1_600_000_000);
            db.updateFavorite(2, false);
            NoteItem note = new NoteItem();
            note.setItemId(3);
            note.setNote("a note");
            db.addNote(note);
        });
        // rowsOn selects the tab first, so each count is of that page's own list.
        assertEquals(1, rowsOn(R.string.nav_history_title).size());
        assertEquals(1, rowsOn(R.string.nav_favorite_title).size());
        assertEquals(1, rowsOn(R.string.nav_note_title).size());

        // All three clears run in one visit to settings; the main screen sees them only after it
        // returns.
        openSettings();
        clearWith(R.string.key_history_clear, R.string.preference_text_clear_history_alert_result_success);
        clearWith(R.string.key_favorite_list_clear, R.string.preference_text_clear_favorite_alert_result_success);
        clearWith(R.string.key_note_clear, R.string.preference_text_clear_note_alert_result_success);
        backToMain();

        assertEquals(0, rowsOn(R.string.nav_history_title).size());
        assertEquals(0, rowsOn(R.string.nav_favorite_title).size());
        assertEquals(0, rowsOn(R.string.nav_note_title).size());
        // The database is checked as well, so empty pages cannot come from pages that only failed
        // to reload.
        DatabaseHelper db = DatabaseHelper.newInstance(main.get(), null);
        assertEquals(0, db.getHistoryV2(0, 0).size());
        assertEquals(0, db.getFavoritesCount());
        assertEquals(0, db.getNotes(0).size());
    }

    @Test
    public void clearsBookmarkWordsThenFolders() throws Exception {
        main = launchWithTripFolderOfOneWord();
        // A folder row ends with its word count, 1 before any clear.
        assertEquals("1", last(rowsOn(R.string.nav_bookmark_title).get(0)));

        openSettings();
        // Clearing bookmark items empties the folders but keeps them: Trip remains, with a count
        // of 0.
        clearWith(R.string.key_bookmark_items_clear, R.string.preference_text_clear_bookmark_item_alert_result_success);
        backToMain();
        List<List<String>> folders = rowsOn(R.string.nav_bookmark_title);
        assertEquals("Trip", folders.get(0).get(0));
        assertEquals("0", last(folders.get(0)));

        openSettings();
        // Clearing the bookmarks removes the folders too, and the empty page then shows its
        // result_layout.
        clearWith(R.string.key_bookmarks_clear, R.string.preference_text_clear_bookmark_alert_result_success);
        backToMain();
        assertEquals(0, rowsOn(R.string.nav_bookmark_title).size());
        assertEquals(View.VISIBLE, AppDriver.currentPageView(main.get()).findViewById(R.id.result_layout).getVisibility());
        assertTrue(DatabaseHelper.newInstance(main.get(), null).getBookmarks().isEmpty());
    }

    @Test
    public void clearsReachTheBookmarksPageBeforeItsTabIsShown() throws Exception {
        main = launchWithTripFolderOfOneWord();
        openSettings();
        clearWith(R.string.key_bookmark_items_clear, R.string.preference_text_clear_bookmark_item_alert_result_success);
        backToMain();
        assertEquals("0", last(rowsOn(R.string.nav_bookmark_title).get(0)));

        // The relaunched screen has not shown the bookmarks tab before the next clear, so the
        // clear must reach a page that has not yet loaded its list.
        main.pause().stop().destroy();
        main = AppDriver.launch();
        openSettings();
        clearWith(R.string.key_bookmarks_clear, R.string.preference_text_clear_bookmark_alert_result_success);
        backToMain();
        assertEquals(0, rowsOn(R.string.nav_bookmark_title).size());
        assertEquals(View.VISIBLE, AppDriver.currentPageView(main.get()).findViewById(R.id.result_layout).getVisibility());
    }

    @Test
    public void clearsNotesBeforeTheNotesPageListedAny() throws Exception {
        // No notes are seeded and the notes tab is never opened first, so the clear reaches a page
        // that has never listed anything, and the page must still come up empty.
        main = AppDriver.launch();
        openSettings();
        clearWith(R.string.key_note_clear, R.string.preference_text_clear_note_alert_result_success);
        backToMain();
        assertEquals(0, rowsOn(R.string.nav_note_title).size());
    }

    // Back up to a file and restore from it

    @Test
    public void backsUpToAFileAndRestoresIt() throws Exception {
        // External storage is mounted first, so the backup has a place to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = launchWith(db -> db.updateFavorite(2, false));
        openSettings();

        // Choosing the file entry asks for the storage permission before anything is written.
        clickPreference(R.string.key_backup);
        chooseItem(R.string.preference_backup_dialog_items_file);
        ShadowActivity.PermissionsRequest asked = shadowOf(settings.get()).getLastRequestedPermission();
        // The permission request must use code 1990 and ask for WRITE_EXTERNAL_STORAGE first.
        assertEquals(1990, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        answerPermission(asked, true);
        waitForText(R.string.preference_backup_successful);

        // The backup is gzip-compressed JSON: "name" holds the package name and "favority" the
        // favorite items by id, here the one item 2.
        JSONObject saved = readBackup(backupFile());
        assertEquals(settings.get().getPackageName(), saved.getString("name"));
        assertEquals(2, saved.getJSONArray("favority").getJSONObject(0).getInt("id"));
        String summary = preference(R.string.key_backup).getSummary().toString();
        // The preference summary reports counts and the file path, for example "Favorites: 1" for
        // the one favorite.
        assertTrue(summary, summary.contains("Favorites: 1") && summary.contains("File: " + backupFile().getAbsolutePath()));

        // The favorites are cleared between backup and restore, so the restored count of 1 can
        // only come from the file.
        clearWith(R.string.key_favorite_list_clear, R.string.preference_text_clear_favorite_alert_result_success);
        clickPreference(R.string.key_restore);
        chooseItem(R.string.preference_backup_dialog_items_file);
        waitForText(R.string.preference_restore_successfull);
        assertEquals(1, DatabaseHelper.newInstance(settings.get(), null).getFavoritesCount());

        MainActivity before = main.get();
        backToMain();
        // A restore makes the return rebuild the main screen, so main.get() is a new instance
        // whose favorites list shows item 2 as cat.
        assertNotSame("a restore rebuilds the main screen", before, main.get());
        assertEquals("cat", rowsOn(R.string.nav_favorite_title).get(0).get(1));
    }

    @Test
    public void restoreTakesOnlyThisAppsBackup() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = AppDriver.launch();
        openSettings();
        // The permission is granted in advance, so choosing the file entry goes straight to the
        // restore with no request.
        shadowOf(settings.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // No backup file exists yet, so the first restore fails with restore_fail.
        clickPreference(R.string.key_restore);
        chooseItem(R.string.preference_backup_dialog_items_file);
        waitForText(R.string.preference_restore_fail);

        // A backup named for another package is refused with restore_error_2 and changes nothing:
        // no favorites are added and the restored flag stays false.
        writeBackup("{\"name\":\"com.example.other\",\"favority\":[{\"id\":5}]}");
        clickPreference(R.string.key_restore);
        chooseItem(R.string.preference_backup_dialog_items_file);
        waitForText(R.string.preference_restore_error_2);
        assertEquals(0, DatabaseHelper.newInstance(settings.get(), null).getFavoritesCount());
        assertFalse(Configuration.isAppRestored(settings.get()));

        // Text that is not JSON takes the general error path.
        writeBackup("not json");
        clickPreference(R.string.key_restore);
        chooseItem(R.string.preference_backup_dialog_items_file);
        waitForText(R.string.error_occurs);
    }

    @Test
    public void backupNeedsStorageAndItsPermission() throws Exception {
        // Storage is left unmounted and no permission is granted, so every branch of the
        // permission answer can be reached and the last step finds no storage.
        main = AppDriver.launch();
        openSettings();
        clickPreference(R.string.key_backup);
        chooseItem(R.string.preference_backup_dialog_items_file);
        ShadowActivity.PermissionsRequest asked = shadowOf(settings.get()).getLastRequestedPermission();

        // Refused once: the explanation, whose Retry asks again.
        shadowOf(settings.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Refused while the rationale flag is true: the explanation dialog appears.
        answerPermission(asked, false);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.textsOf(explanation.getWindow().getDecorView()).contains(settings.get().getString(R.string.preference_backup_permission_explanation_title)));
        // Retry sits on the negative button; clicking it must send a new permission request with
        // the same code.
        explanation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(300);
        assertNotSame("asked again", asked, shadowOf(settings.get()).getLastRequestedPermission());
        assertEquals(1990, shadowOf(settings.get()).getLastRequestedPermission().requestCode);

        // Refused for good: only the error message.
        shadowOf(settings.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // The same request is answered again, now with the rationale flag false, so only the error
        // message may appear.
        answerPermission(asked, false);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.textsOf(error.getWindow().getDecorView()).contains(settings.get().getString(R.string.preference_backup_permission_error_message)));

        // Cancelled: the answer comes back empty, and only the error message shows.
        error.dismiss();
        // The result is delivered directly with empty arrays; the latest dialog must be a new one,
        // which shows the error was shown again and not merely left from before.
        settings.get().onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        AppDriver.idle(300);
        assertNotSame(error, ShadowDialog.getLatestDialog());
        assertTrue(AppDriver.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(settings.get().getString(R.string.preference_backup_permission_error_message)));

        // Granted, but no storage mounted: nothing is written.
        answerPermission(asked, true);
        // With storage unmounted, the grant ends in the storage message and no backup file is
        // written.
        assertTrue(screenTexts().contains("NO EXTERNAL STORAGE FOUND"));
        assertFalse(backupFile().exists());
    }

    // Dropbox

    @Test
    public void backsUpToDropboxThroughItsSignIn() throws Exception {
        // The proxy is set before the SDK makes any request; resetProcessState removes it
        // afterwards.
        dropboxOutOfReach();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = AppDriver.launch();
        openSettings();
        shadowOf(settings.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        clickPreference(R.string.key_backup);
        chooseItem(R.string.preference_backup_dialog_items_dropbox);
        // The local file is written first; the Dropbox step then finds no sign-in, asks for one
        // with a toast and starts AuthActivity.
        waitForText(R.string.preference_backup_successful);
        assertTrue("the local backup comes first", backupFile().exists());
        assertEquals(settings.get().getString(R.string.preference_backup_dropbox_please_link), ShadowToast.getTextOfLatestToast());
        Intent signIn = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // Dropbox's sign-in opens its web page for the app's key.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        AppDriver.idle(300);
        String web = shadowOf(auth.get()).getNextStartedActivity().getDataString();
        // The page opened must be the connect page carrying the configured app key in its k
        // parameter.
        assertTrue(web, web.startsWith("https://www.dropbox.com/1/connect?") && web.contains("k=no-app-key"));

        // Dropbox's sign-in screen finishes and leaves its result where the SDK reads it.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-from-sign-in").putExtra(AuthActivity.EXTRA_UID, "42");
        // Pausing and resuming the settings screen makes it read the sign-in result, store the
        // token under access-token1 and mark the unlink preference as linked.
        settings.pause().resume();
        AppDriver.idle(300);
        assertEquals("token-from-sign-in", storedDropboxToken());
        assertEquals(settings.get().getString(R.string.preference_dropbox_state_linked), preference(R.string.key_dropbox_unlink).getSummary());

        // After the sign-in, the upload goes on with a prompt for the backup name; its positive
        // button starts the upload.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.textsOf(name.getWindow().getDecorView()).contains(settings.get().getString(R.string.preference_backup_name_prompt_dialog_title)));
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload request fails: the SDK's message is shown, and the sign-in stays.
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.shownToastCount() > 1, 30_000));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        // After the failure the progress fragment must be gone and the token still stored, so a
        // failed upload does not sign the user out.
        assertNull(settings.get().getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment"));
        assertEquals("token-from-sign-in", storedDropboxToken());
    }

    @Test
    public void listsDropboxBackupsAndUnlinksWithAStoredToken() throws Exception {
        dropboxOutOfReach();
        main = AppDriver.launch();
        // The token is committed where storedDropboxToken reads it before settings opens, so the
        // screen starts out linked with unlink enabled.
        main.get().getSharedPreferences("access-token1", 0).edit().putString("dropbox_api", "token-from-sign-in").commit();
        openSettings();
        shadowOf(settings.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(preference(R.string.key_dropbox_unlink).isEnabled());

        // Restore from Dropbox lists the backups; through the proxy the listing fails, and its
        // message is the first toast.
        clickPreference(R.string.key_restore);
        chooseItem(R.string.preference_backup_dialog_items_dropbox);
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.shownToastCount() > 0, 30_000));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        assertNull(settings.get().getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment"));

        // Unlink removes the stored token and leaves the preference disabled with the unlinked
        // summary.
        clickPreference(R.string.key_dropbox_unlink);
        assertEquals("Dropbox unlinked", ShadowToast.getTextOfLatestToast());
        assertNull(storedDropboxToken());
        Preference unlink = preference(R.string.key_dropbox_unlink);
        assertFalse(unlink.isEnabled());
        assertEquals(settings.get().getString(R.string.preference_dropbox_state_unlinked), unlink.getSummary());
    }

    // What the main screen shows, and about

    @Test
    public void hidesAndReordersTabsAndChoosesTheStartPage() throws Exception {
        // A history row is seeded so the history page has data when it opens later as the start
        // page.
        main = launchWith(db -> db.addHistory(1, 1_600_000_000));
        openSettings();
        clickPreference(R.string.key_tab_visibility);
        // The tab dialog is a support DialogFragment found by its tag; its rows live in a
        // DragListView.
        android.support.v4.app.DialogFragment tabsDialog = (android.support.v4.app.DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("tab_visibility_manager");
        DragListView tabList = tabsDialog.getDialog().findViewById(R.id.drag_list_view);
        // A tap on the Favorites row turns that page off, which takes it out of the tabs and the
        // start-page choices.
        tabRow(tabList, "Favorites").performClick();
        // Apps is dragged onto Search, which moves it to the top, so the tabs later read Apps,
        // Search and the rest.
        drag(tabList, tabRow(tabList, "Apps"), tabRow(tabList, "Search"));
        // Scrolled so the row at position 6 is laid out; rows off screen are not children of the
        // RecyclerView, and tabRow could not find them.
        tabList.getRecyclerView().scrollToPosition(6);
        AppDriver.idle(300);
        tabRow(tabList, "Flashcards").performClick(); // training: no tab of its own
        ((AlertDialog) tabsDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);

        // The start-page choices drop Favorites but keep the default order with Apps last, while
        // the tabs put Apps first.
        clickPreference(R.string.key_startup_page);
        android.app.AlertDialog pages = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Search", "Bookmarks", "Notes", "History", "Apps"), itemsOf(pages.getListView()));
        clickItem(pages.getListView(), "History");
        assertEquals("History", preference(R.string.key_startup_page).getSummary());

        // Back on the main screen the tabs show the new order; the start page takes effect only on
        // the next launch.
        backToMain();
        assertEquals(Arrays.asList("Apps", "Search", "Bookmarks", "Notes", "History"), tabTitles());
        main.pause().stop().destroy();
        main = AppDriver.launch();
        assertEquals("History", selectedTab());
        // With training off, the Flashcards item stays in the toolbar menu but is not visible.
        assertFalse("training is off: no Flashcards item", ((Toolbar) main.get().findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_history_training).isVisible());
    }

    @Test
    public void switchesTheAppLanguage() throws Exception {
        main = AppDriver.launch();
        openSettings();
        clickPreference(R.string.key_language);
        android.app.AlertDialog languages = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Two languages and a help entry, which opens a web page instead of choosing a language.
        assertEquals(Arrays.asList("English", "Русский", "Help translate"), itemsOf(languages.getListView()));
        clickItem(languages.getListView(), "Help translate");
        assertEquals("http://translate.example", shadowOf(settings.get()).getNextStartedActivity().getDataString());
        // Choosing the help entry stores no language, so getApplicationLanguage stays null.
        assertNull("the help entry is no language", Configuration.getApplicationLanguage(settings.get()));

        // The current instance is kept to show that the language switch recreates the settings
        // screen.
        SettingActivity english = settings.get();
        clickPreference(R.string.key_language);
        clickItem(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Русский");
        AppDriver.idle(500);
        assertNotSame("the settings screen restarts", english, settings.get());
        // The recreated settings screen shows the Russian label of the language preference.
        assertTrue(screenTexts().contains("Язык"));
        assertEquals("ru", Configuration.getApplicationLanguage(settings.get()));

        backToMain();
        // The main screen's tab titles change on return, and a relaunch keeps Russian with the
        // search tab selected.
        assertEquals(Arrays.asList("Поиск", "Избранное", "Закладки", "Заметки", "История", "Приложения"), tabTitles());
        main.pause().stop().destroy();
        main = AppDriver.launch();
        assertEquals("Поиск", selectedTab());
    }

    @Test
    public void switchesNightMode() throws Exception {
        main = AppDriver.launch();
        // The app starts in the light theme; isLightTheme reads the theme's isLightTheme
        // attribute.
        assertTrue(isLightTheme(main.get()));
        openSettings();
        SettingActivity day = settings.get();
        // Toggling night mode recreates the settings screen at once; the main screen takes the
        // dark theme on return.
        clickPreference(R.string.key_night_mode);
        AppDriver.idle(500);
        assertNotSame(day, settings.get());
        assertTrue(Configuration.isNightModeEnabled(settings.get()));
        assertFalse(isLightTheme(settings.get()));
        backToMain();
        assertFalse(isLightTheme(main.get()));
    }

    @Test
    public void picksThePrimaryColour() throws Exception {
        main = AppDriver.launch();
        openSettings();
        clickPreference(R.string.key_primary_color);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<ColorPanelView> swatches = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), ColorPanelView.class, swatches);
        // The second swatch of the picker is chosen, which the checks below expect to be the blue
        // one.
        swatches.get(1).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);

        int blue = Color.parseColor("#2196F3");
        // The colour is stored as an int under key_primary_color; the default of 0 makes a missing
        // value fail the check.
        assertEquals(blue, PreferenceManager.getDefaultSharedPreferences(settings.get()).getInt("key_primary_color", 0));
        Toolbar toolbar = settings.get().findViewById(R.id.setting_toolbar);
        assertEquals(blue, ((ColorDrawable) toolbar.getBackground()).getColor());
        // The status bar gets its own colour, checked separately from the toolbar's.
        assertEquals(Color.parseColor("#1976D2"), settings.get().getWindow().getStatusBarColor());
        backToMain();
        assertEquals(blue, ((ColorDrawable) main.get().findViewById(R.id.main_appbar).getBackground()).getColor());
    }

    @Test
    public void displayOptionsRebuildTheMainScreen() throws Exception {
        main = AppDriver.launch();
        openSettings();
        // Toggling the tab preference and picking the first description position both mark the
        // main screen for recreation.
        clickPreference(R.string.key_show_tab);
        clickPreference(R.string.key_desc_pos_type);
        clickItem(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        // recreateActivity is true before the return and false after it, so the flag is cleared
        // once the main screen has acted on it.
        assertTrue(Configuration.recreateActivity(settings.get()));
        MainActivity before = main.get();
        backToMain();
        assertNotSame(before, main.get());
        // After the rebuild the tabs are hidden.
        assertEquals(View.GONE, main.get().findViewById(R.id.main_tabs).getVisibility());
        assertFalse(Configuration.recreateActivity(main.get()));
    }

    @Test
    public void showsAboutAndCreditsAndOpensContactAndRate() throws Exception {
        main = AppDriver.launch();
        openSettings();
        clickPreference(R.string.key_about);
        String about = String.join(" ", AppDriver.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The about dialog's texts, joined with spaces, start with the app name and version and
        // end with the about text.
        assertTrue(about, about.startsWith("Dictionary Version 1.0(1)") && about.endsWith(settings.get().getString(R.string.about)));
        ShadowDialog.getLatestDialog().dismiss();
        clickPreference(R.string.key_credits);
        assertTrue(AppDriver.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(settings.get().getString(R.string.credits)));
        ShadowDialog.getLatestDialog().dismiss();

        clickPreference(R.string.key_contact);
        // Contact starts a chooser; the mail intent is its EXTRA_INTENT, with a mailto address and
        // a subject made of the app and screen names.
        Intent mail = shadowOf(settings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:developer@example.com", mail.getDataString());
        assertEquals("Dictionary - Settings", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        clickPreference(R.string.key_rate);
        // Rate opens the store page of the app's own package through a market URI.
        assertEquals("market://details?id=com.bravolor.model", shadowOf(settings.get()).getNextStartedActivity().getDataString());
    }

    // The branches underneath

    @Test
    @Config(qualifiers = "ru")
    public void fallsBackOnAStartPageOrLanguageItCannotUse() throws Exception {
        // A language no longer offered was stored: the device's language is used.
        Application app = RuntimeEnvironment.getApplication();
        // The ru qualifier sets the device language, so falling back from the stored language
        // shows Russian on both screens.
        LanguageManager.setLanguage(app, "de");
        main = AppDriver.launch();
        assertEquals("Поиск", selectedTab());
        openSettings();
        assertEquals("Русский", preference(R.string.key_language).getSummary());

        // A start page that does not parse becomes the home page, which this app does not show.
        ListPreference startPage = (ListPreference) preference(R.string.key_startup_page);
        // The listener is called directly with a value the list never offers; it accepts it and
        // stores 9 under default_start_page in filter_mode_preferences.
        assertTrue(startPage.getOnPreferenceChangeListener().onPreferenceChange(startPage, "home"));
        assertEquals(9, app.getSharedPreferences("filter_mode_preferences", 0).getInt("default_start_page", 0));
        // Reading the start page back turns the stored 9 into the search page's id.
        assertEquals(Configuration.SEARCH_PAGE_ID, Configuration.getDefaultStartPage(app));
    }

    /** Launches the app, lets in the user's data from earlier use, and starts it again. */
    private ActivityController<MainActivity> launchWith(Consumer<DatabaseHelper> earlierUse) throws Exception {
        // The first launch creates the database; that screen is destroyed before the relaunch so
        // the second screen loads the seeded rows from its start.
        ActivityController<MainActivity> first = AppDriver.launch();
        earlierUse.accept(DatabaseHelper.newInstance(first.get(), null));
        first.pause().stop().destroy();
        return AppDriver.launch();
    }

    private ActivityController<MainActivity> launchWithTripFolderOfOneWord() throws Exception {
        return launchWith(db -> {
            Bookmark trip = new Bookmark();
            trip.title = "Trip";
            // addBookmark returns the new folder's id as a long; it is cast to int for
            // addItemToBookmark, which puts item 1 in the folder.
            db.addItemToBookmark(1, (int) db.addBookmark(trip));
        });
    }

    /** From the main screen's options menu to the settings screen. */
    private void openSettings() throws Exception {
        // The options menu is the one Robolectric built for the screen; selecting the item records
        // the started intent instead of opening anything.
        Menu menu = shadowOf(main.get()).getOptionsMenu();
        main.get().onOptionsItemSelected(menu.findItem(R.id.main_settings));
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // The lifecycle follows a real switch: main pauses, settings is created through resume,
        // and only then does main stop.
        main.pause();
        settings = Robolectric.buildActivity(SettingActivity.class, started).setup();
        main.stop();
        // The idle lets the preference list lay out before the first click.
        AppDriver.idle(300);
    }

    /** Up in the settings toolbar: the settings screen closes and the main screen comes back. */
    private void backToMain() throws Exception {
        // android.R.id.home is the Up item; the activity must already be finishing before the
        // lifecycle steps are run by hand.
        settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.get().isFinishing());
        // Reverse order: settings pauses, main restarts and resumes, then settings stops and is
        // destroyed, so main sees what settings wrote when it resumes.
        settings.pause();
        main.restart().resume();
        settings.stop().destroy();
        AppDriver.idle(1000);
    }

    /** Scrolls the preference list to the preference with this key and clicks its row. */
    private void clickPreference(int keyRes) throws Exception {
        // Preferences are matched by key over the list adapter's items, each of them a Preference.
        ListView list = settings.get().findViewById(android.R.id.list);
        String key = settings.get().getString(keyRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // setSelection scrolls the row into view, since a ListView has children only for
                // visible rows; the child index is the position minus the first visible position,
                // for example position 12 with 9 first visible is child 3.
                list.setSelection(i);
                AppDriver.idle(100);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
                AppDriver.idle(300);
                return;
            }
        }
        // Failing names the key that was looked for.
        throw new AssertionError("no preference " + key);
    }

    private Preference preference(int keyRes) {
        // settingFragment is read from the current activity each time, so lookups follow a
        // recreated settings screen.
        return settings.get().settingFragment.findPreference(settings.get().getString(keyRes));
    }

    /** Clicks a clear preference, says yes, and checks the snackbar. */
    private void clearWith(int keyRes, int resultRes) throws Exception {
        clickPreference(keyRes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(resultRes);
    }

    /** Clicks the entry with this text in the chooser dialog on screen. */
    private void chooseItem(int textRes) throws Exception {
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), settings.get().getString(textRes));
    }

    private static void clickItem(ListView list, Object entry) throws Exception {
        // An Integer picks by position, for example 0 for the first entry; any other value is
        // looked up by its text, and a text not found gives -1, which fails the assertion.
        int position = entry instanceof Integer ? (Integer) entry : itemsOf(list).indexOf(entry);
        assertTrue("no entry " + entry, position > -1);
        // The child index is taken relative to the first visible row, as in clickPreference.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
        AppDriver.idle(300);
    }

    private static List<String> itemsOf(ListView list) {
        List<String> items = new ArrayList<>();
        // Each adapter item is turned into a string, giving the labels the dialogs show.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }

    private List<String> screenTexts() {
        return AppDriver.textsOf(settings.get().getWindow().getDecorView());
    }

    private void waitForText(int textRes) throws Exception {
        String text = settings.get().getString(textRes);
        // Polls for up to ten seconds for results that come after a delay, such as backups,
        // restores and clears; the failure message is the text that was awaited.
        assertTrue(text, AppDriver.waitUntil(() -> screenTexts().contains(text), 10_000));
    }

    /** The user's answer in the permission dialog, as the system hands it back. */
    private void answerPermission(ShadowActivity.PermissionsRequest request, boolean granted) throws Exception {
        // A grant is also recorded in the application's shadow, so later permission checks see it
        // as granted.
        if (granted) shadowOf(settings.get().getApplication()).grantPermissions(request.requestedPermissions);
        // The names and results are put under the package manager's extras, as the system's
        // permission screen returns them; dispatchRequestPermissionsResult is not public, so it is
        // called through reflection.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, settings.get(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        AppDriver.idle(300);
    }

    private File backupFile() {
        // The backup location on external storage; the backup summary must contain this path.
        return new File(Environment.getExternalStorageDirectory(), "bravolor/backup/com.bravolor.model.backup");
    }

    private void writeBackup(String text) throws Exception {
        backupFile().getParentFile().mkdirs();
        // Written gzip-compressed in UTF-8, the same form readBackup reads, so restore treats the
        // text as a backup file.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(backupFile()))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static JSONObject readBackup(File file) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), "UTF-8"))) {
            // Only the first line is parsed, so the JSON must sit on one line.
            return new JSONObject(reader.readLine());
        }
    }

    private String storedDropboxToken() {
        // The same preference file and key the listing test writes; null means no token is stored.
        return settings.get().getSharedPreferences("access-token1", 0).getString("dropbox_api", null);
    }

    /** Selects the tab with this title and returns the rows its page shows. */
    private List<List<String>> rowsOn(int titleRes) throws Exception {
        TabLayout tabs = main.get().findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Compared by content because the tab text is a CharSequence; selecting shows that
            // page, and with no match the current page's rows are returned.
            if (main.get().getString(titleRes).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        // The half-second idle lets the selected page load its rows before they are read.
        AppDriver.idle(500);
        return AppDriver.rowsOf(AppDriver.currentPageView(main.get()));
    }

    private List<String> tabTitles() {
        TabLayout tabs = main.get().findViewById(R.id.main_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    private String selectedTab() {
        TabLayout tabs = main.get().findViewById(R.id.main_tabs);
        // Reads the selected tab's text, which right after a launch is the start page's tab.
        return String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    private static boolean isLightTheme(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        // A theme counts as light only when the attribute resolves and its data is non-zero; a
        // theme without the attribute counts as dark.
        return activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true) && value.data != 0;
    }

    /** The row of the tab list that shows this title. */
    private static View tabRow(DragListView list, String title) {
        RecyclerView rows = list.getRecyclerView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Returns the row's mainLayout view, which is the view that is tapped and dragged.
            if (AppDriver.textsOf(rows.getChildAt(i)).contains(title)) return rows.getChildAt(i).findViewById(R.id.mainLayout);
        }
        throw new AssertionError("no tab row " + title);
    }

    /** Long-presses a row and drags it onto another, as a finger would. */
    private static void drag(DragListView list, View row, View target) throws Exception {
        // Moves in ten steps from one row's centre to the other's along the list's middle, with a
        // 50 ms idle per step, for example from y 300 to y 60 by 24 pixels a step.
        float x = list.getWidth() / 2f;
        float from = rowCentre(list, row);
        float to = rowCentre(list, target);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // The long click comes after the DOWN event, so the list already has the touch that the
        // moves continue.
        row.performLongClick();
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
            AppDriver.idle(50);
        }
        // The UP event at the target drops the row there; the one second idle lets the drop
        // finish.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        AppDriver.idle(1000);
    }

    private static float rowCentre(View list, View row) {
        int[] listAt = new int[2];
        int[] rowAt = new int[2];
        list.getLocationInWindow(listAt);
        row.getLocationInWindow(rowAt);
        // The centre relative to the list is the row top minus the list top plus half the row
        // height, for example 200 - 80 + 48 / 2 = 144.
        return rowAt[1] - listAt[1] + row.getHeight() / 2f;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        // The view itself is added before its children, so matches come in depth-first layout
        // order, which is the swatch order the colour test relies on.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static String last(List<String> texts) {
        // The last text of a row, which for a folder row is its word count; an empty list throws.
        return texts.get(texts.size() - 1);
    }
}
