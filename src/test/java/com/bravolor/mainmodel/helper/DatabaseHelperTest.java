/*
 * Exercises DatabaseHelper against the database shipped with the app. open waits for the
 * first-install copy to finish, and each test then uses the helper's public calls and checks
 * results by title through titles and searchRow. The ids at the top name rows of the shipped data,
 * so changing the asset changes what these tests expect. Each step writes state that a later step
 * reads back, so the order of calls inside a test matters. open and titles are package-visible so
 * HelperTest can reuse them.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data layer's rules on the shipped database: search, an entry with its flags, favourites,
 * history, bookmark folders, notes, backup and restore, and a missing database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    // ids of the shipped entries
    private static final int DOG = 1, CAT = 2, BIRD = 4, APPLE = 10, HELLO = 22;

    private Context context;
    private DatabaseHelper db;

    @Before
    public void openShippedDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = open(context);
    }

    /**
     * The helper as the splash screen gets it: a new one with a load listener, whose first-install
     * copy of the asset runs in the background and ends with onEnd.
     */
    static DatabaseHelper open(Context context) throws InterruptedException {
        // -1 means the copy is still running. onEnd and onCompleted set 0, and onErrorOccurred
        // stores its error code, which the wait below watches.
        final int[] end = {-1};
        DatabaseHelper helper = DatabaseHelper.newInstance(context, new DatabaseHelper.OnDataBaseLoadListener() {
            public void onProgressUpdate(long progress, long total) {}
            public void onStart(long fileSize, int maxSize) {}
            public void onCompleted() { end[0] = 0; }
            public void onEnd() { end[0] = 0; }
            public void onCanceled() {}
            public void onErrorOccurred(int error) { end[0] = error; }
            public int getMaxSize() { return 100; }
            public int getCurrentProgress() { return 0; }
            public String getProgressValue_1() { return ""; }
            public String getProgressValue_2() { return ""; }
            public String getMessage() { return ""; }
            public void setMessage(String msg) {}
        });
        // Waits up to 30 s, since the copy runs in the background. An error code of zero or above
        // also ends the wait, and the next check then fails on it.
        assertTrue("the database copy ends", AppDriver.waitUntil(() -> end[0] >= 0, 30_000));
        assertEquals("the database copy succeeds", 0, end[0]);
        return helper;
    }

    /**
     * Keeps the list's own order, so assertions on the result also check ordering unless the
     * caller sorts it first.
     */
    static List<String> titles(List<? extends DictItem> items) {
        List<String> titles = new ArrayList<>();
        for (DictItem item : items) titles.add(item.title);
        return titles;
    }

    private DictItem searchRow(String text, int id) {
        // Searches page 0 from the root category and takes only entry rows (TYPE_FROMDB) with the
        // given id, skipping matching categories.
        for (DictItem item : db.getItems_v2(text, 0, CategoryItem.root(), false)) {
            if (item.id == id && item.type == DictItem.TYPE_FROMDB) return item;
        }
        // null when the entry is not on the first page of results.
        return null;
    }

    @Test
    public void searchFindsEntriesByWordPrefixInBothLanguages() {
        // The result order is not under test here, so the titles are sorted before comparing.
        List<DictItem> found = db.getItems_v2("Ca", 0, CategoryItem.root(), false);
        assertEquals(Arrays.asList("carrot", "cat", "catfish"), sorted(titles(found)));
        assertEquals("Animals", searchRow("Ca", CAT).categoryItem.title);
        // HELLO has no category: its categoryItem is null rather than an empty item.
        assertNull("an entry without a category shows no category", searchRow("hel", HELLO).categoryItem);

        List<DictItem> an = db.getItems_v2("an", 0, CategoryItem.root(), false);
        // For "an", the Animals category itself matches and is listed before any entry.
        assertEquals("a matching category comes first", DictItem.TYPE_CATEGORY, an.get(0).type);
        assertEquals("Animals", an.get(0).title);

        // A capitalised Кош still finds кошка, so matching ignores case in Cyrillic too.
        assertEquals(Arrays.asList("кошка"), titles(db.getItems_v2("Кош", 0, CategoryItem.root(), false)));
        // the search form (lower case, ё as е, no accents) finds a word whole and by prefix
        assertEquals(Arrays.asList("красный"), titles(db.getItems_v2("красный", 0, CategoryItem.root(), false)));
        // The typed prefix Зелё finds зелёный, and the title is still shown with its ё.
        assertEquals(Arrays.asList("зелёный"), titles(db.getItems_v2("Зелё", 0, CategoryItem.root(), false)));

        // Offset 100 is beyond the three Ca matches, so the page comes back empty rather than
        // failing.
        assertTrue("a page past the end is empty", db.getItems_v2("Ca", 100, CategoryItem.root(), false).isEmpty());
    }

    @Test
    public void entryCarriesItsNoteFlagsAndEditedBody() throws Exception {
        // The shipped body is stored compressed and is read through decompress. A fresh entry has
        // no note, no edit, no favourite flag and no folder.
        DictItem cat = db.getItem(CAT, true, false);
        assertTrue(DatabaseHelper.decompress(cat.body).contains("кошка"));
        assertFalse(cat.hasNote || cat.isEdited || cat.favorite == 1 || !cat.bookmarkList.isEmpty());

        // With false, updateFavorite toggles; here it adds, because CAT is not yet a favourite.
        db.updateFavorite(CAT, false);
        db.addNote(note(CAT, "feed at six", 0));
        db.addEditedItem(cat, "[m1]my cat[/m]", -1);
        int pets = (int) db.addBookmark(folder("Pets", 0xff00ff00));
        db.addItemToBookmark(CAT, pets);

        // Fetched again so the flags below come from the database, not from the object changed
        // above.
        cat = db.getItem(CAT, true, false);
        assertEquals(1, cat.favorite);
        assertTrue(cat.hasNote && cat.isEdited);
        // An edited body comes back as plain UTF-8 text, not compressed like the shipped one.
        assertEquals("[m1]my cat[/m]", new String(cat.body, "UTF-8"));
        assertEquals("Animals", cat.categoryItem.title);
        assertEquals("Pets", cat.bookmarkList.get(0).title);
        assertEquals("feed at six", db.getItemNote(CAT).getNote());

        // The search row carries the same flags, plus the folder count and the folder's colour,
        // 0xff00ff00 here.
        DictItem row = searchRow("cat", CAT);
        assertTrue(row.favorite == 1 && row.hasNote && row.isEdited);
        assertEquals(1, row.bookmarkCount);
        assertEquals(0xff00ff00, row.bookmarkColor);
        // A Bookmark built from the id alone must equal the stored folder, so only the id is
        // compared here.
        assertEquals(Arrays.asList(new Bookmark(pets)), row.bookmarkList);

        // Returns true when an edit was removed; the entry then falls back to its shipped,
        // compressed body.
        assertTrue(db.removeEditedItem(CAT));
        cat = db.getItem(CAT, false, false);
        assertFalse(cat.isEdited);
        assertTrue("the shipped body is back", DatabaseHelper.decompress(cat.body).contains("кошка"));
    }

    @Test
    public void favouriteIsAddedListedAndRemoved() {
        // The first two calls add. The third, with true, only checks and still returns FAV_UPDATE,
        // so the count stays at 2.
        assertEquals(DatabaseHelper.FAV_UPDATE, db.updateFavorite(CAT, false));
        assertEquals(DatabaseHelper.FAV_UPDATE, db.updateFavorite(HELLO, false));
        assertEquals("a check only adds nothing", DatabaseHelper.FAV_UPDATE, db.updateFavorite(CAT, true));
        assertEquals(2, db.getFavoritesCount());

        List<DictItem> favourites = db.getFavorities(0, 0, 0);
        // HELLO was added last, so it is listed first.
        assertEquals("newest first", Arrays.asList("hello", "cat"), titles(favourites));
        assertNull("an entry without a category shows no category", favourites.get(0).categoryItem);
        assertEquals("Animals", favourites.get(1).categoryItem.title);
        // The date is set when the favourite is added, so it lies above this fixed floor.
        assertTrue(favourites.get(1).favoriteDate > 1_500_000_000);

        // The same call on an existing favourite removes it and returns FAV_DELETE.
        assertEquals(DatabaseHelper.FAV_DELETE, db.updateFavorite(CAT, false));
        assertEquals(0, db.getItem(CAT, false, false).favorite);
        assertEquals(Arrays.asList("hello"), titles(db.getFavorities(0, 0, 0)));
    }

    @Test
    public void historyListsEachEntryOnceWithItsViews() {
        // APPLE gets one view at a fixed old date. CAT gets two views through updateHistory, dated
        // after 1 500 000 000, as the count and the clear below show.
        db.addHistory(APPLE, 1_400_000_000);
        db.updateHistory(CAT);
        db.updateHistory(CAT);

        // Sort code 2 orders by view count, so CAT's 2 views come before APPLE's 1; code 0 gives
        // the same order for this data.
        List<DictItem> byViews = db.getHistoryV2(2, 0);
        assertEquals(Arrays.asList("cat", "apple"), titles(byViews));
        assertEquals(2, ((HistoryItem) byViews.get(0)).viewCount);
        assertEquals(Arrays.asList("cat", "apple"), titles(db.getHistoryV2(0, 0)));
        // Per-entry history keeps each view as its own row, while the lists above show each entry
        // once.
        assertEquals(2, db.getItemHistoryV2(CAT).size());
        // Counts entries, not views: only CAT was seen after 1 500 000 000, and APPLE's 1 400 000
        // 000 falls before it.
        assertEquals(1, db.getHistoryCountByDate(1_500_000_000));

        // Only views later than the date are removed, so APPLE, dated earlier, remains.
        db.clearHistory(1_500_000_000);
        assertEquals("views after the date are cleared", Arrays.asList("apple"), titles(db.getHistoryV2(0, 0)));
    }

    @Test
    public void bookmarkFolderHoldsItsItems() {
        Bookmark pets = folder("Pets", 5);
        // The returned row id is stored on the folder so the links and later calls can refer to
        // it.
        pets.id = (int) db.addBookmark(pets);
        for (int id : new int[]{DOG, CAT}) {
            BookmarkItem link = new BookmarkItem();
            link.item.id = id;
            link.bookmark.id = pets.id;
            // Returns true for a new link and leaves the entry id as it was set.
            assertTrue(db.addBookmarkWithItem(link));
            assertEquals(id, link.item.id);
        }
        BookmarkItem again = new BookmarkItem();
        again.item.id = CAT;
        again.bookmark.id = pets.id;
        // Linking the same entry to the same folder a second time is refused with false.
        assertFalse("an entry is in a folder once", db.addBookmarkWithItem(again));

        List<Bookmark> folders = db.getBookmarks();
        assertEquals(1, folders.size());
        assertEquals("Pets", folders.get(0).title);
        // itemsCount counts the two distinct links; the refused repeat adds nothing.
        assertEquals(2, folders.get(0).itemsCount);
        assertEquals("newest first", Arrays.asList("cat", "dog"), titles(db.getBookmarkItems(pets.id)));

        pets.title = "Animals I like";
        db.renameBookmark(pets);
        assertEquals("Animals I like", db.getBookmark(pets.id).title);

        // Returns the number of links removed, and DOG's search row then shows no folder.
        assertEquals(1, db.deleteBookmarkItem(pets.id, DOG));
        assertEquals(0, searchRow("dog", DOG).bookmarkCount);
        assertEquals(Arrays.asList("cat"), titles(db.getBookmarkItems(pets.id)));
        db.deleteBookmark(pets.id);
        // Deleting the only folder leaves the folder list empty.
        assertTrue(db.getBookmarks().isEmpty());
    }

    @Test
    public void noteIsAddedUpdatedAndRemoved() {
        NoteItem note = note(CAT, "feed at six", 0);
        assertTrue(db.addNote(note));
        // addNote sets the new row id on the note object, and updateNote and removeNote use that
        // id.
        assertTrue(note.getId() > 0);

        note.setNote("feed at seven");
        note.setPosition(1);
        assertTrue(db.updateNote(note));
        NoteItem stored = db.getItemNote(CAT);
        assertEquals("feed at seven", stored.getNote());
        assertEquals(1, stored.getPosition());

        List<NoteItem> notes = db.getNotes(0, 0);
        assertEquals(1, notes.size());
        // Listed notes carry their entry, here cat.
        assertEquals("cat", notes.get(0).dictItem.title);

        assertTrue(db.removeNote(note.getId()));
        assertNull(db.getItemNote(CAT));
        // Removing the note also clears the entry's hasNote flag.
        assertFalse(db.getItem(CAT, false, false).hasNote);
    }

    /**
     * A backup holds the user's data; restored into an emptied database it gives it all back,
     * with the favourite's date and a folder that has no entries yet.
     */
    @Test
    public void backupRestoresUserData() throws Exception {
        db.updateFavorite(CAT, false);
        // The date is overwritten in SQL so the check after the restore can expect an exact value.
        db.getWritableDatabase().execSQL("UPDATE favorite SET f_created_date = ?", new Object[]{1_500_000_000});
        db.addHistory(APPLE, 1_400_000_000);
        db.addNote(note(CAT, "feed at six", 1));
        db.addEditedItem(db.getItem(BIRD, false, false), "[m1]my bird[/m]", 1_400_000_000);
        int pets = (int) db.addBookmark(folder("Pets", 5));
        db.addItemToBookmark(CAT, pets);
        // Later stays empty, to show that a folder without entries survives the backup.
        db.addBookmark(folder("Later", 7));
        DictItem zebra = new DictItem();
        zebra.title = "zebra";
        zebra.description = "[m1]a striped horse[/m]";
        // addItem returns true and gives zebra its id, which is then used to link it to Pets.
        assertTrue(db.addItem(zebra));
        db.addItemToBookmark(zebra.id, pets);

        // The backup is round-tripped through its text, so the restore reads what a saved backup
        // would hold rather than the live object.
        JSONObject backup = new JSONObject(db.exportData(true).toString());

        db.clearFavorities();
        db.clearHistory();
        db.clearNotes();
        db.clearBookmarks();
        db.removeEditedItem(BIRD);
        db.removeAddedItem(zebra.id);
        // Every kind of user data has been cleared, and zebra's absence from search confirms the
        // added entry is gone before the restore.
        assertTrue(db.getItems_v2("zeb", 0, CategoryItem.root(), false).isEmpty());

        // importData returns true when the restore succeeds.
        assertTrue(db.importData(backup));

        List<DictItem> favourites = db.getFavorities(0, 0, 0);
        assertEquals(Arrays.asList("cat"), titles(favourites));
        // The date overwritten before the backup comes back exactly.
        assertEquals("the favourite keeps its date", 1_500_000_000, favourites.get(0).favoriteDate);
        assertEquals(Arrays.asList("apple"), titles(db.getHistoryV2(0, 0)));
        assertEquals(1_400_000_000, db.getItemHistoryV2(APPLE).get(0).createdDate);
        assertEquals("feed at six", db.getItemNote(CAT).getNote());
        assertEquals("[m1]my bird[/m]", new String(db.getItem(BIRD, false, false).body, "UTF-8"));

        List<DictItem> added = db.getItems_v2("zeb", 0, CategoryItem.root(), false);
        assertEquals(Arrays.asList("zebra"), titles(added));
        assertTrue(added.get(0).isAdded);
        // An added entry's body is its description, stored as plain text.
        assertEquals("[m1]a striped horse[/m]", new String(db.getItem(added.get(0).id, false, false).body));

        List<String> folders = new ArrayList<>();
        for (Bookmark folder : db.getBookmarks()) folders.add(folder.title + " " + folder.itemsCount);
        // Pets holds cat and zebra and Later holds nothing; the list is sorted because folder
        // order is not under test.
        assertEquals(Arrays.asList("Later 0", "Pets 2"), sorted(folders));
    }

    /**
     * A database that is gone (its tables with it) is reported to the screen's error listener, and
     * the file is removed so the next start copies it again.
     */
    @Test
    public void missingDatabaseCallsTheErrorListener() {
        final int[] errors = {0};
        // Counts the calls so the test can check that the error is reported exactly once.
        db.databaseErrorListener = new MainActivity.DatabaseErrorListener() {
            public void onErrorOccured() { errors[0]++; }
            public void onShowErrorMessage() {}
        };
        // The helper's connection is closed before the file is deleted, so the next query has to
        // open the deleted database.
        db.closeDatabase();
        assertTrue(context.deleteDatabase("dictionary66"));

        // The query returns an empty list instead of throwing.
        assertTrue(db.getFavorities(0, 0, 0).isEmpty());
        assertEquals(1, errors[0]);
        assertFalse(context.getDatabasePath("dictionary66").exists());
    }

    private static NoteItem note(int itemId, String text, int position) {
        // Unsaved note; addNote later gives it its id.
        NoteItem note = new NoteItem();
        note.setItemId(itemId);
        note.setNote(text);
        note.setPosition(position);
        return note;
    }

    private static Bookmark folder(String title, int color) {
        Bookmark folder = new Bookmark();
        folder.title = title;
        folder.color = color;
        return folder;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
