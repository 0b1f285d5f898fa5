package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    //Database name
    private static String DB_NAME = "dictionary66";

    private Context context;

    /**
     * Sort types are kept as plain SQL keywords and compared with equals, so only these exact
     * strings give the ASC branches.
     */
    public static String DESC = "DESC", ASC = "ASC";

    /*
     * Builds a query for the previous, next or a random item among the selected sources
     * and returns its id, or -1 when none is found.
     */
    public int generateId(List<WordGenerator.SourceItem> sources,
                          WordGeneratorManager.ACTION_TYPE actionType, int current_id) {
        WordGenerator.SourceItem sourceAll = null,
                sourceFavorite = null,
                sourceNote = null;

        WordGenerator.CustomSourceItem sourceBookmark = null, sourceCategory = null;
        WordGenerator.HistorySourceItem sourceHistory = null;

        int lastDescriptionSource = Configuration.getLastDescriptionSource(context);

        String sortType = ASC;
        String sortColumn = "ii_i_id";
        List<String> joins = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        List<String> whereClause = new ArrayList<>();


        List<String> selectColumns = new ArrayList<>();

        ArrayList<String> extras = new ArrayList<>();
        List<String> fields = new ArrayList<>();

        String tempColumn;
        // Each source is found with indexOf on a new SourceItem of that type, so matching depends
        // on SourceItem.equals.
        Integer index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
        if (index1 > -1) {
            sourceAll = sources.get(index1);
            // Choosing ALL skips every other source. The query then only steps by id, with no join
            // and no condition.
            whereClause.add("( ii_i_id" + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + current_id + " )");
        } else {
            Integer index3 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
            if (index3 > -1) sourceFavorite = sources.get(index3);
            if (sourceFavorite != null) {
                joins.add(" LEFT JOIN favorite ON f_i_id = ii_i_id ");

                conditions.add(" ii_fav = 1 ");
                if (lastDescriptionSource == 3) {

                    String operator = ">";
                    tempColumn = Configuration.getLastFavoriteSortColumn(context);
                    // sortColumn and sortType are overwritten by each matching source that runs
                    // later. The last one that sets them decides the order, while all position
                    // filters in whereClause are ANDed together.
                    sortColumn = tempColumn;
                    sortType = Configuration.getLastFavoriteSortType(context);

                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        // The comparison follows the list's direction. Moving back in an ascending
                        // list needs a smaller value and moving back in a descending list needs a
                        // larger one. Next and random use the reverse.
                        if (sortType.equals(ASC)) {
                            operator = "<";
                        } else {
                            operator = ">";
                        }
                    } else {
                        if (sortType.equals(ASC)) {
                            operator = ">";
                        } else {
                            operator = "<";
                        }
                    }

                    if (sortColumn.equals("f_created_date")) {
                        whereClause.add("( f_created_date" + operator + " (SELECT f_created_date FROM favorite WHERE f_i_id = " + current_id + ") )");
                    } else if (sortColumn.equals("ii_i_title")) {
                        whereClause.add("( ii_i_title" + operator + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + current_id + ") )");
                    }

                }
            }

            index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
            if (index1 > -1) sourceNote = sources.get(index1);
            if (sourceNote != null) {

                joins.add(" LEFT JOIN note ON n_i_id = ii_i_id ");
                conditions.add(" ii_note = 1 ");
                if (lastDescriptionSource == 8) {
                    String operator = ">";
                    tempColumn = Configuration.getLastNoteSortColumn(context);
                    sortColumn = tempColumn;
                    sortType = Configuration.getLastNoteSortType(context);
                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) {
                            operator = "<";
                        } else {
                            operator = ">";
                        }
                    } else {
                        if (sortType.equals(ASC)) {
                            operator = ">";
                        } else {
                            operator = "<";
                        }
                    }

                    if (sortColumn.equals("n_updated_date")) {
                        whereClause.add("( n_updated_date" + operator + " (SELECT n_updated_date FROM note WHERE n_i_id = " + current_id + ") )");
                    } else if (sortColumn.equals("ii_i_title")) {
                        whereClause.add("( ii_i_title" + operator + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + current_id + ") )");

                    }
                }


            }


            index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK));

            if (index1 > -1) sourceBookmark = (WordGenerator.CustomSourceItem) sources.get(index1);
            if (sourceBookmark != null) {

                joins.add(" lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ");
                if (sourceBookmark.set != null) {
                    // A -1 in the set means any bookmark. Otherwise each listed bookmark id adds
                    // its own OR condition.
                    if (sourceBookmark.set.indexOf(-1) > -1)
                        conditions.add(" bi_b_id IS NOT NULL ");
                    else {

                        for (int i : sourceBookmark.set) {

                            conditions.add(" bi_b_id = " + i + " ");
                        }
                    }
                } else {
                    conditions.add(" bi_b_id IS NOT NULL ");
                }

                if (lastDescriptionSource == 5) {
                    String operator = ">";
                    tempColumn = Configuration.getLastBookmarkSortColumn(context);
                    sortColumn = tempColumn;
                    sortType = Configuration.getLastBookmarkSortType(context);
                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) {
                            operator = "<";
                        } else {
                            operator = ">";
                        }
                    } else {
                        if (sortType.equals(ASC)) {
                            operator = ">";
                        } else {
                            operator = "<";
                        }
                    }

                    int lastSelectedBookmark = Configuration.getLastBookmarkSource(context);
                    if (sortColumn.equals("bi_id")) {
                        // The position is read from the row of the last selected bookmark, because
                        // an item can be in several bookmarks with different bi_id values.
                        whereClause.add("( bi_id" + operator + " (SELECT bi_id FROM bookmark_items WHERE bi_i_id = " + current_id + " AND bi_b_id = " + lastSelectedBookmark + ") )");
                    } else if (sortColumn.equals("ii_i_title")) {
                        whereClause.add("( ii_i_title" + operator + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + current_id + ") )");

                    }
                }

            }

            index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY));
            if (index1 > -1) sourceHistory = (WordGenerator.HistorySourceItem) sources.get(index1);
            if (sourceHistory != null) {
                String option = " hi_id IS NOT NULL ";
                if (sourceHistory.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
                    // The cutoff is in epoch seconds. For a day it is 86,400 seconds back; for a
                    // week, 604,800; for a month, taken as 30 days, 2,592,000.
                    option = " hi_created_date >  " + (int) (((System.currentTimeMillis() - (24L * 60 * 60 * 1000)) / 1000)) + " ";

                } else if (sourceHistory.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
                    option = " hi_created_date >  " + (int) (((System.currentTimeMillis() - (24L * 7 * 60 * 60 * 1000)) / 1000)) + " ";

                } else if (sourceHistory.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
                    option = " hi_created_date >  " + (int) (((System.currentTimeMillis() - (24L * 30 * 60 * 60 * 1000)) / 1000)) + " ";

                }
                if (lastDescriptionSource == 2) {
                    String operator = ">";
                    tempColumn = Configuration.getLastHistorySortColumn(context);
                    sortColumn = tempColumn;
                    sortType = Configuration.getLastHistorySortType(context);
                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (sortType.equals(ASC)) {
                            operator = "<";
                        } else {
                            operator = ">";
                        }
                    } else {
                        if (sortType.equals(ASC)) {
                            operator = ">";
                        } else {
                            operator = "<";
                        }
                    }

                    if (sortColumn.equals("viewcount")) {
                        // Items are ordered by view count. When an item has the same count as the
                        // current item, the tie is broken by comparing it with the current item's
                        // latest history date.
                        whereClause.add(" (" + "viewcount" + operator + " (SELECT count(*) FROM " +
                                        "history" + " hh " + " WHERE hh." +
                                        "hi_i_id" + " = " + current_id + " ) " +
                                        "OR ( viewcount = (SELECT count(*) FROM " + "history" +
                                        " hh " + " WHERE hh." + "hi_i_id" +
                                        " = " + current_id + " )  AND " + "hi_created_date"
                                        + operator + " (SELECT " + "hi_created_date" +
                                        " FROM " + "history" +
                                        " hh where hh." + "hi_i_id" + " = " + current_id +
                                        " ORDER BY hh." + "hi_created_date" + " DESC LIMIT 1))" +
                                        " ) ");

                        // This is the secondary ordering for equal view counts. It follows the
                        // same direction rule as the primary sort column, so the tie-break matches
                        // the comparison above.
                        fields.add(" hi_created_date " + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");

                    } else if (sortColumn.equals("hi_created_date")) {
                        whereClause.add(" hi_created_date" + operator + " (SELECT hi_created_date FROM history hh WHERE hh.hi_i_id = " + current_id + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    }

                }
                conditions.add(option);

                // The current item is excluded and history is grouped per item, so viewcount is
                // one row per other item. The current item's own count comes from the separate
                // subqueries above.
                joins.add(" LEFT JOIN (SELECT hi_id,hi_i_id, hi_created_date, count(*) viewcount FROM history WHERE hi_i_id != " + current_id + " GROUP BY hi_i_id ORDER BY hi_created_date) ON hi_i_id = ii_i_id ");
            }

            index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));

            if (index1 > -1) sourceCategory = (WordGenerator.CustomSourceItem) sources.get(index1);

            if (sourceCategory != null) {
                Log.v("Generator", "source: Category");

                if (sourceCategory.set != null) {
                    for (int i : sourceCategory.set) {

                        // Negative category values add no condition. If the set contains nothing
                        // but those, the category source only sets the ordering.
                        if (i > -1)
                            conditions.add(" ii_col_int_2 = " + i + " ");
                    }
                }

                if (lastDescriptionSource == 1) {

                    sortColumn = "ii_i_id";
                    sortType = ASC;

                    whereClause.add("( ii_i_id" + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + current_id + " )");
                }

            }
        }
        // If no source adds a position filter, the default column ii_i_id with ASC is used, so the
        // query simply steps by id.
        if (whereClause.size() == 0)
            whereClause.add("( ii_i_id" + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + current_id + " )");


        // The sort column always leads the ORDER BY, and for TYPE_PREVIOUS its direction is
        // flipped so that LIMIT 1 returns the nearest row before the current one. For example,
        // with ASC and previous, the result is ORDER BY col DESC together with col < current,
        // which picks the largest value below the current item.
        fields.add(0, " " + sortColumn + " " + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");
        String query = "SELECT ii_i_id, ii_i_title" +
                (selectColumns.isEmpty() ? "" : ", " + TextUtils.join(",", selectColumns))
                + " FROM " + "items_info";


        query += TextUtils.join(" ", joins);

        if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM) {

            // A random pick ignores whereClause and fields. When no source adds a condition, no
            // WHERE is written, so any item, including current_id, can come back.
            query += (conditions.isEmpty() ? "" : " WHERE (" + TextUtils.join(" OR ", conditions) + ") AND ii_i_id != " + current_id + " ");
            query += TextUtils.join(" ", extras);
            query += " ORDER BY random() LIMIT 1";

        } else {
            String query1 = "", query2;
            String where = "";
            if (!conditions.isEmpty()) {
                where = "(" + TextUtils.join(" OR ", conditions) + ") AND ";
            }

            query1 = query;
            query1 += " WHERE " + where + "ii_i_id != " + current_id +
                    (whereClause.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", whereClause) + " ") +
                    TextUtils.join(" ", extras) +
                    " ORDER BY " + TextUtils.join(", ", fields) + " LIMIT 1";

            // Without the position condition, so the search wraps around to the first item
            query2 = query;
            query2 += " WHERE " + where + "ii_i_id != " + current_id +
                    TextUtils.join(" ", extras) +
                    " ORDER BY " + TextUtils.join(", ", fields) + " LIMIT 1";


            if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_NEXT) {
                // query1 comes first, so its row wins whenever one exists. query2 is used only
                // when nothing lies past the current position. Both branches build the same query.
                query = "SELECT * FROM (" + query1 + ") UNION ALL SELECT * FROM (" + query2 + ") LIMIT 1";
            } else {
                query = "SELECT * FROM (" + query1 + ") UNION ALL SELECT * FROM (" + query2 + ") LIMIT 1";
            }


        }

        Log.v("Generator", "action type: " + actionType);
        Log.v("Generator", "query: " + query);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            Crashlytics.logException(e);
        }

        // rawQuery threw, and the exception has already been logged.
        if (mCursor == null) return -1;
        try {

            if (mCursor.moveToFirst()) {

                return mCursor.getInt(mCursor.getColumnIndex("ii_i_id"));
            }

        } catch (Exception e) {
            Crashlytics.logException(e);

        } finally {
            if ((mCursor != null) && !mCursor.isClosed()) mCursor.close();

        }
        return -1;

    }


    public List<Bookmark> getBookmarks(int iId) {
        List<Bookmark> bookmarks = new ArrayList<>();

        // Lists the bookmarks that hold item iId, in the order the item was added to them
        // (ascending bi_id).
        String query = "SELECT b_id,b_color"
                + " FROM bookmark_items"
                + " LEFT JOIN bookmarks ON b_id=bi_b_id"
                + " WHERE bi_i_id =" + iId
                + " ORDER BY bi_id ASC";


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.rawQuery(query, null);
        try {
            if (mCursor.moveToFirst()) {

                do {
                    Bookmark m = new Bookmark();
                    m.id = mCursor.getInt(mCursor.getColumnIndex("b_id"));
                    m.color = mCursor.getInt(mCursor.getColumnIndex("b_color"));


                    bookmarks.add(m);

                } while (mCursor.moveToNext());
            }
        } finally {
            if (mCursor != null && !mCursor.isClosed()) mCursor.close();

        }
        return bookmarks;
    }

    /**
     * Copies the database file to backup.db in the external storage root, replacing any earlier
     * copy. Nothing is copied if storage is not writable or the database file does not exist.
     */
    public void copyFile() {


        Log.v("db", "db time: " + System.currentTimeMillis());

        Log.v("db", "1");
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            Log.v("db", "2");
            if (sd.canWrite()) {
                Log.v("db", "3");
                // This resolves under the data directory to the app's databases folder for
                // DB_NAME.
                String currentDBPath = "/data/" + context.getPackageName() + "/databases/" + DB_NAME;
                String backupDBPath = "backup.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                Log.v("db", "4");
                Log.v("db", "4.1 " + backupDB.getAbsolutePath());
                Log.v("db", "4.2 " + backupDB.exists());
                if (currentDB.exists()) {
                    Log.v("db", "5");
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Log.v("db", "6");
                }
            }
        } catch (Exception e) {

            // Failures are only logged, and the caller gets no signal.
            Log.w("Settings Backup", e);
            Log.v("db", "7");
        }
    }

    public List<Bookmark> getBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();

        // Bookmarks are the left side of the join, so empty ones are still listed. count(bi_id)
        // skips NULLs, which gives them itemsCount 0, and date_for_order falls back to the
        // bookmark's own creation date.
        String query = "SELECT *, count(bi_id) "
                + "itemsCount, CASE WHEN bi_created_date"
                + " IS NULL THEN b_created_date"
                + " ELSE bi_created_date END AS date_for_order "
                + " FROM bookmarks"
                + " LEFT JOIN bookmark_items ON b_id"
                + "=bi_b_id"
                + " GROUP BY b_id"
                + " ORDER BY date_for_order DESC";


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.rawQuery(query, null);
        try {
            if (mCursor.moveToFirst()) {

                do {
                    Bookmark m = new Bookmark();
                    m.id = mCursor.getInt(mCursor.getColumnIndex("b_id"));
                    m.title = mCursor.getString(mCursor.getColumnIndex("b_title"));
                    m.color = mCursor.getInt(mCursor.getColumnIndex("b_color"));
                    m.itemsCount = mCursor.getInt(mCursor.getColumnIndex("itemsCount"));
                    m.createDate = mCursor.getInt(mCursor.getColumnIndex("b_created_date"));
                    m.updateDate = mCursor.getInt(mCursor.getColumnIndex("bi_created_date"));

                    bookmarks.add(m);

                } while (mCursor.moveToNext());
            }
        } finally {
            if ((mCursor != null) && !mCursor.isClosed()) mCursor.close();

        }
        return bookmarks;
    }

    /**
     * str is placed directly inside IN (...), so it must be a comma-separated list of bi_id
     * values.
     */
    public List<Bookmark> getBookmarkFromString(String str) {
        List<Bookmark> bookmarks = new ArrayList<>();

        String query = "SELECT b_id,b_color"
                + " FROM bookmark_items"
                + " LEFT JOIN bookmarks ON bookmarks.b_id=bookmark_items.bi_b_id"
                + " WHERE bi_id IN (" + str
                + ") ORDER BY bi_id ASC";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor mCursor = db.rawQuery(query, null);
        try {
            if (mCursor.moveToFirst()) {

                do {
                    Bookmark m = new Bookmark();
                    m.id = mCursor.getInt(mCursor.getColumnIndex("b_id"));
                    m.color = mCursor.getInt(mCursor.getColumnIndex("b_color"));

                    bookmarks.add(m);

                } while (mCursor.moveToNext());
            }
        } finally {
            if ((mCursor != null) && !mCursor.isClosed()) mCursor.close();

        }
        return bookmarks;
    }

}
