/*
 * Runs Helper's query builders on the shipped database, both through DatabaseHelper's search and
 * as raw SQL built from LIKE_SQL or an FTS MATCH template, and also checks folder ordering and the
 * confirmation dialog. Each test opens the database with DatabaseHelperTest.open first. The search
 * filter set through WordGenerator.SearchSourceGenerator is static, so it is reset after each test
 * to keep it from changing later searches. rows runs any built SQL and returns its first column.
 */
package com.bravolor.mainmodel.helper;

import static com.bravolor.mainmodel.helper.DatabaseHelperTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helper's rules: the search query builders run on the shipped database, the order of a
 * bookmark folder's entries by sort code, and when a confirmation is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    /**
     * %s receives the literal that Helper builds from the user's text, and ORDER BY ii_i_id makes
     * the expected lists follow entry ids.
     */
    private static final String LIKE_SQL = "SELECT ii_i_title FROM items_info WHERE ii_col_text_1 LIKE %s ORDER BY ii_i_id";

    private Context context;
    private DatabaseHelper db;

    @Before
    public void openShippedDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelperTest.open(context);
    }

    @After
    public void resetSearchSettings() {
        // addSourceItem changes a static setting; reset keeps one test's END_WITH filter out of
        // the others.
        WordGenerator.SearchSourceGenerator.reset();
    }

    private List<String> search(String text) {
        return titles(db.getItems_v2(text, 0, CategoryItem.root(), false));
    }

    /** The rows of an SQL text run on the app's database. */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // A raw cursor, so the SQL text Helper built runs exactly as given.
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) rows.add(cursor.getString(0));
        cursor.close();
        return rows;
    }

    @Test
    public void fullTextQueryMatchesWordPrefixesAsOnePhrase() {
        // The double space counts as one, and "yo" matches "you" as a prefix.
        assertEquals(Arrays.asList("thank you"), search("Thank  yo"));
        // "yo" on its own finds the phrase through its second word.
        assertEquals(Arrays.asList("thank you"), search("yo"));
        // The words must appear in the typed order, so "you th" finds nothing.
        assertTrue("the words keep their order", search("you th").isEmpty());
        // Counts the three matching Ca entries: carrot, cat and catfish.
        assertEquals(3, db.getItemsFromDbCount("Ca"));
    }

    @Test
    public void searchTextStaysInsideTheLiteral() {
        String fts = Helper.getQueryFts3(context, "SELECT search_i_id FROM search_items WHERE i_title MATCH %s", "it's \"big\" ca*");
        // The single quote is doubled, the user's double quotes are dropped, and the whole text is
        // wrapped as one quoted phrase inside a single SQL literal, with ca* kept as its last
        // term.
        assertEquals("SELECT search_i_id FROM search_items WHERE i_title MATCH '\"it''s big ca*\"'", fts);
        // Running it shows the built text is valid SQL that matches nothing.
        assertTrue(rows(fts).isEmpty());
        // The quote and the OR inside the text do not widen the match, so the count stays 0.
        assertEquals(0, db.getItemsFromDbCount("o'clock\" OR dog"));

        // Titles starting with ca, listed in id order as LIKE_SQL sorts them.
        assertEquals(Arrays.asList("cat", "catfish", "carrot"), rows(Helper.getQuery(context, LIKE_SQL, "ca")));
        assertEquals("a word inside the title", Arrays.asList("thank you"), rows(Helper.getQuery(context, LIKE_SQL, "you")));
        // The _ is matched literally, so c_t does not find cat.
        assertTrue("_ is no wildcard", rows(Helper.getQuery(context, LIKE_SQL, "c_t")).isEmpty());
        // The % is matched literally too, so %at finds nothing.
        assertTrue("% is no wildcard", rows(Helper.getQuery(context, LIKE_SQL, "%at")).isEmpty());
        // The quote in it's stays inside the literal, and no title matches it.
        assertTrue(rows(Helper.getQuery(context, LIKE_SQL, "it's")).isEmpty());
    }

    @Test
    public void endsWithFilterFindsWordEndings() {
        // With the default filter, og matches no word start.
        assertTrue("words start with the text by default", search("og").isEmpty());

        // Adds the END_WITH criterion, which the reset after the test removes.
        WordGenerator.SearchSourceGenerator.addSourceItem(
                new WordGenerator.FilterSourceItem(WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.END_WITH));
        assertEquals(Arrays.asList("dog"), search("og"));
        // "ank" ends "thank", so the phrase is found through its first word.
        assertEquals(Arrays.asList("thank you"), search("ank"));
        // getQuery_v2 builds the LIKE text with the same static filter.
        assertEquals(Arrays.asList("dog"), rows(Helper.getQuery_v2(context, LIKE_SQL, "og")));
    }

    /** Entries added in the order dog, apple, cat, listed by the folder's stored sort code. */
    @Test
    public void comparatorOrdersFolderEntriesBySortCode() {
        Bookmark folder = new Bookmark();
        folder.title = "Mixed";
        folder.id = (int) db.addBookmark(folder);
        // Ids 1, 10 and 2 are dog, apple and cat, linked in that order.
        for (int id : new int[]{1, 10, 2}) db.addItemToBookmark(id, folder.id);

        List<List<String>> expected = Arrays.asList(
                Arrays.asList("cat", "apple", "dog"),   // 0 newest first
                Arrays.asList("dog", "apple", "cat"),   // 1 oldest first
                Arrays.asList("dog", "cat", "apple"),   // 2 name descending
                Arrays.asList("apple", "cat", "dog"));  // 3 name ascending
        for (int code = 0; code < expected.size(); code++) {
            // The sort code is kept per folder through Configuration and read when
            // getBookmarks(true) lists the folder's entries.
            Configuration.setBookmarkOrderType(folder.id, code, context);
            // getBookmarks(true) returns a map keyed by folder, and a Bookmark built from the id
            // alone finds the right one.
            assertEquals("sort code " + code, expected.get(code), titles(db.getBookmarks(true).get(new Bookmark(folder.id))));
        }
    }

    @Test
    public void confirmationIsAskedUnlessSkippedOrTurnedOff() {
        // A context carrying the app theme, which the support AlertDialog needs in order to be
        // built outside an activity.
        Context screen = new ContextThemeWrapper(context, R.style.AppTheme);
        final int[] confirmed = {0};
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmed[0]++;
            }
        };

        // With the last flag true, onYes runs at once and no dialog is created.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, screen, false, true, onYes);
        assertEquals("a skipped confirmation runs at once", 1, confirmed[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // With that flag false, a dialog showing the message is displayed instead.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, screen, false, false, onYes);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.action_confirmation_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("nothing runs before the answer", 1, confirmed[0]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's callback and the dismissal are posted to the main looper, and idling runs
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, confirmed[0]);
        assertFalse(dialog.isShowing());

        // Turns confirmations off in the settings.
        Configuration.setDisplayConfirmationDialogEnable(false, context);
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, screen, false, false, onYes);
        assertEquals("turned off, it runs at once", 3, confirmed[0]);
        // The latest dialog is still the earlier one, so no new dialog was created.
        assertSame("and asks nothing", dialog, ShadowDialog.getLatestDialog());
        // The fourth argument true makes it ask even with confirmations off; onYes has not run
        // yet, so the count stays at 3.
        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, screen, true, false, onYes);
        assertNotSame("a must-ask confirmation still asks", dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, confirmed[0]);
    }
}
