package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    public static String TAG = "sql";
    public static String ASC = "ASC";
    public static String DESC = "DESC";


    /**
     * LinkedHashMap keeps bookmarks in query order, newest b_created_date first. A plain HashMap
     * would lose that order.
     */
    public Map<Bookmark, List<DictItem>> getBookmarks(boolean applyRestore) {
        Map<Bookmark, List<DictItem>> bookmarks = new LinkedHashMap<Bookmark, List<DictItem>>();

        boolean ispastact = Configuration.isTwoLanguageSupport(context);

        // The WHERE on ii_i_id turns the LEFT JOINs into an inner match, so a bookmark with no
        // existing items_info row never appears in the result.
        String sql = " SELECT * FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id LEFT JOIN items_info ON bi_i_id=ii_i_id" +
                (Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ") +
                " WHERE ii_i_id IS NOT NULL  ORDER BY b_created_date DESC ,bi_created_date DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try{
            c =   db.rawQuery(sql, null);}
        catch(SQLiteException sqle){
            sqle.printStackTrace();
            Crashlytics.logException(sqle);
            // The constant "no such table:" is exactly 14 characters, so this prefix check tells a
            // missing table (reported as true) apart from any other SQLite error (reported as
            // false).
            String firstMsg=sqle.getMessage().substring(0, 14);
            if(firstMsg.equals("no such table:")){
                databaseErrorOccured(true);
                Log.v("sqlerror", "sqlerror true: "+firstMsg+" | "+sqle.getMessage());
            }else{databaseErrorOccured(false);
                Log.v("sqlerror", "sqlerror false: "+firstMsg+" | "+sqle.getMessage());
            }
            // On a query failure the result is an empty map, which looks the same to callers as
            // having no bookmarks.
            return bookmarks;

        }

        try {
            if (c.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = c.getInt(c.getColumnIndex("b_id"));
                    DictItem item = new DictItem();
                    item.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    item.title = c.getString(c.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;
                    // ii_lang is read only under two-language support. Otherwise lang is 0 for
                    // every item.
                    item.lang = ispastact ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    item.bookmarkItemId = c.getInt(c.getColumnIndex("bi_id"));
                    item.bookmarkDate = c.getInt(c.getColumnIndex("bi_created_date"));

                    // A NULL flag reads as false, and only the exact value 1 reads as true.
                    item.isEdited = c.isNull(c.getColumnIndex("ii_edited")) ? false : (c.getInt(c.getColumnIndex("ii_edited")) == 1);
                    item.isAdded = c.isNull(c.getColumnIndex("ii_added")) ? false : (c.getInt(c.getColumnIndex("ii_added")) == 1);
                    item.hasNote = c.isNull(c.getColumnIndex("ii_note")) ? false: (c.getInt(c.getColumnIndex("ii_note")) == 1);
                    // This check must agree with the one that chose the join. Otherwise the c_id,
                    // c_title and c_icon columns are not in the cursor.
                    if (Configuration.isCategoryModeEnabled(context)) {
                        // The category join is a LEFT JOIN, so c_id is NULL when ii_col_int_2
                        // matches no category. In that case categoryItem stays unset.
                        if (!c.isNull(c.getColumnIndex("c_id"))) {
                            item.categoryItem = new CategoryItem();
                            item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                            item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                            item.categoryItem.hasIcon = c.isNull(c.getColumnIndex("c_icon")) ? false : (c.getInt(c.getColumnIndex("c_icon")) == 1);
                        }
                    }


                    // The lookup key carries only the id. Title, color and date are filled in only
                    // on the first row seen for a bookmark, and that object becomes the stored key
                    // for its later rows.
                    if (bookmarks.containsKey(bookmark)) {
                        // items with null titles are not added
                        if(item.title!=null) {
                            // With applyRestore set, items flagged as added are left out, but
                            // their bookmark is still kept.
                            if (!applyRestore || !item.isAdded)
                                bookmarks.get(bookmark).add(item);
                        }
                    } else {
                        bookmark.title = c.getString(c.getColumnIndex("b_title"));
                        bookmark.color = c.getInt(c.getColumnIndex("b_color"));
                        bookmark.createDate = c.getInt(c.getColumnIndex("b_created_date"));

                        List<DictItem> list = new ArrayList<DictItem>();
                        // The bookmark is put into the map even when this first item is skipped. A
                        // bookmark whose rows all have null titles or are filtered out still
                        // appears, with an empty list.
                        if (item.title != null) {
                            if (!applyRestore || !item.isAdded) {
                                list.add(item);
                            }
                        }
                        bookmarks.put(bookmark, list);
                    }
                } while (c.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, so an exception while reading rows still releases
            // it.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        //sort here
        for( Bookmark bookmark:bookmarks.keySet()) {
            // This sort replaces the SQL bi_created_date order inside each bookmark with the order
            // type configured for that bookmark's id.
            Collections.sort(bookmarks.get(bookmark), Helper.getComparator(Configuration.getBookmarkOrderType(bookmark.id, context)));
        }
        return bookmarks;
    }



    /**
     * Returns the items of one bookmark in bi_id DESC order, with no per-bookmark re-sort, unlike
     * getBookmarks. A query failure yields an empty list.
     */
    public List<DictItem> getBookmarkItems(int id) {
        List<DictItem> items = new ArrayList<DictItem>();

        String sql = " SELECT * FROM bookmark_items LEFT JOIN items_info ON bi_i_id=ii_i_id" +
                (Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ") +
                " WHERE ii_i_id" +
                " IS NOT NULL " +
                " AND bi_b_id = " + id +
                " ORDER BY bi_id DESC";
        Log.v(TAG, sql);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try{
          c  = db.rawQuery(sql, null);
        }
        catch(SQLiteException sqle){
            sqle.printStackTrace();
            Crashlytics.logException(sqle);
            String firstMsg=sqle.getMessage().substring(0, 14);
            if(firstMsg.equals("no such table:")){
                databaseErrorOccured(true);
                Log.v("sqlerror", "sqlerror true: "+firstMsg+" | "+sqle.getMessage());
            }else{databaseErrorOccured(false);
                Log.v("sqlerror", "sqlerror false: "+firstMsg+" | "+sqle.getMessage());
            }
            return items;

        }

        try {
            if (c.moveToFirst()) {
                do {

                    DictItem item = new DictItem();
                    item.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    item.title = c.getString(c.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;
                    item.lang = Configuration.isTwoLanguageSupport(context) ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    item.bookmarkItemId = c.getInt(c.getColumnIndex("bi_id"));
                    item.bookmarkDate = c.getInt(c.getColumnIndex("bi_created_date"));

                    item.isEdited = c.isNull(c.getColumnIndex("ii_edited")) ? false : (c.getInt(c.getColumnIndex("ii_edited")) == 1);
                    item.isAdded = c.isNull(c.getColumnIndex("ii_added")) ? false : (c.getInt(c.getColumnIndex("ii_added")) == 1);
                    item.hasNote = c.isNull(c.getColumnIndex("ii_note")) ? false: (c.getInt(c.getColumnIndex("ii_note")) == 1);
                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!c.isNull(c.getColumnIndex("c_id"))) {
                            item.categoryItem = new CategoryItem();
                            item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                            item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                            item.categoryItem.hasIcon = c.isNull(c.getColumnIndex("c_icon")) ? false : (c.getInt(c.getColumnIndex("c_icon")) == 1);
                        }
                    }

                    items.add(item);
                } while (c.moveToNext());
            }

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return items;
    }


    /**
     * If ids is empty, no bookmark filter is added and items from every bookmark are returned.
     */
    public List<Integer> getBookmarkItemsId(List<Integer> ids, int limit,int isRandom) {
        List<Integer> items = new ArrayList<Integer>();


        String onlyBookmarksOptions="";
        if(ids.size()>0) {

            String stringOfBookmarkIds = "";
            StringBuilder builder = new StringBuilder();
            // Builds a comma list. For example, ids [3, 7] gives " AND bi_b_id IN (3,7)".
            for (Integer id : ids)
                builder.append(builder.length() == 0 ? "" : ",").append(id);
            stringOfBookmarkIds = builder.toString();
            onlyBookmarksOptions=" AND bi_b_id IN (" + stringOfBookmarkIds + ")";
        }

        // GROUP BY bi_i_id returns an item that sits in several bookmarks only once. Only isRandom
        // == 1 shuffles the rows, and a limit of 0 or less means no LIMIT.
        String sql=" SELECT * FROM bookmark_items LEFT JOIN items_info ON bi_i_id = ii_i_id WHERE ii_i_id IS NOT NULL " +
                onlyBookmarksOptions+" GROUP BY bi_i_id"+(isRandom==1 ? " ORDER BY RANDOM()":" ")+(limit>0 ? " LIMIT  "+limit:"");

        Log.v(TAG, sql);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        try{
            c  = db.rawQuery(sql, null);
        }
        catch(SQLiteException sqle){
            sqle.printStackTrace();
            Crashlytics.logException(sqle);
            String firstMsg=sqle.getMessage().substring(0, 14);
            if(firstMsg.equals("no such table:")){
                databaseErrorOccured(true);
                Log.v("sqlerror", "sqlerror true: "+firstMsg+" | "+sqle.getMessage());
            }else{databaseErrorOccured(false);
                Log.v("sqlerror", "sqlerror false: "+firstMsg+" | "+sqle.getMessage());
            }
            return items;

        }

        try {
            if (c.moveToFirst()) {
                do {
                    items.add(c.getInt(c.getColumnIndex("ii_i_id")));
                } while (c.moveToNext());
            }

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return items;
    }


    public List<Bookmark> getBookmarksWithCountOut(boolean out,int  dictItem_id) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        // Lists bookmarks that do not already hold the given item, each with its item count. COUNT
        // counts bi_id, so a bookmark with no items gets 0 from the NULL left-join row.
        String sql=" SELECT *, count(bookmark_items.bi_id) as COUNT  FROM bookmarks LEFT JOIN bookmark_items ON bookmarks.b_id = bookmark_items.bi_b_id" +
                " WHERE bookmark_items.bi_b_id is NULL  OR bookmark_items.bi_b_id not in (SELECT bookmark_items.bi_b_id FROM bookmark_items WHERE bookmark_items.bi_i_id =?) "+
                " GROUP BY b_id ORDER BY b_created_date DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        // This rawQuery has no SQLiteException handler, so such errors reach the caller here.
        Cursor c = db.rawQuery(sql, new String[]{  ""+dictItem_id});


        try {
            if (c.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = c.getInt(c.getColumnIndex("b_id"));
                    bookmark.title = c.getString(c.getColumnIndex("b_title"));
                    bookmark.color = c.getInt(c.getColumnIndex("b_color"));
                    bookmark.createDate = c.getInt(c.getColumnIndex("b_created_date"));
                    bookmark.itemsCount = c.getInt(c.getColumnIndex("COUNT"));
                    bookmarks.add(bookmark);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return bookmarks;
    }

    /**
     * Returns one page of at most 100 notes, newest update first. For example, offset 200 gives
     * rows 201 to 300.
     */
    public List<NoteItem> getNotes(int offset) {
        List<NoteItem> itemList = new ArrayList<NoteItem>();
        boolean ispastact = Configuration.isTwoLanguageSupport(context);
        String sql = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id" +
                (Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ") +
                " WHERE ii_i_id" +
                " IS NOT NULL " +
                " ORDER BY n_updated_date DESC " +
                " LIMIT " + offset + ", 100";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try{
            c =  db.rawQuery(sql, null);
        }
        catch(SQLiteException sqle){
            sqle.printStackTrace();
            Crashlytics.logException(sqle);
            String firstMsg=sqle.getMessage().substring(0, 14);
            if(firstMsg.equals("no such table:")){
                databaseErrorOccured(true);
            }else{databaseErrorOccured(false);
            }
            Log.v("sqlerror", "sqlerror : "+firstMsg+" | "+sqle.getMessage());
            return itemList;

        }


        try {
            if (c.moveToFirst()) {
                do {
                    NoteItem note = new NoteItem();

                    note.dictItem = new DictItem();
                    note.setId(c.getInt(c.getColumnIndex("n_id")));
                    note.setItemId(c.getInt(c.getColumnIndex("n_i_id")));
                    note.setNote(c.getString(c.getColumnIndex("n_note")));
                    note.setPosition(c.getInt(c.getColumnIndex("n_position")));
                    note.setCreatedDate(c.getInt(c.getColumnIndex("n_created_date")));
                    note.setUpdateDate(c.getInt(c.getColumnIndex("n_updated_date")));

                    ((DictItem)note.dictItem).id=c.getInt(c.getColumnIndex("ii_i_id"));
                    note.dictItem.title=c.getString(c.getColumnIndex("ii_i_title"));
                    note.dictItem.type=DictItem.TYPE_FROMDB;
                    note.dictItem.lang=ispastact ? c.getInt(c.getColumnIndex("ii_lang")) : 0;

                    note.dictItem.isEdited=c.isNull(c.getColumnIndex("ii_edited")) ? false : (c.getInt(c.getColumnIndex("ii_edited")) == 1);
                    note.dictItem.isAdded = c.isNull(c.getColumnIndex("ii_added")) ? false : (c.getInt(c.getColumnIndex("ii_added")) == 1);
                    // Every row comes from the note table, so hasNote is always true here rather
                    // than read from ii_note.
                    note.dictItem.hasNote=true;
                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!c.isNull(c.getColumnIndex("c_id"))) {
                            note.dictItem.categoryItem = new CategoryItem();
                            note.dictItem.categoryItem.id= c.getInt(c.getColumnIndex("c_id"));
                            note.dictItem.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                            note.dictItem.categoryItem.hasIcon = c.isNull(c.getColumnIndex("c_icon")) ? false : (c.getInt(c.getColumnIndex("c_icon")) == 1);
                        }
                    }
                    itemList.add(note);

                } while (c.moveToNext());
            }

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return itemList;
    }


    /**
     * order 3 sorts by title ASC, 2 by title DESC, 1 by update date ASC, and 0 by update date
     * DESC. Any other value keeps the default, update date DESC.
     */
    public List<NoteItem> getNotes(int offset,int order) {
        List<NoteItem> itemList = new ArrayList<NoteItem>();
        String categoryItemSQL=Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";

        String column="n_updated_date";
        String type=DESC;

        if(order==3){
            column="ii_i_title";
            type= ASC;
        }
        else if(order==2){
            column="ii_i_title";
            type=DESC;
        }
        else if(order==1){
            column="n_updated_date";
            type= ASC;
        }
        else if(order==0){
            column="n_updated_date";
            type=DESC;
        }

        // The chosen sort is saved before the query runs, so it is stored even if the query then
        // fails.
        Configuration.setLastNoteSortColumn(context,column);
        Configuration.setLastNoteSortType(context,type);

        String sql = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id " +
                categoryItemSQL+
                " WHERE ii_i_id" +
                " IS NOT NULL " +
                " ORDER BY " + column + " " + type + " "+
                " LIMIT " + offset + ", 100";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try{
            c =  db.rawQuery(sql, null);
        }
        catch(SQLiteException sqle){
            sqle.printStackTrace();
            Crashlytics.logException(sqle);
            String firstMsg=sqle.getMessage().substring(0, 14);
            if(firstMsg.equals("no such table:")){
                databaseErrorOccured(true);
            }else{databaseErrorOccured(false);
            }
            Log.v("sqlerror", "sqlerror : "+firstMsg+" | "+sqle.getMessage());
            return itemList;

        }



        try {
            if (c.moveToFirst()) {
                do {
                    NoteItem note = new NoteItem();

                    note.dictItem = new DictItem();
                    note.setId(c.getInt(c.getColumnIndex("n_id")));
                    note.setItemId(c.getInt(c.getColumnIndex("n_i_id")));
                    note.setNote(c.getString(c.getColumnIndex("n_note")));
                    note.setPosition(c.getInt(c.getColumnIndex("n_position")));
                    note.setCreatedDate(c.getInt(c.getColumnIndex("n_created_date")));
                    note.setUpdateDate(c.getInt(c.getColumnIndex("n_updated_date")));

                    ((DictItem)note.dictItem).id=c.getInt(c.getColumnIndex("ii_i_id"));
                    note.dictItem.title=c.getString(c.getColumnIndex("ii_i_title"));
                    note.dictItem.type=DictItem.TYPE_FROMDB;
                    note.dictItem.lang = Configuration.isTwoLanguageSupport(context) ? c.getInt(c.getColumnIndex("ii_lang")) : 0;

                    note.dictItem.isEdited=c.isNull(c.getColumnIndex("ii_edited")) ? false : (c.getInt(c.getColumnIndex("ii_edited")) == 1);
                    note.dictItem.isAdded = c.isNull(c.getColumnIndex("ii_added")) ? false : (c.getInt(c.getColumnIndex("ii_added")) == 1);
                    note.dictItem.hasNote=true;
                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!c.isNull(c.getColumnIndex("c_id"))) {
                            note.dictItem.categoryItem = new CategoryItem();
                            note.dictItem.categoryItem.id= c.getInt(c.getColumnIndex("c_id"));
                            note.dictItem.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                            note.dictItem.categoryItem.hasIcon = c.isNull(c.getColumnIndex("c_icon")) ? false : (c.getInt(c.getColumnIndex("c_icon")) == 1);
                        }
                    }
                    itemList.add(note);
                } while (c.moveToNext());
            }

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return itemList;
    }




}
