/*
 * A plain record whose identity is its id alone; every field is public and set directly by its
 * users.
 */
package com.bravolor.mainmodel.helper;

/**
 * A bookmark folder. Dates are in seconds. Equality and hash use only id, so a probe made with
 * just the id finds the folder in lists and as a map key.
 */
public class Bookmark {
    public int id;
    public String title;
    public int color;
    public int itemsCount;
    public int createDate;
    public int updateDate;

    public Bookmark() {
    }

    public Bookmark(int id) {
        this.id = id;
    }

    public Bookmark(float id) {
        // The cast truncates toward zero, so 3.7f becomes folder 3.
        this((int) id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bookmark bookmark = (Bookmark) o;

        return id == bookmark.id;
    }

    @Override
    public int hashCode() {
        // Returning the id itself keeps hash codes in line with equals.
        return id;
    }
}
