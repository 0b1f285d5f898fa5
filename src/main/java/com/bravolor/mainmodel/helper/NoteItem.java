/*
 * A mutable note record filled through its setters; the public dictItem links it to its entry and
 * is read by getLang.
 */
package com.bravolor.mainmodel.helper;

/**
 * A note on a dictionary entry. Position 0 shows it above the description and 1 below. Dates are
 * in seconds. Equality and hash use only the note id, so a copy of a note finds it in a list.
 */
public class NoteItem {
    /**
     * Must be set before getLang is called, because getLang dereferences it.
     */
    public DictItem dictItem;

    private int id;
    private int itemId;
    private String note;
    private int position;
    private int createdDate;
    private int updateDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    public int getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(int updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * The language of the entry the note belongs to.
     */
    public int getLang() {
        return dictItem.lang;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than instanceof, so an instance of a subclass never equals a
        // NoteItem that has the same id.
        if (o == null || getClass() != o.getClass()) return false;

        NoteItem noteItem = (NoteItem) o;

        return id == noteItem.id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, matching equals; notes whose id was never set all have id 0
        // and so compare equal.
        return id;
    }
}
