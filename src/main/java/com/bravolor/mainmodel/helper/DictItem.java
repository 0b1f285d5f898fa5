/*
 * Holds one dictionary entry together with its favorite, history, note, bookmark, edit and
 * category data, identified by its numeric id.
 */
package com.bravolor.mainmodel.helper;

import java.util.List;

public class DictItem {
    /**
     * Type codes meant for the int type field below.
     */
    public static byte TYPE_FROMDB = 0;
    public static byte TYPE_ALPHA = 1;
    public static byte TYPE_CATEGORY = 2;
    public static byte TYPE_HISTORY = 3;

    public boolean isAdded;
    public String title;

    public int type;

    public int id;
    public int favorite;
    public int lastSeen;
    public int lang;

    public byte[] body;
    public boolean hasNote;
    public List<Bookmark> bookmarkList;
    public int bookmarkCount;
    public int bookmarkColor;
    public int bookmarkDate;
    public int bookmarkItemId;

    public String description;
    public boolean isEdited;
    public String rawDescription;
    public CategoryItem categoryItem;

    public int favoriteDate;

    /**
     * Every constructor starts the entry with no note, not edited, not added and zero bookmarks.
     */
    public DictItem(int id){
        this.id = id;
        this.hasNote = false;
        this.isEdited = false;
        this.isAdded = false;
        this.bookmarkCount = 0;
    }

    public DictItem(){
        this.hasNote = false;
        this.isEdited = false;
        this.isAdded = false;
        this.bookmarkCount = 0;
    }

    public DictItem(int id, String title, int favorite, int lastSeen){
        this.id = id;
        this.title = title;
        this.favorite = favorite;
        this.lastSeen = lastSeen;
        this.hasNote = false;
        this.isEdited = false;
        this.isAdded = false;
        this.bookmarkCount = 0;
    }

    /**
     * Equality and hashCode depend on id alone, so entries with the same id but a different title
     * or other data compare equal in lists and hash-based sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DictItem)) return false;

        DictItem dictItem = (DictItem) o;

        if(this.id!=dictItem.id){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
