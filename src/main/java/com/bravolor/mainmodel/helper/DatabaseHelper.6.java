package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the app database. Every query method closes its cursor in a finally block, so an early
 * return or an exception still releases it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Constants
    public static int FAV_UPDATE = 1;
    public static int FAV_DELETE = 2;
    public static int FAV_FAULT = 3;

    // ASC DESC
    public static String DESC = "DESC";

    private Context context;

    /**
     * Returns null when no items_info row has this id. Bookmarks are loaded by a second query only
     * when requested.
     */
    public DictItem getItem(int backendId, boolean withBookmarks, boolean checkAudioExists) {
        boolean has2Languages = Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The category join is added only in category mode. The same check guards the reads of
            // c_id, c_title and c_icon below, because those columns exist only when the join is
            // present.
            String queryStr = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id" +
                    " LEFT JOIN edit ON ii_i_id=e_i_id"+(Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id ": " ")
                    +" WHERE ii_i_id=?";
            cursor = db.rawQuery(queryStr, new String[]{backendId+""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                DictItem response = new DictItem();
                response.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                response.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                // In single-language mode lang is always 0, whatever the column holds.
                response.lang = has2Languages ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                // A NULL flag column reads as 0 or false.
                response.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                response.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                response.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                response.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                // The ii_edited flag, not the presence of an edit row, decides whether the body
                // comes from e_desc or from i_body.
                if(response.isEdited){
                    response.body = cursor.getBlob(cursor.getColumnIndex("e_desc"));
                    Log.v("sql", "sql : "+response.body.length);
                }
                else {
                    response.body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                }
                 if(Configuration.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                     response.categoryItem = new CategoryItem();
                     response.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                     response.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                     response.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                }

                if(withBookmarks){
                    response.bookmarkList = getItemBookmarks(backendId);
                }
                return response;
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Loads the row with the given id. Filtering on i_id means an items_info row without a
     * matching items row is not returned.
     */
    public DictItem getRandomItem(int backendId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id WHERE i_id=?", new String[]{backendId+""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                DictItem response = new DictItem();
                response.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                response.body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                response.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                return response;
            }
        } finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return null;
    }
    public void printItemInfo(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT docid,* FROM search_items";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Log.v("test", "test : "+cursor.getLong(cursor.getColumnIndex("docid")) + " : "+  cursor.getString(cursor.getColumnIndex("search_i_id")));
                } while (cursor.moveToNext());
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
    }
    /**
     * Matches the exact title and returns an item with only its id filled in, or null.
     */
    public DictItem getItem(String title, boolean withBookmarks, boolean checkAudioExists) {
        Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The extra LENGTH comparison requires the stored title and the argument to have the
            // same character count, as well as comparing equal.
            cursor = db.rawQuery("SELECT * FROM items_info WHERE ii_i_title = ? AND LENGTH(ii_i_title)=LENGTH(?)", new String[]{title,title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                DictItem response = new DictItem();
                response.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                return response;
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return null;
    }


    public List<Bookmark> getItemBookmarks(int itemId){
        List<Bookmark> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Bookmarks are listed with the most recently added link first, ordered by bi_id.
            String queryStr = "SELECT * FROM bookmark_items LEFT JOIN bookmarks"
                    +" ON bookmark_items.bi_b_id=bookmarks.b_id WHERE bookmark_items.bi_i_id= ? " +" ORDER BY bookmark_items.bi_id DESC";
            cursor = db.rawQuery(queryStr, new String[]{itemId+""});
            if (cursor.moveToFirst()) {
                do {
                    Bookmark response = new Bookmark();
                    response.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    response.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    response.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    list.add(response);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return list;
    }

    public List<HistoryItem> getItemHistoryV2(int itemId){
        List<HistoryItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // History entries for the item come newest first.
            cursor = db.rawQuery("SELECT * FROM history"
                    + " WHERE hi_i_id= ?" +" ORDER BY hi_created_date " + DESC, new String[]{itemId+""});
            if (cursor.moveToFirst()) {
                do {
                    HistoryItem historyItem = new HistoryItem();
                    historyItem.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
                    // hi_created_date may hold seconds or milliseconds. Values above
                    // Integer.MAX_VALUE are treated as milliseconds and divided by 1000, e.g.
                    // 1700000000000 becomes 1700000000. Smaller values are read as seconds
                    // unchanged.
                    historyItem.createdDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE ?
                            (int)(cursor.getLong(cursor.getColumnIndex("hi_created_date")) / 1000L) :
                            cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    list.add(historyItem);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return list;
    }


    public boolean deleteNote(int noteId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("note", "n_id="+noteId, null) > 0;
    }

    public NoteItem getItemNote(int itemId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM note WHERE n_i_id=?", new String[]{itemId+""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                NoteItem response = new NoteItem();
                response.setItemId(itemId);
                response.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                response.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                response.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                response.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                response.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
                return response;
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return null;
    }

    public NoteItem getNote(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM note WHERE n_id=?", new String[]{id+""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                NoteItem response = new NoteItem();
                response.setId(id);
                response.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                response.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                response.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                response.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                response.setUpdateDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
                return response;
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return null;
    }

    public boolean addNote(NoteItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_i_id", item.getItemId());
        values.put("n_note", item.getNote());
        values.put("n_position", item.getPosition());
        // On success the new row id is stored on the item; on -1 the item is left unchanged.
        long id = db.insert("note", null, values);
        if(id < 0){
            return false;
        }
        item.setId((int)id);
        return true;
    }


    public int getItemsCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // count(*) always yields one row, so the fallback value is reached only if the cursor
            // comes back empty.
            cursor = db.rawQuery("SELECT count(*) FROM items", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return 1;
    }
    private int getNextItemId(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The next id is one past the highest search_i_id. The aggregate always yields one
            // row, so -1 is returned only if the cursor comes back empty.
            cursor = db.rawQuery("SELECT MAX(search_i_id) FROM search_items", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0) + 1;
            }
        } finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return -1;
    }
    public boolean addItem(DictItem item) {
        SQLiteDatabase db = getWritableDatabase();
        // item.id is set before the insert and keeps that value even when the insert fails.
        int id = getNextItemId();
        item.id = id;
        // getBytes() here uses the platform default charset, while the edit methods encode as
        // UTF-8.
        item.body = item.description.getBytes();
        // The search title is built from the title after the replace map is applied.
        final String clearText = Helper.clearTextWithReplaceMap(item.title, context);
        String search_title = Helper.generateSearchTitle(context, clearText);
        ContentValues values = new ContentValues();
        values.put("iu_i_id", id);
        values.put("iu_lang", item.lang);
        values.put("iu_title", item.title);
        values.put("iu_s_title", search_title);
        values.put("iu_body", item.body);
        // insert returns -1 on failure, which maps to false.
        long l = db.insert("items_from_user", null, values);
        Log.v("insert","insert: id: "+l);
        return l >= 0;
    }

    public int itemExists(DictItem item) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Returns the first id with this exact title, or -1.
            cursor = db.rawQuery("SELECT ii_i_id FROM items_info WHERE ii_i_title = ?", new String[]{item.title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        }
        finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return -1;
    }
    public boolean addEditedItem(DictItem item, String newBody, int lastUpdate) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("e_i_id", item.id);
        try {
            // If encoding fails, nothing is written and the method returns false.
            values.put("e_desc", newBody.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        // With a negative lastUpdate the column is left out of the insert.
        if(lastUpdate > -1) {
            values.put("e_updated_date", lastUpdate);
        }
        long l = -1;
        try{
            l = db.insert("edit", null, values);
        }
        catch(SQLiteConstraintException e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return l >= 0;
    }



    public boolean updateEditedItem(DictItem item, String newBody) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("e_desc", newBody.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        // Seconds since the epoch, stored as int.
        values.put("e_updated_date", (int)(System.currentTimeMillis() / 1000));
        // Only an existing edit row is updated; if none exists for the item, nothing is inserted
        // and the result is false.
        int l = db.update("edit", values, "e_i_id = ? ", new String[]{item.id + ""});
        return l >= 1;
    }

    public boolean isItemEdited(int itemId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select * from edit where e_i_id = ?", new String[]{itemId + ""});
            int count = cursor.getCount();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private boolean isAddedItemToBookmark(int itemId, int bookmarkId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM bookmark_items WHERE bi_b_id = ? AND bi_i_id = ?", new String[]{bookmarkId+"", itemId+""});
            int count = cursor.getCount();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public boolean removeEditedItem(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete("edit", "e_i_id = ?", new String[]{itemId + ""});
        return result >= 1;
    }
    public boolean removeAddedItem(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes the items_info row for the id and reports whether any row was removed.
        int result = db.delete("items_info", "ii_i_id = ?", new String[]{itemId + ""});
        return result >= 1;
    }

    public boolean updateNote(NoteItem note) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_note", note.getNote());
        values.put("n_position", note.getPosition());
        // The update date is taken from the note as given; it is not set here.
        values.put("n_updated_date", note.getUpdateDate());
        int l = db.update("note", values, "n_id = ? ", new String[]{note.getId() + ""});
        return l >= 1;
    }

    public boolean removeNote(int noteId) {
        SQLiteDatabase db = getWritableDatabase();
        int l = db.delete("note", "n_id = ?", new String[]{noteId + ""});
        return l >= 1;
    }

    public boolean addBookmarkWithItem(BookmarkItem item) {
        // An item already linked to this bookmark is not linked again, and the call returns false.
        if(isAddedItemToBookmark(item.item.id, item.bookmark.id)){
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("bi_b_id", item.bookmark.id);
        values.put("bi_i_id", item.item.id);
        long id = db.insert("bookmark_items", null, values);
        if(id < 0){
            return false;
        }
        // After the insert, item.item and item.bookmark are replaced by rows freshly read from the
        // database, and the new link id is copied onto the item.
        item.id = (int)id;
        item.item = getItem(item.item.id,false, false);
        item.bookmark = getBookmark(item.bookmark.id);
       item.item.bookmarkItemId = item.id;
        return true;
    }

    /**
     * Unlike addBookmarkWithItem this does no duplicate check. Returns the new row id or -1.
     */
    public long addItemToBookmark(int itemId, int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("bi_i_id", itemId);
        values.put("bi_b_id", bookmarkId);
        return db.insert("bookmark_items", null, values);
    }

    public long addBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_title", bookmark.title);
        values.put("b_color", bookmark.color);
        return db.insert("bookmarks", null, values);
    }

    public int deleteBookmarkItem(int bookmarkId, int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?",
                new String[]{bookmarkId+"", itemId+""});
    }
    public int deleteBookmarkItem(int bookmarkItemId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_id = ? ",
                new String[]{bookmarkItemId+""});
    }

    public int renameBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_title", bookmark.title);
        return db.update("bookmarks", values, "b_id = ? ",
                new String[]{bookmark.id+""});
    }

    public int updateBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_title", bookmark.title);
        values.put("b_color", bookmark.color);
        values.put("b_created_date", bookmark.createDate);
        values.put("b_updated_date", bookmark.updateDate);
        return db.update("bookmarks", values, "b_id = ? ",
                new String[]{bookmark.id+""});
    }

    public int deleteBookmark(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmarks", "b_id = ?",
                new String[]{bookmarkId+""});
    }

    public int clearBookmarkItems(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ?",
                new String[]{bookmarkId+""});
    }

    /**
     * Toggles the favorite row for itemId. With existenceCheckOnly and an existing row, it returns
     * FAV_UPDATE without writing anything. Otherwise an existing row is deleted, and a missing one
     * is inserted.
     */
    public int updateFavorite(int itemId, boolean existenceCheckOnly){
        String whereArgs[] ={String.valueOf(itemId)};
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM favorite WHERE f_i_id = ?", whereArgs);
        int counter = cursor.getCount();
        cursor.close();
        // existenceCheckOnly has no effect when no row exists; the item is then inserted as a
        // favorite.
        if (counter > 0 && existenceCheckOnly) {
            return FAV_UPDATE;
        } else {
            if (counter > 0) {
                Long l = Long.valueOf(db.delete("favorite", "f_i_id="+itemId, null));
                // FAV_DELETE only when exactly one row was removed; any other count falls through
                // to FAV_FAULT.
                if (l == 1) {
                    return FAV_DELETE;
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("f_i_id", itemId);
                Long l = Long.valueOf(db.insert("favorite", null, values));
                // insert returns -1 on failure, which leads to FAV_FAULT.
                if (l > 0) {
                    return FAV_UPDATE;
                }
            }
        }
        return FAV_FAULT;
    }
    /**
     * Returns the new history row id, or -1 on failure.
     */
    public long addHistory(int id, int time) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hi_i_id", id);
        values.put("hi_created_date", time);
        return db.insert("history", null, values);
    }

}
