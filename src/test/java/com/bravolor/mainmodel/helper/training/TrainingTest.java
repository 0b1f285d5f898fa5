/*
 * Drives the flashcard flow end to end through the real MainActivity under Robolectric. Each
 * screen test launches the app, seeds the database, and opens a page's training menu item to get
 * the Manager preview dialog. It then starts a set and taps through the Player's cards until the
 * Result chart appears. The helpers chain in that order: preview() returns the dialog's decor
 * view, play() fills it in and returns the Player's view, and click() idles after every tap so
 * posted work runs before the next assertion. Chart values are read by reflection from PieChart
 * fields, and the Set test works on the model without the screen.
 */
package com.bravolor.mainmodel.helper.training;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.model.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Flashcards from the app's start: the Favorites, History and Bookmarks pages preview a set
 * (Manager), the Player plays it in the main screen's dialog frame and ends with the Result chart.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    /**
     * Set by launch() in each test that needs the screen; it stays null in the Bundle test, so
     * leave() checks for null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * A second handle on the launched app's database, used to seed favorites, history and
     * bookmarks that the pages then read.
     */
    private DatabaseHelper db;

    /** The user leaves the app, so the next start builds its own pages. */
    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void favoritesSetPlaysFromThePreviewToTheResultChart() throws Exception {
        launch();
        // Favorited in this order, the top-down set starts with horse, dog and cat, while the
        // maximum still counts all four.
        for (int id : new int[]{3, 1, 2, 4}) db.updateFavorite(id, false); // horse, dog, cat, bird

        View dialog = preview("Favorites", R.id.menu_favorite_training);
        assertEquals("Preview", text(dialog, R.id.alertTitle));
        assertEquals("Dynamic: Favorites", text(dialog, R.id.set_name));
        assertEquals("Maximum: 4", text(dialog, R.id.max_count));
        // A count of 3 from a 4-card source in top-down order, so the player shows exactly horse,
        // dog and cat.
        View player = play(dialog, "3", R.id.order_top_down);

        // Starting the set must dismiss the Manager dialog and put the Player into the activity's
        // dialog frame instead.
        assertNull("the preview closed", main.getSupportFragmentManager().findFragmentByTag(Manager.TAG));
        assertSame("the player sits in the dialog frame", main.findViewById(R.id.dialog_frame), player.getParent());
        assertEquals(asList("Dynamic: Favorites", "1/3", "horse"), asList(text(player, R.id.set_title),
                text(player, R.id.progress_count), text(player, R.id.title_text_view)));
        // Opening the card reveals its description and the second button panel; only then is the
        // card answered.
        click(player, R.id.open_button);
        assertTrue(text(player, R.id.description_text_view).contains("лошадь"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.buttons_panel_2).getVisibility());
        click(player, R.id.positive_button);
        assertEquals(asList("2/3", "dog"), asList(text(player, R.id.progress_count), text(player, R.id.title_text_view)));
        click(player, R.id.main_layout); // tapping the card flips it too
        click(player, R.id.negative_button);
        assertEquals("cat", text(player, R.id.title_text_view));
        // Clicked without click()'s idle, so the result buttons are checked while their two-second
        // delay is still running.
        player.findViewById(R.id.next_button).performClick(); // skipped: shown, never opened
        assertFalse("the result buttons wait two seconds", player.findViewById(R.id.try_others_button).isEnabled());
        // 2100 ms clears the two-second delay with a margin, after which the result buttons
        // respond.
        AppDriver.idle(2100);

        // 2 of 3 known: "Knew it" 2, "Didn't know" 1.
        assertEquals("Finished! Average", text(player, R.id.result_text_view).replace('\n', ' '));
        // 2 counted as known out of 3 shown is 66.666…, shown to two decimals, which falls in the
        // Average band.
        assertEquals("66.67%", centerText(player));
        assertEquals(asList("Knew it 2", "Didn't know 1"), slices(player));
        // Try others closes the player without starting another set.
        click(player, R.id.try_others_button);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(Player.TAG));
    }

    @Test
    public void historySetTriesAgainAndQuitsEarlyAfterConfirming() throws Exception {
        launch();
        // Seconds since the epoch, the unit this test passes to addHistory.
        int now = (int) (System.currentTimeMillis() / 1000);
        db.addHistory(10, now - 60);                // apple
        db.addHistory(11, now - 120);               // milk
        // Ages of 1 minute, 2 minutes, 3 days and 40 days place the items in the day, day, week
        // and all-time windows.
        db.addHistory(12, now - 3 * 24 * 3600);     // cheese
        db.addHistory(13, now - 40 * 24 * 3600);    // carrot

        View dialog = preview("History", R.id.menu_history_training);
        assertEquals("Dynamic: History", text(dialog, R.id.set_name));
        // The period spinner: day, week, month, all.
        AppCompatSpinner period = (AppCompatSpinner) dialog.findViewById(R.id.history_type_compat_spinner);
        List<String> maxima = new ArrayList<>();
        // Each selection needs an idle so the maximum is recounted before it is read.
        for (int position = 0; position < 4; position++) {
            period.setSelection(position);
            AppDriver.idle(200);
            maxima.add(text(dialog, R.id.max_count));
        }
        // Day holds apple and milk, week adds cheese, month still leaves out the 40-day-old
        // carrot, and all takes every item.
        assertEquals(asList("Maximum: 2", "Maximum: 3", "Maximum: 3", "Maximum: 4"), maxima);
        // Back to the week window, so the set is apple, milk and cheese, newest first.
        period.setSelection(1);
        AppDriver.idle(200);
        // An empty count falls back to 10, which is more than three, so the whole week's history
        // plays.
        View player = play(dialog, "", R.id.order_top_down);
        assertEquals(asList("1/3", "apple"), asList(text(player, R.id.progress_count), text(player, R.id.title_text_view)));
        click(player, R.id.open_button);
        click(player, R.id.positive_button);

        pressBack(DialogInterface.BUTTON_NEGATIVE); // "no" keeps playing
        assertEquals("milk", text(player, R.id.title_text_view));
        // Quitting with milk shown but not opened: apple was known, milk counts as known, and
        // cheese, never reached, stays out, so the score is Excellent.
        pressBack(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Finished! Excellent!", text(player, R.id.result_text_view).replace('\n', ' '));

        AppDriver.idle(2100);
        // Try again builds a new Player view for the same set, starting over at the first card.
        click(player, R.id.try_again_button);
        View again = playerView();
        assertNotEquals(player, again);
        assertEquals(asList("1/3", "apple"), asList(text(again, R.id.progress_count), text(again, R.id.title_text_view)));
        // The first button panel is back, so the earlier answer on apple did not carry over.
        assertEquals("the answers were reset", View.VISIBLE, again.findViewById(R.id.buttons_panel_1).getVisibility());
        // Quitting at once: apple was shown but never opened, so it counts as known and the score
        // is 100%.
        pressBack(DialogInterface.BUTTON_POSITIVE);
        assertEquals("100%", centerText(again));
        main.onBackPressed(); // once finished, back closes the player
        AppDriver.idle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(Player.TAG));
    }

    @Test
    public void bookmarkSetListensToTheCardAndOpensTheWord() throws Exception {
        launch();
        // Two folders, so the Bookmarks set can be shown to draw only from the one that is open.
        folder("Colours", 14, 15); // red, green
        folder("Travel", 18);
        tab("Bookmarks").select();
        AppDriver.idle(300);
        // Refreshes the bookmark list so the folders just written to the database appear as rows.
        AppDriver.currentPage(main).onOptionsItemSelected(menuItem(R.id.menu_bookmark_renew));
        AppDriver.idle(500);
        // Opening Colours makes it the folder that the training menu item draws from.
        rowWith(AppDriver.currentPageView(main), "Colours").performClick();
        AppDriver.idle(800);

        View dialog = preview("Bookmarks", R.id.menu_bookmark_items_training);
        assertEquals("Dynamic: Bookmarks", text(dialog, R.id.set_name));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bookmark_source_layout).getVisibility());
        assertEquals("only the open folder is chosen", "Maximum: 2", text(dialog, R.id.max_count));
        // The device's speech engine speaks US English.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        click(dialog, R.id.tts_checkbox); // "Listen to the cards"
        View player = play(dialog, "", R.id.order_top_down);
        assertEquals(asList("1/2", "red"), asList(text(player, R.id.progress_count), text(player, R.id.title_text_view)));
        // The player creates its engine when the set starts, so the last instance is the player's
        // own.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not report readiness by itself; once this init call runs, the first
        // card, red, is spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        AppDriver.idle(200);
        click(player, R.id.next_button);
        click(player, R.id.listen_button);
        // red after init, green when next shows that card, and green again from the listen button.
        assertEquals(asList("red", "green", "green"), shadowOf(tts).getSpokenTextList());
        // Speech uses the plain English locale, not the US locale that was made available.
        assertEquals(new Locale("en"), shadowOf(tts).getCurrentLanguage());

        // Show word opens the card's word in the main screen's description pane.
        click(player, R.id.show_word_button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.description_container).getVisibility());
        assertTrue("the description shows the word", AppDriver.textsOf(main.findViewById(R.id.description_frame)).contains("green"));
    }

    @Test
    public void countCheckAndEmptySourceKeepThePreviewOpen() throws Exception {
        launch();
        View dialog = preview("Favorites", R.id.menu_favorite_training);
        // No favorites were added, so the source is empty.
        assertEquals("Maximum: 0", text(dialog, R.id.max_count));

        ((EditText) dialog.findViewById(R.id.set_count)).setText("0");
        // button1 is the dialog's positive button; a zero count is refused with an error on the
        // field itself and no toast.
        click(dialog, R.id.button1);
        assertEquals("The count cannot be zero", String.valueOf(((EditText) dialog.findViewById(R.id.set_count)).getError()));
        assertNull(ShadowToast.getLatestToast());

        ((EditText) dialog.findViewById(R.id.set_count)).setText("");
        // An empty count passes the check, so the empty source is reported by a toast, and the
        // preview stays up with no player.
        click(dialog, R.id.button1);
        assertEquals("No items found", ShadowToast.getTextOfLatestToast());
        assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(Manager.TAG)).getDialog().isShowing());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(Player.TAG));
    }

    /**
     * The count field: empty means 10, more than 1000 means 1000 (so all of a smaller source);
     * "in order" follows the favorites' order, "random" shuffles the same cards.
     */
    @Test
    public void setCountAndOrderDecideTheCards() throws Exception {
        launch();
        // Twelve favorites added in a scrambled id order, so the top-down order must follow the
        // order they were added, not their ids.
        int[] ids = {5, 3, 9, 1, 12, 7, 2, 11, 4, 10, 8, 6};
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            db.updateFavorite(id, false);
            // Titles come from the database, so the expected order matches whatever words these
            // ids hold.
            titles.add(db.getItem(id, false, false).title);
        }

        // An empty count means 10: the first ten of the twelve.
        assertEquals(titles.subList(0, 10), walk("", R.id.order_top_down));
        // 2500 is capped at 1000, which is more than twelve, so every favorite plays.
        assertEquals(titles, walk("2500", R.id.order_top_down));
        List<String> shuffled = walk("2500", R.id.order_random);
        // Random order draws the same twelve cards.
        assertEquals(new HashSet<>(titles), new HashSet<>(shuffled));
        assertNotEquals(titles, shuffled);
    }

    /**
     * The score: cards opened and not known count against it, every shown card counts in the
     * total (a skipped card as known), cards never reached stay out; the bands start at 96, 86,
     * 76 and 46 percent.
     */
    @Test
    public void resultPercentagesAndTheirTextBands() throws Exception {
        launch();
        // Each row gives the cards known, missed (opened, not known) and skipped (shown, never
        // opened); five unshown cards are added to each set.
        int[][] knownMissedSkipped = {{20, 1, 4}, {20, 3, 2}, {18, 6, 1}, {10, 13, 2}, {9, 14, 2}};
        List<String> shown = new ArrayList<>();
        for (int[] c : knownMissedSkipped) {
            ArrayList<FlashcardItem> items = new ArrayList<>();
            for (int i = 0; i < c[0] + c[1] + c[2] + 5; i++) {
                FlashcardItem item = new FlashcardItem(i + 1);
                item.setShowed(i < c[0] + c[1] + c[2]);
                item.setOpened(i < c[0] + c[1]);
                if (i < c[0]) item.setPositive();
                items.add(item);
            }
            // The Result fragment goes straight into the dialog frame without a player; the size
            // passed includes the five unshown cards.
            main.getSupportFragmentManager().beginTransaction().replace(R.id.dialog_frame, Result.newInstance(items, items.size())).commitNow();
            View result = main.findViewById(R.id.dialog_frame);
            shown.add(centerText(result) + " " + text(result, R.id.result_text_view).replace("Finished!\n", "") + " " + slices(result));
        }
        // First row: 20 known plus 4 skipped gives 24 of 25 shown, 96%, with 1 missed. Last row: 9
        // plus 2 gives 11 of 25, which is 44%, below the 46% band.
        assertEquals(asList("96% Excellent! [Knew it 24, Didn't know 1]",
                "88% Very good! [Knew it 22, Didn't know 3]",
                "76% Good [Knew it 19, Didn't know 6]",
                "48% Average [Knew it 12, Didn't know 13]",
                "44% Keep practising [Knew it 11, Didn't know 14]"), shown);
    }

    /** A set restored from saved state keeps its source's own settings. */
    @Test
    public void setRestoredFromABundleKeepsItsFolders() {
        // bookmark_count tells how many bookmark_N entries follow; here there are two folders, 4
        // and 9.
        Bundle state = new Bundle();
        state.putInt("type", Set.TYPE_DYNAMIC);
        state.putInt("source", Set.SOURCE_BOOKMARK);
        state.putInt("count", 7);
        state.putInt("bookmark_count", 2);
        state.putInt("bookmark_0", 4);
        state.putInt("bookmark_1", 9);

        // A bookmark source yields the BookmarkSet subtype, which the casts below depend on.
        Set set = Set.loadFromBundle(state);

        assertEquals(asList(4, 9), ((Set.BookmarkSet) set).bookmarks);
        assertEquals(7, set.count);

        // Written to a parcel, as the dialogs' arguments are, it comes back as the same kind of set.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(set, 0);
        // Rewinds the parcel so reading starts at the written set.
        parcel.setDataPosition(0);
        // Read back with Set's class loader so the parcelable's class can be found.
        Set read = parcel.readParcelable(Set.class.getClassLoader());
        assertEquals(asList(4, 9), ((Set.BookmarkSet) read).bookmarks);
        assertEquals(7, read.count);
    }

    private void launch() throws Exception {
        // A new process has no speech engine yet; Robolectric keeps the app's statics between tests.
        Field engine = SpeechEngine.class.getDeclaredField("instance");
        engine.setAccessible(true);
        engine.set(null, null);
        controller = AppDriver.launch();
        main = controller.get();
        db = DatabaseHelper.newInstance(main, null);
    }

    private TabLayout.Tab tab(String title) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab's CharSequence text directly.
            if (title.contentEquals(tabs.getTabAt(i).getText())) return tabs.getTabAt(i);
        }
        throw new AssertionError("no tab " + title);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(id);
    }

    /** Opens the page and picks its training item; returns the preview dialog's view. */
    private View preview(String page, int menuItemId) throws Exception {
        tab(page).select();
        AppDriver.idle(300);
        assertTrue("the Flashcards item shows", menuItem(menuItemId).isVisible());
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(menuItemId, 0);
        AppDriver.idle(300);
        // The dialog's decor view, so findViewById reaches both the layout's fields and the
        // alert's title and buttons.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(Manager.TAG)).getDialog().getWindow().getDecorView();
    }

    /** Fills the count, picks the order and starts the set; returns the player's view. */
    private View play(View dialog, String count, int order) throws Exception {
        ((EditText) dialog.findViewById(R.id.set_count)).setText(count);
        // The order is picked before the positive button, so the set starts in that order.
        dialog.findViewById(order).performClick();
        click(dialog, R.id.button1);
        return playerView();
    }

    /** Plays a favorites set skipping every card; returns the words shown, then leaves. */
    private List<String> walk(String count, int order) throws Exception {
        View player = play(preview("Favorites", R.id.menu_favorite_training), count, order);
        List<String> words = new ArrayList<>();
        // The card title is gone once the Result replaces the card, which ends the loop.
        while (player.findViewById(R.id.title_text_view) != null) {
            words.add(text(player, R.id.title_text_view));
            // Next skips the card without opening it.
            click(player, R.id.next_button);
        }
        // Waits out the result buttons' two-second delay so try others can close the player before
        // the next walk.
        AppDriver.idle(2100);
        click(player, R.id.try_others_button);
        return words;
    }

    private View playerView() {
        Fragment player = main.getSupportFragmentManager().findFragmentByTag(Player.TAG);
        // Null once the player has closed.
        return player == null ? null : player.getView();
    }

    /** Presses back on the player and answers its quit question. */
    private void pressBack(int answer) throws Exception {
        main.onBackPressed();
        AppDriver.idle(200);
        // The quit question is the latest dialog shown after back.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit this set?", text(question.getWindow().getDecorView(), android.R.id.message));
        question.getButton(answer).performClick();
        // A longer idle so the answer's effect, another card or the result, is on screen.
        AppDriver.idle(600);
    }

    private int folder(String title, int... itemIds) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        // The new row id becomes the folder id that the items are filed under.
        int id = (int) db.addBookmark(bookmark);
        for (int itemId : itemIds) db.addItemToBookmark(itemId, id);
        return id;
    }

    private static View rowWith(View page, String text) {
        android.view.ViewGroup list = (android.view.ViewGroup) page.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a row by any text it contains, anywhere in its views.
            if (AppDriver.textsOf(list.getChildAt(i)).toString().contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        // Every tap is followed by an idle so posted UI work runs before the test reads the
        // screen.
        AppDriver.idle(600);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The chart's centre text; the chart stand-in keeps it in a field, as it is only drawn. */
    private static String centerText(View root) throws Exception {
        return String.valueOf(field(root.findViewById(R.id.chart), "centerText"));
    }

    private static List<String> slices(View root) throws Exception {
        List<String> slices = new ArrayList<>();
        // Each slice as its label and rounded value, for example "Knew it 2".
        for (PieEntry entry : ((PieData) field(root.findViewById(R.id.chart), "data")).getDataSet().getEntries()) {
            slices.add(entry.getLabel() + " " + Math.round(entry.getValue()));
        }
        return slices;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at PieChart itself, so the field must be declared there, not
        // inherited.
        Field field = PieChart.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
