/*
 * Opens, fills and queries the dictionary's SQLite database. The schema is never built by SQL
 * here: the database arrives as a packaged asset file that is copied into the app's databases
 * directory. The constructor runs initializeDatabase, which either checks an existing file and
 * reports completion, or starts an AsyncTask that streams the asset to disk and reports progress
 * through OnDataBaseLoadListener. On a version change, onUpgrade writes a fresh copy beside the
 * live file, carries the user tables into it through ATTACH and swaps the two files. The query
 * methods build raw SQL over items_info, search_items, category and the user tables, and map rows
 * into DictItem, CategoryItem, Bookmark, NoteItem and HistoryItem objects. Several list methods
 * store their sort column and direction in Configuration, which generateId reads back to step to
 * the neighbouring item, and exportData and importData carry the user tables as one JSON object.
 */
package com.bravolor.mainmodel.helper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.model.R;
import com.crashlytics.android.Crashlytics;

import ja.lingo.readers.dsl.DslConverter;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the table and column names and builds item, letter and category lists for display with raw
 * SQL.
 * <p>
 * Wraps the app database. Every query method closes its cursor in a finally block, so an early
 * return or an exception still releases it.
 * <p>
 * Helper for the dictionary database "dictionary66", whose location is databaseDir + DB_NAME. It
 * also exports the user's favorites, history, edits, notes, bookmarks and ii_added items as JSON.
 * <p>
 * SQLiteOpenHelper for the dictionary database, including import of user data such as favorites,
 * notes, edits, history and bookmarks.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag used by the bookmark item queries and a few upgrade messages; it is public and not
     * final, so any caller can change it.
     */
    public static String TAG = "sql";

    /**
     * Not a stored column: history queries compute count(*) per hi_i_id under this alias, and both
     * generateId and getHistoryV2 sort on it.
     */
    public static final String KEY_H_VIEW_COUNT = "viewcount";
    //Table search_items
    public static final String KEY_I_DOCID = "docid";
    /**
     * Item id stored in search_items; it joins to ii_i_id, and getNextItemId takes its maximum
     * plus one as the id of a new user item.
     */
    public static final String KEY_I_ID = "search_i_id";

    //Table items
    public static final String KEY_ID_ID = "i_id";
    /**
     * Blob holding an entry's body; the export in getItems(int[], ...) gunzips it only when
     * compressor_support is on and the entry is neither edited nor user-added.
     */
    public static final String KEY_ID_BODY = "i_body";

    //Table Note
    public static final String KEY_N_ID = "n_id";
    /**
     * Links a note to items_info.ii_i_id; the note lists drop notes whose item has no items_info
     * row.
     */
    public static final String KEY_N_I_ID = "n_i_id";
    public static final String KEY_N_NOTE = "n_note";
    public static final String KEY_N_POSITION = "n_position";
    public static final String KEY_N_CREATED_DATE = "n_created_date";
    public static final String KEY_N_UPDATED_DATE = "n_updated_date";

    //Table Favorite
    public static final String KEY_F_ID = "f_id";
    public static final String KEY_F_I_ID = "f_i_id";
    /**
     * Read code treats values above Integer.MAX_VALUE as milliseconds and divides them by 1000, so
     * rows can hold either seconds or milliseconds.
     */
    public static final String KEY_F_CREATED_DATE = "f_created_date";

    //Table Edit
    public static final String KEY_E_ID = "e_id";
    /**
     * Edits are keyed by item: getItem reads e_desc instead of i_body whenever ii_edited is 1.
     */
    public static final String KEY_E_I_ID = "e_i_id";
    /**
     * Holds the edited body as UTF-8 bytes, written by addEditedItem and updateEditedItem.
     */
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
    /**
     * Each bookmark_items row links one item to one bookmark. addBookmarkWithItem and importData
     * check for an existing pair before inserting; addItemToBookmark does not.
     */
    public static final String KEY_BI_I_ID = "bi_i_id";
    public static final String KEY_BI_B_ID = "bi_b_id";
    public static final String KEY_BI_CREATED_DATE = "bi_created_date";

    /**
     * Full-text column of search_items; searches use it with MATCH, and the export writes it out
     * as searchTitle.
     */
    public static final String KEY_I_TITLE = "i_title";

    //Table History
    public static final String KEY_H_I_ID = "hi_i_id";
    public static final String KEY_H_ID = "hi_id";
    public static final String KEY_H_CREATED_DATE = "hi_created_date";
    public static final String KEY_H_UPDATED_DATE = "hi_updated_date";

    //Table items_from_user
    public static final String KEY_IU_ID = "iu_id";
    /**
     * items_from_user receives words the user adds through addItem; after an upgrade copy its rows
     * are carried into the new file.
     */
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
    /**
     * Together with KEY_C_INDEX_2 this forms a numeric range. A category lies under a folder when
     * its c_index_1 is strictly between that folder's c_index_1 and c_index_2, so a folder's items
     * are found without walking parent links.
     */
    public static final String KEY_C_INDEX_1 = "c_index_1";
    public static final String KEY_C_INDEX_2 = "c_index_2";
    public static final String KEY_C_ITEM_COUNT = "c_i_count";
    public static final String KEY_C_FOLDER_COUNT = "c_f_count";
    public static final String KEY_C_ICON = "c_icon";
    public static final String KEY_C_NEW = "c_is_new";
    public static final String KEY_C_UPDATED = "c_is_updated";
    public static final String KEY_C_COL_3 = "c_col_3";
    /**
     * Searched with LIKE '% text%', so a space must come right before the search text for a
     * category to match.
     */
    public static final String KEY_C_SEARCH_TITLE = "c_s_title";

    //Items info table
    public static final String KEY_II_ITEM_ID = "ii_i_id";
    public static final String KEY_II_TITLE = "ii_i_title";
    /**
     * Private, unlike its neighbours; the queries below name the column directly as ii_fav.
     */
    private static final String KEY_II_FAVORITE = "ii_fav";
    public static final String KEY_II_BOOKMARK = "ii_bm";
    public static final String KEY_II_BOOKMARK_COLOR = "ii_bm_color";
    public static final String KEY_II_NOTE = "ii_note";
    /**
     * LIKE target for searches when full-text search is off.
     */
    public static final String KEY_II_SEARCH_TITLE = "ii_col_text_1";
    public static final String KEY_II_COLUMN_2_TEXT = "ii_col_text_2";
    /**
     * Category id of an item. In category mode it joins to c_id, and a leaf folder filters on it
     * with =.
     */
    public static final String KEY_II_CATEGORY = "ii_col_int_2";
    public static final String KEY_II_COLUMN_3_INT = "ii_col_int_3";
    public static final String KEY_II_COLUMN_4_INT = "ii_col_int_4";
    /**
     * 1 for user-added items; the export sends these through its "items" section, and its other
     * sections skip them.
     */
    public static final String KEY_II_IS_ADDED = "ii_added";
    public static final String KEY_II_IS_EDITED = "ii_edited";
    /**
     * Compared with the primary language type in searches, and with 0 or 1 in getItemsRandom.
     */
    public static final String KEY_II_LANG = "ii_lang";


    /**
     * Queried with MATCH and has a docid column, so it is a full-text table; it only joins in when
     * full-text search is enabled.
     */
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

    /**
     * Public and not final; sort types read back from Configuration are compared with these
     * through equals.
     */
    public static String ASC = "ASC";
    public static String DESC = "DESC";


    /**
     * Results of updateFavorite. FAV_UPDATE means a favorite row now exists, whether inserted or
     * already there. FAV_DELETE means exactly one row was removed. FAV_FAULT means neither
     * happened.
     */
    public static int FAV_UPDATE = 1;
    public static int FAV_DELETE = 2;
    public static int FAV_FAULT = 3;


    /**
     * Shared instance handed out by newInstance; it is replaced whenever a non-null listener is
     * passed.
     */
    public static DatabaseHelper mDatabaseHelper;

    //Database name
    private static String DB_NAME = "dictionary66";
    /**
     * Starts at -1 and is set from R.integer.database_version by the first newInstance call. The
     * constructor passes it to SQLiteOpenHelper, which rejects versions below 1, so newInstance
     * must run before any direct construction.
     */
    private static int VERSION = -1;

    public static int DATABASE_STATUS_OK = 0;
    public static int DATABASE_STATUS_DISK_IS_FULL = 1;
    public static int DATABASE_STATUS_MISSING = 2;

    /**
     * Asset name that is copied byte for byte to the database path; the copy itself does no
     * decompression.
     */
    private static String SOURCE_FILENAME = "database.db";

    // table and column names of the id conversion table
    static String idConvertorName = "ids_convettor";
    static String oldIdColumn = "oldid";
    static String newIdColumn = "newid";

    /**
     * May be null; every use checks it, and when it is null a failed copy shows a Toast instead.
     */
    public OnDataBaseLoadListener listener;

    /**
     * Short-lived handle used only while checking, creating or probing the file during
     * initialization; each path closes it right away.
     */
    private SQLiteDatabase DB;

    private Context context;

    /**
     * upgrading process attributes
     */
    private int oldVersion;
    private int newVersion;
    /**
     * Set by onUpgrade, which getWritableDatabase can call from inside initializeDatabase.
     * initializeDatabase checks it afterwards, so onCompleted is not reported while an upgrade
     * copy is starting.
     */
    private boolean runningUpgrade;
    /**
     * Notified by databaseErrorOccured after a list query fails with SQLiteException.
     */
    public MainActivity.DatabaseErrorListener databaseErrorListener;

    /**
     * Static and loaded only once, by the first constructor, from the alpha_list resources;
     * getAlphaItems builds its letter entries from these arrays.
     */
    private static String[] alphaArray;
    private static String[] alphaArrayBothLanguage;
    private static String[] alphaArraySecondLanguage;
    /**
     * Holds the most recently started copy task; each copyDatabaseFile call replaces it.
     */
    private static AsyncTask<Boolean, Long, Integer> task;

    /**
     * Set by every constructor to the app data directory plus "/databases/". databaseDir + DB_NAME
     * is the live file; the copy code also uses the ".new", ".old" and "-journal" variants of that
     * path.
     */
    static String databaseDir; // Database directory. the final location of the database file is databaseDir+DB_NAME

    /**
     * Static flag, set in onPreExecute only when a listener exists and cleared when the copy ends.
     * While it is true, initializeDatabase does not report onCompleted.
     */
    public static boolean isTaskIsRunning = false;
    /**
     * Of these codes, copyDatabaseInBackground only ever returns RESULT_OK or RESULT_ERROR.
     */
    public static final int DATABASE_FILE_COPYING_RESULT_OK = 0;
    public static final int DATABASE_FILE_COPYING_RESULT_NO_SPACE = 1;
    public static final int DATABASE_FILE_COPYING_RESULT_CORRUPED = 2;
    public static final int DATABASE_FILE_COPYING_RESULT_ERROR = -1;

    /**
     * The copy task calls onStart with the expected size from datafile_decompressed_size and a
     * maximum of 100. It then calls onProgressUpdate with a whole percentage first and the bytes
     * copied so far second. It ends with onEnd on success or onErrorOccurred on failure.
     */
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

    /**
     * Builds the alphabet index as TYPE_ALPHA entries from exactly one of the three letter arrays.
     * The first-language array is used when only one language is supported or the first is
     * primary, the second-language array when the second is primary, and the combined array
     * otherwise.
     */
    public List<DictItem> getAlphaItems() {

        this.getReadableDatabase();
        List<DictItem> list = new ArrayList<>();

        boolean loadPrimaryLanguage = false;
        boolean loadSecondLanguage = false;
        boolean loadBothLanguage = false;
        if (Configuration.isTwoLanguageSupport(context)) {
            int type = Configuration.getPrimaryLanguageType(context);
            if (type == Configuration.PRIMARY_LANGUAGE_FIRST) {
                loadPrimaryLanguage = true;
            } else if (type == Configuration.PRIMARY_LANGUAGE_SECOND){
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
                // Ids count down from zero, so letters A, B, C get 0, -1, -2, and -id gives each
                // letter's index in its array.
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

    /**
     * Lists the direct children of parent, found through c_p_id, as TYPE_CATEGORY entries.
     */
    public List<DictItem> getCategories(CategoryItem parent) {

        List<DictItem> list = new ArrayList<>();

        String sql = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + KEY_C_PARENT_ID + "=" + parent.id + ";";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery(sql, null);
        }
        catch (SQLiteException e){

            e.printStackTrace();
            Crashlytics.logException(e);

            // The prefix is 14 characters long. A missing table makes databaseErrorOccured delete
            // the database file, while other errors only notify the listener; both cases return an
            // empty list.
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
                    // Columns are read by name here, unlike the positional reads in getItems.
                    childItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                    childItem.parentId = cursor.getInt(cursor.getColumnIndex(KEY_C_PARENT_ID));
                    childItem.index_1 = cursor.getInt(cursor.getColumnIndex(KEY_C_INDEX_1));
                    childItem.index_2 = cursor.getInt(cursor.getColumnIndex(KEY_C_INDEX_2));
                    childItem.itemCount = cursor.getInt(cursor.getColumnIndex(KEY_C_ITEM_COUNT));
                    childItem.folderCount = cursor.getInt(cursor.getColumnIndex(KEY_C_FOLDER_COUNT));
                    childItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                    // A NULL flag column counts as false; only the value 1 counts as true.
                    childItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;
                    childItem.isNew = !cursor.isNull(cursor.getColumnIndex(KEY_C_NEW)) && cursor.getInt(cursor.getColumnIndex(KEY_C_NEW)) == 1;
                    childItem.isUpdated = !cursor.isNull(cursor.getColumnIndex(KEY_C_UPDATED)) && cursor.getInt(cursor.getColumnIndex(KEY_C_UPDATED)) == 1;
                    childItem.type = DictItem.TYPE_CATEGORY;

                    // New or updated categories are placed before the others
                    if (childItem.isNew || childItem.isUpdated){
                        // counter is the insert position for the next new or updated category, so
                        // these keep their cursor order at the front: rows A (plain), B (new), C
                        // (updated) come out as B, C, A.
                        list.add(counter ++, childItem);
                    }
                    else {
                        list.add(childItem);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure while reading rows keeps the categories already read.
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
     * Helper.clearSearchText. searchAllFolders searches items even inside folders that have
     * subfolders.
     */
    public List<DictItem> getItems(String str, int offset, CategoryItem parent, boolean searchAllFolders){

        // Search text is cleaned by Helper.clearSearchText; originalStr keeps the raw input for
        // the empty-after-cleaning check below.
        String originalStr = str;
        str = Helper.clearSearchText(str, context);

        // Browsing a folder that has subfolders, with no text and no request to search every
        // folder, shows only its child categories. getCategories returns them all at once, so
        // offset 0 gets the whole list and every later page is empty.
        if (parent != null
                && parent.folderCount > 0
                && !searchAllFolders
                && str.isEmpty()){

            boolean isLaterPage = offset > 0;

            if (isLaterPage){
                return new ArrayList<>();
            }
            else {
                return getCategories(parent);
            }
        }

        List<DictItem> list = new ArrayList<>();

        // At the top level, input that cleaning reduced to nothing returns an empty list rather
        // than every item.
        if (parent == null){
            if (!originalStr.isEmpty()
                    && str.isEmpty()) {
                return list;
            }
        }

        List<String> whereSyntaxestList = new ArrayList<>();
        List<String> args = new ArrayList<>();

        boolean isTwoLanguage = Configuration.isTwoLanguageSupport(context);

        // In two-language mode, a primary type of first or second adds a language filter; any
        // other type searches both languages.
        if (isTwoLanguage){

            int type = Configuration.getPrimaryLanguageType(context);
            if (type == Configuration.PRIMARY_LANGUAGE_FIRST
                    || type == Configuration.PRIMARY_LANGUAGE_SECOND){

                whereSyntaxestList.add(DatabaseHelper.KEY_II_LANG + "=" + type + " ");
            }
        }

        // Every row has 14 columns. Item fields sit at positions 0-8, and category id, title, icon
        // and c_index_1 at 9-12, or the literal placeholders 9, 10, 11, 12 when category mode is
        // off. Position 13 holds a constant 0. The category half of the UNION ALL below puts 1
        // there, which is how the row loop tells the two kinds of row apart.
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

             // In full-text mode, search_items drives the query and items_info is LEFT JOINed onto
             // it by item id.
             sql += " FROM " + TABLE_ITEM.toString() + " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_I_ID + "=" + KEY_II_ITEM_ID;

        }
        else {

            sql += " FROM " + TABLE_ITEM_INFO;

        }

        // The category join is what makes c_index_1 usable in the folder range filter below.
        sql += (Configuration.isCategoryModeEnabled(context)) ? " LEFT JOIN " + TABLE_CATEGORY + " ON " + KEY_II_CATEGORY + " = " + KEY_C_ID + " " : " ";

        if (parent != null){

            // The root is recognised by identity with CategoryItem.root() and adds no folder
            // filter.
            if (parent != CategoryItem.root()){

                // A leaf folder matches its own id, while a folder with subfolders matches every
                // category inside its index range. Example: index_1 10 and index_2 20 match
                // categories whose c_index_1 is from 11 to 19.
                if (parent.folderCount == 0){

                    whereSyntaxestList.add(KEY_II_CATEGORY + " = " + parent.id);
                }
                else {
                    whereSyntaxestList.add(KEY_C_INDEX_1 + " > " + parent.index_1);
                    whereSyntaxestList.add(KEY_C_INDEX_1 + " < " + parent.index_2);
                }
            }

        }

        if (!str.isEmpty()) {

            if (Configuration.isFulltextSearchEnabled(context)) {

                // The %s placeholder is left for Helper.getQueryFts3 or Helper.getQuery, which
                // receive the finished SQL and the cleaned text further down.
                whereSyntaxestList.add(KEY_I_TITLE + " MATCH %s ");

            } else {

                whereSyntaxestList.add(KEY_II_SEARCH_TITLE + " LIKE %s ");

            }

        }

        // Conditions are joined with AND, and the first one gets no leading AND.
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
            // Categories are searched only at the root or in a folder with subfolders. The pattern
            // needs a space right before the text, and quotes are doubled so the text stays inside
            // the SQL literal.
            if ((parent != null) && ((parent == CategoryItem.root()) || (parent.folderCount > 0))) {

                sql = "SELECT " + KEY_C_ID + ", " + KEY_C_PARENT_ID + ", " + KEY_C_TITLE + ", " + KEY_C_SEARCH_TITLE + ", " + KEY_C_ICON + ", "
                        + KEY_C_ITEM_COUNT + ", " + KEY_C_FOLDER_COUNT + ", " + KEY_C_INDEX_1 + ", " + KEY_C_INDEX_2 + ", " + KEY_C_NEW + ", " + KEY_C_UPDATED + ", " + KEY_C_COL_3 + ", 12, 1 FROM "
                        + TABLE_CATEGORY + " WHERE " + KEY_C_SEARCH_TITLE + " LIKE " + "'% " + str.replace("'", "''") + "%' UNION ALL " + sql;
            }
        }

        // Pages hold 100 rows of the whole union, so matching categories take slots on the first
        // page and push items further down.
        sql += " LIMIT " + offset + ",100";

        SQLiteDatabase database = this.getReadableDatabase();


        Cursor cursor;
        // The full SQL is logged before it runs.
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
        // Returns null here rather than an empty list.
        if (cursor == null) {
            return null;
        }

        try {

            if (cursor.moveToFirst()) {

                do {

                    // Position 13 is 1 only in category rows that come from the union.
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
                        // ii_lang is read only in two-language mode; otherwise lang is 0.
                        item.lang = (isTwoLanguage) ? cursor.getInt(8) : 0;
                        item.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        item.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                        // favorite keeps the stored ii_fav value, or 0 when that value is NULL.
                        item.favorite = cursor.isNull(2)? 0 : cursor.getInt(2);
                        item.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        item.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        item.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        // Each item that has bookmarks runs one extra query through
                        // getBookmarks(int) to fill in its bookmark colors.
                        item.bookmarkList = (item.bookmarkCount > 0) ? getBookmarks(item.id) : null;

                        if (item.title == null){
                            item.title = "";
                        }

                        // Category data is attached only when the item's row joined to a category.
                        if (Configuration.isCategoryModeEnabled(context)){

                            if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))){
                                CategoryItem categoryItem = new CategoryItem();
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
            // The cursor is closed here; an exception while mapping rows is not caught and
            // propagates after the close.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;

    }

	/**
	 * get table with fulltext search support
	 * @param searchText
	 * @param id offset of the first row
	 * @param categoryItem category item
	 * @param forceSearch force search
	 * @return List of DictItems, null if the query gives no cursor
	 */
	public List<DictItem> getItems_v2(String searchText, int id, CategoryItem categoryItem, boolean forceSearch) {
		// search text
		String fixedSearchText = Helper.clearSearchText(searchText, context);		
		
		// show directories for category item
		if (categoryItem == null || categoryItem.folderCount <= 0 || forceSearch || !fixedSearchText.isEmpty()) {
			
		} else {
			// Reached only when browsing a folder that has subfolders, without forcing a search
			// and with empty cleaned text. The first page (id 0) lists its child categories, and
			// later pages are empty.
			if (id > 0) {
				return new ArrayList<DictItem>();
			}			
			
			return getCategories(categoryItem);
		}
		
		
		
		List<DictItem> items = new ArrayList<DictItem>();
		
		if (categoryItem != null || searchText.isEmpty() || !fixedSearchText.isEmpty()) {
					
		} else {
			// Returns an empty list when there is no category and raw text was typed but cleaned
			// to nothing; this check reads the raw searchText.
			return items;
		}
		
		
		List<String> where = new ArrayList<String>();
		List<String> whereFts = new ArrayList<String>();
		
		// if support two language
		if (Configuration.isTwoLanguageSupport(context)) {
			// Same language filter as getItems: only a primary type of first or second restricts
			// ii_lang.
			int primaryLanguageType = Configuration.getPrimaryLanguageType(context);
			if (primaryLanguageType == Configuration.PRIMARY_LANGUAGE_FIRST || primaryLanguageType == Configuration.PRIMARY_LANGUAGE_SECOND) {
				where.add("ii_lang=" + primaryLanguageType + " ");
			}
		}
		
		
		// The placeholder columns keep each row at 14 columns, so the category UNION below lines
		// up and position 13 stays 0 for items.
		String categoryFields = Configuration.isCategoryModeEnabled(context) ?  "c_id, c_title,c_icon,c_index_1, " : " 9, 10, 11, 12, ";
		
		String categoryJoin = Configuration.isCategoryModeEnabled(context) ?   " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
		
		String select_main = "SELECT ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang, " + categoryFields + "0";
		
		
		
		String from_query = "", where_query = "";
		
		if (Configuration.isFulltextSearchEnabled(context)) {
			// In full-text mode, search_items drives the query and items_info is LEFT JOINed on by
			// id.
			from_query += " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";
		} else {
			from_query += " FROM items_info";
		}
		
		from_query += categoryJoin;		
		
		// add category feter
		if (categoryItem != null && categoryItem != CategoryItem.root()) {
			// A leaf folder filters by its id; a folder with subfolders filters by the exclusive
			// c_index_1 range of its descendants.
			if (categoryItem.folderCount == 0) {
				where.add("ii_col_int_2 = " + categoryItem.id);
			} else {
				where.add("c_index_1 > " + categoryItem.index_1);
				where.add("c_index_1 < " + categoryItem.index_2);
			}
		}
		
		
		// if user search something
		if (!fixedSearchText.isEmpty()) {
			if (Configuration.isFulltextSearchEnabled(context)) {
				where.add("i_title MATCH %s ");
			} else {
				where.add("ii_col_text_1 LIKE %s ");
			}
		}
		
		// TextUtils.join puts " AND " between the conditions; with no conditions the clause is a
		// single space.
		where_query = where.size() > 0 ? " WHERE " + TextUtils.join(" AND ", where) : " ";
		
		
		
		// all queryes
		String query =  select_main + from_query + where_query;
		
		if (!fixedSearchText.isEmpty()) {
			if (Configuration.isFulltextSearchEnabled(context)) {
				// The %s placeholder is filled by Helper.getQueryFts3_v2 or Helper.getQuery_v2
				// from the cleaned text.
				query = Helper.getQueryFts3_v2(context, query, fixedSearchText);
			} else {
				query = Helper.getQuery_v2(context, query, fixedSearchText);
			}
		}
		
		
		// add categories list
		if (Configuration.isCategoryModeEnabled(context) && categoryItem != null 
				&& (categoryItem == CategoryItem.root() || categoryItem.folderCount > 0)) {
			// quotes are doubled so the text stays inside the SQL literal
			String categories = "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, 12, 1 " +
			"FROM category WHERE c_s_title LIKE '% " + fixedSearchText.replace("'", "''") + "%' "; 
			
			// Categories come first in the union, so they head the first page.
			query = categories + "UNION ALL " + query;
		}		
		
		
		
		
		// add limit
		query += " LIMIT " + id + ",100";
		
							
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c;
		
		Log.v("sql", "sql query: " + query);
		
		try {
			c = db.rawQuery(query, null);
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			
			// Same error handling as getItems: a "no such table:" message leads
			// databaseErrorOccured(true) to delete the database file.
			if (e.getMessage().substring(0, 14).equals("no such table:")) {
				databaseErrorOccured(true);
			} else {
				databaseErrorOccured(false);
			}
			
			
			return items;
		}
		
		
        
        if (c == null) return null;
        try {
	        // loop through it
	        if (c.moveToFirst()) {
	            do {   
	            	
	            	// A 1 in position 13 marks a category row.
	            	if (c.getInt(13) == 1) {
	            		// create categories item
	            		CategoryItem item = new CategoryItem();
	            		item.id = c.getInt(0);
	            		item.parentId = c.getInt(1);
	            		item.title = c.getString(2);
	            		item.hasIcon = !c.isNull(4) && c.getInt(4) == 1;
	            		item.itemCount = c.getInt(5);
	            		item.folderCount = c.getInt(6);
	            		item.index_1 = c.getInt(7);
	            		item.index_2 = c.getInt(8);
	            		item.isNew = !c.isNull(9) && c.getInt(9) == 1;
	            		item.isUpdated = !c.isNull(10) && c.getInt(10) == 1;
	            		
	            		item.type = DictItem.TYPE_CATEGORY;
	            		items.add(item);
	            		
	            	} else {    
	            		// create (normal) item
		            	DictItem item = new DictItem();
		            	item.id = c.getInt(0);
		            	item.title = c.getString(1);
		            	item.type = DictItem.TYPE_FROMDB;
		            	// ii_lang is read only in two-language mode; otherwise lang is 0.
		            	item.lang = Configuration.isTwoLanguageSupport(context) ? c.getInt(8) : 0;
		            	item.isEdited = !c.isNull(6) && c.getInt(6) == 1;
		            	item.isAdded = !c.isNull(7) && c.getInt(7) == 1;
		            	item.favorite = c.isNull(2) ? 0 : c.getInt(2);
		            	item.hasNote = !c.isNull(5) && c.getInt(5) == 1;
		            	item.bookmarkCount = c.isNull(3) ? 0 : c.getInt(3);
		            	item.bookmarkColor = c.isNull(4) ? 0 : c.getInt(4);
		            	// Each item that has bookmarks runs one more query for its bookmark
		            	// colors.
		            	item.bookmarkList = item.bookmarkCount > 0 ? getBookmarks(item.id) : null;
		            	
		            	
		            	
		            	if (item.title == null) {
		                	item.title = "";
		                }
		            	
		            	// add category item
		            	if (Configuration.isCategoryModeEnabled(context) && !c.isNull(9)) {
		            		// In category mode position 9 holds c_id, so a non-null value means
		            		// the item's category joined.
		            		item.categoryItem = new CategoryItem();
		            		item.categoryItem.id = c.getInt(9);
		            		item.categoryItem.title = c.getString(10);
		            		item.categoryItem.hasIcon = !c.isNull(11) && c.getInt(11) == 1;
		            	}
		            	
		            	items.add(item);
	            	}
	            	
	            } while (c.moveToNext());
	        }
		} finally {
			if (!c.isClosed()) {
		        c.close();
			}
		}
        
        
        
        return items;
	}	
	
	
	/**
	 * export items from database
	 * @return List of items
	 */	
	public List<DictItem> getItems(int[] itemIds, boolean is_body, boolean with_notes) {
		// Builds plain-text export entries for the given ids with one query ordered by ii_i_id.
		// Only when is_body is true are the body, note and category turned into rawDescription.
		List<DictItem> items = new ArrayList<DictItem>();
		
		boolean isCompressionEnabled = context.getResources().getBoolean(R.bool.compressor_support);
		boolean isTwoLanguage = context.getResources().getBoolean(R.bool.support_two_language);
		
		// Category mode adds c_id and c_title, and with_notes adds the note join and columns. Both
		// must stay in step with the getColumnIndex lookups below.
		String categoryFields = Configuration.isCategoryModeEnabled(context) ?  "c_id, c_title," : "";
		String categoryJoin = Configuration.isCategoryModeEnabled(context) ?   " LEFT JOIN category ON ii_col_int_2 = c_id " : "";
		
		String query = "SELECT ii_i_id,ii_i_title,ii_lang,ii_col_int_2," + "ii_edited,ii_added,ii_note,i_body," +
				"e_i_id,e_desc,ii_i_id," + (with_notes ? "n_i_id,n_note,": "") + categoryFields + "0 FROM items_info " + categoryJoin + " LEFT JOIN edit ON e_i_id = ii_i_id "
        		+ "LEFT JOIN items ON i_id = ii_i_id" + (with_notes ? " LEFT JOIN note ON n_i_id = ii_i_id" : "") + " WHERE ii_i_id IN (";
		
		// The ids become a comma list: {3, 7, 12} gives "3,7,12".
		String ids = "";
        for (int id : itemIds) {
        	if (ids.isEmpty()) {
        		ids = "" + id;
        	} else {
        		ids += "," + id;
        	}
        }         
        
        query += ids + ") ORDER BY ii_i_id";
		
		
		Log.v("export", "export: " + query);
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c;
		try {
			c = db.rawQuery(query, null);
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			return items;
		}
		
		// Returns null when rawQuery gives no cursor, but an empty list when it throws.
		if (c == null) return null;
		try {
			 // loop through it
	        if (c.moveToFirst()) {
	            do {
	            	DictItem item = new DictItem();
	                // Columns are looked up by name, since the column list changes with with_notes
	                // and category mode.
	                item.id = c.getInt(c.getColumnIndex("ii_i_id"));
	                item.title = c.getString(c.getColumnIndex("ii_i_title"));
	                item.isEdited = c.getInt(c.getColumnIndex("ii_edited")) == 1;
	                item.isAdded = c.getInt(c.getColumnIndex("ii_added")) == 1;
	                item.lang = isTwoLanguage ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
	                
	                if (item.title == null) {
	                	item.title = "";
	                }
	                
	                if (is_body) {
	                	// An edited entry takes its body from e_desc; every other entry takes it
	                	// from i_body.
	                	byte[] descriptionBlob = c.getBlob(item.isEdited ? c.getColumnIndex("e_desc") : c.getColumnIndex("i_body"));
			        	
			        	// Only original entries are gunzipped. Edited and user-added bodies are
			        	// decoded as they stand with the platform charset.
			        	String decompressedString = isCompressionEnabled && !item.isEdited && !item.isAdded ? Helper.decompress(descriptionBlob) : new String(descriptionBlob);
			        	
			        	
			        	
			        	// Bodies pass through DslConverter and then through Html.fromHtml with
			        	// MyTagHandler, which leaves plain text.
			        	decompressedString = new DslConverter(context).convertBody("", decompressedString);
				        
			        	
		            	String bodyText = Html.fromHtml(decompressedString, null, new MyTagHandler()).toString();
			        	
		            	// The assembled text is category title, blank line, note, "\n---\n", body.
		            	// Example: category "Verbs", note "n" and body "b" give
		            	// "Verbs\n\nn\n---\nb".
		            	String finalString = "";
		            	// The with_notes test also keeps the n_i_id lookup away from queries that
		            	// lack that column.
		            	if (with_notes && !c.isNull(c.getColumnIndex("n_i_id"))) {
		            		finalString += c.getString(c.getColumnIndex("n_note")) + "\n---\n";
		            	}
		            	
		            	
		            	finalString += bodyText;
		            	
		            	// add category
		            	if (Configuration.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))) {
		            		finalString = c.getString(c.getColumnIndex("c_title")) + "\n\n" + finalString;
		            	}
	                	
		            	item.rawDescription = finalString;
	                }
	                
	                items.add(item);            
	            } while (c.moveToNext());
	        }
		} catch (Exception e) {
			// A failure while reading rows keeps the items already read.
			e.printStackTrace();
		} finally {
			if (!c.isClosed()) {
				c.close();
			}
		}
		
		return items;
	}
	
	
	/**
	 * get items count
	 * @param searchText
	 * @return count
	 */
	public int getItemsFromDbCount(String searchText) {
		// Counts every full-text match with no LIMIT. The text is lowercased with the configured
		// locale before Helper.getQueryFts3 fills the %s placeholder, and an SQLiteException is
		// not caught here.
		searchText = searchText.toLowerCase(Configuration.getLocale(context));
		
		
		String query = "SELECT search_i_id FROM search_items WHERE i_title MATCH %s ";
		query = Helper.getQueryFts3(context, query, searchText);
		
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		
		if (c == null) return 0;
		
		// getCount walks all matching rows to count them.
		int itemCount = c.getCount();
		
		if (!c.isClosed()) {
			c.close();
		}
		
		return itemCount;
	}
	
	
	
	
	/**
	 * Returns up to 100 full-text matches, each holding only its id and the display title from
	 * items_info. The title is null when a match has no items_info row.
	 */
	public List<DictItem> getSmartSearchItems(String searchText) {
		List<DictItem> items = new ArrayList<DictItem>();
		
		
		searchText = searchText.toLowerCase(Configuration.getLocale(context));
		
		String query = "SELECT search_i_id, i_title, ii_i_title FROM search_items LEFT JOIN items_info ON ii_i_id = search_i_id WHERE i_title MATCH %s ";
		query = Helper.getQueryFts3(context, query, searchText);
		query += " LIMIT 0, 100";
		
		Log.v("sql", query);
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c;
		try {
			c = db.rawQuery(query, null);
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			return items;
		}
		
		
        if (c == null) return null;
        try {
	        // loop through it
	        if (c.moveToFirst()) {
	            do {           	
	                
	            	DictItem item = new DictItem();
	                item.id = c.getInt(c.getColumnIndex("search_i_id"));
	                item.title = c.getString(c.getColumnIndex("ii_i_title"));
	                
	                items.add(item);
	                
	            } while (c.moveToNext());
	        }
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			if (!c.isClosed()) {
		        c.close();
			}
		}
		
        return items;
	}

    /*
     * Builds a query for the previous, next or a random item among the selected sources
     * and returns its id, or -1 when none is found.
     */
    public int generateId(List<WordGenerator.SourceItem> sources,
                          WordGeneratorManager.ACTION_TYPE actionType, int current_id) {
        // Finds the item after, before or at random relative to current_id within the chosen
        // sources. It follows the sort the user last saw on the page they came from, so next and
        // previous match that list. Returns -1 when nothing is found or the query fails.
        WordGenerator.SourceItem sourceAll = null,
                sourceFavorite = null,
                sourceNote = null;

        WordGenerator.CustomSourceItem sourceBookmark = null, sourceCategory = null;
        WordGenerator.HistorySourceItem sourceHistory = null;

        int lastDescriptionSource = Configuration.getLastDescriptionSource(context);

        // Defaults to ascending item id, used when no page-specific sort applies.
        String sortType = ASC;
        String sortColumn = "ii_i_id";
        List<String> joins = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        List<String> whereClause = new ArrayList<>();


        List<String> selectColumns = new ArrayList<>();

        ArrayList<String> extras = new ArrayList<>();
        List<String> fields = new ArrayList<>();

        String tempColumn;
        // Lookups use indexOf with a fresh SourceItem of each type, so they depend on
        // SourceItem.equals matching entries by type.
        Integer index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
        // The ALL source overrides every other source: only the id comparison is added, with no
        // joins or conditions.
        if (index1 > -1) {
            sourceAll = sources.get(index1);
            whereClause.add("( ii_i_id" + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + current_id + " )");
        } else {
            Integer index3 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
            if (index3 > -1) sourceFavorite = sources.get(index3);
            if (sourceFavorite != null) {
                // Each source adds a join and one condition. All conditions are later joined with
                // OR, so an item qualifies through any selected source.
                joins.add(" LEFT JOIN favorite ON f_i_id = ii_i_id ");

                conditions.add(" ii_fav = 1 ");
                // Only a user coming from the favorites page gets its stored sort. The operator
                // follows from action and direction: NEXT with ASC uses ">", NEXT with DESC "<",
                // PREVIOUS with ASC "<", and PREVIOUS with DESC ">".
                if (lastDescriptionSource == Configuration.FAVORITE_PAGE_ID) {

                    String operator = ">";
                    tempColumn = Configuration.getLastFavoriteSortColumn(context);
                    sortColumn = tempColumn;
                    sortType = Configuration.getLastFavoriteSortType(context);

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

                    // The subquery reads the current item's own sort value, so the comparison
                    // picks items lying beyond it in the list order.
                    if (sortColumn.equals("f_created_date")) {
                        whereClause.add("( f_created_date" + operator + " (SELECT f_created_date FROM favorite WHERE f_i_id = " + current_id + ") )");
                    } else if (sortColumn.equals("f_id")) {
                        whereClause.add("( f_id" + operator + " (SELECT f_id FROM favorite WHERE f_i_id = " + current_id + ") )");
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
                // Same operator rule as for favorites, using the note page's stored sort.
                if (lastDescriptionSource == Configuration.NOTE_PAGE_ID) {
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
                    // A set containing -1 means any bookmark; otherwise each chosen bookmark id
                    // adds its own condition.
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

                if (lastDescriptionSource == Configuration.BOOKMARK_PAGE_ID) {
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

                    // The subquery is narrowed to the bookmark the user was viewing, since an item
                    // can sit in several bookmarks with different bi_id values.
                    int lastSelectedBookmark = Configuration.getLastBookmarkSource(context);
                    if (sortColumn.equals("bi_id")) {
                        whereClause.add("( bi_id" + operator + " (SELECT bi_id FROM bookmark_items WHERE bi_i_id = " + current_id + " AND bi_b_id = " + lastSelectedBookmark + ") )");
                    } else if (sortColumn.equals("ii_i_title")) {
                        whereClause.add("( ii_i_title" + operator + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + current_id + ") )");

                    }
                }

            }

            index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY));
            if (index1 > -1) sourceHistory = (WordGenerator.HistorySourceItem) sources.get(index1);
            if (sourceHistory != null) {
                // Without a time window, any history row qualifies. The windows are the current
                // time in seconds minus 86,400 for DAY, 604,800 for WEEK and 2,592,000 for MONTH,
                // cast to int.
                String option = " hi_id IS NOT NULL ";
                if (sourceHistory.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
                    option = " hi_created_date >  " + (int) (((System.currentTimeMillis() - (24L * 60 * 60 * 1000)) / 1000)) + " ";

                } else if (sourceHistory.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
                    option = " hi_created_date >  " + (int) (((System.currentTimeMillis() - (24L * 7 * 60 * 60 * 1000)) / 1000)) + " ";

                } else if (sourceHistory.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
                    option = " hi_created_date >  " + (int) (((System.currentTimeMillis() - (24L * 30 * 60 * 60 * 1000)) / 1000)) + " ";

                }
                if (lastDescriptionSource == Configuration.HISTORY_PAGE_ID) {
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

                    // Sorting by view count compares counts first and breaks ties by the item's
                    // latest view time.
                    if (sortColumn.equals("viewcount")) {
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

                        // Second ORDER BY key, used for the view-count tiebreak; the main sort key
                        // is inserted in front of it later. For PREVIOUS the direction is
                        // reversed.
                        fields.add(" hi_created_date " + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");

                    } else if (sortColumn.equals("hi_created_date")) {
                        whereClause.add(" hi_created_date" + operator + " (SELECT hi_created_date FROM history hh WHERE hh.hi_i_id = " + current_id + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    } else if (sortColumn.equals("hi_id")) {
                        // GROUP BY makes the subquery yield a single hi_id for the current item,
                        // even when it has several history rows.
                        whereClause.add(" hi_id" + operator + " (SELECT hi_id FROM history hh WHERE hh.hi_i_id = " + current_id + " GROUP BY hh.hi_i_id ) ");
                    }

                }
                conditions.add(option);

                // The join folds history into one row per item, leaving out the current item and
                // naming its view count viewcount; the history comparisons above refer to these
                // columns.
                joins.add(" LEFT JOIN (SELECT hi_id,hi_i_id, hi_created_date, count(*) viewcount FROM history WHERE hi_i_id != " + current_id + " GROUP BY hi_i_id ORDER BY hi_created_date) ON hi_i_id = ii_i_id ");
            }

            index1 = sources.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));

            if (index1 > -1) sourceCategory = (WordGenerator.CustomSourceItem) sources.get(index1);

            if (sourceCategory != null) {
                Log.v("Generator", "source: Category");

                if (sourceCategory.set != null) {
                    for (int i : sourceCategory.set) {

                        // Negative category ids are skipped.
                        if (i > -1)
                            conditions.add(" ii_col_int_2 = " + i + " ");
                    }
                }

                // Coming from the search page, the order is plain item id.
                if (lastDescriptionSource == Configuration.SEARCH_PAGE_ID) {

                    sortColumn = "ii_i_id";
                    sortType = ASC;

                    whereClause.add("( ii_i_id" + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + current_id + " )");
                }

            }
        }
        // When no page-specific comparison was added, the default steps by item id.
        if (whereClause.size() == 0)
            whereClause.add("( ii_i_id" + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? "<" : ">") + current_id + " )");


        // Main ORDER BY key, placed at the front. For PREVIOUS the direction flips so that LIMIT 1
        // returns the nearest earlier item: with an ASC list and "<", sorting DESC yields the
        // largest value below the current one.
        fields.add(0, " " + sortColumn + " " + (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? (sortType.equals(ASC) ? DESC : ASC) : sortType) + " ");
        String query = "SELECT ii_i_id, ii_i_title" +
                (selectColumns.isEmpty() ? "" : ", " + TextUtils.join(",", selectColumns))
                + " FROM " + "items_info";


        query += TextUtils.join(" ", joins);

        if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM) {

            // Random mode joins the source conditions with OR, leaves out the current item and
            // takes one random row. With no conditions, no WHERE clause is added at all.
            query += (conditions.isEmpty() ? "" : " WHERE (" + TextUtils.join(" OR ", conditions) + ") AND ii_i_id != " + current_id + " ");
            query += TextUtils.join(" ", extras);
            query += " ORDER BY random() LIMIT 1";

        } else {
            String query1 = "", query2;
            String where = "";
            if (!conditions.isEmpty()) {
                where = "(" + TextUtils.join(" OR ", conditions) + ") AND ";
            }

            // query1 finds the neighbour beyond the current item, under the position conditions.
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


            // Both branches build the same SQL, because the direction is already inside query1 and
            // query2. query1's row comes first, so query2's first item in full order is returned
            // only when query1 finds nothing.
            if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_NEXT) {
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
            // A SQL error is logged and leaves mCursor null, which leads to -1.
            mCursor = db.rawQuery(query, null);
        } catch (SQLiteException e) {
            Crashlytics.logException(e);
        }

        if (mCursor == null) return -1;
        try {

            if (mCursor.moveToFirst()) {

                // The result column is found by name; it stays ii_i_id through the union.
                return mCursor.getInt(mCursor.getColumnIndex("ii_i_id"));
            }

        } catch (Exception e) {
            Crashlytics.logException(e);

        } finally {
            if ((mCursor != null) && !mCursor.isClosed()) mCursor.close();

        }
        return -1;

    }


    /**
     * Lists the id and color of each bookmark holding the item, in the order the item was added to
     * them. An SQLiteException is not caught here.
     */
    public List<Bookmark> getBookmarks(int iId) {
        List<Bookmark> bookmarks = new ArrayList<>();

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
     * Copies the live database file to "backup.db" in external storage, when that location is
     * writable and the file exists; any failure is only logged.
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
                // The path is built under Environment.getDataDirectory() as
                // "/data/<package>/databases/" plus DB_NAME.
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
                    // transferFrom copies the whole source size in one call, starting at position
                    // 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Log.v("db", "6");
                }
            }
        } catch (Exception e) {

            Log.w("Settings Backup", e);
            Log.v("db", "7");
        }
    }

    /**
     * Lists every bookmark with its link count, newest activity first. count(bi_id) ignores the
     * NULL link of an empty bookmark, so that bookmark gets 0.
     */
    public List<Bookmark> getBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();

        // date_for_order falls back to the bookmark's own creation date when it has no links.
        // Because of GROUP BY, bi_created_date comes from one of the bookmark's rows, picked by
        // SQLite.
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
     * str must be a comma-separated list of bi_id numbers; it goes into the IN list as given.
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

    /**
     * Groups bookmarks with their items for display and export. The LinkedHashMap keeps the query
     * order, newest bookmark first. applyRestore true leaves user-added items out of the lists.
     */
    public Map<Bookmark, List<DictItem>> getBookmarks(boolean applyRestore) {
        Map<Bookmark, List<DictItem>> bookmarks = new LinkedHashMap<Bookmark, List<DictItem>>();

        boolean isTwoLanguage = Configuration.isTwoLanguageSupport(context);

        // The WHERE drops links to entries missing from items_info. A bookmark with no links at
        // all is kept (bi_id IS NULL) and gets an empty list, so the export holds it too.
        String sql = " SELECT * FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id LEFT JOIN items_info ON bi_i_id=ii_i_id" +
                (Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ") +
                " WHERE ii_i_id IS NOT NULL OR bi_id IS NULL ORDER BY b_created_date DESC ,bi_created_date DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try{
            c =   db.rawQuery(sql, null);}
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
                    item.lang = isTwoLanguage ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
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


                    // The lookup uses a fresh Bookmark holding only the id, so grouping rows
                    // depends on Bookmark.equals and hashCode. A bookmark's other fields are
                    // filled only from its first row.
                    if (bookmarks.containsKey(bookmark)) {
                        // items with null titles are not added
                        if(item.title!=null) {
                            if (!applyRestore || !item.isAdded)
                                bookmarks.get(bookmark).add(item);
                        }
                    } else {
                        bookmark.title = c.getString(c.getColumnIndex("b_title"));
                        bookmark.color = c.getInt(c.getColumnIndex("b_color"));
                        bookmark.createDate = c.getInt(c.getColumnIndex("b_created_date"));

                        List<DictItem> list = new ArrayList<DictItem>();
                        // An empty bookmark's row has no items_info data, so its title is null and
                        // its list stays empty.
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
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        //sort here
        for( Bookmark bookmark:bookmarks.keySet()) {
            // Each list is sorted with the order type stored for that bookmark.
            Collections.sort(bookmarks.get(bookmark), Helper.getComparator(Configuration.getBookmarkOrderType(bookmark.id, context)));
        }
        return bookmarks;
    }



    /**
     * Lists the items of one bookmark, newest link first, skipping links to items missing from
     * items_info.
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
     * Returns distinct item ids from the given bookmarks, or from all bookmarks when ids is empty.
     * isRandom 1 shuffles them and a limit above 0 caps the count. Example: ids [2, 5] add "AND
     * bi_b_id IN (2,5)".
     */
    public List<Integer> getBookmarkItemsId(List<Integer> ids, int limit,int isRandom) {
        List<Integer> items = new ArrayList<Integer>();


        String onlyBookmarksOptions="";
        if(ids.size()>0) {

            String stringOfBookmarkIds = "";
            StringBuilder builder = new StringBuilder();
            for (Integer id : ids)
                builder.append(builder.length() == 0 ? "" : ",").append(id);
            stringOfBookmarkIds = builder.toString();
            onlyBookmarksOptions=" AND bi_b_id IN (" + stringOfBookmarkIds + ")";
        }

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


    /**
     * Lists the bookmarks that do not yet contain the item, with their full link counts. The WHERE
     * drops every row of a bookmark already holding the item, so that bookmark disappears. Other
     * bookmarks keep all their rows, and an empty bookmark's NULL link counts as 0.
     */
    public List<Bookmark> getBookmarksWithCountOut(boolean out,int  dictItem_id) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        String sql=" SELECT *, count(bookmark_items.bi_id) as COUNT  FROM bookmarks LEFT JOIN bookmark_items ON bookmarks.b_id = bookmark_items.bi_b_id" +
                " WHERE bookmark_items.bi_b_id is NULL  OR bookmark_items.bi_b_id not in (SELECT bookmark_items.bi_b_id FROM bookmark_items WHERE bookmark_items.bi_i_id =?) "+
                " GROUP BY b_id ORDER BY b_created_date DESC";

        SQLiteDatabase db = this.getReadableDatabase();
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
     * Returns pages of 100 notes, most recently updated first, skipping notes whose item is
     * missing. Each note's item is built with hasNote set.
     */
    public List<NoteItem> getNotes(int offset) {
        List<NoteItem> itemList = new ArrayList<NoteItem>();
        boolean isTwoLanguage = Configuration.isTwoLanguageSupport(context);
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
                    note.dictItem.lang=isTwoLanguage ? c.getInt(c.getColumnIndex("ii_lang")) : 0;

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


    /**
     * order 0 and 1 sort by update date, descending and ascending; 2 and 3 sort by title,
     * descending and ascending. Any other value keeps the update-date descending default. The
     * choice is stored so generateId can step through notes in the same order.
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

    /*
     * Every list query from here to getHistoryItemsId returns an empty list on SQLiteException,
     * after logging it and calling databaseErrorOccured with true only when the message starts
     * with "no such table:".
     */
    public Bookmark getBookmark(int id) {
        // Returns the bookmark with this id, or null when none exists.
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


    /**
     * Pages favorites by the stored favorite sort type. A limit of zero or below means 100, and an
     * unknown type falls back to newest first.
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
        lastSelectString += " WHERE ii_i_id IS NOT NULL ";

        int favSort = Configuration.getFavoriteSortType(context);
        if (favSort == Configuration.SORT_BY_NAME_ASC) {
            lastSelectString += " ORDER BY ii_i_title ASC ";
        } else if (favSort == Configuration.SORT_BY_NAME_DESC) {
            lastSelectString += " ORDER BY ii_i_title DESC ";
        } else if (favSort == Configuration.SORT_BY_DATE_ASC) {
            lastSelectString += " ORDER BY f_created_date ASC ";
        } else if (favSort == Configuration.SORT_BY_DATE_DESC) {
            lastSelectString += " ORDER BY f_created_date DESC ";
        } else {
            lastSelectString += " ORDER BY f_created_date DESC ";
        }

        lastSelectString += " LIMIT " + start + ", " + (limit <= 0 ? 100 : limit);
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
                    // dates stored in milliseconds are converted to seconds
                    item.favoriteDate = c.getLong(c.getColumnIndex("f_created_date")) > Integer.MAX_VALUE ? (int) (c.getLong(c.getColumnIndex("f_created_date")) / 1000) : c.getInt(c.getColumnIndex("f_created_date"));
                    item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = (!c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1);

                    // The category is built whenever the item has a category id.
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
     * Ids of favorited items that still exist in items_info. isRandom 1 shuffles them, and a limit
     * above 0 caps the count.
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
     * Returns random item ids, optionally restricted to some categories and to lang 0 or 1; other
     * lang values add no language filter. Example: categories [4, 9] with lang 1 give "WHERE
     * ii_col_int_2 IN (4,9) AND   ii_lang = 1 ORDER BY RANDOM()".
     */
    public List<Integer> getItemsRandom(int limit, int lang, List<Integer> selectedCategoriesList) {
        List<Integer> ids = new ArrayList<>();
        String sqlQuery = " SELECT * FROM items_info";
        StringBuilder sb = new StringBuilder();
        if (selectedCategoriesList != null && selectedCategoriesList.size() > 0) {
            StringBuilder inIDS = new StringBuilder();
            for (Integer item : selectedCategoriesList) {
                inIDS.append(inIDS.length() == 0 ? "" : ",").append(item);
            }
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append("ii_col_int_2 IN (" + inIDS.toString() + ")");
        }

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

        if (sb.length() > 0) {
            sqlQuery = " SELECT * FROM items_info WHERE " + sb.toString();
        }
        // Every call shuffles; a limit of 0 or below returns every match.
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
     * Counts every favorite row, including rows whose item is missing from items_info, which the
     * list queries leave out.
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
     * Number of distinct existing items viewed after lastdate, or over all time when lastdate is 0
     * or less. Grouping makes getCount count items rather than views.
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
            // Returns from inside try; finally still closes the cursor.
            return c.getCount();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Same listing as getFavorities(int, int), but ordered by the mode argument. Date modes sort
     * by f_id rather than f_created_date, and the chosen column and direction are stored for
     * generateId.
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
        if (mode == Configuration.SORT_BY_NAME_ASC) {
            orderColumn = "ii_i_title";
            orderType = ASC;
        } else if (mode == Configuration.SORT_BY_NAME_DESC) {
            orderColumn = "ii_i_title";
            orderType = DESC;
        } else if (mode == Configuration.SORT_BY_DATE_ASC) {
            orderColumn = "f_id";
            orderType = ASC;
        } else if (mode == Configuration.SORT_BY_DATE_DESC) {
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
                    item.favoriteDate = c.getLong(c.getColumnIndex("f_created_date")) > Integer.MAX_VALUE ? (int) (c.getLong(c.getColumnIndex("f_created_date")) / 1000) : c.getInt(c.getColumnIndex("f_created_date"));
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
     * One row per viewed item, with its view count, in pages of 100; items without a title are
     * skipped.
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
        if (mode == Configuration.SORT_BY_DATE_ASC) {
            orderColumn = "hi_id";
            orderType = ASC;
        } else if (mode == Configuration.SORT_BY_COUNT_ASC) {
            orderColumn = "viewcount";
            orderType = ASC;
        } else if (mode == Configuration.SORT_BY_COUNT_DESC) {
            orderColumn = "viewcount";
            orderType = DESC;
        } else if (mode == Configuration.SORT_BY_DATE_DESC) {
            orderColumn = "hi_id";
            orderType = DESC;
        } else {
            orderColumn = "hi_id";
            orderType = DESC;
        }
        // Ties on the main key fall back to hi_id in the same direction.
        String pritColumn = "hi_id";
        String pritType = orderType;
        lastSelectString += " ORDER BY " + orderColumn + " " + orderType + ", " + pritColumn + " " + pritType;
        Configuration.setLastHistorySortColumn(context, orderColumn);
        Configuration.setLastHistorySortType(context, orderType);

        // The ORDER BY is built first and then wrapped in the SELECT. Because of GROUP BY, hi_id
        // and hi_created_date come from one of the item's history rows, picked by SQLite.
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
                    // Values above Integer.MAX_VALUE are taken as milliseconds and divided by
                    // 1000.
                    item.createdDate = (c.getLong(c.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE ? (int) (c.getLong(c.getColumnIndex("hi_created_date")) / 1000) : c.getInt(c.getColumnIndex("hi_created_date")));
                    item.historyId = c.getInt(c.getColumnIndex("hi_id"));
                    item.viewCount = c.getInt(c.getColumnIndex("viewcount"));
                    item.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    item.title = c.getString(c.getColumnIndex("ii_i_title"));
                    item.lang = Configuration.isTwoLanguageSupport(context) ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    item.favorite = c.isNull(c.getColumnIndex("ii_fav")) ? 0 : c.getInt(c.getColumnIndex("ii_fav"));
                    item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = (!c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1);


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
     * Distinct existing item ids from history, limited to views after lastdate when it is above 0.
     * isRandom 1 shuffles them, and a limit above 0 caps the count.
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

    /**
     * Loads one item with its body: the edited text from e_desc when ii_edited is 1, else i_body.
     * Bookmarks are loaded only when asked for. Returns null when no items_info row exists.
     */
    public DictItem getItem(int backendId, boolean withBookmarks, boolean checkAudioExists) {
        boolean has2Languages = Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String queryStr = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id" +
                    " LEFT JOIN edit ON ii_i_id=e_i_id"+(Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id ": " ")
                    +" WHERE ii_i_id=?";
            cursor = db.rawQuery(queryStr, new String[]{backendId+""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                DictItem response = new DictItem();
                response.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                response.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                response.lang = has2Languages ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                response.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                response.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                response.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                response.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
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
                    // getItemBookmarks fills each bookmark's title as well as its id and color.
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
     * Loads the id, body and favorite flag of one item. The WHERE on i_id means an item needs an
     * items row to be found.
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
    /**
     * Logs every docid and search_i_id pair in search_items.
     */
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
     * Exact-title lookup. The returned item holds only its id, and null means no match.
     */
    public DictItem getItem(String title, boolean withBookmarks, boolean checkAudioExists) {
        Configuration.isTwoLanguageSupport(context);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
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


    /**
     * Bookmarks holding the item, with id, title and color, newest link first.
     */
    public List<Bookmark> getItemBookmarks(int itemId){
        List<Bookmark> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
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

    /**
     * Every view of the item, newest first, with millisecond values turned into seconds.
     */
    public List<HistoryItem> getItemHistoryV2(int itemId){
        List<HistoryItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM history"
                    + " WHERE hi_i_id= ?" +" ORDER BY hi_created_date " + DESC, new String[]{itemId+""});
            if (cursor.moveToFirst()) {
                do {
                    HistoryItem historyItem = new HistoryItem();
                    historyItem.historyId = cursor.getInt(cursor.getColumnIndex("hi_id"));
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


    /**
     * Deletes by note id and reports whether a row went away; removeNote does the same with a
     * bound argument.
     */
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

    /**
     * Inserts the item id, text and position; on success the new row id is written back into item.
     */
    public boolean addNote(NoteItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_i_id", item.getItemId());
        values.put("n_note", item.getNote());
        values.put("n_position", item.getPosition());
        // insert returns -1 on failure, so no id is set in that case.
        long id = db.insert("note", null, values);
        if(id < 0){
            return false;
        }
        item.setId((int)id);
        return true;
    }


    /**
     * Falls back to 1 when the count query returns no row.
     */
    public int getItemsCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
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
    /**
     * The next id is the largest search_items id plus one, or -1 when the query gives no row.
     */
    private int getNextItemId(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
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
    /**
     * Gives the item the next search_items id, encodes its text with the platform charset and
     * stores a search title built by Helper. Only items_from_user is written here, and item.id is
     * set even when the insert fails.
     */
    public boolean addItem(DictItem item) {
        SQLiteDatabase db = getWritableDatabase();
        int id = getNextItemId();
        item.id = id;
        // description must be non-null, since its bytes become the stored body.
        item.body = item.description.getBytes();
        final String clearText = Helper.clearTextWithReplaceMap(item.title, context);
        String search_title = Helper.generateSearchTitle(context, clearText);
        ContentValues values = new ContentValues();
        values.put("iu_i_id", id);
        values.put("iu_lang", item.lang);
        values.put("iu_title", item.title);
        values.put("iu_s_title", search_title);
        values.put("iu_body", item.body);
        long l = db.insert("items_from_user", null, values);
        Log.v("insert","insert: id: "+l);
        return l >= 0;
    }

    /**
     * Returns the id of the first item with exactly this title, or -1.
     */
    public int itemExists(DictItem item) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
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
    /**
     * Stores a new edit row with the body as UTF-8; a lastUpdate of -1 leaves e_updated_date
     * unset. A constraint failure returns false instead of throwing.
     */
    public boolean addEditedItem(DictItem item, String newBody, int lastUpdate) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("e_i_id", item.id);
        try {
            values.put("e_desc", newBody.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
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



    /**
     * Replaces the edit text and stamps the current time in seconds; returns false when the item
     * has no edit row.
     */
    public boolean updateEditedItem(DictItem item, String newBody) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("e_desc", newBody.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        values.put("e_updated_date", (int)(System.currentTimeMillis() / 1000));
        int l = db.update("edit", values, "e_i_id = ? ", new String[]{item.id + ""});
        return l >= 1;
    }

    /**
     * Decides by whether an edit row exists, not by the ii_edited flag.
     */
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
    /**
     * Removes the items_info row itself, which hides the item from every query that requires
     * ii_i_id.
     */
    public boolean removeAddedItem(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete("items_info", "ii_i_id = ?", new String[]{itemId + ""});
        return result >= 1;
    }

    public boolean updateNote(NoteItem note) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("n_note", note.getNote());
        values.put("n_position", note.getPosition());
        values.put("n_updated_date", note.getUpdateDate());
        int l = db.update("note", values, "n_id = ? ", new String[]{note.getId() + ""});
        return l >= 1;
    }

    public boolean removeNote(int noteId) {
        SQLiteDatabase db = getWritableDatabase();
        int l = db.delete("note", "n_id = ?", new String[]{noteId + ""});
        return l >= 1;
    }

    /**
     * Refuses a pair that already exists, inserts the link, then reloads the item and bookmark so
     * the caller's object holds full data and the new link id.
     */
    public boolean addBookmarkWithItem(BookmarkItem item) {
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
        item.id = (int)id;
        item.item = getItem(item.item.id,false, false);
        item.bookmark = getBookmark(item.bookmark.id);
       item.item.bookmarkItemId = item.id;
        return true;
    }

    /**
     * Inserts a link without a duplicate check; returns the row id, or -1 on failure.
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

    /**
     * Changes only the title; updateBookmark writes the title, color and both dates.
     */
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

    /**
     * Deletes only the bookmarks row and issues no delete on bookmark_items, unlike
     * clearBookmarks.
     */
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
     * Toggles a favorite. With an existing row and existenceCheckOnly true, it returns FAV_UPDATE
     * and changes nothing. With an existing row otherwise, it deletes it and returns FAV_DELETE
     * when exactly one row went. A missing row is inserted whatever existenceCheckOnly is,
     * returning FAV_UPDATE when the row id is above 0. Anything else gives FAV_FAULT.
     */
    public int updateFavorite(int itemId, boolean existenceCheckOnly){
        String whereArgs[] ={String.valueOf(itemId)};
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM favorite WHERE f_i_id = ?", whereArgs);
        // The count is taken and the cursor closed before any write.
        int counter = cursor.getCount();
        cursor.close();
        if (counter > 0 && existenceCheckOnly) {
            return FAV_UPDATE;
        } else {
            if (counter > 0) {
                long deletedRows = db.delete("favorite", "f_i_id="+itemId, null);
                if (deletedRows == 1) {
                    return FAV_DELETE;
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("f_i_id", itemId);
                long rowId = db.insert("favorite", null, values);
                if (rowId > 0) {
                    return FAV_UPDATE;
                }
            }
        }
        return FAV_FAULT;
    }
    /**
     * Records one view of an item at the given time.
     */
    public long addHistory(int id, int time) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hi_i_id", id);
        values.put("hi_created_date", time);
        return db.insert("history", null, values);
    }

    /**
     * Records a view without setting hi_created_date.
     */
    public long updateHistory(int idWord) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hi_i_id", idWord);
        long id = db.insert("history", null, values);
        return id;
    }

    public long deleteHistoryItems(int itemID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("history", "hi_i_id=" + itemID, null);

    }

    /**
     * Removes views newer than lastDate and keeps older ones.
     */
    public long clearHistory(int lastDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "hi_created_date > ? ";
        return db.delete("history", whereClause, new String[]{"" + lastDate});

    }

    public long clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("history", null, null);
    }

    public long clearFavorities() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("favorite", null, null);
    }

    public long clearNotes() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("note", null, null);
    }

    private long clearItemsFromUserTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("items_from_user", null, null);
    }

    public long clearBookmarkItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("bookmark_items", null, null);
    }

    /**
     * The links go first, then the bookmarks themselves.
     */
    public long clearBookmarks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }

    /**
     * Gunzips and decodes as UTF-8, joining lines without their line breaks, so "a\nb" becomes
     * "ab".
     */
    public static String decompress(byte[] compressed) throws IOException {
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
        String outStr = "";
        String line;
        while ((line = bf.readLine()) != null) {
            outStr += line;
        }
        return outStr;

    }


    /**
     * Reads the version resource once. Any non-null listener builds a new helper, which reruns
     * initialization and may start a copy; a null listener reuses the shared instance.
     */
    public static synchronized DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener) {


        if (VERSION < 0) {
            Log.v("ooo", "ooo : old getVersion: " + VERSION);
            DatabaseHelper.VERSION = context.getResources().getInteger(R.integer.database_version);
            Log.v("ooo", "ooo : new getVersion: " + VERSION);
        }


        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(context, listener);
        } else {
            if (listener != null) {
                mDatabaseHelper = new DatabaseHelper(context, listener);
            }

        }


        return mDatabaseHelper;

    }



    /**
     * initializeDatabase runs inside the constructor, so a copy task can start before the letter
     * arrays below are loaded.
     */
    public DatabaseHelper(Context context, OnDataBaseLoadListener listener) {
        super(context, DB_NAME, null, VERSION);

        this.context = context;
        this.listener = listener;
        runningUpgrade = false;


        // Set before initializeDatabase, which builds every file path from it.
        databaseDir = context.getApplicationInfo().dataDir + "/databases/";

        initializeDatabase();
        if (alphaArray == null) {
            alphaArray = context.getResources().getStringArray(R.array.alpha_list);
        }
        if (alphaArraySecondLanguage == null) {
            alphaArraySecondLanguage = context.getResources().getStringArray(R.array.alpha_list_second_lang);
        }
        Log.v("zas", "zas : start");
        if (alphaArrayBothLanguage == null) {
            alphaArrayBothLanguage = context.getResources().getStringArray(R.array.alpha_list_both_lang);
        }


    }

    /**
     * onCreate is empty because the schema arrives with the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("database", "database : onCreate");


    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Rollback-journal mode keeps committed data in the main file, which the copy, rename and
        // "-journal" handling rely on.
        db.disableWriteAheadLogging();
    }


    /**
     * Returns true when input parses as an int.
     */
    private boolean isParsable(String input) {
        boolean parsable = true;
        try {
            Integer.parseInt(input);
        } catch (NumberFormatException e) {
            parsable = false;
        }
        return parsable;
    }


    /**
     * Runs when the stored version differs from VERSION. upgrade_list entries look like "old-new",
     * so "5-6" matches an upgrade from 5 to 6. A match counts only for one package name, which
     * runs the same copy through patcherVersionAzRu. Every other case falls back to
     * copyDatabaseFile(true), which writes a fresh file beside the live one and merges the user
     * tables into it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.v("database", "database : onUpgrade");
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;

        // Set before the copy starts, so initializeDatabase, which may have triggered this call,
        // skips onCompleted.
        runningUpgrade = true;


        if (context != null) {
            String upgrading_list[] = context.getResources().getStringArray(R.array.upgrade_list);
            String packageName = context.getPackageName();
            boolean findUpgradeListFromXML = false;
            for (int i = 0; i < upgrading_list.length; i++) {
                String item = upgrading_list[i];
                // An entry whose parts are not exactly two ints is ignored.
                String[] itemVersion = item.split("-");

                if (itemVersion.length == 2) {
                    if (isParsable(itemVersion[0]) && isParsable(itemVersion[1])) {
                        int oldVersionInList = Integer.parseInt(itemVersion[0]);
                        int newVersionInList = Integer.parseInt(itemVersion[1]);

                        if (oldVersion == oldVersionInList && newVersion == newVersionInList) {
                            Log.v("sqll", "sqll : upgrde 1 . " + packageName);

                            if (packageName.equals("info.example.azerus")) {
                                Log.v("sqll", "sqll : upgrde 3.");
                                patcherVersionAzRu();
                                findUpgradeListFromXML = true;
                            }
                        }
                    }
                }


            }

            if (!findUpgradeListFromXML) {
                Log.v("database", "database : onUpgrade false");
                Log.v("database", "database : onUpgrade delete");
                Log.v("database", "database : onUpgrade openCreate");
                this.copyDatabaseFile(true);
                Log.v("database", "database : onUpgrade copyDatabaseFile");
                Log.v("database", "database : Close");
            }
        }


    }

    /**
     * Ends a load by calling onEnd and clearing the running flag.
     */
    private void patcherForNewFeatures(SQLiteDatabase db) {
        Log.v("note", "note patcher");
        if (listener != null)
            listener.onEnd();

        isTaskIsRunning = false;


    }


    /**
     * Copies a fresh database only for one specific package name.
     */
    private void patcherVersionEng() {
        String packageName = context.getPackageName();

        if (packageName.equals("com.bravolor.english")) {
            Log.v(TAG, TAG + " onUpgrade patcherVersionEng");

            this.copyDatabaseFile(true);
        }
    }

    private void patcherVersionAzRu() {
        this.copyDatabaseFile(true);

    }


    /**
     * Takes one of three paths. A missing file is created empty and then filled by the copy task.
     * A file that fails to open is deleted, recreated empty and refilled. A good file is opened
     * once through the helper, and onCompleted is reported only when no upgrade and no copy is
     * running.
     */
    private void initializeDatabase() {
        boolean dbexist = checkDbExists();
        Log.v("database", "database: initializeDatabase 1");
        if (!dbexist) {//if the database does not exist, copy it from the assets.
            Log.v("database", "database: initializeDatabase 2");
            try {
                // Creating the file first also creates the databases directory, which
                // FileOutputStream needs in the copy task.
                DB = context.openOrCreateDatabase(DB_NAME,
                        Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                            @Override
                            public void onCorruption(SQLiteDatabase dbObj) {
                                Log.v("database", "database: initializeDatabase 3");
                            }
                        });
            } catch (SQLiteFullException e1) {
                // A full disk, like any other failure here, deletes the partial file, reports
                // error 2 and returns without copying.
                Crashlytics.logException(e1);
                Log.v("database", "database: initializeDatabase 4.1 : " + e1.getMessage() + " : " + e1.getLocalizedMessage());
                context.deleteDatabase(databaseDir + DB_NAME);
                e1.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(2);
                }

                return;
            } catch (Exception e2) {
                Log.v("database", "database: initializeDatabase 4.2 : " + e2.getMessage() + " : " + e2.getLocalizedMessage());

                Crashlytics.logException(e2);
                context.deleteDatabase(databaseDir + DB_NAME);
                e2.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(2);
                }

                return;
            }
            Log.v("database", "database: initializeDatabase 4");
            if (DB != null) {
                DB.close();
            }

            copyDatabaseFile(false);
        } else {//database exists. Check whether it is corrupted.
            boolean corrupted = isDatabaseCorrupted();
            if (corrupted) {
                // delete corrupted database.
                context.deleteDatabase(databaseDir + DB_NAME);
                // The file is recreated empty before the copy overwrites it.
                DB = context.openOrCreateDatabase(DB_NAME,
                        Context.MODE_PRIVATE, null);
                DB.close();
                copyDatabaseFile(false);
            } else {
                Log.v("database", "database : init 1");
                // Opening through the helper is what compares versions and may call onUpgrade
                // before the check below.
                DB = this.getWritableDatabase();
                Log.v("database", "database : init 2");
                DB.close();
                Log.v("database", "database : init 3");

                if (!runningUpgrade) {
                    Log.v(TAG, TAG + " checking upgrade NO need upgrade");
                    if (!isTaskIsRunning) {
                        if (listener != null) {
                            listener.onCompleted();
                        }
                    }
                }

            }
        }
    }


    /**
     * "Corrupted" here means that opening threw. The corruption handler only logs, and the handle
     * is closed in every case.
     */
    private boolean isDatabaseCorrupted() {
        Log.v("database", "database: isDatabaseCorrupted 1");
        try {
            Log.v("database", "database: isDatabaseCorrupted 2");
            DB = context.openOrCreateDatabase(DB_NAME,
                    Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase dbObj) {
                            Log.v("database", "database: isDatabaseCorrupted 3");
                        }
                    });
            Log.v("database", "database: isDatabaseCorrupted 3.1");
            return false;
        } catch (Exception e) {
            Log.v("database", "database: isDatabaseCorrupted 4");
            return true;
        } finally {
            if (DB != null && DB.isOpen())
                DB.close();
            Log.v("database", "database: isDatabaseCorrupted 5");
        }
    }


    /**
     * Starts an AsyncTask that copies the asset into place: straight to the live path on first
     * install, or to ".new" when upgrading. In the upgrade case, finishCopy then merges the user
     * tables into the new file and swaps the files on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyDatabaseFile(final boolean upgrade) {


        Log.v("database", "database: " + upgrade);


        task = new AsyncTask<Boolean, Long, Integer>() {

            // Expected total bytes, read in onPreExecute only when a listener exists;
            // reportProgress divides by it.
            long decompressedSize;
            // Last percentage sent, so each whole percent is reported only once.
            long lastReportedPercentage;

            String outputPath;
            boolean upgrading;

            @Override
            protected Integer doInBackground(Boolean... addDB) {

                return copyDatabaseInBackground(addDB);
            }

            @Override
            protected void onPostExecute(Integer result) {

                finishCopy(result);

            }

            @Override
            protected void onProgressUpdate(Long... values) {
                reportProgress(values);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.v("database", "database: onPreExecute");
                if (listener != null) {
                    Log.v("database", "database: onPreExecute listener != null");
                    // The size comes from a string resource and must parse as a long.
                    decompressedSize =
                            Long.parseLong(context.getResources().getString(R.string.datafile_decompressed_size));

                    listener.onStart(decompressedSize, 100);
                    listener.setMessage(context.getResources().getString(R.string.datafile_decompressed_message));
                    lastReportedPercentage = 0;
                    // Set only when a listener exists; finishCopy clears it.
                    isTaskIsRunning = true;
                }


            }


            protected void reportProgress(Long... values) {
                super.onProgressUpdate(values);
                if (listener != null) {
                    // Example: 150,000 bytes out of 2,000,000 gives 7. The value is sent only when
                    // it is larger than the last one sent.
                    final long percentage = values[0] * 100 / decompressedSize;
                    if (percentage > lastReportedPercentage) {
                        listener.onProgressUpdate(percentage, values[0]);
                        lastReportedPercentage = percentage;
                    }


                }


            }

            protected Integer copyDatabaseInBackground(Boolean... addDB) {
                upgrading = addDB[0];
                // An upgrade writes beside the live file, so the old user data stays readable
                // until the merge.
                outputPath = databaseDir + DB_NAME + (upgrading ? ".new" : "");

                if (upgrading) {
                    if (listener != null) {
                        listener.setMessage(context.getResources().getString(R.string.datafile_upgrading_database_file));
                    }
                    try {
                        // A leftover ".new" file and its journal from an earlier attempt are
                        // deleted first; failures here are only logged.
                        boolean res = getDatabasePath(outputPath).delete();
                        if (res) {
                            Log.v("database", "database: 1 delete current file: ok deleted");
                        } else {
                            Log.v("database", "database: 1 delete current file: error deleted");
                        }

                        File journalFile = getDatabasePath(outputPath + "-journal");
                        if (journalFile.exists()) {
                            res = getDatabasePath(outputPath + "-journal").delete();
                            if (res) {
                                Log.v("database", "database: 1 delete current journal file: ok deleted");
                            } else {
                                Log.v("database", "database: 1 delete current journal file: error deleted");
                            }
                        } else {

                            Log.v("database", "database: 1 delete current journal file: error deleted");
                        }


                    } catch (Exception e) {
                        Log.v("database", "database: deleteing current  error");
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }

                }

                try {
                    // Copies in 1 KB chunks, and each chunk publishes the running byte total.
                    final int BUFFER_SIZE = 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int length;
                    long len = 0;
                    Log.v("database", "copying stared...");
                    Log.v("database", "source filename: " + SOURCE_FILENAME);

                    Log.v("database", "out file name: " + outputPath);
                    Log.v("database", "data dir: " + context.getApplicationInfo().dataDir);
                    //open your local db as the input stream
                    InputStream inputStream = context.getAssets().open(
                            SOURCE_FILENAME);
                    //Open the empty db as the output stream
                    OutputStream outStream;
                    outStream = new FileOutputStream(outputPath);
                    //transfer bytes from the input file to the output file
                    while ((length = inputStream.read(buffer)) > 0) {
                        Log.v("database", "copying... " + length);
                        outStream.write(buffer, 0, length);
                        len += length;
                        publishProgress(len);

                    }
                    //Close the streams
                    outStream.flush();
                    outStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    // Any I/O failure ends the task with RESULT_ERROR, which finishCopy handles.
                    return DATABASE_FILE_COPYING_RESULT_ERROR;
                }

                return DATABASE_FILE_COPYING_RESULT_OK;

            }

            // Runs on the main thread. On failure it removes the partial output and, for an
            // upgrade, puts the old version back. On success with a ".new" file present, it merges
            // the user tables and swaps the files.
            protected void finishCopy(Integer msg) {

                super.onPostExecute(msg);
                if (msg != DATABASE_FILE_COPYING_RESULT_OK) {
                    boolean res = false;
                    try {
                        Log.v("database", "database: delete current file");
                        res = getDatabasePath(outputPath).delete();
                        if (res) {
                            Log.v("database", "database: delete current file: ok deleted");
                        } else {
                            Log.v("database", "database: delete current file: error deleted");
                        }

                        File journalFile = getDatabasePath(outputPath + "-journal");
                        if (journalFile.exists()) {
                            res = getDatabasePath(outputPath + "-journal").delete();
                            if (res) {
                                Log.v("database", "database: delete current journal file: ok deleted");
                            } else {
                                Log.v("database", "database: delete current journal file: error deleted");
                            }
                        } else {

                            Log.v("database", "database: delete current journal file: error deleted");
                        }


                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }


                    if (upgrading) {
                        Log.v("database", "database: upgrade: setVersion 1");
                        try {
                            Log.v("database", "database: upgrade: setVersion 1.1");
                            DatabaseHelper.this.getReadableDatabase();
                            Log.v("database", "database: upgrade: setVersion 1.2");
                            SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();
                            Log.v("database", "database: upgrade: setVersion 2");
                            // Setting the version back to oldVersion makes the next open run
                            // onUpgrade and try the copy again.
                            db.setVersion(oldVersion);
                            Log.v("database", "database: upgrade: setVersion 3");
                            db.close();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }

                        Log.v("database", "database: upgrade: setVersion 5");
                    }
                    Log.v("database", "database: copying 1");
                    if (listener != null) {
                        isTaskIsRunning = false;
                        Log.v("database", "database: copying 2");
                        listener.onErrorOccurred(msg);
                        Log.v("database", "database: copying 3");
                    } else {
                        // Without a listener, a failure is only shown as a Toast.
                        Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {

                    // The ".new" file exists only after an upgrade copy, so a first-install copy
                    // skips the merge.
                    if (getDatabasePath(databaseDir + DB_NAME + ".new").exists()) {
                        Log.v("database", "database: onPostExecute: exists. 123");
                        SQLiteDatabase db = null;
                        try {

                            // The helper's database is still the old file at this point; the new
                            // file is attached as AttachedDB.
                            db = DatabaseHelper.this.getWritableDatabase();
                            db.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{
                                    getDatabasePath(
                                            databaseDir + DB_NAME + ".new")
                                            .getPath()});
                            Log.v("database", "database: onPostExecute: database attacked");

                        } catch (Exception e) {
                            Log.v("database", "database : error 666.0 : " + e.getMessage());
                            Crashlytics.logException(e);
                        }


                        // Each table is copied in its own try, so one failure does not stop the
                        // others. INSERT ... SELECT * needs the same column order in both files.
                        try {
                            db.execSQL("INSERT INTO AttachedDB.items_from_user SELECT * FROM items_from_user");
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.favorite SELECT * FROM favorite");
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Log.v("database", "database : error 666.1 : " + ex.getMessage());
                            Crashlytics.logException(ex);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.bookmark_items SELECT * FROM bookmark_items");
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.bookmarks SELECT * FROM bookmarks");
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.history SELECT * FROM history");
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.note SELECT * FROM note");
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.edit SELECT * FROM edit");
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }


                        Log.v("database", "database : error 666.2 : ");

                        // The attached file is detached and the connection closed before the files
                        // are renamed.
                        db.execSQL("DETACH AttachedDB");
                        db.close();
                        Log.v("database", "database : renaming started...");
                        {//renaming

                            File current = getDatabasePath(databaseDir + DB_NAME);
                            File _old = new File(databaseDir + DB_NAME + ".old");

                            // The live file becomes ".old" unless one already exists. ".new" then
                            // takes the live name, and ".old" is deleted only when that rename
                            // succeeds.
                            if (current.exists() && !_old.exists()) {
                                current.renameTo(_old);
                                Log.v("database", "database : renaming 1");
                            }

                            Log.v("database", "database : renaming 2");
                            File _new = new File(databaseDir + DB_NAME + ".new");
                            if (_new.exists()) {
                                Log.v("database", "database : renaming 3");
                                if (_new.renameTo(getDatabasePath(databaseDir + DB_NAME))) {
                                    Log.v("database", "database : renaming 4");
                                    _old.delete();
                                    Log.v("database", "database : renaming 5");
                                }

                            }
                        }

                        Log.v("database", "database: onPostExecute: exists. 123");
                        // Opens and closes the swapped-in file once through the helper.
                        try {
                            SQLiteDatabase sql = DatabaseHelper.this.getWritableDatabase();
                            Log.v("database", "database: transfering user added words...");


                            sql.close();
                        } catch (Exception e) {
                            Log.v("database", "database :  transfering user added words... error : " + e.getMessage());

                            Crashlytics.logException(e);
                        }
                    }

                    Log.v("database", "database: onPostExecute: 2");
                    if (listener != null) {
                        listener.onEnd();
                    }
                    Log.v("database", "database: onPostExecute: 3");
                    // configureDatabase has an empty body.
                    isTaskIsRunning = false;
                    configureDatabase();


                }


            }
        };
        // The Boolean reaches copyDatabaseInBackground as addDB[0].
        task.execute(upgrade);


    }

    private File getDatabasePath(String name){
        return this.context.getDatabasePath(name);
    }

    /**
     * A file counts as existing when it opens read-only; any failure counts as missing.
     */
    private boolean checkDbExists() {
        SQLiteDatabase checkDB = null;
        try {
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

    /**
     * getReadableDatabase may open the database just so it can be closed.
     */
    public synchronized void closeDatabase() {
        Log.v("yuy","yuy database close");
        SQLiteDatabase database = this.getReadableDatabase();
        if (database != null && database.isOpen())
            database.close();
    }

    /**
     * Exports the user data as one JSON object. Favorites, history, edits and notes of original
     * items go into their own arrays. User-added items go into "items", with their body, note,
     * edit, view times and bookmark ids nested inside, and bookmarks list their item ids. The key
     * "favority" is spelled the same in importData and must stay matched, and incVersion adds a
     * timestamp and the next export version.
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
            // NULL != 1 is not true in SQL, so the IS NULL arm is needed to keep rows with no
            // ii_added value.
            String selectQuery = "SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;";
            Cursor cursor = database.rawQuery(selectQuery, null);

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
                        // Edits are stored as UTF-8 but decoded here with the platform charset.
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
            // GROUP_CONCAT folds history times and bookmark ids into comma lists (hs and bm), so
            // each added item gives one row.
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
                        // Items without a note or edit export empty strings for those texts.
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
                        if (!history.isEmpty()) {
                            // Example: hs "100,200" becomes [100, 200]. A part that does not parse
                            // is logged and skipped.
                            String[] histArr = history.split(",");
                            for (String h : histArr) {
                                try {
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
        // getBookmarks(true) leaves user-added items out of each bookmark; those items carry their
        // bookmark ids inside "items" instead.
        try {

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

        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("bookmark", jBook);
            mainObject.put("favority", jFav);
            mainObject.put("note", jNote);
            mainObject.put("edit", jEdit);
            mainObject.put("history", jHist);
            mainObject.put("items", jBookItem);
            // The package name is written so a reader can tell which app produced the file.
            mainObject.put("name", context.getPackageName());
            if (incVersion) {
                mainObject.put("timestamp", System.currentTimeMillis());
                mainObject.put("version", Configuration.increaseExportVersion(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mainObject;
    }

    /**
     * Imports in a fixed order: favorites, notes, edits and history first, then bookmarks, then
     * user-added items. The bookmark step builds a map from exported bookmark ids to local ones,
     * which the item step uses. Any JSONException or SQLException stops the import and returns
     * false. Rows written before the error stay, since nothing runs in a transaction.
     */
    public boolean importData(JSONObject
                                              jsonObject){
        Log.v("import", "import data: " + jsonObject.toString());
        SQLiteDatabase db = getWritableDatabase();
        try{
            if(jsonObject.has("favority")){
                JSONArray favorites = jsonObject.getJSONArray("favority");
                int size = favorites.length();
                for(int i = 0; i < size; ++i){
                    int itemId = ((JSONObject)favorites.get(i)).getInt("id");
                    // A missing ts means now, in seconds.
                    int ts = ((JSONObject)favorites.get(i)).optInt("ts", (int)(System.currentTimeMillis()/1000));
                    // itemId and ts are ints, so only numbers reach the SQL text. Importing the same
                    // file twice adds no second favorite row.
                    db.execSQL("INSERT INTO favorite (f_i_id,f_created_date) SELECT "+itemId+","+ts+" WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = "+itemId+");");  // unique insert
                    }
                }

            if(jsonObject.has("note")){

                JSONArray notes = jsonObject.getJSONArray("note");
                int size = notes.length();
                for (int i = 0 ; i < size; ++i)  {
                    int itemId = ((JSONObject)notes.get(i)).getInt("id");
                    String note = ((JSONObject)notes.get(i)).getString("note");
                    int pos = ((JSONObject)notes.get(i)).getInt("pos");

                    NoteItem item = new NoteItem();
                    item.setItemId(itemId);
                    item.setNote(note);
                    item.setPosition(pos);
                    // addNote makes no duplicate check, so each imported note is inserted.
                    addNote(item);
                    }

                }


            if(jsonObject.has("edit")){
                JSONArray editedItems = jsonObject.getJSONArray("edit");
                int size = editedItems.length();
                for(int i = 0 ; i < size; ++i){
                    int itemId = ((JSONObject)editedItems.get(i)).getInt("id");
                    String newdesc = ((JSONObject)editedItems.get(i)).getString("desc");
                    int ts = ((JSONObject)editedItems.get(i)).getInt("ts");
                    DictItem
                            dictItem = new DictItem();
                    dictItem.id = itemId;

                    // A constraint failure in addEditedItem only skips that edit.
                    addEditedItem(dictItem, newdesc, ts);
                   }

               }

            if(jsonObject.has("history")){
                JSONArray histories = jsonObject.getJSONArray("history");
                int size = histories.length();
                for(int i = 0 ; i < size; ++i){
                    int itemId = ((JSONObject)histories.get(i)).getInt("id");
                    int ts = ((JSONObject)histories.get(i)).getInt("ts");
                    // A ts below 1 is replaced by now, in seconds.
                    if(ts < 1){
                        ts = (int)(System.currentTimeMillis()/1000);
                       }
                    // Unique on the pair of item and time, so a re-import adds no duplicate views.
                    db.execSQL("INSERT INTO history (hi_i_id,hi_created_date) SELECT "+itemId+","+ts+" WHERE NOT EXISTS(SELECT 1 FROM history WHERE hi_i_id="+itemId+" AND hi_created_date="+ts+");"); // unique insert
                   }
               }

            Map<Integer, Integer> bookmarksIds = new HashMap<>();
            if(jsonObject.has("bookmark")){
                JSONArray bookmarks = jsonObject.getJSONArray("bookmark");

                int size = bookmarks.length();
                for(int i  = 0; i < size; ++i){
                    int oldBookmarkId = -1;

                    // An entry without an id is stored under the key -1 in the map.
                    if (((JSONObject)bookmarks.get(i)).has("id")){
                        oldBookmarkId = ((JSONObject)bookmarks.get(i)).getInt("id");
                    }

                    int bookmarkDate = ((JSONObject)bookmarks.get(i)).getInt("ts");
                    int bookmarkColor = ((JSONObject)bookmarks.get(i)).getInt("c");
                    String bookmarkTitle = ((JSONObject)bookmarks.get(i)).getString("t");
                    // Bookmarks are matched by title, color and creation date, so a re-import
                    // reuses the existing one. The query below reads its local id whether it was
                    // just inserted or already there.
                    db.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS(SELECT 1 FROM bookmarks WHERE b_title = ? and b_color = ? and b_created_date=?);",
                            new String[]{bookmarkTitle, bookmarkColor + "", bookmarkDate + "",bookmarkTitle,
                                    bookmarkColor + "",bookmarkDate + "" }); // unique insert

                    Cursor c = null;
                    int newBookmarkId = -1;
                    try {
                         c =  db.rawQuery( "SELECT * FROM bookmarks WHERE b_title=? AND b_color=? AND b_created_date=?",
                               new String[]{bookmarkTitle, bookmarkColor + "", bookmarkDate + ""}  );

                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            newBookmarkId = c.getInt(c.getColumnIndex("b_id")); // id of the new bookmark
                        }
                    }finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }

                    // maps the bookmark id from the imported data to the local one
                    bookmarksIds.put( oldBookmarkId, newBookmarkId);

                    // Items are linked only when the bookmark's local id was found.
                    if(newBookmarkId > -1){
                        if (((JSONObject)bookmarks.get(i)).has("items")){
                            JSONArray bookmarkItems = ((JSONObject)bookmarks.get(i)).getJSONArray("items");
                            int bookmarkItemsSize = bookmarkItems.length();
                            for (int j = 0; j < bookmarkItemsSize; j++) {
                                int itemId = ((JSONObject)bookmarkItems.get(j)).getInt("id");
                                db.execSQL("INSERT INTO bookmark_items(bi_b_id,bi_i_id) SELECT ?,? WHERE NOT EXISTS(SELECT 1 FROM bookmark_items WHERE bi_b_id=? and bi_i_id=?);",
                                        new String[] {newBookmarkId+"",itemId+"",newBookmarkId+"",itemId+""}); // unique insert
                            }
                        }
                    }
                }
            }
            Log.v("sql", "sql :  bookmarksIds:  " + bookmarksIds);

            if(jsonObject.has("items")){
                JSONArray items = jsonObject.getJSONArray("items");

                int itemsSize = items.length();
                for(int i = 0; i < itemsSize; ++i){
                    ((JSONObject)items.get(i)).getInt("id");
                    String itemTitle = ((JSONObject)items.get(i)).getString("title");
                    ((JSONObject)items.get(i)).getString("searchTitle");
                    int itemLang = ((JSONObject)items.get(i)).getInt("lang");
                    String itemDesc = ((JSONObject)items.get(i)).getString("description");
                    boolean isFavorited = ((JSONObject)items.get(i)).getBoolean("favorite");
                    boolean hasNote = ((JSONObject)items.get(i)).getBoolean("note");
                    String noteText = ((JSONObject)items.get(i)).getString("noteText");
                    int notePosition = ((JSONObject)items.get(i)).getInt("notePosition");
                    boolean isEdited = ((JSONObject)items.get(i)).getBoolean("edit");
                    String editedText = ((JSONObject)items.get(i)).getString("editText");
                    JSONArray histories = ((JSONObject)items.get(i)).getJSONArray("history");
                    JSONArray bookmarks  = ((JSONObject)items.get(i)).getJSONArray("bookmark");

                    DictItem dictItem = new DictItem();
                    dictItem.title = itemTitle;
                    // A user-added item is matched to an existing one by exact title. When none
                    // matches, addItem gives it the next id and writes it to items_from_user.
                    dictItem.id = itemExists(dictItem);

                    if (dictItem.id == -1){
                        dictItem.title = itemTitle;
                        dictItem.lang = itemLang;
                        dictItem.description = itemDesc;
                        addItem(dictItem);
                    }

                    if(isFavorited){
                        // updateFavorite with false toggles, so an item that is already a favorite
                        // is removed here instead.
                        updateFavorite(dictItem.id, false);
                    }
                    if(hasNote){
                        NoteItem noteItem = new NoteItem();
                        noteItem.setItemId(dictItem.id);
                        noteItem.setNote(noteText);
                        noteItem.setPosition(notePosition);
                        addNote(noteItem);
                    }
                    if(isEdited){
                        addEditedItem(dictItem, editedText, -1);
                    }
                    // Each view time goes through addHistory with no duplicate check.
                    int size = histories.length();
                    for(int j = 0; j < size; ++j){
                        int dateTime = histories.getInt(j);
                        addHistory(dictItem.id, dateTime);
                    }

                    int bookmarksSize = bookmarks.length();
                    for (int j = 0;  j < bookmarksSize; j++) {
                        int oldBookmarkId = bookmarks.getInt(j);
                        // Bookmark ids are translated through the map built above; ids without an
                        // entry are skipped.
                        Integer newBookmarkId = bookmarksIds.get(oldBookmarkId);
                        if (newBookmarkId != null) {
                            addItemToBookmark(dictItem.id,newBookmarkId);
                        }
                    }
                 }
            }

        }catch (JSONException | SQLException e){
            e.printStackTrace();
            db.close();
            return false;
        }

        db.close();
        return true;
    }
    
    /**
     * Deletes the database file when asked to, then tells the error listener.
     */
    private void databaseErrorOccured(boolean deleteOldDatabase){
        if(deleteOldDatabase){

            context.deleteDatabase(databaseDir+ DB_NAME);
        }
        if(databaseErrorListener != null){
            databaseErrorListener.onErrorOccured();
       }
    }

    public interface OnSelectItemListener{
        void onSelect(DictItem item);
    }
    
     /**
      * Empty; called at the end of a successful copy.
      */
     private void configureDatabase(){
    }
    
    public void test1(){

    }
    public void test2(){


    }
}
