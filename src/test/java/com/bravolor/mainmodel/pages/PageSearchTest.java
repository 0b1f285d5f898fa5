/*
 * Launches MainActivity under Robolectric in each test through start(), which first empties the
 * static search sources. It then drives the search page through its views and fields: the search
 * box, recycler view, adapter, items and menu items. Helpers type or click, then idle so the
 * page's results land before the asserts, and rows() and titles() read the rows AppDriver.rowsOf
 * finds. Dialogs are reached by fragment tag or as the latest shadow dialog or popup. Expected
 * words and counts come from the dictionary the app ships with; one test adds words through
 * DatabaseHelper.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.EditManager;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The search page from the app's start, on the shipped dictionary: searching as you type, the
 * categories, the clipboard, voice input, the search settings and keyboard, the search language,
 * and adding a word.
 */
@RunWith(RobolectricTestRunner.class)
public class PageSearchTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set by start(): the page shown at launch, cast to PageSearch.
     */
    private PageSearch page;

    /** The app's start; the search sources are static, so they start empty as in a new process. */
    private void start() throws Exception {
        // Must run before launch so the page starts from empty sources.
        WordGenerator.SearchSourceGenerator.reset();
        controller = launch();
        main = controller.get();
        page = (PageSearch) currentPage(main);
    }

    @After
    public void finish() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void typingListsTheEntriesStartingWithTheText() throws Exception {
        start();
        type("ca");
        // Matching is from the start of the word: ca finds three entries, catf only one.
        assertEquals(asList("cat", "catfish", "carrot"), titles());
        type("catf");
        assertEquals(asList("catfish"), titles());
        assertEquals(View.GONE, page.searchResultView.getVisibility());
        // A word without a category shows none, though its row showed one before.
        type("зелё");
        type("th");
        // rows() joins each row's texts with spaces. A row of only its number and title reads 1
        // thank you, so no category text was left behind.
        assertEquals(asList("1 thank you"), rows());

        // Clearing the box brings the top-level categories back.
        click(R.id.main_search_box_right_button);
        assertEquals("", page.searchView.getText().toString());
        assertEquals(asList("Nature  (13)", "Food  (8)", "Colours  (6)", "Travel  (6)"), rows());
    }

    @Test
    public void scrollingLoadsTheNextPageOfResults() throws Exception {
        start();
        // More words than one page of results (100 rows) holds.
        for (int i = 0; i < 130; i++) {
            DictItem word = item(String.format("wolf %03d", i));
            word.description = "a word";
            database().addItem(word);
        }
        type("wolf");
        assertEquals(100, page.adapter.getItemCount());
        // Scrolling to index 99, the last loaded row, loads the next 30 rows; the idle lets them
        // append.
        page.recyclerView.scrollToPosition(99);
        idle(1000);
        assertEquals(130, page.adapter.getItemCount());
        assertEquals("wolf 129", page.items.get(129).title);
    }

    @Test
    public void categoriesOpenAndBackReturnsToTheParent() throws Exception {
        start();
        clickRow(0);
        assertEquals("Nature", title());
        // Nature's 13 is the sum of its subcategories: Animals 8 + Plants 5.
        assertEquals(asList("Animals  (8)", "Plants  (5)"), rows());
        clickRow(0);
        assertEquals("Animals", title());
        assertEquals(asList("dog", "cat", "horse", "bird"), titles());

        // A search inside a category keeps to it: no "carrot" from Food.
        type("ca");
        assertEquals(asList("cat", "catfish"), titles());
        // The first Back only clears the box. The second goes up to Nature, and the third back to
        // the top page.
        main.onBackPressed();
        idle(500);
        assertEquals("", page.searchView.getText().toString());
        main.onBackPressed();
        idle(1000);
        assertEquals("Nature", title());
        assertEquals(asList("Animals  (8)", "Plants  (5)"), rows());
        main.onBackPressed();
        idle(1000);
        assertEquals(main.getString(R.string.nav_search_title), title());
        assertEquals(4, rows().size());
    }

    @Test
    public void nothingFoundOffersToAddTheTypedWord() throws Exception {
        start();
        type("zebra");
        assertTrue(rows().isEmpty());
        // An empty result shows the not-found text together with the add button clicked next.
        assertTrue(textsOf(page.getView()).contains(main.getString(R.string.not_found)));

        click(R.id.search_result_add_new);
        // The edit dialog opens in ADD mode with the typed text as its title.
        Dialog dialog = editDialog(EditManager.ACTION_TYPE.ADD).getDialog();
        assertEquals("zebra", this.<EditText>find(dialog, R.id.edit_title).getText().toString());
        this.<EditText>find(dialog, R.id.edit_description).setText("a striped horse");
        // In this dialog button2 saves.
        find(dialog, R.id.button2).performClick();
        idle(1500);

        assertEquals(main.getString(R.string.edit_dialog_message_added), ShadowToast.getTextOfLatestToast());
        // The value itemExists returns is passed to getItem to read back the saved entry.
        DictItem added = database().getItem(database().itemExists(item("zebra")), false, false);
        assertTrue(added.isAdded);
        assertEquals("a striped horse", new String(added.body));
        // The new word's description opens.
        PageDescription description = (PageDescription) main.getSupportFragmentManager().findFragmentById(R.id.description_frame);
        assertEquals("zebra", description.titleView.getText().toString());
    }

    @Test
    public void addingAnExistingWordOffersToEditIt() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.menu_add_new_word);
        idle(300);
        EditManager add = editDialog(EditManager.ACTION_TYPE.ADD);
        Dialog dialog = add.getDialog();
        // A blank title is refused.
        find(dialog, R.id.button2).performClick();
        assertNotNull(this.<EditText>find(dialog, R.id.edit_title).getError());

        this.<EditText>find(dialog, R.id.edit_title).setText("cat");
        this.<EditText>find(dialog, R.id.edit_description).setText("a small pet");
        find(dialog, R.id.button2).performClick();
        idle(300);
        // cat already exists, so saving shows this alert instead of adding the word.
        AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.edit_dialog_alert_dialog_word_exists_message),
                this.<TextView>find(exists, android.R.id.message).getText().toString());

        // Confirming closes the add dialog and opens one in UPDATE mode on the existing entry.
        exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // The add dialog closed and the edit dialog shows the entry's text.
        assertFalse(add.isAdded());
        EditManager edit = editDialog(EditManager.ACTION_TYPE.UPDATE);
        // contains, not equals: the entry's text holds more than this one phrase.
        assertTrue(this.<EditText>find(edit.getDialog(), R.id.edit_description).getText().toString().contains("кошка, кот"));
    }

    @Test
    public void pastingFromTheClipboardSearchesTheChosenWord() throws Exception {
        start();
        // The clip has a comma, a newline and a space. The chooser lists each distinct word once:
        // dog, cat.
        clipboard().setPrimaryClip(ClipData.newPlainText("text", "dog,\ncat dog"));
        // The idle lets the page notice the new clip and show the paste button.
        idle(300);
        View paste = page.getView().findViewById(R.id.main_search_box_paste_button);
        assertEquals(View.VISIBLE, paste.getVisibility());

        paste.performClick();
        idle(300);
        ListView words = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, words.getCount());
        assertEquals("dog", words.getItemAtPosition(0));
        // Position 1 is cat, which goes into the box and is searched.
        words.performItemClick(null, 1, 1);
        idle(500);
        assertEquals("cat", page.searchView.getText().toString());
        assertEquals(asList("cat", "catfish"), titles());

        // A long press clears the clipboard, and the button goes.
        paste.performLongClick();
        idle(300);
        // After the long press the clipboard holds an empty text clip, not no clip at all.
        assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, paste.getVisibility());
    }

    @Test
    public void voiceInputSearchesTheRecognizedWord() throws Exception {
        start();
        click(R.id.main_search_box_right_button);
        // Both languages are searched, so the user picks the language to speak in.
        pickFromLatestPopup(1);
        Intent recognize = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        assertEquals("ru-RU", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("кошка", "кошки")));
        // Two results are returned, but only the first, кошка, reaches the box.
        shadowOf(main).receiveResult(recognize, Activity.RESULT_OK, result);
        idle(500);
        assertEquals("кошка", page.searchView.getText().toString());
        assertEquals(asList("кошка"), titles());
    }

    @Test
    public void searchSettingsSetTheMatchCriteriaAndTheKeyboard() throws Exception {
        start();
        Dialog dialog = settingsDialog();
        find(dialog, R.id.end_with_radio_button).performClick();
        find(dialog, R.id.keyboard_checkbox).performClick();
        // Every source ticked, then favourites unticked, which unticks "all".
        find(dialog, R.id.all_layout).performClick();
        find(dialog, R.id.favorite_layout).performClick();
        // The category sources list the categories by their own ids.
        find(dialog, R.id.category_layout).performClick();
        // Row 2 of the category popup is Food. It is checked below by database id, not by its
        // position.
        pickFromLatestPopup(2);
        assertEquals("Food", this.<TextView>find(dialog, R.id.category_selected_details).getText().toString());
        find(dialog, R.id.button2).performClick();
        idle(300);

        List<WordGenerator.SourceItem> sources = WordGenerator.SearchSourceGenerator.sourceItems;
        // contains and indexOf with new SourceItem objects rely on SourceItem equality matching by
        // type.
        assertFalse(sources.contains(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL)));
        assertFalse(sources.contains(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE)));
        assertTrue(sources.contains(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE)));
        int food = -1;
        // Looks up Food's id among the root categories so the check does not depend on a fixed id.
        for (DictItem category : database().getCategories(CategoryItem.root())) if ("Food".equals(category.title)) food = category.id;
        int index = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));
        // The category source holds exactly one id, Food's.
        assertEquals(asList(food), ((WordGenerator.CustomSourceItem) sources.get(index)).set);

        assertTrue(Configuration.getKeyboardStatus(main));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.search_settings_keyboard_layout).getVisibility());
        assertEquals(main.getString(R.string.match_criteria_list_end_with), page.matchCriteriaText.getText().toString());
        type("ank");
        // ank starts no word, yet under ends-with it finds thank you.
        assertEquals(asList("thank you"), titles());

        // Reset goes back to "starts with".
        click(R.id.search_settings_match_criteria_reset_button);
        idle(500);
        // After reset the criteria bar hides and the box's ank is searched again from the start,
        // so no rows remain.
        assertEquals(View.GONE, page.matchCriteriaLayout.getVisibility());
        assertTrue(rows().isEmpty());
        type("ap");
        assertEquals(asList("apple"), titles());
    }

    @Test
    public void savingTheKeyboardAloneKeepsStartsWithAndTheDialogsResetSearchesAgain() throws Exception {
        start();
        type("ank");
        Dialog dialog = settingsDialog();
        // Only the keyboard ticked: the search still matches from the start, and no word starts with "ank".
        find(dialog, R.id.keyboard_checkbox).performClick();
        find(dialog, R.id.button2).performClick();
        idle(300);
        // The rows are empty after saving, because ank was searched again with starts-with still
        // in force.
        assertTrue(rows().isEmpty());

        dialog = settingsDialog();
        find(dialog, R.id.end_with_radio_button).performClick();
        find(dialog, R.id.button2).performClick();
        idle(300);
        // Saving ends-with searches again on the text already in the box, with no new typing.
        assertEquals(asList("thank you"), titles());
        // The dialog's Reset searches again.
        find(settingsDialog(), R.id.button1).performClick();
        idle(300);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void theKeyboardTypesItsCharacterAtTheCursor() throws Exception {
        // Set before start so the page shows its keyboard from launch.
        Configuration.setKeyboardStatus(RuntimeEnvironment.getApplication(), true);
        start();
        type("блоко");
        // With the cursor at 0, the key's letter goes before блоко.
        page.searchView.setSelection(0);
        View keys = ((ViewGroup) page.keyboardScrollView.getChildAt(0));
        // The row holds eight keys, so index 7 is the last.
        assertEquals(8, ((ViewGroup) keys).getChildCount());
        // The last key is "я".
        ((ViewGroup) keys).getChildAt(7).findViewById(R.id.keyboard_cardview).performClick();
        idle(500);
        assertEquals("яблоко", page.searchView.getText().toString());
        // The cursor moves to just past the inserted letter, position 1.
        assertEquals(1, page.searchView.getSelectionStart());
        assertEquals(asList("яблоко"), titles());
    }

    @Test
    public void theSearchLanguageFiltersTheList() throws Exception {
        start();
        type("к");
        // With both languages searched, к finds the two Russian words.
        assertEquals(asList("кошка", "красный"), titles());

        page.languageMenuItem.getActionView().performClick();
        PopupWindow popup = latestPopup();
        popup.getContentView().findViewById(R.id.toolbar_lang_layout_1).performClick();
        idle(500);
        // Picking the first language sets primary type 0 and closes the popup. к then finds
        // nothing, while ca finds the three English words.
        assertEquals(0, Configuration.getPrimaryLanguageType(main));
        assertFalse(popup.isShowing());
        assertTrue(rows().isEmpty());
        type("ca");
        assertEquals(asList("cat", "catfish", "carrot"), titles());
    }

    // ---------------------------------------------------------------------------------------

    private void type(String text) throws Exception {
        page.searchView.setText(text);
        // The cursor goes to the end as after real typing. The 500 ms idle lets the results show
        // before the asserts.
        page.searchView.setSelection(text.length());
        idle(500);
    }

    private void click(int id) throws Exception {
        page.getView().findViewById(id).performClick();
        idle(500);
    }

    private void clickRow(int index) throws Exception {
        page.recyclerView.getChildAt(index).performClick();
        // A row click idles longer because opening a category replaces the list.
        idle(1000);
    }

    /** Each shown row as one text. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (List<String> row : rowsOf(page.getView())) rows.add(String.join(" ", row));
        return rows;
    }

    /** The word of each shown entry row (after its number). */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Index 1 skips the row's number, so this is meant only for entry rows.
        for (List<String> row : rowsOf(page.getView())) titles.add(row.get(1));
        return titles;
    }

    private String title() {
        return ((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle().toString();
    }

    private Dialog settingsDialog() throws Exception {
        click(R.id.main_search_setting_button);
        // The fragment is found only after click's idle has let the dialog show.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("search_settings_dialog")).getDialog();
    }

    private EditManager editDialog(EditManager.ACTION_TYPE type) {
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("edit_dialog");
        assertTrue(dialog instanceof EditManager);
        // The dialog's mode is read from its arguments and compared as the enum's toString.
        assertEquals(type.toString(), dialog.getArguments().getString(EditManager.KEY_ACTION_TYPE));
        return (EditManager) dialog;
    }

    /** Picks a row of the popup menu on screen. */
    private void pickFromLatestPopup(int position) throws Exception {
        View content = latestPopup().getContentView();
        // The popup's content is either the list itself or a group whose first child is the list.
        ListView list = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        // Passes the row's own item id along with its position.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle(500);
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V find(Dialog dialog, int id) {
        return (V) dialog.findViewById(id);
    }

    private static DictItem item(String title) {
        DictItem item = new DictItem();
        item.title = title;
        return item;
    }

    private static DatabaseHelper database() {
        // Called anew each time with the app's context; tests use it to add and read words
        // directly.
        return DatabaseHelper.newInstance(RuntimeEnvironment.getApplication(), null);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
