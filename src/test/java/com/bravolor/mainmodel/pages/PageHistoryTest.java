/*
 * Drives the history page through the ListPageTest helpers, with history recording switched on
 * through the page's banner first. Words opened from the search page become rows showing how many
 * times each was viewed, and the four sort menus reorder them. The banner shows while history is
 * off, and a switch in the toolbar menu keeps the same setting. Clears, bulk actions and the
 * settings screen's flags are checked against the page and against db.
 */
package com.bravolor.mainmodel.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;

import org.junit.Test;

/** The history page, and the actions on its selected rows. */
public class PageHistoryTest extends ListPageTest {

    /** History starts off: the banner's switch on the history page turns it on. */
    private View historyOn() throws InterruptedException {
        // The banner and its switch belong to the current page's view, so the history page must be
        // opened first.
        page(R.string.nav_history_title);
        View banner = AppDriver.currentPageView(main).findViewById(R.id.status_layout);
        click(banner.findViewById(R.id.status_layout_switch));
        return banner;
    }

    @Test
    public void listsOpenedWordsWithTheirViewCountsInEachSortOrder() throws Exception {
        historyOn();
        // bread is opened twice, so its row counts 2 views while apple and milk count 1.
        open("bread", "apple", "bread", "milk");
        page(R.string.nav_history_title);

        assertEquals(asList("milk", "bread", "apple"), words());
        // The view-count column follows the rows shown: milk 1, bread 2, apple 1.
        assertEquals(asList("1", "2", "1"), column(R.id.dict_item_view));
        assertEquals(asList("bread", "milk", "apple"), stored(db.getHistoryV2(2, 0)));
        menu(R.id.menu_history_sort_by_count_desc);
        assertEquals(asList("bread", "milk", "apple"), words());
        menu(R.id.menu_history_sort_by_count_asc);
        // By count ascending, the single-view words come before bread with its 2 views.
        assertEquals(asList("apple", "milk", "bread"), words());
        menu(R.id.menu_history_sort_by_date_asc);
        assertEquals("milk", words().get(2));
        menu(R.id.menu_history_sort_by_date_desc);
        assertEquals("milk", words().get(0));
    }

    @Test
    public void recordsOnlyWhileTurnedOn() throws Exception {
        page(R.string.nav_history_title);
        assertTrue(AppDriver.currentPageView(main).findViewById(R.id.status_layout).isShown());
        open("apple");
        // While history is off, opening apple records nothing.
        assertEquals(0, db.getHistoryV2(0, 0).size());

        View banner = historyOn();
        // Turning history on hides the banner and checks the toolbar switch.
        assertFalse(banner.isShown());
        assertTrue(Configuration.getHistoryStatus(main));
        SwitchCompat toolbarSwitch = (SwitchCompat) menuItem(R.id.menu_history_status).getActionView().findViewById(R.id.history_status);
        assertTrue(toolbarSwitch.isChecked());
        open("bread");
        page(R.string.nav_history_title);
        assertEquals(asList("bread"), words());

        // Switching off from the toolbar shows the banner again and disables clearing.
        click(toolbarSwitch);
        assertTrue(banner.isShown());
        assertFalse(Configuration.getHistoryStatus(main));
        assertFalse(menuItem(R.id.menu_history_clear_items).isEnabled());
        open("milk");
        assertEquals(asList("bread"), stored(db.getHistoryV2(0, 0)));
    }

    @Test
    public void clearsTheLastDayThenAll() throws Exception {
        // A view from two days ago is only setup: the user cannot make one now.
        db.addHistory(12, (int) (System.currentTimeMillis() / 1000) - 2 * 86400);
        historyOn();
        open("bread", "apple");
        page(R.string.nav_history_title);
        // Renew reloads the list so the row stored straight in the database appears, sorted by
        // name here.
        menu(R.id.menu_history_renew);
        assertEquals(asList("apple", "bread", "cheese"), words());

        // Clearing the last day removes the two views just made and leaves the older row.
        menu(R.id.menu_history_clear_items_day);
        confirm();
        assertEquals(main.getString(R.string.messages_successfully_removed), snackbar());
        assertEquals(asList("cheese"), words());
        assertEquals(asList("cheese"), stored(db.getHistoryV2(0, 0)));

        menu(R.id.menu_history_clear_items_all);
        confirm();
        assertEquals(asList(), words());
        assertTrue(emptyViewShown());
        assertEquals(0, db.getHistoryV2(0, 0).size());
    }

    @Test
    public void opensTheTappedWordWithoutCountingAnotherView() throws Exception {
        historyOn();
        open("bread");
        page(R.string.nav_history_title);

        // Opening a word from the history page does not add a view, so its count stays at 1.
        click(row("bread"));
        assertEquals("bread", description());
        assertEquals(asList("1"), column(R.id.dict_item_view));
        assertEquals(1, db.getItemHistoryV2(1 + 8).size());
    }

    @Test
    public void bulkActionsWorkOnTheSelectedRows() throws Exception {
        historyOn();
        open("bread", "apple", "milk");
        page(R.string.nav_history_title);

        select(R.id.item_checkbox_layout, "bread", "milk");
        assertEquals("2", actionBarTitle());
        // Favouriting the selected rows ends the selection mode and stores them as favourites.
        action(R.id.action_mode_favorite);
        assertNull(actionBarTitle());
        assertEquals(main.getString(R.string.messages_successfully_added), snackbar());
        assertEquals(asList("bread", "milk"), stored(db.getFavorities(0, 0, 0)));
        page(R.string.nav_favorite_title);
        assertEquals(asList("bread", "milk"), words());

        page(R.string.nav_history_title);
        // Selecting every row and deleting empties both the page and the stored history.
        select(R.id.item_checkbox_layout, "bread", "apple", "milk");
        assertEquals("3", actionBarTitle());
        action(R.id.action_mode_delete);
        confirm();
        assertEquals(asList(), words());
        assertTrue(emptyViewShown());
        assertEquals(0, db.getHistoryV2(0, 0).size());
    }

    @Test
    public void clearsMadeInTheSettingsReachTheListPages() throws Exception {
        historyOn();
        favourite("bread");
        open("bread");
        note("apple", "a");
        // What the settings screen does for each clear: the table is emptied and a flag left
        // for the main screen, which reads it when the user comes back.
        db.clearFavorities();
        db.clearNotes();
        db.clearHistory();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(Configuration.KEY_UPDATE_FAVORITE_CONTENT, true)
                .putBoolean(Configuration.KEY_UPDATE_NOTE_CONTENT, true).putBoolean(Configuration.KEY_UPDATE_HISTORY_CONTENT, true).commit();
        // Pausing and restarting the activity lets it read the flags as it resumes, and idle lets
        // the reload finish.
        controller.pause().stop().restart().resume();
        AppDriver.idle(600);

        // The favourites, notes and history pages each come back empty.
        for (int pageTitle : new int[]{R.string.nav_favorite_title, R.string.nav_note_title, R.string.nav_history_title}) {
            page(pageTitle);
            assertEquals(asList(), words());
            assertTrue(emptyViewShown());
        }
    }
}
