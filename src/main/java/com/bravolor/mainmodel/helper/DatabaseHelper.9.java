package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.bravolor.mainmodel.MainActivity;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper for the dictionary database, including import of user data such as favorites,
 * notes, edits, history and bookmarks.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static String DB_NAME = "dictionary66";

    static String databaseDir;
    private Context context;
    public
    MainActivity.DatabaseErrorListener databaseErrorListener;
    
    /**
     * Imports the optional sections favority, note, edit, history, bookmark and items from a
     * backup object. Each absent key is skipped. Returns false on the first JSON or SQL error and
     * true otherwise. The database is closed on both paths.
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
                    // itemId is an int, so only a number reaches the SQL text. Importing the same
                    // file twice adds no second favorite row.
                    db.execSQL("INSERT INTO favorite (f_i_id) SELECT "+itemId+" WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = "+itemId+");");  // unique insert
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

                    addEditedItem(dictItem, newdesc, ts);
                   }

               }

            if(jsonObject.has("history")){
                JSONArray histories = jsonObject.getJSONArray("history");
                int size = histories.length();
                for(int i = 0 ; i < size; ++i){
                    int itemId = ((JSONObject)histories.get(i)).getInt("id");
                    int ts = ((JSONObject)histories.get(i)).getInt("ts");
                    if(ts < 1){
                        // A missing or non-positive timestamp becomes the current time in epoch
                        // seconds. For example, 1700000000000 ms / 1000 = 1700000000.
                        ts = (int)(System.currentTimeMillis()/1000);
                       }
                    // Duplicates are checked on the (item, timestamp) pair, so one item can keep
                    // several history rows at different times.
                    db.execSQL("INSERT INTO history (hi_i_id,hi_created_date) SELECT "+itemId+","+ts+" WHERE NOT EXISTS(SELECT 1 FROM history WHERE hi_i_id="+itemId+" AND hi_created_date="+ts+");"); // unique insert
                   }
               }

            // Maps bookmark ids from the imported data to local b_id values. It must be filled
            // before the "items" section is read, because item entries refer to bookmarks only by
            // their imported id.
            Map<Integer, Integer> bookmarksIds = new HashMap<>();
            if(jsonObject.has("bookmark")){
                JSONArray bookmarks = jsonObject.getJSONArray("bookmark");

                int size = bookmarks.length();
                for(int i  = 0; i < size; ++i){
                    // Bookmarks without an "id" all map under key -1, so the last one read wins.
                    int oldBookmarkId = -1;

                    if (((JSONObject)bookmarks.get(i)).has("id")){
                        oldBookmarkId = ((JSONObject)bookmarks.get(i)).getInt("id");
                    }

                    int bookmarkDate = ((JSONObject)bookmarks.get(i)).getInt("ts");
                    int bookmarkColor = ((JSONObject)bookmarks.get(i)).getInt("c");
                    String bookmarkTitle = ((JSONObject)bookmarks.get(i)).getString("t");
                    // Title, color and date are bound as string arguments rather than
                    // concatenated, since the title is free text from the imported data. A
                    // bookmark counts as already present only when all three match.
                    db.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS(SELECT 1 FROM bookmarks WHERE b_title = ? and b_color = ? and b_created_date=?);",
                            new String[]{bookmarkTitle, bookmarkColor + "", bookmarkDate + "",bookmarkTitle,
                                    bookmarkColor + "",bookmarkDate + "" }); // unique insert

                    Cursor c = null;
                    int newBookmarkId = -1;
                    try {
                         // execSQL returns no row id, so the bookmark is looked up again by the
                         // same three fields to find its local b_id. This works whether it was
                         // just inserted or already existed. If several rows match, the first
                         // row's id is used.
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

                    // Child items are attached only when a local bookmark was found. A -1 id is
                    // still recorded in the map.
                    if(newBookmarkId > -1){
                        if (((JSONObject)bookmarks.get(i)).has("items")){
                            JSONArray bookmarkItems = ((JSONObject)bookmarks.get(i)).getJSONArray("items");
                            int zise = bookmarkItems.length();
                            for (int j = 0; j < zise; j++) {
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

                int zize = items.length();
                for(int i = 0; i < zize; ++i){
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
                    // Items are matched to local ones by title only. When no match is found (-1),
                    // the imported item is added.
                    dictItem.id = itemExists(dictItem);

                    if (dictItem.id == -1){
                        dictItem.title = itemTitle;
                        dictItem.lang = itemLang;
                        dictItem.description = itemDesc;
                        addItem(dictItem);
                    }

                    if(isFavorited){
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
                        // Per-item entries carry no timestamp, so -1 is passed.
                        addEditedItem(dictItem, editedText, -1);
                    }
                    int size = histories.length();
                    for(int j = 0; j < size; ++j){
                        int dateTime = histories.getInt(j);
                        addHistory(dictItem.id, dateTime);
                    }

                    int bookmarksSize = bookmarks.length();
                    for (int j = 0;  j < bookmarksSize; j++) {
                        int oldBookmarkId = bookmarks.getInt(j);
                        int newBookmarkId = bookmarksIds.get(oldBookmarkId);
                        addItemToBookmark(dictItem.id,newBookmarkId);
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
     * Deletes the database file only when asked. The listener is notified either way, if one is
     * set.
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
    
     private void configureDatabase(){
    }
    
    public void test1(){

    }
    public void test2(){


    }

    public interface OnDataBaseLoadListener{
        void onEnd();
        void onStart(long totalSize, int maxSize);
        String getMessage();
        void setMessage(String message);
        void onErrorOccurred(int errorCode);
        void onProgressUpdate(long currentSize,long TotalSize);
        void onCompleted();
        void onCanceled();
        String getProgressValue_1();
        String getProgressValue_2();
        int getCurrentProgress();
        int getMaxSize();
    }


}
