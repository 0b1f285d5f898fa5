package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for the dictionary database "dictionary66", whose location is databaseDir + DB_NAME. It
 * also exports the user's favorites, history, edits, notes, bookmarks and ii_added items as JSON.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static String databaseDir; // Database directory. the final location of the database file is databaseDir+DB_NAME
    private static String DB_NAME = "dictionary66"; // Database name
    private Context context;

    private File getDatabasePath(String name){
        return this.context.getDatabasePath(name);
    }

    /**
     * Reports whether the database file can be opened read-only. Any exception counts as "doesn't
     * exist", and a handle that did open is closed at once.
     */
    private boolean checkDbExists() {
        SQLiteDatabase checkDB = null;
        try {
            // databaseDir is joined to DB_NAME with no separator, so databaseDir must end with
            // one.
            String myPath = databaseDir+DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (Exception e) {
            // database doesn't exist yet.
        }

        if (checkDB != null) {
            checkDB.close();
            return true;
        }

        return false;
    }

    public synchronized void closeDatabase() {
        Log.v("yuy","yuy database close");
        // getReadableDatabase returns this helper's handle, opening it if needed, and that handle
        // is then closed if it is open.
        SQLiteDatabase database = this.getReadableDatabase();
        if (database != null && database.isOpen())
            database.close();
    }

    /**
     * Builds one JSON object with all exported user data. Its arrays are "bookmark", "favority",
     * "note", "edit", "history" and "items", plus the package name. A failure in any section
     * leaves that array partial or empty rather than failing the whole export.
     */
    public JSONObject exportData(boolean incVersion) {
        JSONArray jFav = new JSONArray();
        JSONArray jNote = new JSONArray();
        JSONArray jEdit = new JSONArray();
        JSONArray jBook = new JSONArray();
        JSONArray jBookItem = new JSONArray();
        JSONArray jHist = new JSONArray();

        SQLiteDatabase database = this.getReadableDatabase();

        //export favorites
        {
            // The second clause is needed because in SQL "NULL != 1" is not true, so rows whose
            // ii_added is NULL would be dropped without it. Every row not flagged ii_added = 1 is
            // exported here by id only, and the flagged ones go to the "items" section further
            // down.
            String selectQuery = "SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;";
            Cursor cursor = database.rawQuery(selectQuery, null);

            // Each section has its own try/catch/finally. An exception ends only that section's
            // loop, keeps the rows already added, and lets the later sections still run. The
            // cursor is closed either way.
            try {

                if (cursor.moveToFirst()) {
                    do {
                        JSONObject obj = new JSONObject();
                        int id = cursor.getInt(cursor.getColumnIndex("f_i_id"));
                        int timestamp = cursor.getInt(cursor.getColumnIndex("f_created_date"));
                        obj.put("id", id);
                        obj.put("ts", timestamp);
                        jFav.put(obj);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }

        //export history
        {
            String selectQuery = " SELECT * FROM history INNER JOIN items_info ON ii_i_id=hi_i_id WHERE ii_added!=1 OR ii_added IS NULL;";

            Cursor cursor = database.rawQuery(selectQuery, null);

            try {
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject obj = new JSONObject();
                        int id = cursor.getInt(cursor.getColumnIndex("hi_i_id"));
                        int timestamp = cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                        obj.put("id", id);
                        obj.put("ts", timestamp);
                        jHist.put(obj);

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }

        //export edits
        {
            String selectQuery = "SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id WHERE ii_added!=1 OR ii_added IS NULL;";

            Cursor cursor = database.rawQuery(selectQuery, null);

            try {

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject obj = new JSONObject();
                        int id = cursor.getInt(cursor.getColumnIndex("e_i_id"));
                        String desc = new String(cursor.getBlob(cursor.getColumnIndex("e_desc")));
                        int timestamp = cursor.getInt(cursor.getColumnIndex("e_updated_date"));
                        obj.put("id", id);
                        obj.put("desc", desc);
                        obj.put("ts", timestamp);
                        jEdit.put(obj);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }


        }


        //export note
        {
            String selectQuery = "SELECT * FROM note INNER JOIN items_info ON ii_i_id=n_i_id WHERE ii_added!=1 OR ii_added IS NULL;";

            Cursor cursor = database.rawQuery(selectQuery, null);

            try {

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject obj = new JSONObject();
                        int id = cursor.getInt(cursor.getColumnIndex("n_i_id"));
                        String note = cursor.getString(cursor.getColumnIndex("n_note"));
                        int position = cursor.getInt(cursor.getColumnIndex("n_position"));
                        obj.put("id", id);
                        obj.put("note", note);
                        obj.put("pos", position);
                        jNote.put(obj);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }


        }

        //export items
        {
            // GROUP_CONCAT collapses each item's history and bookmark rows into one
            // comma-separated string, so those two joins add one row per item instead of one per
            // history or bookmark row. For example, history dates 100 and 200 become hs =
            // "100,200".
            String selectQuery = "SELECT * FROM items_info" +
                    " LEFT JOIN (SELECT h.hi_i_id, GROUP_CONCAT(h.hi_created_date) hs FROM history h GROUP BY h.hi_i_id) ON hi_i_id = ii_i_id " +
                    "LEFT JOIN (SELECT b.bi_i_id, GROUP_CONCAT(b.bi_b_id) bm FROM bookmark_items b GROUP BY b.bi_i_id) ON bi_i_id = ii_i_id " +
                    "LEFT JOIN items ON i_id = ii_i_id " +
                    "LEFT JOIN note ON  n_i_id = ii_i_id " +
                    "LEFT JOIN edit ON  e_i_id = ii_i_id " +
                    "LEFT JOIN search_items ON  search_i_id = ii_i_id " +
                    "WHERE ii_added = 1";
            Log.v("export","export sql5: "+selectQuery);
            Cursor cursor = database.rawQuery(selectQuery, null);

            try {

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject obj = new JSONObject();

                        int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                        String title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                        String searchTitle = cursor.getString(cursor.getColumnIndex("i_title"));
                        int lang = cursor.getInt(cursor.getColumnIndex("ii_lang"));
                        String description = new String(cursor.getBlob(cursor.getColumnIndex("i_body")));
                        boolean fav =  (!cursor.isNull(cursor.getColumnIndex("ii_fav")) && cursor.getInt(cursor.getColumnIndex("ii_fav")) == 1);
                        boolean note = (!cursor.isNull(cursor.getColumnIndex("ii_note"))) && (cursor.getInt(cursor.getColumnIndex("ii_note")) == 1);
                        String noteText = (!cursor.isNull(cursor.getColumnIndex("n_note"))) ? cursor.getString(cursor.getColumnIndex("n_note")) : "";
                        int notePosition = cursor.getInt(cursor.getColumnIndex("n_position"));
                        boolean edit = (!cursor.isNull(cursor.getColumnIndex("ii_edited"))) && (cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1);
                        String editText = (!cursor.isNull(cursor.getColumnIndex("e_desc"))) ? new String(cursor.getBlob(cursor.getColumnIndex("e_desc"))) : "";
                        String history = !cursor.isNull(cursor.getColumnIndex("hs")) ? cursor.getString(cursor.getColumnIndex("hs")) : "";
                        String bookmark = !cursor.isNull(cursor.getColumnIndex("bm")) ? cursor.getString(cursor.getColumnIndex("bm")) : "";

                        obj.put("id", id);
                        obj.put("title", title);
                        obj.put("searchTitle", searchTitle);
                        obj.put("lang", lang);
                        obj.put("description", description);
                        obj.put("favorite", fav);
                        obj.put("note", note);
                        obj.put("noteText", noteText);
                        obj.put("notePosition", notePosition);
                        obj.put("edit", edit);
                        obj.put("editText", editText);

                        // history:
                        JSONArray jHistory = new JSONArray();
                        // An item with no history has a NULL hs, turned into "" above. Skipping
                        // the split keeps the array empty, because splitting "" would give one
                        // empty token that fails to parse.
                        if (!history.isEmpty()) {
                            String[] histArr = history.split(",");
                            for (String h : histArr) {
                                try {
                                    // A token that doesn't parse is logged and skipped, so the
                                    // item is still exported with its other values.
                                    jHistory.put(Integer.parseInt(h));
                                }catch (NumberFormatException e) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }

                        // bookmark
                        JSONArray jBookmark = new JSONArray();
                        if (!bookmark.isEmpty()) {
                            String[] bookArr = bookmark.split(",");
                            for (String b : bookArr) {
                                Log.v("backup", "backup bm: " + b);
                                try {
                                    jBookmark.put(Integer.parseInt(b));
                                }catch (NumberFormatException e) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }

                        obj.put("history", jHistory);
                        obj.put("bookmark", jBookmark);

                        jBookItem.put(obj);

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }


        }

        // export bookmark:
        Map<Bookmark, List<DictItem>> bookmarks = getBookmarks(true);
        try {

            // The bookmark's items are written by id only. A JSONException stops the remaining
            // bookmarks, but the ones already in jBook are kept.
            for (Bookmark b : bookmarks.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("id",b.id);
                obj.put("t",b.title);
                obj.put("c",b.color);
                obj.put("ts",b.createDate);
                List<DictItem> items = bookmarks.get(b);
                JSONArray arr = new JSONArray();
                for (int i=0; i < items.size(); i++) {
                    JSONObject obj3 = new JSONObject();
                    obj3.put("id",(items.get(i).id));
                    arr.put(obj3);
                }
                obj.put("items", arr);
                jBook.put(obj);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // These key names, including "favority", are what the exported object contains. Renaming
        // one changes the output format.
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("bookmark", jBook);
            mainObject.put("favority", jFav);
            mainObject.put("note", jNote);
            mainObject.put("edit", jEdit);
            mainObject.put("history", jHist);
            mainObject.put("items", jBookItem);
            mainObject.put("name", context.getPackageName());
            // A timestamp and a version are written only when incVersion is true, and otherwise
            // the object has neither. Every call with true calls increaseExportVersion.
            if (incVersion) {
                mainObject.put("timestamp", System.currentTimeMillis());
                mainObject.put("version", Configuration.increaseExportVersion(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mainObject;
    }

}
