package com.bravolor.mainmodel.helper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static String DB_NAME;
    private static String SOURCE_FILENAME;
    /**
     * -1 means not loaded yet. newInstance fills it from R.integer.database_version before the
     * first construction. SQLiteOpenHelper rejects a version below 1, so the constructor must not
     * run before that.
     */
    private static int VERSION = -1;
    private static String[] alphaArray;
    private static String[] alphaArraySecondLanguage;
    private static String[] alphaArrayBothLanguage;


    /**
     * This flag is shared by all instances. onPreExecute sets it only when a listener exists, and
     * it is cleared when the copy ends. initializeDatabase reads it to hold back onCompleted.
     */
    public static boolean isTaskIsRunning;

    // table and column names of the id conversion table
    static String idsConvertorTable = "ids_convettor";
    static String oldIdColumn = "oldid";
    static String newIdColumn = "newid";


    static {
        SOURCE_FILENAME = "database.db";
        DB_NAME = "dictionary66";
        alphaArray = null;
        alphaArraySecondLanguage = null;
        alphaArrayBothLanguage = null;
    }


    /**
     * upgrading process attributes
     */
    private int oldVersion;
    private int newVersion;


    // Database fields
    static String databaseDir;
    private SQLiteDatabase DB;
    public static String TAG = "sql";
    private Context context;

    public interface OnDataBaseLoadListener {
        void onErrorOccurred(int resCode);

        void onStart(long progressMaxSize, int type);

        void onProgressUpdate(long i, long all);

        int getCurrentProgress();

        String getProgressValue_1();

        String getProgressValue_2();

        void setMessage(String msg);

        String getMessage();

        void onEnd();

        int getMaxSize();

        void onCompleted();

        void onCanceled();
    }

    public OnDataBaseLoadListener listener;

    private static AsyncTask<Boolean, Long, Integer> task;

    public long updateHistory(int idWord) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hi_i_id", idWord);
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long id = db.insert("history", null, values);
        return id;
    }

    public long deleteHistoryItems(int itemID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // This deletes every history row for this word id and returns how many rows were removed.
        return db.delete("history", "hi_i_id=" + itemID, null);

    }

    /**
     * Only rows created strictly after lastDate are deleted; a row stamped exactly lastDate is
     * kept.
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
     * Both tables are emptied, but only the number of rows deleted from bookmarks is returned.
     */
    public long clearBookmarks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }

    /**
     * readLine drops line terminators and the lines are joined with nothing between them, so
     * "a\nb" becomes "ab". The bytes must be gzip data holding UTF-8 text.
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

    public static DatabaseHelper mDatabaseHelper = null;

    /**
     * The version is read once per process. A null listener reuses the cached helper. A non-null
     * listener always builds a new helper, which runs initializeDatabase again and replaces the
     * cached one.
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


    private boolean runningUpgrade;

    /**
     * Construction does real work: initializeDatabase may create, check or start copying the
     * database file. The alpha arrays are static and loaded from resources only once per process.
     */
    public DatabaseHelper(Context context, OnDataBaseLoadListener listener) {
        super(context, DB_NAME, null, VERSION);

        this.context = context;
        this.listener = listener;
        runningUpgrade = false;


        // This is static and overwritten by every construction. The copy task reads it when it
        // runs, not when it is created.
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

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("database", "database : onCreate");


    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // This keeps rollback-journal mode, so the only side file next to the database is
        // "-journal". The delete, copy and rename steps here handle only that file.
        db.disableWriteAheadLogging();
    }


    /**
     * Empty or null input counts as not parsable, because parseInt throws NumberFormatException
     * for both.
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
     * Each upgrade_list entry has the form "old-new", for example "5-6", and must match both
     * versions exactly. When no entry applies, the asset is copied again with upgrade=true. The
     * copy runs asynchronously, so this method returns before it finishes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.v("database", "database : onUpgrade");
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;

        runningUpgrade = true;


        if (context != null) {
            String upgrading_list[] = context.getResources().getStringArray(R.array.upgrade_list);
            String packageName = context.getPackageName();
            boolean findUpgradeListFromXML = false;
            for (int i = 0; i < upgrading_list.length; i++) {
                String item = upgrading_list[i];
                // "5-6" splits into ["5","6"]. "5-6-7" gives three parts and is ignored. "-6"
                // gives ["","6"], and the empty part fails isParsable.
                String[] itemVersion = item.split("-");

                if (itemVersion.length == 2) {
                    if (isParsable(itemVersion[0]) && isParsable(itemVersion[1])) {
                        int oldVersionInList = Integer.parseInt(itemVersion[0]);
                        int newVersionInList = Integer.parseInt(itemVersion[1]);

                        if (oldVersion == oldVersionInList && newVersion == newVersionInList) {
                            Log.v("sqll", "sqll : upgrde 1 . " + packageName);

                            // A matching pair from any other package leaves findUpgradeListFromXML
                            // false, so the full copy below still runs.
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

    private void patcherForNewFeatures(SQLiteDatabase db) {
        Log.v("note", "note patcher");
        if (listener != null)
            listener.onEnd();

        isTaskIsRunning = false;


    }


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
     * There are three paths. A missing file is created empty, closed and then overwritten by the
     * asset copy. A file that fails to open is deleted and recopied. Any other file is opened
     * through the helper, which may trigger onUpgrade.
     */
    private void initializeDatabase() {
        boolean dbexist = checkDbExists();
        Log.v("database", "database: initializeDatabase 1");
        if (!dbexist) {//if the database does not exist, copy it from the assets.
            Log.v("database", "database: initializeDatabase 2");
            try {
                DB = context.openOrCreateDatabase(DB_NAME,
                        Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                            @Override
                            public void onCorruption(SQLiteDatabase dbObj) {
                                Log.v("database", "database: initializeDatabase 3");
                            }
                        });
            } catch (SQLiteFullException e1) {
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
                DB = context.openOrCreateDatabase(DB_NAME,
                        Context.MODE_PRIVATE, null);
                DB.close();
                copyDatabaseFile(false);
            } else {
                Log.v("database", "database : init 1");
                // Opening here may call onUpgrade, which sets runningUpgrade. The check must
                // therefore come after this call. While an upgrade copy is running, its own
                // completion notifies the listener, not onCompleted.
                DB = this.getWritableDatabase();
                Log.v("database", "database : init 2");
                DB.close();
                Log.v("database", "database : init 3");

                if (!runningUpgrade) {
                    Log.v(TAG, TAG + " checking upgrade NO need upgrade");
                    // While a copy task is in flight, its finishCopy reports the result through
                    // onEnd or onErrorOccurred, so onCompleted is held back.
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
     * Only an exception thrown while opening counts as corruption. The error handler only logs, so
     * a corruption reported through it neither deletes the file nor changes the result. The
     * connection is always closed on the way out.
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
     * upgrade=false writes the asset over the main database file. upgrade=true writes to
     * "<name>.new", which finishCopy merges user data into and swaps in.
     */
    @SuppressLint("StaticFieldLeak")
    private void copyDatabaseFile(final boolean upgrade) {


        Log.v("database", "database: " + upgrade);


        task = new AsyncTask<Boolean, Long, Integer>() {

            long decompressedSize;
            long proc;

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
                    // The resource must hold a positive whole number, the expected byte count of
                    // the copied asset. A non-number throws here, and 0 would make the percentage
                    // division in reportProgress fail.
                    decompressedSize =
                            Long.parseLong(context.getResources().getString(R.string.datafile_decompressed_size));

                    listener.onStart(decompressedSize, 100);
                    listener.setMessage(context.getResources().getString(R.string.datafile_decompressed_message));
                    proc = 0;
                    isTaskIsRunning = true;
                }


            }


            protected void reportProgress(Long... values) {
                super.onProgressUpdate(values);
                if (listener != null) {
                    // Worked example: with decompressedSize 2,000,000 and 50,000 bytes copied,
                    // 50,000 * 100 / 2,000,000 = 2. The listener is called only when this integer
                    // percentage rises, so there are about 100 calls rather than one per 1024-byte
                    // chunk. An asset larger than the resource value pushes the percentage past
                    // 100.
                    final long percentage = values[0] * 100 / decompressedSize;
                    if (percentage > proc) {
                        listener.onProgressUpdate(percentage, values[0]);
                        proc = percentage;
                    }


                }


            }

            protected Integer copyDatabaseInBackground(Boolean... addDB) {
                // The upgrade flag passed to execute(upgrade) arrives here as the first argument.
                upgrading = addDB[0];
                outputPath = databaseDir + DB_NAME + (upgrading ? ".new" : "");

                if (upgrading) {
                    listener.setMessage(context.getResources().getString(R.string.datafile_upgrading_database_file));
                    try {
                        // A ".new" file and journal left over from an earlier interrupted upgrade
                        // are removed first, so the copy starts from an empty target.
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
                        // Each chunk posts its running byte total to the UI thread, where
                        // reportProgress turns it into a percentage.
                        publishProgress(len);

                    }
                    //Close the streams
                    outStream.flush();
                    outStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    // Any failure during the copy is reported to finishCopy as -1.
                    return -1;
                }

                return 0;

            }

            protected void finishCopy(Integer msg) {

                super.onPostExecute(msg);
                // A result other than 0 is the failure path, and the same value is passed on to
                // onErrorOccurred.
                if (msg != 0) {
                    boolean res = false;
                    try {
                        Log.v("database", "database: delete current file");
                        // For a first install outputPath is the main database file itself, so a
                        // failed copy removes the main file, not only a ".new" file.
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
                            // After onUpgrade returns, SQLiteOpenHelper has already stamped
                            // newVersion on the file. Putting oldVersion back makes the next open
                            // run onUpgrade again and retry the copy.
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
                        Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {

                    // The ".new" file exists only after an upgrade copy; a first install writes
                    // straight to the main file and skips the merge. Here the user's rows from the
                    // current file are copied into the fresh one before the swap.
                    if (getDatabasePath(databaseDir + DB_NAME + ".new").exists()) {
                        Log.v("database", "database: onPostExecute: exists. 123");
                        SQLiteDatabase db = null;
                        try {

                            db = DatabaseHelper.this.getWritableDatabase();
                            // The path is bound as an argument. The new file is reachable as
                            // AttachedDB for the INSERT statements that follow.
                            db.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{
                                    getDatabasePath(
                                            databaseDir + DB_NAME + ".new")
                                            .getPath()});
                            Log.v("database", "database: onPostExecute: database attacked");

                        } catch (Exception e) {
                            Log.v("database", "database : error 666.0 : " + e.getMessage());
                            Crashlytics.logException(e);
                        }


                        try {
                            // SELECT * copies by position, so each table must have the same column
                            // count and order in both files. A mismatch or a duplicate key fails
                            // that whole statement, and only that table is skipped; the other
                            // tables are still copied.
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

                        // The new file is detached and the connection closed before the renames,
                        // so no open handle refers to either file.
                        db.execSQL("DETACH AttachedDB");
                        db.close();
                        Log.v("database", "database : renaming started...");
                        {//renaming

                            // Swap order: current becomes ".old", but only if no ".old" exists
                            // yet, and then ".new" takes the main name. ".old" is deleted only
                            // after that rename succeeds, so a failed rename leaves the previous
                            // data in ".old".
                            File current = getDatabasePath(databaseDir + DB_NAME);
                            File _old = new File(databaseDir + DB_NAME + ".old");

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
                        try {
                            // The swapped-in file is opened once through the helper and then
                            // closed.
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
                    // The flag is cleared before configureDatabase, so code reached from there
                    // sees no copy in progress.
                    isTaskIsRunning = false;
                    configureDatabase();


                }


            }
        };
        // execute uses AsyncTask's default serial executor, so copies started one after another
        // run in turn. Only the latest task is kept in the static field.
        task.execute(upgrade);


    }

}
