/*
 * Runs the main activity under Robolectric, opens a word's description panel from the search page,
 * and checks what the panel shows and what its actions store. Each test begins in start, which
 * resets static state and launches a fresh activity. open then types a word and taps the first
 * search row, leaving the panel fragment in page. tool and toolButton reach a toolbar action by
 * its item id, and tool falls back to the options popup when the action is not on the toolbar.
 * Results are read back from views, from dialogs found by fragment tag, from toasts, from the
 * clipboard and from a new DatabaseHelper, after idle has let posted work run.
 */
package com.bravolor.mainmodel.pages;

import static com.bravolor.mainmodel.AppDriver.currentPage;
import static com.bravolor.mainmodel.AppDriver.idle;
import static com.bravolor.mainmodel.AppDriver.launch;
import static com.bravolor.mainmodel.AppDriver.rowsOf;
import static com.bravolor.mainmodel.AppDriver.textsOf;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.model.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A word's description, opened from the search list after the app's start: what it shows, its
 * window, links and category chip, and the toolbar's actions with what they store.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDescriptionTest {

    /**
     * Kept so that finish can end the lifecycle and the turn test can apply a configuration change
     * to the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The panel fragment last reached; tool, toolButton and text all read it, so tests that move
     * to another word assign it again.
     */
    private PageDescription page;

    @Before
    public void start() throws Exception {
        // The word generator's choice and the toolbar are kept in statics: a new process starts
        // with the automatic choice and the toolbar its settings give.
        WordGenerator.reset();
        controller = launch();
        main = controller.get();
        // Rebuilds the toolbar items from the current settings after launch; the copy test calls
        // it again after changing an item's state.
        DescriptionToolbarHelper.update(main);
    }

    @After
    public void finish() {
        // Ending the activity here means the next test's launch gets a new one, not a resumed one.
        controller.pause().stop().destroy();
    }

    @Test
    public void openingAWordShowsItAndRecordsTheView() throws Exception {
        // History is off until the user turns it on: nothing is recorded.
        open("cat");
        // With history left off, opening cat stores no history row for entry 2.
        assertEquals(0, database().getItemHistoryV2(2).size());
        Configuration.setHistoryStatus(main, true);
        // The panel is closed before reopening so that the second open counts as a new view, taken
        // while history is on.
        page.closeIcon.performClick();
        open("cat");
        assertEquals("cat", page.titleView.getText().toString());
        assertEquals("Animals", page.categoryTitleView.getText().toString());
        // The body holds the translation, and the next line checks the link line built from
        // related words.
        assertTrue(text().contains("кошка, кот"));
        assertTrue(text().contains("See also: dog, catfish, кошка"));
        assertEquals(1, database().getItemHistoryV2(2).size());
        // The typed search word is stored as the last keyword, not just the opened title.
        assertEquals("cat", Configuration.getLastSearchKeyword(main));
    }

    @Test
    public void theWindowMaximizesMinimizesAndCloses() throws Exception {
        open("cat");
        View spacer = main.findViewById(R.id.description_spacer);
        // The resize icon toggles: the first tap maximises and hides the spacer, the second
        // restores both.
        page.resizeIcon.performClick();
        assertTrue(main.isDescriptionViewMaximized());
        assertEquals(View.GONE, spacer.getVisibility());
        page.resizeIcon.performClick();
        assertFalse(main.isDescriptionViewMaximized());
        assertEquals(View.VISIBLE, spacer.getVisibility());

        page.closeIcon.performClick();
        // The close is finished by posted work, so the fragment and its container are only checked
        // after idling.
        idle(1000);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.description_frame));
        assertEquals(View.GONE, main.findViewById(R.id.description_container).getVisibility());
    }

    @Test
    public void aLinkOpensTheLinkedWordAndBackReturns() throws Exception {
        open("cat");
        Spanned text = (Spanned) page.descriptionView.getText();
        // Takes the first "dog" in the link line; the span covering its first character is the
        // link to that word.
        int dog = text.toString().indexOf("dog");
        // Calling onClick on the span directly does what a tap on the link does.
        text.getSpans(dog, dog + 1, ClickableSpan.class)[0].onClick(page.descriptionView);
        idle(1500);
        assertEquals("dog", description().titleView.getText().toString());

        // Back returns to the word shown before the link, so the title goes back to cat.
        main.onBackPressed();
        idle(1500);
        assertEquals("cat", description().titleView.getText().toString());
    }

    @Test
    public void theCategoryChipListsTheCategoryOnTheSearchPage() throws Exception {
        open("cat");
        page.categoryLayout.performClick();
        idle(1500);
        // Tapping the category chip closes the panel, so no description fragment remains.
        assertNull(description());
        assertEquals("Animals", ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString());
        // The first row's texts are joined with spaces: its number, the word and its category.
        assertEquals("1 dog Animals", String.join(" ", rowsOf(currentPage(main).getView()).get(0)));
    }

    @Test
    public void theFavouriteButtonStoresAndRemovesTheFavourite() throws Exception {
        open("cat");
        tool(1);
        // The stored favourite flag and the heart icon switch together.
        assertEquals(1, database().getItem(2, false, false).favorite);
        assertEquals(R.drawable.ic_heart_24dp, page.favoriteToolbarItem.imageResourceId);

        // Removing asks first.
        tool(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, database().getItem(2, false, false).favorite);
        assertEquals(R.drawable.ic_heart_outline_24dp, page.favoriteToolbarItem.imageResourceId);
    }

    @Test
    public void theBookmarkButtonOpensTheFolderChooser() throws Exception {
        open("cat");
        tool(2);
        // The bookmark action shows its dialog fragment under the tag "bookmark_dialog".
        assertTrue(dialog("bookmark_dialog").isShowing());
    }

    @Test
    public void theNoteButtonWritesANoteShownWithTheWord() throws Exception {
        open("cat");
        tool(3);
        Dialog note = dialog("note_manager");
        ((EditText) note.findViewById(R.id.edit_text)).setText("my neighbour's cat");
        // button2 saves the note; the note then shows among the panel's texts and is stored for
        // the entry.
        note.findViewById(R.id.button2).performClick();
        idle(500);
        assertTrue(textsOf(page.getView()).contains("my neighbour's cat"));
        assertEquals("my neighbour's cat", database().getItemNote(2).getNote());
    }

    @Test
    public void shareSendsTheWordItsCategoryAndDescription() throws Exception {
        open("cat");
        tool(4);
        // Share starts a chooser, and the text to send sits in the intent wrapped under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the title, the category, a blank line and then the
        // description, which begins with the pronunciation.
        assertTrue(shared.startsWith("cat\nAnimals\n\n[kæt]"));
        assertTrue(shared.contains(main.getString(R.string.app_name)));
    }

    @Test
    public void copyCopiesTheWordAndDescriptionOrWhatIsChosen() throws Exception {
        // Copy is put on the toolbar, where a long press reaches its choice.
        Configuration.setToolbarItemState(main, 16, true);
        DescriptionToolbarHelper.update(main);
        open("cat");
        tool(16);
        // The copy type in force before any choice gives title, category, a blank line and the
        // full description.
        assertEquals("cat\nAnimals\n\n" + page.dictItem.description, clip());
        assertEquals(main.getString(R.string.copying_message), ShadowToast.getTextOfLatestToast());

        // A long press chooses what is copied: the word alone.
        toolButton(16).performLongClick();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The title-only type is chosen by its position in the list, taken from the Configuration
        // constant.
        types.performItemClick(null, Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_TITLE, 0);
        tool(16);
        assertEquals("cat", clip());
    }

    @Test
    public void theFontSizeButtonsChangeTheTextSizeAndKeepIt() throws Exception {
        open("cat");
        float size = page.descriptionView.getTextSize();
        // Each press of the larger-size action adds 1 to the text size and stores the new size;
        // the smaller-size action takes 1 off.
        tool(12);
        assertEquals(size + 1, page.descriptionView.getTextSize(), 0.01);
        assertEquals(size + 1, Configuration.getDescriptionTextSize(main), 0.01);
        tool(13);
        assertEquals(size, Configuration.getDescriptionTextSize(main), 0.01);
    }

    @Test
    public void viewedWhenListsEachTimeTheWordWasOpened() throws Exception {
        Configuration.setHistoryStatus(main, true);
        // Closing the panel between the two opens makes them two separate views, so the dialog
        // lists 2 rows.
        open("cat");
        page.closeIcon.performClick();
        idle(1000);
        open("cat");
        tool(14);
        RecyclerView times = dialog("history_manager").findViewById(R.id.recycler_view);
        assertEquals(2, times.getAdapter().getItemCount());
        // The row at position 1 starts with "2.", its running number.
        assertTrue(textsOf(times.getChildAt(1)).get(0).startsWith("2."));
    }

    @Test
    public void nextPreviousAndRandomOpenOtherWords() throws Exception {
        open("cat");
        // Next and previous follow the order the search list gives: from cat, next is horse and
        // previous comes back to cat.
        tool(8);
        assertEquals("horse", description().titleView.getText().toString());
        // Reassigned because tool reads the toolbar of the panel now shown.
        page = description();
        tool(9);
        assertEquals("cat", description().titleView.getText().toString());
        page = description();
        tool(6);
        // Random shows a new fragment holding a real entry, so only a positive id is checked, not
        // a word.
        assertNotSame(page, description());
        assertTrue(description().dictItem.id > 0);
    }

    @Test
    public void theChosenSourceDecidesWhatNextOpens() throws Exception {
        open("cat");
        // A long press on next opens the word-source dialog rather than going to the next word.
        toolButton(8).performLongClick();
        idle(300);
        Dialog generator = dialog("word_generator_manager");
        // Tapping the favourite row picks favourites as the source, and button2 applies the
        // choice.
        generator.findViewById(R.id.favorite_layout).performClick();
        generator.findViewById(R.id.button2).performClick();
        idle(300);

        // No favourites yet: nothing to go to.
        tool(8);
        // With no favourites, next only shows a toast and the panel stays on cat.
        assertEquals(main.getString(R.string.toolbar_next_not_result), ShadowToast.getTextOfLatestToast());
        assertEquals("cat", description().titleView.getText().toString());
        // After this database call, next reaches dog.
        database().updateFavorite(1, false);
        tool(8);
        assertEquals("dog", description().titleView.getText().toString());
    }

    @Test
    public void theHistoryBookmarkAndCategoryBoxesCanBeTicked() throws Exception {
        open("cat");
        toolButton(8).performLongClick();
        idle(300);
        Dialog generator = dialog("word_generator_manager");
        // Opened from the search, Categories starts ticked: the taps tick History and Bookmarks and untick it.
        for (int id : new int[]{R.id.history_checkbox, R.id.bookmark_checkbox, R.id.category_checkbox}) {
            View box = generator.findViewById(id);
            // Each box gets a down event followed by an up event at point (1, 1), a tap sent
            // through the view's touch handling instead of performClick.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) box.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        idle(300);
        generator.findViewById(R.id.button2).performClick();
        idle(300);
        // Only the ticked sources are kept, bookmarks before history, and categories drop out.
        assertEquals(asList(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK),
                new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY)), WordGenerator.sourceItems);
    }

    @Test
    public void customizingTheToolbarMovesAButtonToTheOptions() throws Exception {
        open("cat");
        page.optionsIcon.performClick();
        page.optionsMenu.getMenu().performIdentifierAction(R.id.action_description_toolbar_customize, 0);
        idle(500);
        Dialog manager = dialog("description_toolbar_manager");
        // The drag list's first child is the RecyclerView that holds one row per toolbar action.
        RecyclerView rows = (RecyclerView) ((ViewGroup) manager.findViewById(R.id.drag_list_view)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The favourite row is found by its label text and tapped to take it off the toolbar.
            if (textsOf(rows.getChildAt(i)).contains(main.getString(R.string.toolbar_favorite))) rows.getChildAt(i).performClick();
        }
        manager.findViewById(R.id.button2).performClick();
        idle(500);

        // The stored state and the panel's own toolbar list both lose the favourite action.
        assertFalse(Configuration.getToolbarItemState(main, 1));
        assertFalse(page.toolbarItems.contains(new DescriptionToolbarItem(1)));
        // The favourite is still at hand in the options, and is stored from there too.
        page.optionsIcon.performClick();
        // The options menu item's id is the toolbar item id, which lets tool go through the menu
        // once the button is gone.
        assertTrue(page.optionsMenu.getMenu().findItem(1).isVisible());
        tool(1);
        assertEquals(1, database().getItem(2, false, false).favorite);
    }

    @Test
    public void editingAnEntryShowsTheNewTextAndRestoreBringsBackTheOriginal() throws Exception {
        open("cat");
        tool(10);
        Dialog edit = dialog("show_edit_manager");
        EditText body = (EditText) edit.findViewById(R.id.edit_description);
        // A selection made from right to left is bolded like one made from left to right.
        body.setText("a small pet");
        // In "a small pet" the word "pet" spans offsets 8 to 11; the selection is set from 11 back
        // to 8.
        body.setSelection(11, 8);
        edit.findViewById(R.id.bold).performClick();
        // Bold wraps the selection in <b> tags inside the editable text.
        assertEquals("a small <b>pet</b>", body.getText().toString());
        edit.findViewById(R.id.button2).performClick();
        idle(1500);
        assertEquals(main.getString(R.string.edit_dialog_message_edited), ShadowToast.getTextOfLatestToast());
        assertTrue(database().isItemEdited(2));
        // The panel renders the markup, so its text is the words without the tags.
        assertEquals("a small pet", text());

        tool(10);
        edit = dialog("show_edit_manager");
        // button1 asks to restore the entry, and the positive button of the following alert
        // confirms it.
        edit.findViewById(R.id.button1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1500);
        assertEquals(main.getString(R.string.edit_dialog_message_restored), ShadowToast.getTextOfLatestToast());
        assertFalse(database().isItemEdited(2));
        // After the restore the entry is no longer marked edited and the translation shows again.
        assertTrue(text().contains("кошка, кот"));
    }

    @Test
    public void anAddedEntryCanBeDeleted() throws Exception {
        DictItem zebra = editAddedEntry();
        // button3 deletes an entry added by the user, once the alert is confirmed.
        dialog("show_edit_manager").findViewById(R.id.button3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(main.getString(R.string.edit_dialog_message_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(database().getItem(zebra.id, false, false));
        // The search list has no rows left once zebra is gone.
        assertTrue(rowsOf(currentPage(main).getView()).isEmpty());
        // The panel showed the deleted word: it closes, as its close button closes it.
        assertFalse(main.getDescriptionViewVisibility());
    }

    /** The edit dialog, rebuilt by a turn of the device, still deletes the added entry. */
    @Test
    public void anAddedEntryCanBeDeletedAfterATurn() throws Exception {
        DictItem zebra = editAddedEntry();
        // Switching to landscape and applying the configuration change rebuilds the activity and
        // its fragments.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The old activity is destroyed, so main is read again and the dialog is looked up through
        // the new fragment manager.
        main = controller.get();
        idle(1000);
        dialog("show_edit_manager").findViewById(R.id.button3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(main.getString(R.string.edit_dialog_message_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(database().getItem(zebra.id, false, false));
    }

    @Test
    public void aSelectedWordIsLookedUpByItsLongestKnownStart() throws Exception {
        open("tree");
        // "яблоня" is no entry; the search shortens it until "ябло" finds "яблоко".
        select("яблоня");
        // The shortened search offers its matches in a popup, and the first of them is picked.
        pickFromLatestPopup();
        assertEquals("яблоко", description().titleView.getText().toString());

        page = description();
        // "также" and each start the search cuts from it find nothing, so only a toast follows and
        // no popup is picked.
        select("также");
        assertEquals(main.getString(R.string.no_result_for_search), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------

    /** Adds the entry "zebra", opens it and its edit dialog. */
    private DictItem editAddedEntry() throws Exception {
        // The entry is stored before open, so the search page can find it by its title.
        DictItem zebra = new DictItem();
        zebra.title = "zebra";
        zebra.description = "a striped horse";
        database().addItem(zebra);
        open("zebra");
        tool(10);
        // The tests read the returned item's id to check that the entry is gone after deleting it.
        return zebra;
    }

    /** Types the word on the search page and opens the first row. */
    private void open(String word) throws Exception {
        // Only works while the search page is the current page, and the cast fails otherwise.
        PageSearch search = (PageSearch) currentPage(main);
        search.searchView.setText(word);
        // Lets the search results load before the first row is tapped.
        idle(500);
        search.recyclerView.getChildAt(0).performClick();
        idle(1500);
        page = description();
    }

    private PageDescription description() {
        // Gives null once the panel is closed, which tests check with assertNull.
        return (PageDescription) main.getSupportFragmentManager().findFragmentById(R.id.description_frame);
    }

    private String text() {
        return page.descriptionView.getText().toString();
    }

    /**
     * Taps the toolbar button, or picks it from the options popup when it is not on the toolbar.
     * A first tap on a button with a tooltip only shows the tooltip, so it is tapped again.
     */
    private void tool(int id) throws Exception {
        // DescriptionToolbarItem instances are compared by id here, so a new instance finds the
        // item's index; -1 means the action sits in the options menu.
        int index = page.toolbarItems.indexOf(new DescriptionToolbarItem(id));
        if (index < 0) {
            page.optionsIcon.performClick();
            page.optionsMenu.getMenu().performIdentifierAction(id, 0);
        } else {
            DescriptionToolbarItem item = page.toolbarItems.get(index);
            // Only an item that has a tooltip still not shown needs the extra tap.
            if (item.showTooltip() && !item.isTooltipShowed(main)) toolButton(id).performClick();
            toolButton(id).performClick();
        }
        // The actions work through dialogs and fragment changes, so the test waits for them to
        // finish.
        idle(1500);
    }

    private View toolButton(int id) throws Exception {
        int index = page.toolbarItems.indexOf(new DescriptionToolbarItem(id));
        // The view holder exists only once its position is laid out, so the list scrolls there
        // first; findViewHolderForAdapterPosition gives null for positions with no bound view.
        page.toolbarRecyclerView.scrollToPosition(index);
        idle(300);
        return page.toolbarRecyclerView.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.image_view);
    }

    private Dialog dialog(String tag) {
        // Fails with a NullPointerException when no fragment has that tag, for instance before the
        // dialog is shown.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Selects the word in the description and picks "search" from the selection menu. */
    private void select(String word) throws Exception {
        int start = text().indexOf(word);
        // The selection is set on the TextView's own Spannable text, so the action callback sees
        // this range.
        android.text.Selection.setSelection((android.text.Spannable) page.descriptionView.getText(), start, start + word.length());
        // The search action is fed straight to the custom selection callback with a null action
        // mode.
        page.descriptionView.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.textview_selection_search));
        idle(1500);
    }

    private void pickFromLatestPopup() throws Exception {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // the ListView.
        ListView list = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        idle(1500);
    }

    private String clip() {
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static DatabaseHelper database() {
        // A new helper on the application context each call, reading the same stored data the
        // activity writes.
        return DatabaseHelper.newInstance(RuntimeEnvironment.getApplication(), null);
    }
}
