/*
 * Drives the notes feature end to end through the helpers inherited from ListPageTest. Each test
 * gives words notes or favourites, moves between the favourites and notes pages, and checks both
 * the screen and what db stores. Notes are made, edited and deleted in the note dialog. Its radio
 * buttons decide whether the note shows above or below the description, and the choice is stored
 * as position 0 (top) or 1 (bottom).
 */
package com.bravolor.mainmodel.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.model.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Notes (NoteManager and the notes page), and the actions on the notes page's selected rows. */
public class PageNoteTest extends ListPageTest {

    @Test
    public void addsEditsAndDeletesTheNoteOfAWord() throws Exception {
        favourite("bread");
        // Saving with the bottom radio button puts the note under the description and stores
        // position 1; the later save with the top button moves it up and stores 0.
        save(noteDialog("bread"), "fresh every morning", R.id.radio_button_on_bottom);
        assertEquals(main.getString(R.string.messages_successfully_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.item_note_bottom_layout).isShown());
        assertFalse(main.findViewById(R.id.item_note_top_layout).isShown());
        assertEquals("fresh every morning", textOf(R.id.item_note_bottom_text));
        NoteItem stored = db.getItemNote(9);
        assertEquals("fresh every morning", stored.getNote());
        assertEquals(1, stored.getPosition());
        page(R.string.nav_note_title);
        assertEquals(asList("fresh every morning"), column(R.id.note_item_title));
        assertEquals(asList("bread"), words());
        // Added today, so the row shows the time it was added, not a date.
        assertTrue(column(R.id.dict_item_date).get(0).contains(":"));
        page(R.string.nav_favorite_title);
        // The favourites row shows a note marker once its word has a note, and loses it again
        // after the delete below.
        assertTrue(row("bread").findViewById(R.id.dict_item_note).isShown());

        // Reopening the dialog loads the saved text, so an edit starts from the stored note rather
        // than from a blank field.
        Dialog dialog = noteDialog("bread");
        assertEquals("fresh every morning", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
        save(dialog, "baked at six", R.id.radio_button_on_top);
        assertEquals("baked at six", textOf(R.id.item_note_top_text));
        assertFalse(main.findViewById(R.id.item_note_bottom_layout).isShown());
        assertEquals(0, db.getItemNote(9).getPosition());
        page(R.string.nav_note_title);
        assertEquals(asList("baked at six"), column(R.id.note_item_title));
        assertTrue(column(R.id.dict_item_date).get(0).contains(":"));

        // button3 is the dialog's delete; nothing is removed until the confirmation is accepted.
        click(noteDialog("bread").findViewById(R.id.button3));
        confirm();
        assertEquals(main.getString(R.string.messages_successfully_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.item_note_top_layout).isShown());
        assertNull(db.getItemNote(9));
        page(R.string.nav_note_title);
        assertEquals(asList(), words());
        assertTrue(emptyViewShown());
        page(R.string.nav_favorite_title);
        assertFalse(row("bread").findViewById(R.id.dict_item_note).isShown());
    }

    @Test
    public void refusesABlankNote() throws Exception {
        Dialog dialog = noteDialog("bread");
        // Three spaces count as empty: the field gets an error, the dialog stays open and no note
        // is stored.
        save(dialog, "   ", R.id.radio_button_on_top);
        assertEquals(main.getString(R.string.action_empty_field_error), ((EditText) dialog.findViewById(R.id.edit_text)).getError());
        assertTrue(dialog.isShowing());
        assertNull(db.getItemNote(9));
    }

    @Test
    public void listsNotesInEachSortOrderAndOpensTheirWord() throws Exception {
        // A second apart, so that each note has its own date.
        note("bread", "b");
        Thread.sleep(1100);
        note("milk", "m");
        Thread.sleep(1100);
        note("apple", "a");
        page(R.string.nav_note_title);
        // After renew the list is newest first, so apple, the last note added, leads and bread,
        // the first, comes last.
        menu(R.id.menu_note_renew);

        assertEquals(asList("apple", "milk", "bread"), words());
        menu(R.id.menu_note_sort_by_date_asc);
        assertEquals(asList("bread", "milk", "apple"), words());
        menu(R.id.menu_note_sort_by_name_asc);
        assertEquals(asList("apple", "bread", "milk"), words());
        menu(R.id.menu_note_sort_by_name_desc);
        assertEquals(asList("milk", "bread", "apple"), words());

        // Opening a row shows that word's description, with its note in the top slot.
        click(row("bread"));
        assertEquals("bread", description());
        assertEquals("b", textOf(R.id.item_note_top_text));
    }

    @Test
    public void clearsAllNotesAndTheOtherPagesFollow() throws Exception {
        favourite("bread");
        note("bread", "b");
        note("apple", "a");
        page(R.string.nav_note_title);
        // Export is enabled while notes exist, so the later check that it turns off shows that
        // clearing emptied the list.
        assertTrue(menuItem(R.id.menu_note_items_export).isEnabled());

        menu(R.id.menu_note_clear_items);
        confirm();
        // Clearing all notes reports through a snackbar, whereas deleting a single note shows a
        // toast.
        assertEquals(main.getString(R.string.messages_successfully_removed), snackbar());
        assertEquals(asList(), words());
        assertEquals(0, db.getNotes(0, 0).size());
        // Nothing left to export or listen to.
        assertFalse(menuItem(R.id.menu_note_items_export).isEnabled());
        assertFalse(menuItem(R.id.menu_note_items_tts).isEnabled());
        page(R.string.nav_favorite_title);
        assertFalse(row("bread").findViewById(R.id.dict_item_note).isShown());
    }

    @Test
    public void bulkActionsWorkOnTheSelectedRows() throws Exception {
        note("bread", "b");
        note("apple", "a");
        note("milk", "m");
        page(R.string.nav_note_title);

        // Ticking two rows starts action mode, and its title is the number of selected rows, here
        // 2.
        select(R.id.item_checkbox_layout, "bread", "milk");
        assertEquals("2", actionBarTitle());
        action(R.id.action_mode_favorite);
        // The title is null afterwards, so running an action also ends action mode.
        assertNull(actionBarTitle());
        assertEquals(2, db.getFavoritesCount());
        page(R.string.nav_favorite_title);
        assertEquals(2, words().size());

        page(R.string.nav_note_title);
        select(R.id.item_checkbox_layout, "apple", "milk", "bread");
        // All three selected notes are deleted once confirmed, which empties both the list and the
        // store.
        action(R.id.action_mode_delete);
        confirm();
        assertEquals(asList(), words());
        assertEquals(0, db.getNotes(0, 0).size());
        assertNull(actionBarTitle());
        assertTrue(emptyViewShown());
    }

    /**
     * Finds the view anywhere in the activity, such as the note shown on the description page, and
     * returns its text.
     */
    private String textOf(int id) {
        return ((android.widget.TextView) main.findViewById(id)).getText().toString();
    }
}
