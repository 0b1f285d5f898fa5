/*
 * Gives activities a set of callbacks for history, favorites, notes, bookmarks and search, each
 * with an empty body. A subclass overrides only the callbacks it acts on, and callers may invoke
 * any of them on any subclass. Only getFragmentId must be implemented.
 */
package com.bravolor.mainmodel.helper;

import android.support.v7.app.AppCompatActivity;

public abstract class ActivityConnection extends AppCompatActivity {
	public void deleteFavorite(int fragmentId, int position) {

	}

	public void clearFavorite() {
	}

	public void clearHistory() {

	}

	public void clearNote() {
	}

	public void smartSearch(int fragmentId, String text) {

	}

	public void swipeToSearchPage() {

	}


	public void itemDeleted(int fragmentId, int itemCount) {
	}

	public void itemDescriptionEdited(int fragmentId, DictItem item) {
	}

	public void itemDescriptionUpdated(int fragmentId, DictItem item) {

	}

	public void itemDescriptionRestored(int fragmentId, DictItem item) {

	}


	public void noteAdded(int fragmentId, NoteItem noteItem) {
	}

	public void noteDeleted(int fragmentId, NoteItem noteItem) {
	}

	public void noteUpdated(int fragmentId, NoteItem noteItem) {
	}


	public void updateViews() {
	}

	/**
	 * Every concrete subclass must supply this; all the other methods default to doing nothing.
	 */
	public abstract int getFragmentId();

	public void addHistoryItem(int fragmentId, HistoryItem historyItem) {

	}

	public void addFavorite(int fragmentId, DictItem dictItem) {

	}

	public void addBookmarkItem(int fragmentId, BookmarkItem bookmarkItem) {

	}

	public void removeBookmark(int fragmentId, int bookmarkId) {

	}


	/**
	 * Overloads such as clearHistory(int) and clearHistory() are separate no-ops, so overriding
	 * one does not change the other.
	 */
	public void clearHistory(int fragmentId) {

	}

	public void clearFavorites(int fragmentId) {

	}

	public void clearNotes(int fragmentId) {

	}

	public void clearBookmarks(int fragmentId) {

	}

	public void clearBookmark() {
	}

	public void clearBookmarkItem() {
	}


	public void addBookmark(int fragmentId, Bookmark bookmark) {

	}

	public void updateBookmark(int fragmentId, Bookmark bookmark) {
	}

	public void hideSearchViewKeyboard() {

	}

	public void clearBookmarkItems(int fragmentId) {
	}

	public void clearBookmarkItems(int fragmentId, int bookmarkId) {
	}

	public void deleteBookmarkItem(int fragmentId, int bookmarkId, int itemId) {
	}
}
