/*
 * Tests of the bookmark page built on the ListPageTest helpers. Folders are made from the page's
 * add dialog or from a word's bookmark dialog. Words go into them from the search list, the
 * description toolbar or the favourites' selection bar. The page then lists, sorts, renames,
 * recolours, clears and deletes them. Each test checks both what the page shows (folder titles,
 * child counts, spinner title, empty view, snackbars) and what db stores, so a view that disagrees
 * with storage fails.
 */
package com.bravolor.mainmodel.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.model.R;
import com.jaredrummler.android.colorpicker.ColorPanelView;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Bookmark folders (SimpleBookmarkManager, BookmarkManager), and the actions on a folder's selected words. */
public class PageBookmarkTest extends ListPageTest {

    /** The folder dialog of the bookmark page's add or edit item. */
    private Dialog folderDialog(int menuId, String name) throws InterruptedException {
        // The add and edit items open the same folder dialog; a null name leaves the field as the
        // dialog filled it, which for edit is the folder's current title.
        menu(menuId);
        Dialog dialog = dialog();
        if (name != null) ((EditText) dialog.findViewById(R.id.bookmark_name)).setText(name);
        return dialog;
    }

    private void folder(String name) throws InterruptedException {
        page(R.string.nav_bookmark_title);
        // Always picks the bookmark page first, so it can be called from any page; button1 saves.
        click(folderDialog(R.id.menu_bookmark_add, name).findViewById(android.R.id.button1));
    }

    /** Picks the fourth preset in the colour picker that the colour box opens. */
    private int pickColour(Dialog dialog) throws InterruptedException {
        click(dialog.findViewById(R.id.colorbox));
        // The picker is found in the activity's framework FragmentManager under its tag, not
        // through the current page as shown does for the other dialogs.
        Dialog picker = ((DialogFragment) main.getFragmentManager().findFragmentByTag("color-picker-dialog")).getDialog();
        // The fourth cell of the preset grid; its colour is read from the panel after the pick, so
        // the test compares with whatever that preset holds.
        ColorPanelView preset = (ColorPanelView) ((GridView) picker.findViewById(R.id.gridView)).getChildAt(3).findViewById(R.id.cpv_color_panel_view);
        click(preset);
        click(picker.findViewById(android.R.id.button1));
        return preset.getColor();
    }

    /** Ticks the folders in the bookmark dialog of the word and saves. */
    private void bookmark(Dialog dialog, String... folders) throws InterruptedException {
        // Each name ticks every row that contains it, and a name found in no row is skipped
        // without failing; button2 saves.
        AppDriver.idle(300);
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        for (String folder : folders) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.textsOf(list.getChildAt(i)).contains(folder)) click(list.getChildAt(i));
            }
        }
        click(dialog.findViewById(R.id.button2));
    }

    /** Makes a folder in the bookmark dialog of the word on the search page, and saves the word in it. */
    private void folderFromWord(String word, String name) throws InterruptedException {
        food();
        click(row(word).findViewById(R.id.dict_item_bookmark));
        // sdsds is the tag of the dialog that opens from a search row, while the one from the
        // description toolbar is bookmark_dialog.
        Dialog dialog = shown("sdsds").getDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText(name);
        click(dialog.findViewById(R.id.create));
        // Called with no folders, so no row is tapped before saving.
        bookmark(dialog);
    }

    private String spinnerTitle() {
        Spinner spinner = (Spinner) main.findViewById(R.id.bookmark_toolbar_spinner);
        // The selected view shows the bookmark page title on the folder list and the folder's
        // title inside a folder.
        return AppDriver.textsOf(spinner.getSelectedView()).get(0);
    }

    private int folderId(String title) {
        // Matches the stored title exactly; with duplicate titles the first folder db returns
        // wins.
        for (Bookmark folder : db.getBookmarks()) if (folder.title.equals(title)) return folder.id;
        throw new AssertionError("no folder " + title);
    }

    private List<String> folders() {
        return column(R.id.bookmark_group_title);
    }

    @Test
    public void createsAFolderWithThePickedColourButNotWithoutAName() throws Exception {
        page(R.string.nav_bookmark_title);
        // With an empty name the positive button sets the field's error, and the dialog stays open
        // with nothing stored.
        assertTrue(emptyViewShown());
        Dialog dialog = folderDialog(R.id.menu_bookmark_add, null);
        click(dialog.findViewById(android.R.id.button1));
        assertEquals(main.getString(R.string.action_empty_field_error), ((EditText) dialog.findViewById(R.id.bookmark_name)).getError());
        assertTrue(dialog.isShowing());
        assertEquals(0, db.getBookmarks().size());

        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText("Fruit");
        int colour = pickColour(dialog);
        click(dialog.findViewById(android.R.id.button1));
        assertFalse(dialog.isShowing());
        // The new folder stores the name and the picked colour, and its row shows a child count of
        // 0.
        Bookmark stored = db.getBookmarks().get(0);
        assertEquals("Fruit", stored.title);
        assertEquals(colour, stored.color);
        assertEquals(asList("Fruit"), folders());
        assertEquals(asList("0"), column(R.id.bookmark_group_child_count));
        assertFalse(emptyViewShown());
    }

    @Test
    public void listsFoldersMadeBeforeThePageWasShownAndWhatRefreshFinds() throws Exception {
        // apple is saved in Pets when the folder is made, and milk is ticked into it after, so
        // Pets holds 2 before the bookmark page is first opened.
        folderFromWord("apple", "Pets");
        food();
        click(row("milk").findViewById(R.id.dict_item_bookmark));
        bookmark(shown("sdsds").getDialog(), "Pets");
        page(R.string.nav_bookmark_title);
        assertEquals(asList("Pets"), folders());
        assertEquals(asList("2"), column(R.id.bookmark_group_child_count));
        assertFalse(emptyViewShown());

        // Folders changed where the page is not told: Refresh shows what is stored.
        db.clearBookmarks();
        menu(R.id.menu_bookmark_renew);
        assertTrue(emptyViewShown());
        Bookmark trip = new Bookmark();
        trip.title = "Trip";
        db.addBookmark(trip);
        menu(R.id.menu_bookmark_renew);
        assertEquals(asList("Trip"), folders());
        assertFalse(emptyViewShown());
    }

    @Test
    public void opensOnTheFolderChooserWhenItIsTheStartPage() throws Exception {
        folder("Fruit");
        // The start page is set before close, so the next launch opens on the bookmark page.
        menu(R.id.set_default_start_page);
        close();
        // As on a slow device, the lists load only after their pages are shown.
        ScheduledExecutorService slow = Executors.newSingleThreadScheduledExecutor();
        // Every AsyncTask now runs 200 ms late on one thread, so the folder list must still fill
        // when it loads after the page is shown.
        ShadowPausedAsyncTask.overrideExecutor(task -> slow.schedule(task, 200, TimeUnit.MILLISECONDS));
        launch();
        // The spinner shows the page's title, which means the folder chooser is open rather than a
        // folder.
        assertEquals(main.getString(R.string.nav_bookmark_title), spinnerTitle());
        assertEquals(asList("Fruit"), folders());
    }

    @Test
    public void renamesRecoloursAndDeletesAFolder() throws Exception {
        folder("Fruit");
        // Tapping a folder row opens the folder; it has no words yet, so the empty view shows.
        click(row("Fruit"));
        assertEquals("Fruit", spinnerTitle());
        assertTrue(emptyViewShown());

        Dialog dialog = folderDialog(R.id.menu_bookmark_edit, null);
        assertEquals("Fruit", ((EditText) dialog.findViewById(R.id.bookmark_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.bookmark_name)).setText("Fresh fruit");
        int colour = pickColour(dialog);
        click(dialog.findViewById(android.R.id.button1));
        assertEquals("Fresh fruit", db.getBookmarks().get(0).title);
        assertEquals(colour, db.getBookmarks().get(0).color);
        assertEquals("Fresh fruit", spinnerTitle());

        // Removing asks for confirmation, then shows the removed snackbar, deletes the folder from
        // storage and returns to the empty folder chooser.
        menu(R.id.menu_bookmark_remove);
        confirm();
        assertEquals(main.getString(R.string.preference_text_bookmark_removed), snackbar());
        assertEquals(0, db.getBookmarks().size());
        assertEquals(main.getString(R.string.nav_bookmark_title), spinnerTitle());
        assertEquals(asList(), folders());
    }

    @Test
    public void putsWordsIntoFoldersListsAndOpensThem() throws Exception {
        folder("Fruit");
        folder("Dairy");
        food();
        click(row("apple").findViewById(R.id.dict_item_bookmark));
        bookmark(shown("sdsds").getDialog(), "Fruit");
        // Saving from the search row's dialog toasts the saved message.
        assertEquals(main.getString(R.string.messages_successfully_saved), ShadowToast.getTextOfLatestToast());
        // milk is bookmarked the other way, from the description toolbar, into both folders.
        click(row("milk"));
        toolbar(DescriptionToolbarHelper.ID_BOOKMARK);
        Dialog dialog = shown("bookmark_dialog").getDialog();
        bookmark(dialog, "Fruit", "Dairy");
        // The save button counted the ticked folders.
        assertEquals("Save (2)", ((Button) dialog.findViewById(R.id.button2)).getText().toString());
        click(main.findViewById(R.id.item_description_close));

        page(R.string.nav_bookmark_title);
        // Dairy is listed before Fruit, and in Fruit milk comes before apple, which was saved
        // earlier.
        assertEquals(asList("Dairy", "Fruit"), folders());
        assertEquals(asList("1", "2"), column(R.id.bookmark_group_child_count));
        click(row("Fruit"));
        assertEquals(asList("milk", "apple"), column(R.id.bookmark_child_title));

        // Unticking a folder in the word's dialog takes the word out of it.
        food();
        click(row("apple").findViewById(R.id.dict_item_bookmark));
        // apple's dialog shows Fruit ticked, so tapping it again unticks it and saving leaves only
        // milk stored in Fruit.
        bookmark(shown("sdsds").getDialog(), "Fruit");
        int fruit = folderId("Fruit");
        assertEquals(asList("milk"), stored(db.getBookmarkItems(fruit)));
        page(R.string.nav_bookmark_title);
        assertEquals(asList("1", "1"), column(R.id.bookmark_group_child_count));
        click(row("Fruit"));
        assertEquals(asList("milk"), column(R.id.bookmark_child_title));

        click(row("milk"));
        assertEquals("milk", description());
        // Opening a word from a folder records that folder's id as the last bookmark source.
        assertEquals(fruit, Configuration.getLastBookmarkSource(main));
    }

    @Test
    public void sortsFoldersAndTheirWords() throws Exception {
        folder("Fruit");
        folder("Bakery");
        folder("Dairy");
        menu(R.id.menu_bookmark_sort_by_name_asc);
        assertEquals(asList("Bakery", "Dairy", "Fruit"), folders());
        menu(R.id.menu_bookmark_sort_by_name_desc);
        assertEquals(asList("Fruit", "Dairy", "Bakery"), folders());
        // A folder made a second later in a word's dialog is the newest by the date its row shows.
        Thread.sleep(1100);
        folderFromWord("apple", "Pets");
        page(R.string.nav_bookmark_title);
        menu(R.id.menu_bookmark_sort_by_date_desc);
        assertEquals("Pets", folders().get(0));
        menu(R.id.menu_bookmark_sort_by_date_asc);
        assertEquals("Pets", folders().get(3));
        // Reloaded newest first; a date sort keeps folders of the same second as they are.
        menu(R.id.menu_bookmark_renew);
        List<String> reloaded = folders();
        menu(R.id.menu_bookmark_sort_by_date_desc);
        assertEquals(reloaded, folders());
        menu(R.id.menu_bookmark_sort_by_date_desc);
        assertEquals(reloaded, folders());

        // The three favourites are selected on the favourites page and bookmarked together through
        // the selection bar.
        favourite("bread", "milk", "apple");
        page(R.string.nav_favorite_title);
        select(R.id.checkbox_favorite_layout, "bread", "milk", "apple");
        action(R.id.action_mode_bookmark);
        bookmark(shown("bookmark_dialog").getDialog(), "Fruit");
        page(R.string.nav_bookmark_title);
        click(row("Fruit"));
        menu(R.id.menu_bookmark_items_sort_by_name_asc);
        assertEquals(asList("apple", "bread", "milk"), column(R.id.bookmark_child_title));
        menu(R.id.menu_bookmark_items_sort_by_name_desc);
        assertEquals(asList("milk", "bread", "apple"), column(R.id.bookmark_child_title));
        // The three words were saved in one step, so only the relation of the two date sorts is
        // checked: descending is ascending reversed.
        menu(R.id.menu_bookmark_items_sort_by_date_asc);
        List<String> added = column(R.id.bookmark_child_title);
        menu(R.id.menu_bookmark_items_sort_by_date_desc);
        assertEquals(asList(added.get(2), added.get(1), added.get(0)), column(R.id.bookmark_child_title));
    }

    @Test
    public void clearsAFolderAndActsOnItsSelectedWords() throws Exception {
        folder("Fruit");
        food();
        for (String word : asList("bread", "apple", "milk")) {
            click(row(word).findViewById(R.id.dict_item_bookmark));
            bookmark(shown("sdsds").getDialog(), "Fruit");
        }
        page(R.string.nav_bookmark_title);
        click(row("Fruit"));

        // Select all puts 3 in the selection bar's title, and tapping bread's check box deselects
        // it, leaving 2.
        menu(R.id.menu_bookmark_items_select_all);
        assertEquals("3", actionBarTitle());
        click(row("bread").findViewById(R.id.item_checkbox_layout));
        assertEquals("2", actionBarTitle());
        // Favouriting the two selected words ends selection mode and stores two favourites.
        action(R.id.action_mode_favorite);
        assertNull(actionBarTitle());
        assertEquals(2, db.getFavoritesCount());
        // Deleting apple after confirmation leaves milk and bread, in the same order on screen and
        // in storage.
        select(R.id.item_checkbox_layout, "apple");
        action(R.id.action_mode_delete);
        confirm();
        assertEquals(asList("milk", "bread"), column(R.id.bookmark_child_title));
        int fruit = folderId("Fruit");
        assertEquals(asList("milk", "bread"), stored(db.getBookmarkItems(fruit)));

        // Clearing empties the folder in storage and shows the empty view; back returns to the
        // folder list, where Fruit's count is 0.
        menu(R.id.menu_bookmark_clear_items);
        confirm();
        assertEquals(main.getString(R.string.preference_text_bookmark_items_cleared), snackbar());
        assertEquals(0, db.getBookmarkItems(fruit).size());
        assertTrue(emptyViewShown());
        main.onBackPressed();
        AppDriver.idle(600);
        assertEquals(asList("0"), column(R.id.bookmark_group_child_count));
    }
}
