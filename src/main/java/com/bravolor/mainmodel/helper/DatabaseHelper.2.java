package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private Context context;
	
	
	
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
		String fixedSearchText = Helper.clearSearhText(searchText, context);		
		
		// show directories for category item
		if (categoryItem == null || categoryItem.folderCount <= 0 || forceSearch || !fixedSearchText.isEmpty()) {
			
		} else {
			if (id > 0) {
				return new ArrayList<DictItem>();
			}			
			
			return getCategories(categoryItem);
		}
		
		
		
		List<DictItem> items = new ArrayList<DictItem>();
		
		if (categoryItem != null || searchText.isEmpty() || !fixedSearchText.isEmpty()) {
					
		} else {
			return items;
		}
		
		
		List<String> where = new ArrayList<String>();
		List<String> whereFts = new ArrayList<String>();
		
		// if support two language
		if (Configuration.isTwoLanguageSupport(context)) {
			int primaryLanguageType = Configuration.getPrimaryLanguageType(context);
			if (primaryLanguageType == 0 || primaryLanguageType == 1) {
				where.add("ii_lang=" + primaryLanguageType + " ");
			}
		}
		
		
		String categoryFilds = Configuration.isCategoryModeEnabled(context) ?  "c_id, c_title,c_icon,c_index_1, " : " 9, 10, 11, 12, ";
		
		String categoryJoin = Configuration.isCategoryModeEnabled(context) ?   " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
		
		String select_main = "SELECT ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang, " + categoryFilds + "0";
		
		
		
		String from_query = "", where_query = "";
		
		if (Configuration.isFulltextSearchEnabled(context)) {
			from_query += " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";
		} else {
			from_query += " FROM items_info";
		}
		
		from_query += categoryJoin;		
		
		// add category feter
		if (categoryItem != null && categoryItem != CategoryItem.root()) {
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
		
		where_query = where.size() > 0 ? " WHERE " + TextUtils.join(" AND ", where) : " ";
		
		
		
		// all queryes
		String query =  select_main + from_query + where_query;
		
		if (!fixedSearchText.isEmpty()) {
			if (Configuration.isFulltextSearchEnabled(context)) {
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
		            	item.lang = Configuration.isTwoLanguageSupport(context) ? c.getInt(8) : 0;
		            	item.isEdited = !c.isNull(6) && c.getInt(6) == 1;
		            	item.isAdded = !c.isNull(7) && c.getInt(7) == 1;
		            	item.favorite = c.isNull(2) ? 0 : c.getInt(2);
		            	item.hasNote = !c.isNull(5) && c.getInt(5) == 1;
		            	item.bookmarkCount = c.isNull(3) ? 0 : c.getInt(3);
		            	item.bookmarkColor = c.isNull(4) ? 0 : c.getInt(4);
		            	item.bookmarkList = item.bookmarkCount > 0 ? getBookmarks(item.id) : null;
		            	
		            	
		            	
		            	if (item.title == null) {
		                	item.title = "";
		                }
		            	
		            	// add category item
		            	if (Configuration.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))) {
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
		List<DictItem> items = new ArrayList<DictItem>();
		
		boolean isEnabledCompess = context.getResources().getBoolean(R.bool.compressor_support);
		boolean isTwoLanguage = context.getResources().getBoolean(R.bool.support_two_language);
		
		String categoryFilds = Configuration.isCategoryModeEnabled(context) ?  "c_id, c_title," : "";
		String categoryJoin = Configuration.isCategoryModeEnabled(context) ?   " LEFT JOIN category ON ii_col_int_2 = c_id " : "";
		
		String query = "SELECT ii_i_id,ii_i_title,ii_lang,ii_col_int_2," + "ii_edited,ii_added,ii_note,i_body," +
				"e_i_id,e_desc,ii_i_id," + (with_notes ? "n_i_id,n_note,": "") + categoryFilds + "0 FROM items_info " + categoryJoin + " LEFT JOIN edit ON e_i_id = ii_i_id "
        		+ "LEFT JOIN items ON i_id = ii_i_id" + (with_notes ? " LEFT JOIN note ON n_i_id = ii_i_id" : "") + " WHERE ii_i_id IN (";
		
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
		
		if (c == null) return null;
		try {
			 // loop through it
	        if (c.moveToFirst()) {
	            do {
	            	DictItem item = new DictItem();
	                item.id = c.getInt(c.getColumnIndex("ii_i_id"));
	                item.title = c.getString(c.getColumnIndex("ii_i_title"));
	                item.isEdited = c.getInt(c.getColumnIndex("ii_edited")) == 1;
	                item.isAdded = c.getInt(c.getColumnIndex("ii_added")) == 1;
	                item.lang = isTwoLanguage ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
	                
	                if (item.title == null) {
	                	item.title = "";
	                }
	                
	                if (is_body) {
	                	byte[] zvuk_blob = c.getBlob(item.isEdited ? c.getColumnIndex("e_desc") : c.getColumnIndex("i_body"));
			        	
			        	String decompressedString = isEnabledCompess && !item.isEdited && !item.isAdded ? Helper.decompress(zvuk_blob) : new String(zvuk_blob);
			        	
			        	
			        	
			        	decompressedString = new DslConverter(context).convertBody("", decompressedString);
				        
			        	
		            	String bodyText = Html.fromHtml(decompressedString, null, new MyTagHandler()).toString();
			        	
		            	String finalString = "";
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
		searchText = searchText.toLowerCase(Configuration.getLocale(context));
		
		
		String query = "SELECT search_i_id FROM search_items WHERE i_title MATCH %s ";
		query = Helper.getQueryFts3(context, query, searchText);
		
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		
		if (c == null) return 0;
		
		int itemCount = c.getCount();
		
		if (!c.isClosed()) {
			c.close();
		}
		
		return itemCount;
	}
	
	
	
	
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
	
	
	
}
