/*
 * Base for the list-page tests: each test gets a freshly launched MainActivity and a
 * DatabaseHelper on it, and drives the pages only through the helpers below. The page, food and
 * open helpers move between tabs and rows. The list and column helpers find the shown RecyclerView
 * of the current page and read one text per row. The select, action, menu, confirm and shown
 * helpers reach the selection bar, toolbar menu and dialogs. Every helper that taps then waits
 * through AppDriver.idle before the next assertion reads the screen, and the fields are only valid
 * between launch and close.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The list pages from the app's start: each test launches the app, makes its data the way the
 * user does (words favourited or opened from the search page's Food category) and drives the pages
 * through their tabs, rows, toolbar menu, dialogs and selection action bar.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ListPageTest {

    /**
     * Kept so that close pauses, stops and destroys the same activity that launch built.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    DatabaseHelper db;

    @Before
    public void launch() throws Exception {
        controller = AppDriver.launch();
        main = controller.get();
        // Tests check what the pages stored through this helper, for example db.getBookmarks or
        // db.getFavoritesCount, not only what the views show.
        db = DatabaseHelper.newInstance(main, null);
    }

    /** The pages are shared instances that the screen drops only when it is destroyed. */
    @After
    public void close() {
        // Subclasses may call close in the middle of a test and then launch again, as the
        // start-page test does, and the @After call then ends the second activity.
        controller.pause().stop().destroy();
    }

    /** Picks the page's tab, as the user does. */
    void page(int titleId) throws InterruptedException {
        // The tab is matched by its text against the string resource, not by its index; when no
        // tab matches, nothing is selected and later helpers act on whatever page is current.
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(titleId).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        AppDriver.idle(600);
    }

    /** The shown list of the current page (the bookmark page shows its folders or a folder's words). */
    RecyclerView list() {
        return list(AppDriver.currentPageView(main));
    }

    /**
     * Depth-first search that returns the first RecyclerView that is shown, or null when there is
     * none; a hidden RecyclerView is passed over in favour of a shown one elsewhere in the tree.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** The texts with the given id in the shown rows of the current page. */
    List<String> column(int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list();
        // Only rows attached as children are read, so rows scrolled out of view are missing; with
        // no list the result is empty, and a row without the text id throws a
        // NullPointerException.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The words listed on the current page. */
    List<String> words() {
        return column(R.id.dict_item_title);
    }

    /** The shown row that shows the given text. */
    View row(String text) {
        RecyclerView list = list();
        // Unlike column, this needs a shown list; when no row contains the text, the
        // AssertionError names it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.textsOf(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Calls performClick directly and then waits through AppDriver.idle(600), the same pause the
     * other tapping helpers use.
     */
    void click(View view) throws InterruptedException {
        view.performClick();
        AppDriver.idle(600);
    }

    /** Long press on the first word, then taps the others' check boxes. */
    void select(int checkBoxId, String... words) throws InterruptedException {
        // The long press starts selection mode with words[0], and the rest are added by tapping
        // their check boxes, so select(id, "apple") selects apple alone; an empty array throws
        // ArrayIndexOutOfBoundsException.
        row(words[0]).performLongClick();
        for (int i = 1; i < words.length; i++) click(row(words[i]).findViewById(checkBoxId));
        AppDriver.idle(300);
    }

    /**
     * Returns null when the current page's toolbar menu has no item with the id.
     */
    MenuItem menuItem(int id) {
        return ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(id);
    }

    /** Picks a toolbar menu item as a tap would. */
    void menu(int id) throws InterruptedException {
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(id, 0);
        AppDriver.idle(600);
    }

    /** The title of the selection action bar, or null while none is shown. */
    String actionBarTitle() {
        // The action mode bar is looked up in the whole window decor; tests compare its title with
        // counts such as "3".
        ActionBarContextView bar = (ActionBarContextView) main.getWindow().getDecorView().findViewById(R.id.action_mode_bar);
        return bar != null && bar.isShown() ? bar.getTitle().toString() : null;
    }

    /** Picks an item of the selection action bar. */
    void action(int id) throws InterruptedException {
        // The item is run through the ActionMenuView child of the bar, the way a tap on it would
        // run; an id missing from that menu does nothing.
        ActionBarContextView bar = (ActionBarContextView) main.getWindow().getDecorView().findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
        }
        AppDriver.idle(600);
    }

    Dialog dialog() {
        // Only the latest dialog Robolectric recorded is checked, so once it is dismissed this
        // returns null even if an older dialog still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Answers yes in the confirmation dialog. */
    void confirm() throws InterruptedException {
        // The first text of the message view must equal the confirmation string, so confirm fails
        // when another dialog is on top; button1 is the positive button.
        assertEquals(main.getString(R.string.action_confirmation_dialog_message), AppDriver.textsOf(dialog().findViewById(android.R.id.message)).get(0));
        click(dialog().findViewById(android.R.id.button1));
    }

    /** The dialog fragment shown under the tag, with its views. */
    DialogFragment shown(String tag) throws InterruptedException {
        AppDriver.idle(600);
        // Fails with the tag in its message when no fragment has it, and also when the fragment
        // exists but its dialog is not showing.
        DialogFragment fragment = (DialogFragment) AppDriver.currentPage(main).getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", fragment);
        assertTrue(fragment.getDialog().isShowing());
        return fragment;
    }

    String snackbar() {
        // Returns null when no snackbar text view is shown.
        TextView text = (TextView) main.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    boolean emptyViewShown() {
        // Only VISIBLE counts as shown, so an INVISIBLE or GONE result_layout reads as hidden.
        return AppDriver.currentPageView(main).findViewById(R.id.result_layout).getVisibility() == View.VISIBLE;
    }

    /** On the search page, opens the Food category (bread, apple, milk, cheese, ...). */
    void food() throws InterruptedException {
        page(R.string.nav_search_title);
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks every row whose first text starts with Food; textsOf must give each row at
            // least one text, or get(0) throws.
            if (AppDriver.textsOf(list.getChildAt(i)).get(0).startsWith("Food")) click(list.getChildAt(i));
        }
    }

    /** Taps the heart of each word in the search list. */
    void favourite(String... words) throws InterruptedException {
        food();
        // Each call opens the Food category again, then taps the hearts in the given order; every
        // word must be among the rows shown.
        for (String word : words) click(row(word).findViewById(R.id.dict_item_favorite));
    }

    /** Opens each word from the search list and closes its description. */
    void open(String... words) throws InterruptedException {
        food();
        for (String word : words) {
            // The description that opened must be for the tapped word before it is closed, so a
            // tap on the wrong row fails here.
            click(row(word));
            assertEquals(word, description());
            click(main.findViewById(R.id.item_description_close));
        }
    }

    /** Taps the item of the open description's toolbar (DescriptionToolbarHelper ids). */
    void toolbar(int itemId) throws InterruptedException {
        RecyclerView bar = (RecyclerView) main.findViewById(R.id.description_frame).findViewById(R.id.toolbar_item_recycler_view);
        // The position is the index of a DescriptionToolbarItem with this id in the list that
        // DescriptionToolbarHelper.init builds; it is scrolled into view first because
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        int position = DescriptionToolbarHelper.init(main).indexOf(new DescriptionToolbarItem(itemId));
        bar.scrollToPosition(position);
        AppDriver.idle(300);
        click(bar.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_view));
    }

    /** Opens the word's note dialog from its description. */
    Dialog noteDialog(String word) throws InterruptedException {
        food();
        click(row(word));
        toolbar(DescriptionToolbarHelper.ID_NOTE);
        // The description stays open behind the note dialog, which is found under the tag
        // note_manager.
        return shown("note_manager").getDialog();
    }

    void save(Dialog dialog, String text, int positionId) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        // positionId is a view of the dialog tapped after the text is set, such as
        // R.id.radio_button_on_top; button2 is tapped last.
        click(dialog.findViewById(positionId));
        click(dialog.findViewById(R.id.button2));
    }

    void note(String word, String text) throws InterruptedException {
        // Closes the description afterwards, so the next helper starts from the search list.
        save(noteDialog(word), text, R.id.radio_button_on_top);
        click(main.findViewById(R.id.item_description_close));
    }

    /** The title of the open description. */
    String description() {
        // Throws when no description is open, because description_frame or its item_title is then
        // missing.
        return ((TextView) main.findViewById(R.id.description_frame).findViewById(R.id.item_title)).getText().toString();
    }

    List<String> stored(List<? extends DictItem> items) {
        List<String> titles = new ArrayList<>();
        // Keeps the order of the stored items, so tests can compare it with an expected order.
        for (DictItem item : items) titles.add(item.title);
        return titles;
    }
}
