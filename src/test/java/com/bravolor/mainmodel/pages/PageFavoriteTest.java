/*
 * Drives the favourites page through helpers inherited from ListPageTest: words are favourited on
 * the search page, the page is opened by its navigation title, and rows, menus, selection actions
 * and confirmations are run from there. Each check compares the rows shown with what db returns
 * for the same query. The default order puts the last favourite first, and the four sort menus
 * reorder the list. Deleting, clearing and bulk actions are confirmed through dialogs and show a
 * snackbar.
 */
package com.bravolor.mainmodel.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;

import org.junit.Test;

/** The favourites page, and the actions on its selected rows. */
public class PageFavoriteTest extends ListPageTest {

    @Test
    public void listsFavouritesMadeOnTheSearchPageInEachSortOrder() throws Exception {
        favourite("bread", "milk", "cheese");
        page(R.string.nav_favorite_title);

        // Newest first: cheese was favourited last, so it leads and bread ends the list.
        assertEquals(asList("cheese", "milk", "bread"), words());
        assertFalse(emptyViewShown());
        menu(R.id.menu_favorite_sort_by_name_asc);
        assertEquals(asList("bread", "cheese", "milk"), words());
        assertEquals(asList("bread", "cheese", "milk"), stored(db.getFavorities(0, 0, 3)));
        menu(R.id.menu_favorite_sort_by_name_desc);
        assertEquals(asList("milk", "cheese", "bread"), words());
        menu(R.id.menu_favorite_sort_by_date_asc);
        // Oldest first reverses the favouriting order to bread, milk, cheese.
        assertEquals(asList("bread", "milk", "cheese"), words());
        menu(R.id.menu_favorite_sort_by_date_desc);
        assertEquals(asList("cheese", "milk", "bread"), words());
    }

    @Test
    public void removesOneThenClearsAllAndTheSearchPageFollows() throws Exception {
        favourite("bread", "milk", "cheese");
        page(R.string.nav_favorite_title);

        // The row's delete button asks first, and confirm accepts.
        click(row("milk").findViewById(R.id.delete_favorite_layout));
        confirm();
        assertEquals(asList("cheese", "bread"), words());
        assertEquals(asList("cheese", "bread"), stored(db.getFavorities(0, 0, 0)));

        menu(R.id.menu_favorite_clear_items);
        confirm();
        assertEquals(asList(), words());
        assertTrue(emptyViewShown());
        // With nothing left to clear, the clear item is disabled.
        assertFalse(menuItem(R.id.menu_favorite_clear_items).isEnabled());
        assertEquals(main.getString(R.string.messages_successfully_removed), snackbar());
        assertEquals(0, db.getFavoritesCount());

        // The search list shows the hearts off again: a tap favourites the word anew.
        favourite("milk");
        // Favouriting milk again after the clear works from the search list, and it is the only
        // favourite stored.
        assertEquals(asList("milk"), stored(db.getFavorities(0, 0, 0)));
    }

    @Test
    public void opensTheTappedWordAndKeepsTheListPlace() throws Exception {
        favourite("bread", "apple");
        page(R.string.nav_favorite_title);

        click(row("bread"));
        assertEquals("bread", description());
        assertEquals(0, Configuration.getFavoriteListPosition(main)[0]);
        // The panel records the favourites page as where the description was opened from.
        assertEquals(Configuration.FAVORITE_PAGE_ID, Configuration.getLastDescriptionSource(main));
    }

    @Test
    public void bulkActionsWorkOnTheSelectedRows() throws Exception {
        favourite("bread", "apple", "milk");
        page(R.string.nav_favorite_title);

        select(R.id.checkbox_favorite_layout, "bread", "apple");
        // The action bar title counts the selected rows.
        assertEquals("2", actionBarTitle());
        action(R.id.action_mode_tts);
        // The speech dialog gets one id for each selected row.
        assertEquals(2, shown("tts_dialog").getArguments().getIntArray(DialogTextToSpeech.KEY_ID).length);
        shown("tts_dialog").dismiss();
        action(R.id.action_mode_export);
        TextView count = (TextView) shown("export_dialog").getDialog().findViewById(R.id.export_dialog_description);
        assertTrue(count.getText().toString().contains("2"));
        shown("export_dialog").dismiss();

        // Both words go into a folder made in the bookmark dialog.
        action(R.id.action_mode_bookmark);
        android.app.Dialog bookmarks = shown("bookmark_dialog").getDialog();
        ((TextView) bookmarks.findViewById(R.id.bookmark_name)).setText("Shopping");
        click(bookmarks.findViewById(R.id.create));
        click(bookmarks.findViewById(R.id.button2));
        // A null title means the selection mode has ended after the bookmark was added.
        assertNull(actionBarTitle());
        assertEquals(main.getString(R.string.messages_successfully_added), snackbar());
        assertEquals(asList("bread", "apple"), stored(db.getBookmarkItems(db.getBookmarks().get(0).id)));

        select(R.id.checkbox_favorite_layout, "milk", "apple");
        action(R.id.action_mode_delete);
        confirm();
        // Deleting removes only the selected rows, so bread is all that remains.
        assertEquals(asList("bread"), words());
        assertEquals(asList("bread"), stored(db.getFavorities(0, 0, 0)));
        assertNull(actionBarTitle());
    }

    @Test
    public void unselectingTheLastRowEndsTheSelection() throws Exception {
        favourite("bread", "apple");
        page(R.string.nav_favorite_title);

        select(R.id.checkbox_favorite_layout, "bread", "apple");
        click(row("apple").findViewById(R.id.checkbox_favorite_layout));
        assertEquals("1", actionBarTitle());
        click(row("bread").findViewById(R.id.checkbox_favorite_layout));
        // Unticking the last selected row ends the selection mode without deleting anything: both
        // favourites remain.
        assertNull(actionBarTitle());
        AppDriver.idle(300);
        assertEquals(2, db.getFavoritesCount());
    }
}
