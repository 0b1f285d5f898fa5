package com.bravolor.mainmodel.helper;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import java.util.ArrayList;
import java.util.List;

/**
 * Every list query here returns an empty list on SQLiteException, after logging it and calling
 * databaseErrorOccured with true only when the message starts with "no such table:".
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    /**
     * Returns null when no bookmark row has this id. The id is passed as a bound argument, not
     * concatenated into the SQL.
     */
    public Bookmark getBookmark(int id) {
        Bookmark bookmark = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        try {
            String sQuery = "SELECT * FROM bookmarks WHERE b_id=?";
            c = db.rawQuery(sQuery, new String[]{id + ""});

            if (c.getCount() > 0) {
                c.moveToFirst();
                bookmark = new Bookmark();
                bookmark.id = c.getInt(c.getColumnIndex("b_id"));
                bookmark.title = c.getString(c.getColumnIndex("b_title"));
                bookmark.color = c.getInt(c.getColumnIndex("b_color"));
                bookmark.createDate = c.getInt(c.getColumnIndex("b_created_date"));
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return bookmark;
    }

    public static String ASC = "ASC";
    public static String DESC = "DESC";

    /**
     * Favorites page sorted by the stored favorite sort type: 3 title ascending, 2 title
     * descending, 1 date ascending, 0 or any other value date descending.
     */
    public List<DictItem> getFavorities(int start, int limit) {
        List<DictItem> items = new ArrayList<>();
        boolean isTwoLang = Configuration.isTwoLanguageSupport(context);

        String lastSelectString = "";
        if (Configuration.isCategoryModeEnabled(context)) {
            lastSelectString += " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
            lastSelectString += " LEFT JOIN category ON ii_col_int_2 = c_id";
        } else {
            lastSelectString += " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
        }
        // With a LEFT JOIN, a favorite whose item is gone from items_info gets a null ii_i_id.
        // This filter drops such orphans.
        lastSelectString += " WHERE ii_i_id IS NOT NULL ";

        int favSort = Configuration.getFavoriteSortType(context);
        if (favSort == 3) {
            lastSelectString += " ORDER BY ii_i_title ASC ";
        } else if (favSort == 2) {
            lastSelectString += " ORDER BY ii_i_title DESC ";
        } else if (favSort == 1) {
            lastSelectString += " ORDER BY f_created_date ASC ";
        } else if (favSort == 0) {
            lastSelectString += " ORDER BY f_created_date DESC ";
        } else {
            lastSelectString += " ORDER BY f_created_date DESC ";
        }

        // Uses SQLite's "LIMIT offset, count" form. A limit of zero or less means a page of 100,
        // so start=200, limit=0 gives "LIMIT 200, 100".
        lastSelectString += " LIMIT " + start + ", " + (limit <= 0 ? 100 : limit);
        Log.v("sql", "sql : " + lastSelectString);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        try {
            c = db.rawQuery(lastSelectString, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // "no such table:" is exactly 14 characters, so this prefix decides between the two
            // databaseErrorOccured calls.
            String sqlError = e.getMessage().substring(0, 14);
            if (sqlError.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            Log.v("sqlerror", "sqlerror : " + sqlError + " | " + e.getMessage());
            return items;
        }
        try {
            // An empty result makes moveToFirst false, so the list stays empty.
            if (c.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    item.title = c.getString(c.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;
                    // Without two-language support, every item is treated as language 0 and
                    // ii_lang is not read.
                    item.lang = isTwoLang ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    item.favorite = 1;
                    // dates stored in milliseconds are converted to seconds
                    item.favoriteDate = c.getLong(c.getColumnIndex("f_created_date")) > 2147483647 ? (int) (c.getLong(c.getColumnIndex("f_created_date")) / 1000) : c.getInt(c.getColumnIndex("f_created_date"));
                    item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = (!c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1);

                    // Category columns exist only when the query above joined the category table,
                    // which depends on the same setting.
                    if (Configuration.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("ii_col_int_2"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                        item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = (!c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1);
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
     * The isRandom flag must be exactly 1 to shuffle. Otherwise no ORDER BY is added and row order
     * is whatever SQLite returns. A limit of zero or less returns all rows.
     */
    public List<Integer> getFavoriteItemsId(int limit, int isRandom) {
        List<Integer> ids = new ArrayList<>();
        String sqlQuery = " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id WHERE ii_i_id IS NOT NULL ";
        if (isRandom == 1)
            sqlQuery += " ORDER BY RANDOM()";
        else
            sqlQuery += " ";
        sqlQuery += limit > 0 ? " LIMIT " + limit : "";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sqlQuery, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            String sqlError = e.getMessage().substring(0, 14);
            if (sqlError.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            Log.v("sqlerror", "sqlerror : " + sqlError + " | " + e.getMessage());
            return ids;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    ids.add(c.getInt(c.getColumnIndex("ii_i_id")));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Random item ids, optionally limited to the given category ids and to one language.
     */
    public List<Integer> getItemsRandom(int limit, int lang, List<Integer> selectedCategoriesList) {
        List<Integer> ids = new ArrayList<>();
        String sqlQuery = " SELECT * FROM items_info";
        StringBuilder sb = new StringBuilder();
        if (selectedCategoriesList != null && selectedCategoriesList.size() > 0) {
            StringBuilder inIDS = new StringBuilder();
            for (Integer item : selectedCategoriesList) {
                // The ids are joined with commas, so [3, 7] becomes "ii_col_int_2 IN (3,7)". A
                // null or empty list adds no category filter.
                inIDS.append(inIDS.length() == 0 ? "" : ",").append(item);
            }
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append("ii_col_int_2 IN (" + inIDS.toString() + ")");
        }

        // Only lang 0 or 1 filters. Any other value takes items of both languages.
        if (lang == 0) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(" ii_lang = 0 ");
        } else if (lang == 1) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append("  ii_lang = 1 ");
        }

        // WHERE is added only when at least one condition was built, so with no filters every item
        // is eligible.
        if (sb.length() > 0) {
            sqlQuery = " SELECT * FROM items_info WHERE " + sb.toString();
        }
        sqlQuery += " ORDER BY RANDOM() ";
        sqlQuery += limit > 0 ? "LIMIT " + limit : "";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sqlQuery, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            String sqlError = e.getMessage().substring(0, 14);
            if (sqlError.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            Log.v("sqlerror", "sqlerror : " + sqlError + " | " + e.getMessage());
            return ids;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    ids.add(c.getInt(c.getColumnIndex("ii_i_id")));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Counts every favorite row, including orphans that the list queries leave out, so it can
     * exceed what getFavorities returns.
     */
    public int getFavoritesCount() {
        int cnt = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT count(*) FROM favorite", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                cnt = c.getInt(0);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return cnt;
    }

    /**
     * Because of GROUP BY hi_i_id, the row count is the number of distinct items viewed, not the
     * number of views. A lastdate of zero or less counts all history.
     */
    public int getHistoryCountByDate(int lastdate) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            String sql = "SELECT * FROM history LEFT JOIN items_info ON hi_i_id = ii_i_id WHERE ii_i_id IS NOT NULL ";
            sql += lastdate > 0 ? " AND hi_created_date > " + lastdate : "";
            sql += " GROUP BY " + "hi_i_id";
            Log.v("sql", sql);
            c = db.rawQuery(sql, null);
            return c.getCount();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Like the other overload, but sorting by f_id instead of f_created_date for modes 0 and 1. It
     * stores the chosen column and direction in Configuration before the query runs, so they are
     * saved even if the query fails.
     */
    public List<DictItem> getFavorities(int from, int limit, int mode) {
        List<DictItem> items = new ArrayList<>();
        boolean isTwoLang = Configuration.isTwoLanguageSupport(context);

        String lastSelectString = "";
        if (Configuration.isCategoryModeEnabled(context)) {
            lastSelectString += " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
            lastSelectString += " LEFT JOIN category ON ii_col_int_2 = c_id";
        } else {
            lastSelectString += " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id";
        }
        lastSelectString += " WHERE ii_i_id IS NOT NULL ";

        String orderColumn;
        String orderType;
        if (mode == 3) {
            orderColumn = "ii_i_title";
            orderType = ASC;
        } else if (mode == 2) {
            orderColumn = "ii_i_title";
            orderType = DESC;
        } else if (mode == 1) {
            orderColumn = "f_id";
            orderType = ASC;
        } else if (mode == 0) {
            orderColumn = "f_id";
            orderType = DESC;
        } else {
            orderColumn = "f_id";
            orderType = DESC;
        }
        Configuration.setLastFavoriteSortColumn(context, orderColumn);
        Configuration.setLastFavoriteSortType(context, orderType);
        lastSelectString += " ORDER BY " + orderColumn + " " + orderType;

        lastSelectString += " LIMIT " + from + ", " + (limit <= 0 ? 100 : limit);
        Log.v("sql", "sql : " + lastSelectString);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(lastSelectString, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            String sqlError = e.getMessage().substring(0, 14);
            if (sqlError.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            Log.v("sqlerror", "sqlerror : " + sqlError + " | " + e.getMessage());
            return items;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    item.title = c.getString(c.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_FROMDB;
                    item.lang = isTwoLang ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    item.favorite = 1;
                    // Dates stored in milliseconds are converted to seconds. For example,
                    // 1500000000000 exceeds 2147483647 and becomes 1500000000. Values up to
                    // 2147483647 are read as seconds unchanged.
                    item.favoriteDate = c.getLong(c.getColumnIndex("f_created_date")) > 2147483647 ? (int) (c.getLong(c.getColumnIndex("f_created_date")) / 1000) : c.getInt(c.getColumnIndex("f_created_date"));
                    item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = (!c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1);


                    if (Configuration.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("ii_col_int_2"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                        item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = (!c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1);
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
     * One row per viewed item with its view count. Mode 1 sorts by hi_id ascending, 3 by views
     * ascending, 2 by views descending, and 0 or any other value by hi_id descending. Pages are
     * always 100 rows starting at from.
     */
    public List<DictItem> getHistoryV2(int mode, int from) {
        List<DictItem> items = new ArrayList<>();
        String lastSelectString = "";

        String tableitemwhere = " ";
        if (Configuration.isCategoryModeEnabled(context)) {
            tableitemwhere = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }

        String orderColumn;
        String orderType;
        if (mode == 1) {
            orderColumn = "hi_id";
            orderType = ASC;
        } else if (mode == 3) {
            orderColumn = "viewcount";
            orderType = ASC;
        } else if (mode == 2) {
            orderColumn = "viewcount";
            orderType = DESC;
        } else if (mode == 0) {
            orderColumn = "hi_id";
            orderType = DESC;
        } else {
            orderColumn = "hi_id";
            orderType = DESC;
        }
        String pritColumn = "hi_id";
        // The tie-breaker on hi_id follows the primary direction, so items with equal view counts
        // keep a stable order between pages.
        String pritType = orderType;
        // Only the ORDER BY clause is built here. It is placed after GROUP BY when the full query
        // is assembled below.
        lastSelectString += " ORDER BY " + orderColumn + " " + orderType + ", " + pritColumn + " " + pritType;
        Configuration.setLastHistorySortColumn(context, orderColumn);
        Configuration.setLastHistorySortType(context, orderType);

        // Items missing from items_info have a null title after the LEFT JOIN and are dropped
        // here.
        lastSelectString = " SELECT *, count(*) viewcount FROM history LEFT JOIN items_info ON hi_i_id=ii_i_id" + tableitemwhere + " WHERE ii_i_title IS NOT NULL " + " GROUP BY " + "hi_i_id" + " " + lastSelectString + " LIMIT " + from + " , 100";
        Log.v("sql", lastSelectString);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(lastSelectString, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            String sqlError = e.getMessage().substring(0, 14);
            if (sqlError.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return items;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    HistoryItem item = new HistoryItem();
                    // hi_id and hi_created_date are bare columns in a grouped query, so SQLite
                    // takes them from one row of each item's group, without guaranteeing which.
                    item.createdDate = (c.getLong(c.getColumnIndex("hi_created_date")) > 2147483647 ? (int) (c.getLong(c.getColumnIndex("hi_created_date")) / 1000) : c.getInt(c.getColumnIndex("hi_created_date")));
                    item.historyId = c.getInt(c.getColumnIndex("hi_id"));
                    item.viewCount = c.getInt(c.getColumnIndex("viewcount"));
                    item.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    item.title = c.getString(c.getColumnIndex("ii_i_title"));
                    item.lang = Configuration.isTwoLanguageSupport(context) ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    // A null ii_fav counts as not favorite.
                    item.favorite = c.isNull(c.getColumnIndex("ii_fav")) ? 0 : c.getInt(c.getColumnIndex("ii_fav"));
                    item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = (!c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1);


                    // Unlike the favorite queries, this checks c_id, so a category id with no
                    // matching category row leaves categoryItem null.
                    if (Configuration.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))) {
                        item.categoryItem = new CategoryItem();
                        item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                        item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = (!c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1);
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
     * Distinct item ids from history, optionally only views after lastdate, shuffled only when
     * isRandom is 1. A limit of zero or less returns all of them.
     */
    public List<Integer> getHistoryItemsId(int limit, int lastdate, int isRandom) {
        List<Integer> ids = new ArrayList<>();
        String sqlQuery = "SELECT * FROM history LEFT JOIN items_info ON hi_i_id = ii_i_id WHERE ii_i_id IS NOT NULL ";
        sqlQuery += lastdate > 0 ? " AND hi_created_date > " + lastdate : "";
        sqlQuery += " GROUP BY " + "hi_i_id";
        sqlQuery += " ";
        if (isRandom == 1)
            sqlQuery += " ORDER BY RANDOM()";
        else
            sqlQuery += " ";
        sqlQuery += limit > 0 ? " LIMIT " + limit : "";
        Log.v("sql", sqlQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sqlQuery, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            String sqlError = e.getMessage().substring(0, 14);
            if (sqlError.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }
            return ids;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    ids.add(c.getInt(c.getColumnIndex("ii_i_id")));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return ids;
    }

}
