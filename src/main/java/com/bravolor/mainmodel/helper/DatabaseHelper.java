package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.MainActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the table and column names and builds item, letter and category lists for display with raw
 * SQL.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static String TAG = "sql";

    public static final String KEY_H_VIEW_COUNT = "viewcount";
    //Table search_items
    public static final String KEY_I_DOCID = "docid";
    public static final String KEY_I_ID = "search_i_id";

    //Table items
    public static final String KEY_ID_ID = "i_id";
    public static final String KEY_ID_BODY = "i_body";

    //Table Note
    public static final String KEY_N_ID = "n_id";
    public static final String KEY_N_I_ID = "n_i_id";
    public static final String KEY_N_NOTE = "n_note";
    public static final String KEY_N_POSITION = "n_position";
    public static final String KEY_N_CREATED_DATE = "n_created_date";
    public static final String KEY_N_UPDATED_DATE = "n_updated_date";

    //Table Favorite
    public static final String KEY_F_ID = "f_id";
    public static final String KEY_F_I_ID = "f_i_id";
    public static final String KEY_F_CREATED_DATE = "f_created_date";

    //Table Edit
    public static final String KEY_E_ID = "e_id";
    public static final String KEY_E_I_ID = "e_i_id";
    public static final String KEY_E_DESCRIPTION = "e_desc";
    public static final String KEY_E_UPDATED_DATE = "e_updated_date";

    // Table Bookmarks
    public static final String KEY_B_ID = "b_id";
    public static final String KEY_B_TITLE = "b_title";
    public static final String KEY_B_UPDATED_DATE = "b_updated_date";
    public static final String KEY_B_CREATED_DATE = "b_created_date";
    public static final String KEY_B_COLOR = "b_color";

    //Table bookmark_items
    public static final String KEY_BI_ID = "bi_id";
    public static final String KEY_BI_I_ID = "bi_i_id";
    public static final String KEY_BI_B_ID = "bi_b_id";
    public static final String KEY_BI_CREATED_DATE = "bi_created_date";

    public static final String KEY_I_TITLE = "i_title";

    //Table History
    public static final String KEY_H_I_ID = "hi_i_id";
    public static final String KEY_H_ID = "hi_id";
    public static final String KEY_H_CREATED_DATE = "hi_created_date";
    public static final String KEY_H_UPDATED_DATE = "hi_updated_date";

    //Table items_from_user
    public static final String KEY_IU_ID = "iu_id";
    public static final String KEY_IU_TITLE = "iu_title";
    public static final String KEY_IU_S_TITLE = "iu_s_title";
    public static final String KEY_IU_BODY = "iu_body";
    public static final String KEY_IU_I_ID = "iu_i_id";
    public static final String KEY_IU_LANG = "iu_lang";


    //Table items_from_user_temp
    public static final String KEY_IUT_ID = "iut_id";
    public static final String KEY_IUT_I_ID = "iut_i_id";
    public static final String KEY_IUT_TITLE = "iut_title";
    public static final String KEY_IUT_S_TITLE = "iut_s_title";
    public static final String KEY_IUT_BODY = "iut_body";
    public static final String KEY_IUT_NOTE = "iut_note";
    public static final String KEY_IUT_FAVORITE = "iut_fav";
    public static final String KEY_IUT_BOOKMARK = "iut_bookmark";
    public static final String KEY_IUT_BOOKMARK_COLOR = "iut_bookmark_color";
    public static final String KEY_IUT_IS_EDITED = "iut_is_edited";
    public static final String KEY_IUT_LANG = "iut_lang";

    //Table Category
    public static final String KEY_C_ID = "c_id";
    public static final String KEY_C_PARENT_ID = "c_p_id";
    public static final String KEY_C_TITLE = "c_title";
    public static final String KEY_C_INDEX_1 = "c_index_1";
    public static final String KEY_C_INDEX_2 = "c_index_2";
    public static final String KEY_C_ITEM_COUNT = "c_i_count";
    public static final String KEY_C_FOLDER_COUNT = "c_f_count";
    public static final String KEY_C_ICON = "c_icon";
    public static final String KEY_C_NEW = "c_is_new";
    public static final String KEY_C_UPDATED = "c_is_updated";
    public static final String KEY_C_COL_3 = "c_col_3";
    public static final String KEY_C_SEARCH_TITLE = "c_s_title";

    //Items info table
    public static final String KEY_II_ITEM_ID = "ii_i_id";
    public static final String KEY_II_TITLE = "ii_i_title";
    private static final String KEY_II_FAVORITE = "ii_fav";
    public static final String KEY_II_BOOKMARK = "ii_bm";
    public static final String KEY_II_BOOKMARK_COLOR = "ii_bm_color";
    public static final String KEY_II_NOTE = "ii_note";
    public static final String KEY_II_SEARCH_TITLE = "ii_col_text_1";
    public static final String KEY_II_COLUMN_2_TEXT = "ii_col_text_2";
    public static final String KEY_II_CATEGORY = "ii_col_int_2";
    public static final String KEY_II_COLUMN_3_INT = "ii_col_int_3";
    public static final String KEY_II_COLUMN_4_INT = "ii_col_int_4";
    public static final String KEY_II_IS_ADDED = "ii_added";
    public static final String KEY_II_IS_EDITED = "ii_edited";
    public static final String KEY_II_LANG = "ii_lang";


    public static final String TABLE_ITEM = "search_items";
    public static final String TABLE_ITEM_DATA = "items";
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_BOOKMARKS_ITEMS = "bookmark_items";
    public static final String TABLE_HISTORY_ITEMS = "history";
    public static final String TABLE_NOTE = "note";
    public static final String TABLE_EDIT = "edit";
    public static final String TABLE_FAVORITE = "favorite";
    public static final String TABLE_ITEMS_FROM_USER = "items_from_user";
    public static final String TABLE_ITEMS_FROM_USER_TEMP = "items_from_user_temp";
    public static final String TABLE_CATEGORY = "category";
    public static final String TABLE_ITEM_INFO = "items_info";

    public static String ASC = "ASC";
    public static String DESC = "DESC";


    public static int FAV_UPDATE = 1;
    public static int FAV_DELETE = 2;
    public static int FAV_FAULT = 3;


    public static DatabaseHelper mDatabaseHelper;

    private static String DB_NAME = "dictionary66";
    private static int VERSION = -1;

    public static int DATABASE_STATUS_OK = 0;
    public static int DATABASE_STATUS_DISK_IS_FULL = 1;
    public static int DATABASE_STATUS_MISSING = 2;

    private static String SOURCE_FILENAME = "database.db";

    static String idConvertorName = "ids_convettor";
    static String oldIdColumn = "oldid";
    static String newIdColumn = "newid";

    public OnDataBaseLoadListener listener;

    private SQLiteDatabase DB;

    private Context context;

    private int oldVersion;
    private int newVersion;
    private boolean runningUpgrade;
    public MainActivity.DatabaseErrorListener databaseErrorListener;

    private static String[] alphaArray;
    private static String[] alphaArrayBothLanguage;
    private static String[] alphaArraySecondLanguage;
    private static AsyncTask<Boolean, Long, Integer> task;

    static String databaseDir;

    public static boolean isTaskIsRunning = false;
    public static final int DATABASE_FILE_COPYING_RESULT_OK = 0;
    public static final int DATABASE_FILE_COPYING_RESULT_NO_SPACE = 1;
    public static final int DATABASE_FILE_COPYING_RESULT_CORRUPED = 2;
    public static final int DATABASE_FILE_COPYING_RESULT_ERROR = -1;

    public interface OnDataBaseLoadListener{

        void onProgressUpdate(long progress, long total);
        void onStart(long fileSize, int maxSize);
        void onCompleted();
        void onEnd();
        void onCanceled();
        void onErrorOccurred(int error);

        int getMaxSize();
        int getCurrentProgress();

        String getProgressValue_1();
        String getProgressValue_2();

        String getMessage();
        void setMessage(String msg);

    }

    public List<DictItem> getAlphaItems() {

        this.getReadableDatabase();
        List<DictItem> list = new ArrayList<>();

        boolean loadPrimaryLanguage = false;
        boolean loadSecondLanguage = false;
        boolean loadBothLanguage = false;
        // Type 0 shows the primary alphabet, 1 the second, and any other value both. Without
        // two-language support only the primary one is used.
        if (Configuration.isTwoLanguageSupport(context)) {
            int type = Configuration.getPrimaryLanguageType(context);
            if (type == 0) {
                loadPrimaryLanguage = true;
            } else if (type == 1){
                loadSecondLanguage = true;
            } else{
                loadBothLanguage = true;
            }
        } else {
            loadPrimaryLanguage = true;
        }

        if (loadPrimaryLanguage){
            for (int i = 0; i < alphaArray.length; i++) {
                DictItem item = new DictItem();
                item.title = alphaArray[i];
                // Letter ids are 0, -1, -2 and so on, by position. For example, the third letter
                // gets -2.
                item.id = -i;
                item.type = DictItem.TYPE_ALPHA;
                list.add(item);
            }
        }

        if (loadSecondLanguage){

            for (int i = 0; i < alphaArraySecondLanguage.length; i++) {

                DictItem item = new DictItem();
                item.title = alphaArraySecondLanguage[i];
                item.id = -i;
                item.type = DictItem.TYPE_ALPHA;

                list.add(item);
            }
        }

        if (loadBothLanguage){
            Log.v("zas", "zas : loadBothLanguage: " + alphaArrayBothLanguage.length);
            for (int i = 0; i < alphaArrayBothLanguage.length; i++) {

                DictItem item = new DictItem();
                item.title = alphaArrayBothLanguage[i];
                item.id = -i;
                item.type = DictItem.TYPE_ALPHA;

                list.add(item);
            }
        }

        return list;

    }

    public List<DictItem> getCategories(CategoryItem parent) {

        List<DictItem> list = new ArrayList<>();

        // parent must be non-null. Its id is written into the SQL directly.
        String sql = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + KEY_C_PARENT_ID + "=" + parent.id + ";";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery(sql, null);
        }
        catch (SQLiteException e){

            e.printStackTrace();
            Crashlytics.logException(e);

            // A missing table is reported to databaseErrorOccured as true, and any other SQLite
            // error as false. The caller then gets an empty list.
            if (e.getMessage().substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            }
            else {
                databaseErrorOccured(false);
            }

            return list;

        }
        try {

            if (cursor.moveToFirst()) {

                int counter = 0;

                do {

                    CategoryItem childItem = new CategoryItem();
                    // Columns are looked up by name because the query uses SELECT *.
                    childItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                    childItem.parentId = cursor.getInt(cursor.getColumnIndex(KEY_C_PARENT_ID));
                    childItem.index_1 = cursor.getInt(cursor.getColumnIndex(KEY_C_INDEX_1));
                    childItem.index_2 = cursor.getInt(cursor.getColumnIndex(KEY_C_INDEX_2));
                    childItem.itemCount = cursor.getInt(cursor.getColumnIndex(KEY_C_ITEM_COUNT));
                    childItem.folderCount = cursor.getInt(cursor.getColumnIndex(KEY_C_FOLDER_COUNT));
                    childItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                    // A NULL flag counts as false, and only the value 1 counts as true.
                    childItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;
                    childItem.isNew = !cursor.isNull(cursor.getColumnIndex(KEY_C_NEW)) && cursor.getInt(cursor.getColumnIndex(KEY_C_NEW)) == 1;
                    childItem.isUpdated = !cursor.isNull(cursor.getColumnIndex(KEY_C_UPDATED)) && cursor.getInt(cursor.getColumnIndex(KEY_C_UPDATED)) == 1;
                    childItem.type = DictItem.TYPE_CATEGORY;

                    // New or updated categories are placed before the others
                    if (childItem.isNew || childItem.isUpdated){
                        // New or updated rows keep their query order at the front, and the others
                        // follow. For example, A (plain), B (new), C (updated) gives B, C, A.
                        list.add(counter ++, childItem);
                    }
                    else {
                        list.add(childItem);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {

            if (cursor != null
                    && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns up to 100 items or categories starting at offset, after cleaning str with
     * Helper.clearSearhText. searchAllFolders searches items even inside folders that have
     * subfolders.
     */
    public List<DictItem> getItems(String str, int offset, CategoryItem parent, boolean searchAllFolders){

        String originalStr = str;
        str = Helper.clearSearhText(str, context);

        // A folder that has subfolders, browsed without search text, lists its child categories
        // instead of items. getCategories is not paged, so any offset above 0 returns an empty
        // page.
        if (parent != null
                && parent.folderCount > 0
                && !searchAllFolders
                && str.isEmpty()){

            boolean isIndexPage = offset > 0;

            if (isIndexPage){
                return new ArrayList<>();
            }
            else {
                return getCategories(parent);
            }
        }

        List<DictItem> list = new ArrayList<>();

        // With no parent, input that the cleaning step reduces to empty gives no results rather
        // than the whole list.
        if (parent == null){
            if (!originalStr.isEmpty()
                    && str.isEmpty()) {
                return list;
            }
        }

        List<String> whereSyntaxestList = new ArrayList<>();
        List<String> args = new ArrayList<>();

        boolean isTwoLanguage = Configuration.isTwoLanguageSupport(context);

        if (isTwoLanguage){

            int type = Configuration.getPrimaryLanguageType(context);
            // Only types 0 and 1 filter by language. Any other type shows both languages.
            if (type == 0
                    || type == 1){

                whereSyntaxestList.add(DatabaseHelper.KEY_II_LANG + "=" + type + " ");
            }
        }

        // Every SELECT here must give 14 columns in the same positions, because a category query
        // may be joined in front with UNION ALL and rows are read by index. Columns 0-8 are item
        // fields. Columns 9-12 are c_id, c_title, c_icon and c_index_1 in category mode, or the
        // literal placeholders 9-12 otherwise. The final 0 at index 13 marks an item row.
        String sql = "SELECT " +
                KEY_II_ITEM_ID + ", " +
                KEY_II_TITLE + ", " +
                KEY_II_FAVORITE + ", " +
                KEY_II_BOOKMARK + ", " +
                KEY_II_BOOKMARK_COLOR + ", " +
                KEY_II_NOTE + ", " +
                KEY_II_IS_EDITED + ", " +
                KEY_II_IS_ADDED + ", " +
                KEY_II_LANG + ", " +
                ((Configuration.isCategoryModeEnabled(context)) ? KEY_C_ID + ", " +
                        KEY_C_TITLE + "," +
                        KEY_C_ICON + "," +
                        KEY_C_INDEX_1 + ", " : " 9, 10, 11, 12, ") +
                "0";

        if (Configuration.isFulltextSearchEnabled(context)) {

             // The LEFT JOIN keeps search rows that have no items_info row. Their info columns are
             // NULL, which the isNull checks below turn into 0 or false.
             sql += " FROM " + TABLE_ITEM.toString() + " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_I_ID + "=" + KEY_II_ITEM_ID;

        }
        else {

            sql += " FROM " + TABLE_ITEM_INFO;

        }

        // The category join is added only in category mode. Column 9 and the c_index_1 filters
        // depend on it.
        sql += (Configuration.isCategoryModeEnabled(context)) ? " LEFT JOIN " + TABLE_CATEGORY + " ON " + KEY_II_CATEGORY + " = " + KEY_C_ID + " " : " ";

        if (parent != null){

            // The root is detected by reference to CategoryItem.root(). Only that instance skips
            // the folder filter.
            if (parent != CategoryItem.root()){

                if (parent.folderCount == 0){

                    // A folder without subfolders matches only items assigned directly to it.
                    whereSyntaxestList.add(KEY_II_CATEGORY + " = " + parent.id);
                }
                else {
                    // A folder with subfolders matches every category whose c_index_1 lies
                    // strictly between the parent's two indexes. For example, index_1 = 10 and
                    // index_2 = 20 match c_index_1 values 11 to 19. c_index_1 only exists through
                    // the category join, so this needs category mode.
                    whereSyntaxestList.add(KEY_C_INDEX_1 + " > " + parent.index_1);
                    whereSyntaxestList.add(KEY_C_INDEX_1 + " < " + parent.index_2);
                }
            }

        }

        if (!str.isEmpty()) {

            if (Configuration.isFulltextSearchEnabled(context)) {

                // The %s placeholder is not filled here. The query and str are passed together to
                // Helper.getQueryFts3 or Helper.getQuery below, under the same non-empty str
                // condition.
                whereSyntaxestList.add(KEY_I_TITLE + " MATCH %s ");

            } else {

                whereSyntaxestList.add(KEY_II_SEARCH_TITLE + " LIKE %s ");

            }

        }

        // All conditions are combined with AND.
        if (whereSyntaxestList.size() > 0) {

            StringBuilder wheres = new StringBuilder();

            for (String where : whereSyntaxestList) {

                if (wheres.length() != 0) {
                    wheres.append(" AND " + where);
                } else {
                    wheres.append(where);
                }
            }

            sql += " WHERE " + wheres.toString();
        }


        if (!str.isEmpty()) {

            if (Configuration.isFulltextSearchEnabled(context)) {

                sql = Helper.getQueryFts3(context, sql, str);

            } else {
                sql = Helper.getQuery(context, sql, str);
            }
        }

        // Matching categories come first; the trailing 1 marks a category row
        if (Configuration.isCategoryModeEnabled(context)) {
            if ((parent != null) && ((parent == CategoryItem.root()) || (parent.folderCount > 0))) {

                // Categories are put before the item query and share one LIMIT, so they count
                // toward the 100 rows and the offset pages through both. Single quotes in str are
                // doubled so the LIKE literal stays closed. Its 14 columns end with the
                // placeholder 12 and the category flag 1.
                sql = "SELECT " + KEY_C_ID + ", " + KEY_C_PARENT_ID + ", " + KEY_C_TITLE + ", " + KEY_C_SEARCH_TITLE + ", " + KEY_C_ICON + ", "
                        + KEY_C_ITEM_COUNT + ", " + KEY_C_FOLDER_COUNT + ", " + KEY_C_INDEX_1 + ", " + KEY_C_INDEX_2 + ", " + KEY_C_NEW + ", " + KEY_C_UPDATED + ", " + KEY_C_COL_3 + ", 12, 1 FROM "
                        + TABLE_CATEGORY + " WHERE " + KEY_C_SEARCH_TITLE + " LIKE " + "'% " + str.replace("'", "''") + "%' UNION ALL " + sql;
            }
        }

        // Pages are 100 rows starting at offset. For example, offset 200 returns rows 201-300 of
        // the combined result.
        sql += " LIMIT " + offset + ",100";

        SQLiteDatabase database = this.getReadableDatabase();


        Cursor cursor;
        Log.v("sql", "sql query: " + sql);
        try {
            cursor = database.rawQuery(sql, null);
        }
        catch (SQLiteException e){

            e.printStackTrace();
            Crashlytics.logException(e);

            if (e.getMessage().substring(0, 14).equals("no such table:")){
                databaseErrorOccured(true);
            }
            else {
                databaseErrorOccured(false);
            }

            return list;

        }
        // A null cursor gives null, while SQL errors give an empty list, so callers see both.
        if (cursor == null) {
            return null;
        }

        try {

            if (cursor.moveToFirst()) {

                do {

                    // Column 13 tells the two row kinds apart: 1 comes from the category SELECT, 0
                    // from the item SELECT. The other columns mean different things in each kind.
                    if (cursor.getInt(13) == 1) {
                        CategoryItem item = new CategoryItem();
                        item.id = cursor.getInt(0);
                        item.parentId = cursor.getInt(1);
                        item.title = cursor.getString(2);
                        item.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;
                        item.itemCount = cursor.getInt(5);
                        item.folderCount = cursor.getInt(6);
                        item.index_1 = cursor.getInt(7);
                        item.index_2 = cursor.getInt(8);
                        item.isNew = !cursor.isNull(9) && cursor.getInt(9) == 1;
                        item.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;
                        item.type = DictItem.TYPE_CATEGORY;

                        list.add(item);
                    }
                    else {
                        DictItem item = new DictItem();
                        item.id = cursor.getInt(0);
                        item.title = cursor.getString(1);
                        item.type = DictItem.TYPE_FROMDB;
                        // The language column is read only in two-language mode, and is 0
                        // otherwise.
                        item.lang = (isTwoLanguage) ? cursor.getInt(8) : 0;
                        item.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        item.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                        item.favorite = cursor.isNull(2)? 0 : cursor.getInt(2);
                        item.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        item.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        item.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        // Each bookmarked row costs one extra getBookmarks call, up to 100 per
                        // page.
                        item.bookmarkList = (item.bookmarkCount > 0) ? getBookmarks(item.id) : null;

                        // A missing items_info row yields a NULL title, which is turned into an
                        // empty string.
                        if (item.title == null){
                            item.title = "";
                        }

                        if (Configuration.isCategoryModeEnabled(context)){

                            if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))){
                                CategoryItem categoryItem = new CategoryItem();
                                // Indexes 9-11 are c_id, c_title and c_icon only in category mode,
                                // the only case that reaches here.
                                categoryItem.id = cursor.getInt(9);
                                categoryItem.title = cursor.getString(10);
                                categoryItem.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;
                                item.categoryItem = categoryItem;
                            }

                        }

                        list.add(item);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;

    }
}
