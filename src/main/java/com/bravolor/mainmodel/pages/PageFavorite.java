/*
 * Shows the user's favorite dictionary items in a RecyclerView, reading them from DatabaseHelper
 * in pages of 100 and keeping the list in step with changes reported from other pages. onCreate
 * builds three loaders: an async task for the first load, which can restore a saved scroll
 * position; a runnable that fetches the next page on a plain thread; and a runnable that merges
 * that page on the UI thread. The items list, adapter, offset and canLoadMore flag are shared by
 * these loaders, the scroll listener, the menu actions and the FragmentConnection callbacks. Each
 * callback returns early when removerId equals this page's id. Selecting rows starts an action
 * mode that offers bookmark, delete, export and text-to-speech on the selected ids.
 */
package com.bravolor.mainmodel.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FavoriteAdapter;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment show user favorite items
 */
public class PageFavorite extends FragmentConnection implements FavoriteAdapter.Listener {
    /**
     * Create a new instance of this page
     *
     * @return the single instance of the favorite fragment
     */
    public static Fragment newInstance() {
        // The page is a process-wide single instance, so the same object is handed out again until
        // finish() clears it, and its fields and loaded list survive between uses.
        if (fragment == null) {
            fragment = new PageFavorite();
        }
        return fragment;
    }

    /**
     * Release the single instance of the favorite page
     */
    public static void finish() {
        fragment = null;
    }

    /**
     * Static holder for the single instance; it is set only by newInstance and cleared only by
     * finish.
     */
    private static Fragment fragment;
    LinearLayout resultLayout;
    ImageView resultImageView;
    DatabaseHelper databaseHelper;
    FavoriteAdapter adapter;
    /**
     * items backs the adapter. pendingItems holds the latest page fetched on the background thread
     * until returnRes merges it on the UI thread.
     */
    List<DictItem> items, pendingItems;
    /**
     * sortOrder is passed to every getFavorities call. offset is the row offset of the next page;
     * the scroll listener advances it by 100 before each page load, and reloads reset it to 0.
     */
    int sortOrder, offset;
    ComponentBox componentBox;
    /**
     * Allows only one scroll-triggered load at a time. It is cleared when a load thread starts and
     * set again only when that load returns at least one row, so an empty page stops further
     * scroll loading until a reload fetches rows.
     */
    boolean canLoadMore;
    private Runnable loadMoreListItems;
    GetItemsAsysn loadTask;
    android.support.v7.widget.RecyclerView recyclerView;
    MenuItem trainingMenuItem, clearItemsMenuItem, sortByDateItem;
    private Runnable returnRes;
    private ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the instance is reused, the setup below runs only once; later onCreate calls
        // keep the existing list, adapter and loaders.
        if (isFragmentCreated()) {
            return;
        }

        setFragmentCreated(true);
        setHasOptionsMenu(true);
        sortOrder = 0; // default sort by DESC
        offset = 0;
        canLoadMore = true;
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null); // reference of database
        loadMoreListItems = new Runnable() {
            @Override
            public void run() {
                // Starts as an empty list so that, if getFavorities throws, returnRes finds
                // nothing to merge.
                pendingItems = new ArrayList<>();
                try {
                    pendingItems = databaseHelper.getFavorities(offset, 0, sortOrder);
                } catch (Exception ignored) {
                }

                // If the fragment is detached, the fetched page is dropped and canLoadMore stays
                // false.
                if (getActivity() != null && returnRes != null) {
                    getActivity().runOnUiThread(returnRes);
                }
            }
        }; // loads more items from database

        returnRes = new Runnable() {
            @Override
            public void run() {
                // Walks backwards so that removing an entry never shifts the entries not yet
                // checked. contains uses DictItem equality, the same equality the id-only lookups
                // elsewhere in this class rely on, so rows already shown are not added twice.
                if (pendingItems != null && pendingItems.size() > 0) {
                    for (int i = pendingItems.size() - 1; i >= 0; i--) {
                        if (items.contains(pendingItems.get(i))) {
                            pendingItems.remove(i);
                        }
                    }

                    if (pendingItems.size() > 0) {
                        items.addAll(pendingItems);
                        adapter.notifyDataSetChanged();
                    }
                    // Reopened only inside the non-empty branch, so an empty or failed page leaves
                    // scroll loading switched off.
                    canLoadMore = true;
                }
            }
        };
        // Performs the first load. scrollPosition and offsetBase are computed in the background
        // step and read in onPostExecute to restore the saved scroll position.
        loadTask = new GetItemsAsysn() {
            int scrollPosition, offsetBase;

            @Override
            protected String doInBackground(String... params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(String s) {
                onItemsLoaded(s);
            }

            /**
             * Load a list of items from database
             *
             * @param params these parameters is not using here
             * @return always null
             */
            protected String loadItems(String... params) {
                // get scroll position and update offset if needed
                int[] scrollInfo = Configuration.getFavoriteListPosition(getContext());
                // -1 is passed when no saved position exists. Otherwise the limit is rounded up to
                // whole pages of 100 so that the saved row is loaded.
                int limit = -1;
                if (scrollInfo != null) {
                    scrollPosition = scrollInfo[0];
                    // Example: saved position 250 gives ceil(251 / 100) = 3, a limit of 300 and an
                    // offsetBase of 200. Saved position 0 gives ceil(0.01) = 1, so the limit is
                    // 100.
                    limit = (int) Math.ceil((scrollPosition + 1) / 100f);
                    // This branch is reached only when scrollPosition + 1 is zero or less, for
                    // example -1 gives ceil(0) = 0. It falls back to one page, so offsetBase
                    // becomes 0.
                    if (limit < 1) {
                        limit = 100;
                    } else {
                        limit *= 100;
                    }
                    offsetBase = limit - 100;
                } else {
                    // -1 keeps onItemsLoaded from scrolling, because it restores only positions
                    // above 0.
                    scrollPosition = -1;
                    offsetBase = 0;
                }

                // load from database
                try {
                    // items is replaced wholesale on the background thread. On the first run
                    // offset is still 0, so rows are read from the start up to the computed limit.
                    items = databaseHelper.getFavorities(offset, limit, sortOrder);
                } catch (Exception e) {
                    items = new ArrayList<>();
                }
                return null;
            }

            protected void onItemsLoaded(String s) {
                // Called explicitly because onPostExecute delegates here rather than running its
                // own super call.
                super.onPostExecute(s);

                databaseHelper.databaseErrorListener.onShowErrorMessage();

                // update list of favorite items
                if (items != null && getActivity() != null) {
                    // A fresh adapter wraps the newly loaded list. If the view does not exist yet,
                    // onCreateView attaches this adapter once the view is created.
                    adapter = new FavoriteAdapter(getContext(), PageFavorite.this, items);
                    if (recyclerView != null) {
                        recyclerView.setAdapter(adapter);
                    }

                    updateResultLayout(items.size());

                    // After the restore, offset is set to offsetBase. With the example above (300
                    // rows loaded, offsetBase 200), the next scroll load adds 100 and reads from
                    // offset 300, right after the rows already shown.
                    if (scrollPosition > 0) {
                        PageFavorite.this.offset = offsetBase;
                        if (recyclerView != null) {
                            recyclerView.scrollToPosition(scrollPosition);
                        }
                    }
                }
            }
        };

        // The parameter is a placeholder; loadItems ignores its arguments.
        loadTask.execute(new String[]{""});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This can run several times for the same reused instance, so it reattaches an adapter
        // that already exists instead of reloading.
        View rootView = inflater.inflate(R.layout.page_favorite_2, container, false);
        resultLayout = (LinearLayout) rootView.findViewById(R.id.result_layout); // result layout
        resultImageView = (ImageView) rootView.findViewById(R.id.result_image_view); // result image layout for be responsive

        // reference of main activity
        componentBox = (ComponentBox) getActivity();

        // get recycler view reference from xml code
        recyclerView = (android.support.v7.widget.RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // setup list of favorites in recycler view
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        recyclerView.addOnScrollListener(new android.support.v7.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.support.v7.widget.RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(android.support.v7.widget.RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Example: with 250 items and the last visible row at 160, 250 - 160 = 90 is below
                // 100, so the next page is requested. The flag is cleared in the same UI-thread
                // handler that starts the thread, and returnRes is posted back to the UI thread,
                // so it cannot reopen the flag before this step finishes.
                if (canLoadMore && (totalItemCount - lastVisibleItem) < 100) {
                    offset += 100;
                    new Thread(null, loadMoreListItems).start();
                    canLoadMore = false;
                }
            }
        });

        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));
        // items is still null while the first load is running, so the page shows the empty-result
        // layout until onItemsLoaded updates it.
        updateResultLayout(items != null ? items.size() : 0);

        return rootView;
    }

    @Override
    public void customizeToolbar() {
        // show the page title in the action bar
        if (componentBox != null && componentBox.getSupportActionBar() != null) {
            // Turns off any custom toolbar view left by another page so that the plain title is
            // shown.
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_favorite_title);
        }
    }

    @Override
    public void onCheckBoxClicked(FavoriteAdapter.DictItemHolder h) {
        // Checkbox taps change the selection only while action mode is active; otherwise they are
        // ignored.
        if (mActionMode != null) {
            onListItemSelect(h);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorite_options_menu, menu);
        // These menu items are kept because updateResultLayout enables or disables the clear item
        // and renew checks the date-descending item. They are null until the menu has been
        // created.
        sortByDateItem = menu.findItem(R.id.menu_favorite_sort_by_date_desc);
        clearItemsMenuItem = menu.findItem(R.id.menu_favorite_clear_items);
        trainingMenuItem = menu.findItem(R.id.menu_favorite_training);

        trainingMenuItem.setVisible(Configuration.getPageVisibility(getContext(), Configuration.TRAINING_PAGE_ID));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item in the sort group that is not matched below falls back to SORT_BY_DATE_DESC.
        // The chosen item is checked, and the list is then reloaded from offset 0.
        if (item.getGroupId() == R.id.favorite_sort_group) {
            item.setChecked(true);
            if (item.getItemId() == R.id.menu_favorite_sort_by_date_asc) {
                this.sortOrder = Configuration.SORT_BY_DATE_ASC;
            } else if (item.getItemId() == R.id.menu_favorite_sort_by_name_asc) {
                this.sortOrder = Configuration.SORT_BY_NAME_ASC;
            } else if (item.getItemId() == R.id.menu_favorite_sort_by_name_desc) {
                this.sortOrder = Configuration.SORT_BY_NAME_DESC;
            } else {
                this.sortOrder = Configuration.SORT_BY_DATE_DESC;
            }

            updateList();
        } else if (item.getItemId() == R.id.menu_favorite_clear_items) clearFavorites();
        else if (item.getItemId() == R.id.menu_favorite_renew) renew();
        else if (item.getItemId() == R.id.menu_favorite_training) openTraining();

        // The super result is returned whether or not an item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * open training manager
     */
    private void openTraining() {
        try {
            // Any failure to build or show the training dialog is ignored.
            Manager.newInstance(1, new Set.FavoriteSet())
                    .show(getFragmentManager(), "set_manager");
        } catch (Exception ignored) {
        }
    }

    /**
     * this method update list of items
     */
    private void updateList() {
        // The list is cleared in place rather than replaced, so the adapter keeps working on the
        // same object and returnRes can refill it.
        if (items != null) {
            items.clear();
        }
        if (pendingItems != null) {
            pendingItems.clear();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The saved position is cleared so that a later first load does not scroll back to a row
        // that belonged to the old sort order.
        Configuration.clearFavoriteListPosition(getContext());
        this.offset = 0;
        recyclerView.scrollToPosition(0);
        // Because items is now empty, returnRes keeps the whole first page and reopens canLoadMore
        // if any rows arrive.
        new Thread(null, this.loadMoreListItems).start();
    }

    @Override
    public void onListItemSelect(FavoriteAdapter.DictItemHolder holder) {
        if (holder.item == null) {
            return;
        }

        // The selection is toggled first, and the new count then decides whether action mode
        // starts, ends or only gets a new title.
        adapter.toggleSelectionItem(holder);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        // Action mode starts on the first selected row, and every row is rebound afterwards.
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new ActionModeCallback());

            adapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter
                    .getSelectedCount()));
    }

    /**
     * update action mode
     */
    private void updateActionMode() {
        // Called after a selected id is removed outside the normal toggle. It updates the title
        // count, or ends the mode once nothing is left selected.
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter
                    .getSelectedCount()));
        else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Shows text to speech dialog
     */
    private void showTextToSpeechDialog() {
        // check selected items
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) {
            return;
        }

        // create an array of selected ids
        int selectedItemsLength = adapter.getSelectedIds().size();
        // Ids are copied in the map's key order.
        int[] itemIds = new int[selectedItemsLength];
        for (int i = 0; i < selectedItemsLength; i++) {
            itemIds[i] = adapter.getSelectedIds().keyAt(i);
        }

        // send selected id's to dialog text to speech player
        if (itemIds.length > 0) {
            DialogTextToSpeech dialogTextToSpeech = DialogTextToSpeech
                    .newInstance(itemIds);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialogTextToSpeech.show(
                            getFragmentManager(),
                            "tts_dialog"
                    );
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            // The event is tracked whenever the dialog is created, even if showing it was skipped
            // or failed.
            Helper.trackEvent(
                    "TTS Player",
                    "Show",
                    "PageFavorite"
            );
        }
    }

    /**
     * Export selected items, passes them to export dialog
     */
    private void exportItems() {
        // check selected items
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) {
            return;
        }

        // create an array of selected ids
        int selectedItemsLength = adapter.getSelectedIds().size();
        int[] itemIds = new int[selectedItemsLength];
        for (int i = 0; i < selectedItemsLength; i++) {
            itemIds[i] = adapter.getSelectedIds().keyAt(i);
        }

        // send selected id's to export dialog
        DialogExport dialogExport = DialogExport
                .newInstance(itemIds);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialogExport.show(
                        getFragmentManager(),
                        "export_dialog"
                );
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        Helper.trackEvent(
                "Export",
                "Show",
                "Favorite"
        );
    }

    /**
     * add selected items to bookmarks list
     */
    private void addItemsToBookmark() {
        // check selected items
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) {
            return;
        }

        // create an array of selected ids
        int selectedItemsLength = adapter.getSelectedIds().size();
        int[] itemIds = new int[selectedItemsLength];
        for (int i = 0; i < selectedItemsLength; i++) {
            // The ids are copied in reverse key order, unlike export and text-to-speech. Example:
            // keys 3, 7, 9 become 9, 7, 3.
            itemIds[i] = adapter.getSelectedIds().keyAt(selectedItemsLength - 1 - i);
        }

        // show bookmark manager dialog
        BookmarkManager manager = BookmarkManager.newInstance(itemIds, BookmarkManager.ACTION_TYPE.ADD_ITEMS);
        // On acceptance the selection is cleared and action mode ended before the confirmation
        // message is shown.
        manager.setListener(new BookmarkManager.Listener() {
            @Override
            public void onAcceptedEvent() {
                if (adapter != null) {
                    adapter.removeSelection();
                }
                finishActionMode();

                Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                manager.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * remove selected items
     */
    private void removeSelections() {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(),
                false, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                            // remove items
                            for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                                int itemId = adapter.getSelectedIds().keyAt(i);
                                if (onDeleteFavorite(itemId, false) > 0) {
                                    items.remove(new DictItem(itemId));
                                }
                            }

                            // A single full refresh covers all the removals made above.
                            adapter.notifyDataSetChanged();
                            updateResultLayout(items.size());
                        }

                        // Finishing action mode also clears the adapter's selection through
                        // onDestroyActionMode.
                        finishActionMode(); // finish action mode
                        Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                    }
                });
    }

    /**
     * called when list item is clicked
     *
     * @param id position of the clicked item in the list
     */
    @Override
    public void onDictItemClick(final int id) {
        // The first visible row and the current offset are saved so that, the next time this page
        // does its first load, it restores this position. loadItems reads only the position.
        int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        Configuration.saveFavoriteListPosition(getContext(),
                new int[]{firstVisiblePosition, offset});
        // id is a list position, so it is bounds-checked before use.
        if (id < items.size() && id > -1) {
            DictItem item = items.get(id);
            if (item != null) {
                componentBox.showDescription(item.id, getFragmentId());
            }
        }
    }

    /**
     * Delete a favorite item
     *
     * @param id             id of your favorite item
     * @param updateSelected should update selected items
     */
    @Override
    public long onDeleteFavorite(final int id, boolean updateSelected) {
        // A result above 0 is treated as success. Only then is the selection updated, the other
        // pages notified and the event tracked.
        long res = databaseHelper.updateFavorite(id, false);
        if (res > 0) {
            // When asked, the deleted id is also dropped from an active selection so that the
            // action mode count stays right.
            if (updateSelected && mActionMode != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                if (adapter.getSelectedIds().get(id)) {
                    adapter.getSelectedIds().delete(id);
                    updateActionMode();
                }
            }
            // Passes this page's id as the remover, so this page's own deleteFavorite callback
            // skips the event.
            componentBox.deleteFavorite(getFragmentId(), id);
            Helper.trackEvent("Favorite", "delete", "" + id);
        }
        return res;
    }

    /**
     * Add a favorite item to bounded list of favorite items
     *
     * @param removerId the id of caller fragment
     * @param item      your favorite item
     */
    @Override
    public void addFavorite(int removerId, DictItem item) {
        // Ignores events this page raised itself, and events that arrive before the first load has
        // built the list and adapter.
        if (getFragmentId() == removerId || items == null || adapter == null) {
            return;
        }

        if (!items.contains(item)) {
            // The favorite time is stored in seconds since the epoch. The item is inserted at the
            // top whatever the current sort order.
            item.favoriteDate = (int) (System.currentTimeMillis() / 1000);
            items.add(0, item);
            adapter.notifyDataSetChanged();
            updateResultLayout(items.size());
        }
    }

    /**
     * Delete a favorite item
     *
     * @param removerId the caller fragment id
     * @param id        id of your favorite item
     */
    @Override
    public void deleteFavorite(int removerId, int id) {
        if (getFragmentId() == removerId || items == null || adapter == null) {
            return;
        }

        // A DictItem holding only the id is enough to find the row through DictItem equality.
        DictItem item = new DictItem(id);
        int position = items.indexOf(item);
        if (position > -1) {
            items.remove(position);
            adapter.notifyItemRemoved(position);
            updateResultLayout(items.size());
        }
    }

    /**
     * update layout colors and design
     */
    @Override
    public void updateViews() {
        // Nothing to restyle before the first load has created the adapter.
        if (adapter == null) {
            return;
        }

        adapter.updateStyle();
        adapter.notifyDataSetChanged();
    }

    /**
     * update result label layout views
     *
     * @param size num of favorite items
     */
    @Override
    public void updateResultLayout(int size) {
        if (resultLayout != null) {
            // INVISIBLE hides the empty-result layout but keeps its space in the layout. The clear
            // menu item is enabled only while the list has rows.
            resultLayout.setVisibility(size == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (clearItemsMenuItem != null) {
            clearItemsMenuItem.setEnabled(size != 0);
        }
    }

    /**
     * Delete all favorite items
     *
     * @param removerId represents what fragment wants to delete all items
     */
    @Override
    public void clearFavorites(final int removerId) {
        // The count is taken before clearing so that the range-removed notice covers every row
        // that was shown.
        if (removerId == getFragmentId() || items == null || adapter == null) {
            return;
        }

        int itemCount = items.size();
        items.clear();
        adapter.notifyItemRangeRemoved(0, itemCount);
        updateResultLayout(0);
    }

    /**
     * Delete all note indicators in each item
     *
     * @param removerId the caller fragment id
     */
    @Override
    public void clearNotes(int removerId) {
        if (removerId == getFragmentId() || items == null || adapter == null) {
            return;
        }

        // Only rows whose note flag was set are reset and notified.
        for (int i = 0; i < items.size(); i++) {
            DictItem item = items.get(i);
            if (item.hasNote) {
                item.hasNote = false;
                adapter.notifyItemChanged(i);
            }
        }
        // A row may hold the same object as the page that cleared its flag first.
        adapter.notifyDataSetChanged();
    }

    /**
     * Display note indicator in favorite item
     *
     * @param removerId the caller fragment id
     * @param note      note item
     */
    @Override
    public void noteAdded(int removerId, NoteItem note) {
        // Rows are matched by the note's item id; a note for an item not in this list is ignored.
        if (getFragmentId() == removerId || note == null || items == null || adapter == null) {
            return;
        }

        DictItem item = new DictItem(note.getItemId());
        int position = items.indexOf(item);
        if (position > -1) {
            items.get(position).hasNote = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Hide note indicator icon in favorite item
     *
     * @param removerId the caller fragment id
     * @param note      note item
     */
    @Override
    public void noteDeleted(int removerId, NoteItem note) {
        // Mirrors noteAdded, turning the note indicator off for the matching row.
        if (getFragmentId() == removerId || note == null || items == null || adapter == null) {
            return;
        }

        DictItem item = new DictItem(note.getItemId());
        int position = items.indexOf(item);
        if (position > -1) {
            items.get(position).hasNote = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Edit view content
     *
     * @param removerId the caller fragment id
     * @param di        the item has been edited by user
     */
    @Override
    public void itemDescriptionEdited(int removerId, DictItem di) {
        // Marks the matching row as edited. itemDescriptionUpdated does the same, and only
        // itemDescriptionRestored clears the mark.
        if (getFragmentId() == removerId || di == null || items == null || adapter == null) {
            return;
        }

        int position = items.indexOf(di);
        if (position > -1) {
            DictItem item = items.get(position);
            item.isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Restore view content
     *
     * @param removerId the caller fragment id
     * @param item      the item which is restore to before
     */
    @Override
    public void itemDescriptionRestored(int removerId, DictItem item) {
        // Finds the row by DictItem equality and clears its edited mark.
        if (getFragmentId() == removerId || item == null || items == null || adapter == null) {
            return;
        }

        int position = items.indexOf(item);
        if (position > -1) {
            DictItem dItem = items.get(position);
            dItem.isEdited = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Update view content
     *
     * @param removerId the caller fragment id
     * @param di        the item which is updated
     */
    @Override
    public void itemDescriptionUpdated(int removerId, DictItem di) {
        if (getFragmentId() == removerId || di == null || items == null || adapter == null) {
            return;
        }

        // Sets the same edited mark as itemDescriptionEdited.
        int position = items.indexOf(di);
        if (position > -1) {
            DictItem item = items.get(position);
            item.isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Update view content
     *
     * @param removerId the caller fragment id
     * @param itemId    the item removed from database
     */
    @Override
    public void itemDeleted(int removerId, int itemId) {
        if (getFragmentId() == removerId || items == null || adapter == null) {
            return;
        }

        // Built with the no-arg constructor and the id set afterwards. The lookup works the same
        // way as new DictItem(id) elsewhere in this class.
        DictItem item = new DictItem();
        item.id = itemId;
        int position = items.indexOf(item);
        if (position > -1) {
            items.remove(position);
            adapter.notifyItemRemoved(position);
            updateResultLayout(items.size());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any open action mode so that it does not outlive the fragment.
        finishActionMode();
    }

    /**
     * mActionMode is set to null here as well as in onDestroyActionMode, so later calls find no
     * mode to finish.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Clear all favorite items
     */
    private void clearFavorites() {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(),
                true, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any result above -1, including 0, is treated as success. The list,
                        // pending page, saved position and action mode are then reset before the
                        // other pages are told, with this page's id as the remover.
                        if (databaseHelper.clearFavorities() > -1) {
                            int size = items.size();
                            if (items != null) {
                                items.clear();
                            }

                            if (pendingItems != null) {
                                pendingItems.clear();
                            }
                            adapter.notifyItemRangeRemoved(0, size);
                            updateResultLayout(0);
                            Configuration.clearFavoriteListPosition(getContext());
                            finishActionMode();
                            // Other pages clear their own copies, and this page's
                            // clearFavorites(int) callback skips the event because the ids match.
                            componentBox.clearFavorites(getFragmentId());
                            Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                        }
                    }
                });

    }

    /**
     * clear items , scroll to top and reload
     */
    private void renew() {
        // Works like updateList, but also resets the sort order to 0, the value onCreate starts
        // with, and checks the date-descending menu item to match.
        if (items != null) {
            items.clear();
        }
        if (pendingItems != null) {
            pendingItems.clear();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        sortByDateItem.setChecked(true);
        recyclerView.scrollToPosition(0);
        this.offset = 0;
        this.sortOrder = 0; // default sort by DESC
        Configuration.clearFavoriteListPosition(getContext());
        new Thread(null, this.loadMoreListItems).start();
    }

    @Override
    public int getFragmentId() {
        // This id is compared with removerId in every callback to skip events this page raised
        // itself.
        return Configuration.FAVORITE_PAGE_ID;
    }

    /**
     * this class provide action mode callback event listener
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The favorite action is always hidden, because these rows are already favorites. The
            // other actions are hidden when their feature or page is unavailable.
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);
            menu.findItem(R.id.action_mode_favorite).setVisible(false);
            if (!Configuration.isTtsSupport(getActivity())) {
                menu.findItem(R.id.action_mode_tts).setVisible(false);
            }

            if (!Configuration.getPageAvailability(getContext(), Configuration.FAVORITE_PAGE_ID)) {
                menu.findItem(R.id.action_mode_favorite).setVisible(false);
            }

            if (!Configuration.getPageAvailability(getContext(), Configuration.BOOKMARK_PAGE_ID)) {
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            }

            if (!Configuration.isExportSupport(getActivity())) {
                menu.findItem(R.id.action_mode_export).setVisible(false);
            }

            // Tells the activity that action mode is on and lets it resize its description view.
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_mode_bookmark) {
                addItemsToBookmark();
            } else if (item.getItemId() == R.id.action_mode_delete) {
                removeSelections();
            } else if (item.getItemId() == R.id.action_mode_export) {
                exportItems();
            } else if (item.getItemId() == R.id.action_mode_tts) {
                showTextToSpeechDialog();
            }

            // Every action reports itself handled, even if no branch above matched it.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }

            // Clearing the selection and setting mActionMode to null lets the next selected row
            // start a new action mode.
            adapter.removeSelection();
            if (mActionMode != null) {
                mActionMode = null;
            }
        }
    }
}
