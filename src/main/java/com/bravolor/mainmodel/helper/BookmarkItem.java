/*
 * Holds a bookmark entry with its dictionary item, an item list and its parent bookmark; two
 * entries are equal when their ids match.
 */
package com.bravolor.mainmodel.helper;

import java.util.ArrayList;
import java.util.List;

public class BookmarkItem {
	public int id;
	public DictItem item;
	public List<DictItem> items;
	public Bookmark bookmark;

	public BookmarkItem() {
		item = new DictItem();
		items = new ArrayList<>();
		bookmark = new Bookmark();
	}

	/**
	 * Leaves item, items and bookmark null, unlike the no-argument constructor.
	 */
	public BookmarkItem(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BookmarkItem dictItem = (BookmarkItem) o;

		if (id != dictItem.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
