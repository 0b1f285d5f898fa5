/*
 * A dictionary entry kept in the history list, with its own creation time, history id and a view
 * count that starts at one. Two history items are equal when their ids match, and the hash is
 * derived from the id alone.
 */
package com.bravolor.mainmodel.helper;

public class HistoryItem extends DictItem {
    public int createdDate;
    public int historyId;
    public int viewCount = 1;

    public HistoryItem() {
        this.type = DictItem.TYPE_HISTORY;
    }

    public HistoryItem(int id) {
        this.id = id;
        this.type = DictItem.TYPE_HISTORY;
    }

    /**
     * Copies only the fields shared with a dictionary entry. createdDate, historyId and viewCount
     * keep their current values, so a reused item keeps its history data.
     */
    public void copyFrom(DictItem d) {
        this.id = d.id;
        this.title = d.title;
        this.hasNote = d.hasNote;
        this.isEdited = d.isEdited;
        this.isAdded = d.isAdded;
        this.categoryItem = d.categoryItem;
        this.lang = d.lang;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryItem that = (HistoryItem) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return 31 + id;
    }
}
