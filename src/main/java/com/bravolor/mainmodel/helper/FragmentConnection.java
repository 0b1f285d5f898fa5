/*
 * Base Fragment for the app's pages. The host activity can call any of the many no-op hooks on any
 * page, and each subclass overrides only the events it handles. The class also keeps a per-page
 * "set as default start page" menu item in sync with Configuration. It calls customizeToolbar once
 * the page is both started and visible, whichever of onStart and setUserVisibleHint comes last.
 */
package com.bravolor.mainmodel.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.model.R;

public abstract class FragmentConnection extends Fragment {

    /**
     * Found in onCreateOptionsMenu. It stays null if the inflated menu lacks the item, and every
     * use checks for that.
     */
    private MenuItem startPageMenuItem;
    /**
     * Set and read only through its accessors; this class does not act on it.
     */
    private boolean fragmentCreated = false;

    private Boolean isStarted = false;
    private Boolean isVisible = false;

    public FragmentConnection() {
        super();
    }

    /**
     * This id is compared with the stored default start page, so each subclass needs a distinct
     * value for the checkmark to mark only one page.
     */
    public abstract int getFragmentId();
    public void customizeToolbar(){};
    public void updateViews(){};
    public void updateDictionaryLanguage(){};
    /**
     * Defaults: onBackPressed returns true and onNavigationClicked returns false; subclasses
     * override them to change what they report to the host.
     */
    public boolean onBackPressed(){return true;};
    public boolean onNavigationClicked(){return false;};
    public void mainActivityStopped(){};
    public void mainActivityDestroyed(){};
    public void smartSearch(int newTitleId, String keyword){};
    public void hideSearchViewKeyboard(){};
    public void itemDeleted(final int searchId, final int itemId) {}
    public boolean checkTtsRunning() {return false;}
    public void clipboardChanged(){}

    public void addFavorite(int newFavId, DictItem dictItem){};
    public void addBookmarkItem(int newBookmarkID, BookmarkItem bookmarkItem){};
    public void updateBookmark(int titleId, Bookmark item){};
    public void addBookmark(int titleId, final Bookmark bookmark){};
    public void addHistoryItem(int historyID, final HistoryItem historyItem){};

    public void noteAdded(final int searchId, final NoteItem note) {};
    public void noteUpdated(final int searchId, final NoteItem note) {};
    public void noteDeleted(final int searchId, final NoteItem note) {};
    public void clearNotes(final int searchId) {};
    public void clearNote() {};

    public void clearFavorites(final int searchId) {}
    public void clearFavorite() {}
    public void deleteFavorite(final int searchId, final int itemId) {}

    public void clearHistory(final int searchId) {}
    public void clearHistory() {}

    public void clearBookmarkItems(final int searchId) {}
    public void clearBookmarkItems(final int searchId, final int bookmarkId) {}
    public void clearBookmarkItem() {}
    public void removeBookmark(final int searchId, final int bookmarkId) {}
    public void clearBookmark() {}
    public void deleteBookmarkItem(final int searchId, final int bookmarkItemId, final int bookmarkId) {}
    public void clearBookmarks(final int searchId) {}

    public void appAdsUpdateStarted(int titleId){}
    public void appAdsUpdateFinished(int titleId, AppAds.AppAdsResult result){}

    public void showCategoryItems(final int searchId, CategoryItem categoryItem){}
    public void onSelectedCategoryRemoved(Bundle bundle){}

    public void itemDescriptionEdited(final int searchId, final DictItem dictItem) {}
    public void itemDescriptionUpdated(final int searchId, final DictItem dictItem) {}
    public void itemDescriptionRestored(final int searchId, final DictItem dictItem) {}
    public void descriptionViewAnimationFinished(){}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The checkmark shows whether this page is the saved default.
        startPageMenuItem = menu.findItem(R.id.set_default_start_page);
        if (startPageMenuItem != null) {
            startPageMenuItem.setChecked(Configuration.getDefaultStartPage(getContext()) == getFragmentId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (startPageMenuItem != null) {
            // Selecting the item sets it checked rather than toggling it, saves this page as the
            // default and notifies the host activity, which must be a ComponentBox or the cast
            // throws.
            if (item.getItemId() == startPageMenuItem.getItemId()) {
                startPageMenuItem.setChecked(true);
                Configuration.setDefaultStartPage(getContext(), getFragmentId());
                ((ComponentBox) getActivity()).onDefaultStartPageChanged(getFragmentId());
            }
        }

        // The superclass result is returned whether or not the item matched, so subclasses still
        // handle their own items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Given the new default's id, this unchecks the item on every other page; the page whose id
     * matches keeps its checkmark.
     */
    public void onDefaultStartPageChanged(int newValue) {
        if (getFragmentId() != newValue) {
            if (startPageMenuItem != null) startPageMenuItem.setChecked(false);
        }
    }

    public boolean isFragmentCreated() {
        return fragmentCreated;
    }

    public void setFragmentCreated(boolean fragmentCreated) {
        this.fragmentCreated = fragmentCreated;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true; // setUserVisibleHint might be is called before onStart so one of them should controll toolbar customize.

        if (isVisible && isStarted) {
            customizeToolbar();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        isVisible = isFragmentVisible;

        // Becoming visible while already started customizes the toolbar; becoming hidden only
        // records the flag.
        if (isStarted && isVisible) {
            customizeToolbar();
        }
    }
}
