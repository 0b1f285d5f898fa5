/*
 * Shows the stored lookup history as a paged, sortable list that supports multi-select actions.
 * onCreate builds two Runnables and starts a background first load; that load fills items and
 * creates the HistoryAdapter. Later pages are read on a worker thread by loadMoreListItems and
 * handed back to the main thread through pendingItems and returnRes. The scroll listener from
 * onCreateView moves offset forward by 100 and uses canLoadMore to allow one load at a time, while
 * renew and updateList clear the lists and reload from offset 0. The rest of the class handles the
 * history on/off switches, the selection ActionMode and its actions, and change events sent by
 * other pages, ignoring events whose fragmentId is this page's own id.
 */
package com.bravolor.mainmodel.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryAdapter;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the HistoryAdapter listener, so row clicks, checkbox taps, long-press selection and
 * deletions from the list all come back into this fragment.
 */
public class PageHistory extends FragmentConnection
        implements HistoryAdapter.Listener {

    /**
     * Held statically: newInstance keeps returning this same instance, with its loaded list and
     * adapter, until finish sets it to null.
     */
    private static Fragment fragment;

    HistoryAdapter adapter;
    ComponentBox componentBox;
    DatabaseHelper databaseHelper;
    RecyclerView historyList;
    View resultLayout;
    View statusLayout;
    SwitchCompat statusLayoutSwitch;
    SwitchCompat statusSwitch;
    MenuItem renewItem;
    MenuItem sortItem;
    MenuItem clearItemsItem;
    MenuItem sortByDateDescItem;

    /**
     * Row offset of the next page asked of getHistoryV2. It starts at 0, grows by 100 for each
     * scroll-triggered load and goes back to 0 in renew and updateList.
     */
    int offset;
    /**
     * Sort key passed to getHistoryV2. It is 0 on creation and after renew, and otherwise holds
     * the Configuration SORT_BY constant picked in the sort menu.
     */
    int sortOrder;
    /**
     * Backing list that is shared with the adapter and changed in place, so every change must be
     * followed by an adapter notify.
     */
    List<DictItem> items;
    /**
     * Page read on the worker thread. returnRes removes rows already in items and appends the rest
     * on the main thread.
     */
    List<DictItem> pendingItems;
    /**
     * Cleared when a page load starts and set again only when returnRes gets a non-empty page, so
     * an empty page stops further paging until renew or updateList.
     */
    boolean canLoadMore;
    private ActionMode mActionMode;

    /**
     * Returns the cached instance if there is one, so every caller gets the same fragment until
     * finish is called.
     */
    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageHistory();
        }
        return fragment;

    }

    public static void finish() {
        fragment = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate can run again on the cached instance, and the created flag makes the setup
        // below happen only once for it.
        if (isFragmentCreated()) return;
        setFragmentCreated(true);
        componentBox = (ComponentBox) getActivity();
        setHasOptionsMenu(true);
        sortOrder = 0;
        offset = 0;
        canLoadMore = true;
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        // Worker-thread body: it reads the page for the current sortOrder and offset, then posts
        // returnRes to the main looper, because items and the adapter are touched only on the main
        // thread.
        loadMoreListItems = new Runnable() {
            @Override
            public void run() {
                pendingItems = new ArrayList<>();
                pendingItems = databaseHelper.getHistoryV2(sortOrder, offset);
                new Handler(Looper.getMainLooper()).post(returnRes);
            }
        };
        // Main-thread half of paging: it merges the fetched page into items and refreshes the
        // empty-state view.
        returnRes = new Runnable() {

            @Override
            public void run() {
                if (pendingItems != null && pendingItems.size() > 0) {

                    // Walks backwards so removing index i does not shift the indexes still to
                    // visit. For example, if the page at offset 100 repeats two rows already
                    // listed, only the other rows are appended.
                    for (int i = pendingItems.size() - 1; i >= 0; i--) {

                        if (items.contains(pendingItems.get(i))) {

                            pendingItems.remove(i);
                        }
                    }
                    if (pendingItems.size() > 0) {

                        items.addAll(pendingItems);
                        adapter.notifyDataSetChanged();
                    }
                    // Paging is allowed again only inside this non-empty branch, so an empty page
                    // keeps canLoadMore false.
                    canLoadMore = true;
                }
                // Runs for every result, including an empty or null page, so the empty-state view
                // and the clear menu match the list size.
                updateResultLayout(items.size());
            }
        };
        // First load: doInBackground reads page 0 off the main thread, and onPostExecute creates
        // the adapter on the main thread.
        new GetItemsAsysn(){

            @Override
            protected String doInBackground(String... params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(String o) {
                bindAdapter(o);
            }

            protected String loadItems(String... params) {

                // A failed query falls back to an empty list, so the adapter is still created and
                // the empty-state view is shown.
                try {
                    items = databaseHelper.getHistoryV2(sortOrder, offset);
                } catch (Exception ex) {
                    items = new ArrayList<>();
                }
                return null;
            }

            protected void bindAdapter(String response) {

                super.onPostExecute(response);
                // Calls databaseHelper's error listener after the first load, whether or not the
                // query succeeded.
                databaseHelper.databaseErrorListener.onShowErrorMessage();
                // getContext is null once the fragment is detached. historyList is null if the
                // view is not built yet, and in that case onCreateView attaches the adapter later.
                if (items != null && getContext() != null) {

                    adapter = new HistoryAdapter(getContext(), PageHistory.this, items);
                    if (historyList != null) {

                        historyList.setAdapter(adapter);
                    }
                    updateResultLayout(items.size());
                }
            }


        }.execute(new String[]{""});
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Builds the list view, the empty-state view and the recording-off banner, then attaches
        // paging to scrolling.
        final View view = inflater.inflate(R.layout.page_history_v2, container, false);

        historyList = (RecyclerView) view.findViewById(R.id.list_history_list);
        resultLayout = view.findViewById(R.id.result_layout);
        statusLayout = view.findViewById(R.id.status_layout);
        statusLayoutSwitch = (SwitchCompat) view.findViewById(R.id.status_layout_switch);
        ImageView image = (ImageView) view.findViewById(R.id.result_image_view);
        image.setColorFilter(Configuration.getPrimaryColor(getActivity()));
        historyList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        historyList.setLayoutManager(layoutManager);
        // Either the first load or the view can finish first. This check and the one in
        // bindAdapter together make sure the adapter ends up attached either way.
        if (adapter != null) {

            historyList.setAdapter(adapter);
        }
        final LinearLayoutManager scrollManager = (LinearLayoutManager) historyList.getLayoutManager();
        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int currentCount = scrollManager.getItemCount();
                int lastVisibleItemPosition = scrollManager.findLastVisibleItemPosition();
                if (canLoadMore) {

                    // Prefetches when fewer than 100 rows remain past the last visible one. For
                    // example, with 100 rows loaded and row 10 the last visible, 100 - 10 = 90 <
                    // 100, so offset becomes 100 and the next page is requested.
                    if (currentCount - lastVisibleItemPosition < 100) {

                        offset += 100;
                        new Thread(null, loadMoreListItems).start();
                        // Cleared on the main thread. returnRes is posted to this same thread, so
                        // it can only run after this handler returns, and the later reset to true
                        // cannot be lost.
                        canLoadMore = false;
                    }
                }
            }

        });
        // items is still null while the first load is running, so the empty state is based on size
        // 0 until bindAdapter updates it.
        updateResultLayout(items == null ? 0 : items.size());
        // When recording is off, the banner is shown with its own switch unchecked, and that
        // switch drives the toolbar switch.
        if (!Configuration.getHistoryStatus(getActivity())) {

            // The listener is detached before setChecked so that the programmatic change does not
            // trigger it.
            statusLayoutSwitch.setOnCheckedChangeListener(null);
            statusLayoutSwitch.setChecked(false);
            statusLayoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // statusSwitch is null until the options menu is built. Going through it runs
                    // its listener, so both switches reach enable or disable by the same path.
                    if (statusSwitch != null) {

                        statusSwitch.setChecked(isChecked);
                    }
                }

            });
            statusLayout.setVisibility(View.VISIBLE);
        }
        return view;

    }

    /**
     * Shows a plain title in the action bar, and only while the hosting activity has a support
     * action bar.
     */
    @Override
    public void customizeToolbar() {

        if (componentBox != null && componentBox.getSupportActionBar() != null) {

            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_history_title);
        }
    }

    /**
     * Keeps references to the menu items so that enable, disable, updateResultLayout and renew can
     * change them later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.history_options_menu, menu);
        sortByDateDescItem = menu.findItem(R.id.menu_history_sort_by_date_desc);
        MenuItem item = menu.findItem(R.id.menu_history_status);
        statusSwitch = (SwitchCompat) item.getActionView().findViewById(R.id.history_status);
        renewItem = menu.findItem(R.id.menu_history_renew);
        sortItem = menu.findItem(R.id.menu_history_sort);
        clearItemsItem = menu.findItem(R.id.menu_history_clear_items);
        menu.findItem(R.id.menu_history_training).setVisible(
                Configuration.getPageVisibility(getContext(), Configuration.TRAINING_PAGE_ID));
        // Renew, sort and clear are usable only while history recording is on.
        renewItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        sortItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        clearItemsItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        // Detached again so that restoring the saved state does not call enable or disable.
        statusSwitch.setOnCheckedChangeListener(null);
        statusSwitch.setChecked(Configuration.getHistoryStatus(getActivity()));
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    enable();
                }
                else {

                    disable();
                }
            }

        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Opens the history training dialog. Any exception from creating or showing it is swallowed,
     * so the menu action then does nothing.
     */
    private void openTraining() {

        try {

            Manager manager = Manager.newInstance(1, new Set.HistorySet());
            manager.show(getFragmentManager(), "set_manager");
        } catch (Exception ignore) {}
    }

    /**
     * Turns recording off: it disables the list actions, shows the banner with its switch
     * unchecked and saves the off state in Configuration. The menu items are null-checked because
     * they exist only after onCreateOptionsMenu.
     */
    private void disable() {

        if (renewItem != null) {

            renewItem.setEnabled(false);
        }
        if (sortItem != null) {

            sortItem.setEnabled(false);
        }
        if (clearItemsItem != null) {

            clearItemsItem.setEnabled(false);
        }
        // The listener is re-registered after setChecked so that the banner switch can later turn
        // recording back on through statusSwitch.
        statusLayoutSwitch.setOnCheckedChangeListener(null);
        statusLayoutSwitch.setChecked(false);
        statusLayoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (statusSwitch != null) {

                    statusSwitch.setChecked(isChecked);
                }
            }

        });
        statusLayout.setVisibility(View.VISIBLE);
        Configuration.setHistoryStatus(getContext(), false);
    }

    /**
     * Turns recording on: it enables the actions, hides the banner, saves the state and reloads
     * the list from the first page through renew.
     */
    private void enable() {

        if (renewItem != null) {

            renewItem.setEnabled(true);
        }
        if (sortItem != null) {

            sortItem.setEnabled(true);
        }
        if (clearItemsItem != null) {

            clearItemsItem.setEnabled(true);
        }
        statusLayout.setVisibility(View.GONE);
        Configuration.setHistoryStatus(getContext(), true);
        renew();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // For the sort group, the chosen item is checked and sortOrder is set. Any other item in
        // the group falls back to SORT_BY_DATE_DESC, and updateList then reloads while keeping
        // that order.
        if(item.getGroupId() == R.id.history_sort_group) {

            item.setChecked(true);
            if (item.getItemId() == R.id.menu_history_sort_by_date_asc) {

                sortOrder = Configuration.SORT_BY_DATE_ASC;
            }
            else if (item.getItemId() == R.id.menu_history_sort_by_count_asc) {

                sortOrder = Configuration.SORT_BY_COUNT_ASC;
            }
            else if (item.getItemId() == R.id.menu_history_sort_by_count_desc) {

                sortOrder = Configuration.SORT_BY_COUNT_DESC;
            }
            else {

                sortOrder = Configuration.SORT_BY_DATE_DESC;
            }
            updateList();
        }
        else if (item.getItemId() == R.id.menu_history_renew) {

            renew();
        }
        else if (item.getItemId() == R.id.menu_history_clear_items_hour) {

            remove(CLEAR_TYPE.HOUR);
        }
        else if (item.getItemId() == R.id.menu_history_clear_items_day) {

            remove(CLEAR_TYPE.DAY);
        }
        else if (item.getItemId() == R.id.menu_history_clear_items_week) {

            remove(CLEAR_TYPE.WEEK);
        }
        else if (item.getItemId() == R.id.menu_history_clear_items_month) {

            remove(CLEAR_TYPE.MONTH);
        }
        else if (item.getItemId() == R.id.menu_history_clear_items_all) {

            remove(CLEAR_TYPE.ALL);
        }
        else if (item.getItemId() == R.id.menu_history_training) {

            openTraining();
        }
        // Always passes the item on to super, even after handling it here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * After confirmation, deletes either all history or the entries older than a cutoff time, then
     * reloads the list if anything was removed.
     */
    private void remove(final CLEAR_TYPE type) {

        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        long result = 0;
                        if (type == CLEAR_TYPE.ALL) {

                            result = databaseHelper.clearHistory();
                        }
                        else {

                            int time;
                            if (type == CLEAR_TYPE.DAY) {

                                // Cutoffs are in seconds: now in milliseconds, minus the window,
                                // divided by 1000. For example, for DAY at now = 1,000,000,000 ms
                                // the cutoff is (1,000,000,000 - 86,400,000) / 1000 = 913,600.
                                time = (int) ((System.currentTimeMillis() - (86400 * 1000)) / 1000);
                            }
                            else if (type == CLEAR_TYPE.WEEK) {

                                time = (int) ((System.currentTimeMillis() - ((86400 * 1000) * 7)) / 1000);
                            }
                            else if (type == CLEAR_TYPE.MONTH) {

                                // A long literal is used here because 30 days in milliseconds is
                                // 2,592,000,000, which is beyond the int range. The 7-day value,
                                // 604,800,000, still fits in an int.
                                time = (int) ((System.currentTimeMillis() - (((86400 * 1000L) * 30))) / 1000);
                            }
                            else {

                                // HOUR, the remaining case: 86400 / 24 = 3600 seconds.
                                time = (int) ((System.currentTimeMillis() - ((86400 / 24) * 1000)) / 1000);
                            }
                            result = databaseHelper.clearHistory(time);
                        }
                        if (result > 0) {

                            Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                            renew();
                        }
                    }

                });
    }

    /**
     * Ignores positions outside the list and null rows before asking the activity to show the
     * entry's description.
     */
    @Override
    public void onDictItemClick(int position) {

        if (items != null && position < items.size() && position >= 0) {

            if (items.get(position) == null) return;
            componentBox.showDescription(items.get(position).id, getFragmentId());
        }
    }

    /**
     * Deletes the history rows for itemId. If rows were deleted and a selection is active, it
     * drops that id from the selection and updates or ends the ActionMode. Callers use the
     * returned count to decide whether to remove the row from items.
     */
    @Override
    public long onDeleteHistoryItems(int itemId, boolean showAnimation) {

        long result = databaseHelper.deleteHistoryItems(itemId);
        if (result > 0) {

            if (showAnimation && mActionMode != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0 &&
                    adapter.getSelectedIds().get(itemId)) {

                adapter.getSelectedIds().delete(itemId);
                updateActionMode();
            }
            Helper.trackEvent("History", "delete", "");
        }
        return result;
    }

    /**
     * The empty-state view uses INVISIBLE rather than GONE, so its layout space is kept. Clearing
     * is offered only while there are rows.
     */
    @Override
    public void updateResultLayout(int size) {

        if (resultLayout != null) {

            resultLayout.setVisibility(size == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (clearItemsItem != null) {

            clearItemsItem.setEnabled(size != 0);
        }
    }

    /**
     * Checkbox taps change the selection only while the ActionMode is active. Outside it,
     * selection starts through onListItemSelect.
     */
    @Override
    public void onCheckBoxClicked(HistoryAdapter.DictItemHolder holder) {

        if (mActionMode != null) {

            onListItemSelect(holder);
        }
    }

    /**
     * Toggles the row. The first selected row starts the ActionMode, the last deselected row
     * finishes it, and the title shows the current count.
     */
    @Override
    public void onListItemSelect(HistoryAdapter.DictItemHolder holder) {

        adapter.toggleSelectionItem(holder);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode == null) {

            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        }
        else if (!hasCheckedItems && mActionMode != null) {

            // there no selected items, finish the actionMode
            mActionMode.finish();
        }
        if (mActionMode != null) {

            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    /**
     * Called after a selected id is removed from outside the selection toggle. It refreshes the
     * count in the title, or ends the mode when nothing is left selected.
     */
    private void updateActionMode() {

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode != null) {

            // there are some selected items
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
        else if (!hasCheckedItems) {

            // there no selected items, finish the actionMode
            if (mActionMode != null) {

                mActionMode.finish();
            }
        }
    }

    /**
     * Contextual toolbar for the selected rows. Its lifetime matches mActionMode, which is cleared
     * again in onDestroyActionMode.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // inflate contextual menu
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);
            // Hides actions whose feature or target page is turned off in Configuration.
            if (!Configuration.isTtsSupport(getActivity())) {

                menu.findItem(R.id.action_mode_tts).setVisible(false);
            }
            if (!Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID)) {

                menu.findItem(R.id.action_mode_favorite).setVisible(false);
            }
            if (!Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID)) {

                menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            }
            if (!Configuration.isExportSupport(getActivity())) {

                menu.findItem(R.id.action_mode_export).setVisible(false);
            }
            // Tells the activity that action mode is on and has it resize the description view to
            // match.
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returns false because the menu is never changed after onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // run the chosen action on the selected items
            int itemId = item.getItemId();
            if (itemId == R.id.action_mode_bookmark) {

                addItemsToBookmark();
            }
            else if (itemId == R.id.action_mode_delete) {

                removeSelections();
            }
            else if (itemId == R.id.action_mode_export) {

                exportItems();
            }
            else if (itemId == R.id.action_mode_tts) {

                showTextToSpeechDialog();
            }
            else if (item.getItemId() == R.id.action_mode_favorite) {

                addFavoriteItems();
            }
            // Reports every click as handled, including ids that match none of the actions.
            return true;
        }

        /**
         * Clears the selection and the field, so the next selected row starts a new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // remove selection
            if (componentBox != null) {

                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }
            adapter.removeSelection();
            if (mActionMode != null) {

                mActionMode = null;
            }
        }

    }

    /**
     * Goes through the selected keys from last to first. It reloads each item and marks it
     * favorite only when updateFavorite returns FAV_UPDATE, and it reports each newly marked item
     * to the activity.
     */
    private void addFavoriteItems() {

        if (adapter != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() != 0) {

            int entriesCount = adapter.getSelectedIds().size();
            for (int i = 0; i < entriesCount; i++) {

                int id = adapter.getSelectedIds().keyAt(entriesCount - 1 -i);
                DictItem item = databaseHelper.getItem(id, false, false);
                if (item != null && databaseHelper.updateFavorite(item.id, true) == DatabaseHelper.FAV_UPDATE) {

                    item.favorite = 1;
                    componentBox.addFavorite(getFragmentId(), item);
                }
            }
            mActionMode.finish();
            adapter.notifyDataSetChanged();
            Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
        }
    }

    /**
     * Copies the selected keys in index order into an array for the speech dialog. A failure to
     * show the dialog is logged to Crashlytics instead of being thrown.
     */
    private void showTextToSpeechDialog() {

        if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() != 0) {

            int entriesCount = adapter.getSelectedIds().size();
            final int[] entries = new int[entriesCount];
            for (int i = 0; i < entries.length; i++) {

                entries[i] = adapter.getSelectedIds().keyAt(i);
            }
            if (entries.length <= 0) return;
            DialogTextToSpeech dialog = DialogTextToSpeech.newInstance(entries);
            if (getActivity() != null && !getActivity().isFinishing()) {

                try {

                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception ex) {

                    Crashlytics.logException(ex);
                }
            }
            Helper.trackEvent("TTS Player", "Show", "PageHistory");
        }
    }

    /**
     * Same key collection as for speech, passed to the export dialog. A failure to show the dialog
     * is logged instead of thrown.
     */
    private void exportItems() {

        if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() != 0) {

            int entriesCount = adapter.getSelectedIds().size();
            final int[] entries = new int[entriesCount];
            for (int i = 0; i < entries.length; i++) {

                entries[i] = adapter.getSelectedIds().keyAt(i);
            }
            DialogExport dialog = DialogExport.newInstance(entries);
            if (getActivity() != null && !getActivity().isFinishing()) {

                try {

                    dialog.show(getFragmentManager(),"export_dialog");
                } catch (Exception ex) {

                    Crashlytics.logException(ex);
                }
            }
            Helper.trackEvent("Export", "Show", "PageHistory");
        }
    }

    /**
     * Passes the selected keys in reverse index order to the bookmark dialog. Only when the user
     * accepts does the listener clear the selection and end the mode.
     */
    private void addItemsToBookmark() {

        if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() != 0) {

            int entriesCount = adapter.getSelectedIds().size();
            final int[] entries = new int[entriesCount];
            for (int i = 0; i < entries.length; i++) {

                entries[i] = adapter.getSelectedIds().keyAt(entries.length - 1 -i);
            }
            BookmarkManager manager = BookmarkManager.newInstance(entries, BookmarkManager.ACTION_TYPE.ADD_ITEMS);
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

                    manager.show(getFragmentManager(),"bookmark_dialog");
                } catch (Exception ex) {

                    Crashlytics.logException(ex);
                }
            }
        }
    }

    /**
     * After confirmation, deletes each selected id. showAnimation is false, so
     * onDeleteHistoryItems leaves the selection unchanged while the index loop reads it.
     */
    private void removeSelections() {

        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), false, false,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {

                            for (int i = 0; i < adapter.getSelectedIds().size(); i++) {

                                int id = adapter.getSelectedIds().keyAt(i);
                                if (onDeleteHistoryItems(id, false) > 0) {

                                    // Removes the row by building a HistoryItem from the id, so
                                    // this depends on the list's equals matching a row on that id.
                                    items.remove(new HistoryItem(id));
                                }
                            }
                            adapter.notifyDataSetChanged();
                            updateResultLayout(items.size());
                        }
                        // Finishes the mode and shows the removed message once the dialog is
                        // confirmed, whether or not a selection was present.
                        finishActionMode();
                        Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                    }

                });
    }

    /**
     * Nulls the field itself as well, so later checks see no mode even before onDestroyActionMode
     * runs.
     */
    private void finishActionMode() {

        if (mActionMode != null) {

            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Re-applies the adapter's style settings and rebinds all rows, and does nothing before the
     * adapter exists.
     */
    @Override
    public void updateViews() {

        if (adapter == null) return;
        adapter.updateStyle();
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles a history clear done on another page by emptying the list and showing the empty
     * state. Events sent by this page are ignored.
     */
    @Override
    public void clearHistory(int fragmentId) {

        if (fragmentId == getFragmentId()) return;
        if (items != null) {

            items.clear();
        }
        updateResultLayout(0);
    }

    /**
     * Removes the note marker from every row, but only for clears sent by another page, and
     * notifies each changed row.
     */
    @Override
    public void clearNotes(int fragmentId) {

        if (fragmentId == getFragmentId()) return;
        if (items == null || adapter == null) return;
        for (int i = 0; i < items.size(); i++) {

            DictItem item = items.get(i);
            if (item.hasNote) {

                item.hasNote = false;
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Finds the row whose equals matches a DictItem built from the note's item id, then marks it
     * as having a note. Unknown ids are ignored.
     */
    @Override
    public void noteAdded(int fragmentId, NoteItem note) {

        if (getFragmentId() == fragmentId || note == null || items == null || adapter == null) return;
        DictItem dictItem = new DictItem(note.getItemId());
        int position = items.indexOf(dictItem);
        if (position > -1) {

            DictItem item = items.get(position);
            item.hasNote = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Mirror of noteAdded that clears the note marker on the matching row.
     */
    @Override
    public void noteDeleted(int fragmentId, NoteItem note) {

        if (getFragmentId() == fragmentId || note == null || items == null || adapter == null) return;
        DictItem bookmarkItem = new DictItem(note.getItemId());
        int position = items.indexOf(bookmarkItem);
        if (position > -1) {

            DictItem item = items.get(position);
            item.hasNote = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Marks the matching row as edited so the adapter can redraw it. Rows not in the list are
     * ignored.
     */
    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem dictItem) {

        if (getFragmentId() == fragmentId || dictItem == null || items == null || adapter == null) return;
        int position = items.indexOf(dictItem);
        if (position > -1) {

            DictItem item = items.get(position);
            item.isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Clears the edited marker on the matching row when another page restores the entry's
     * description.
     */
    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem dictItem) {

        if (getFragmentId() == fragmentId || dictItem == null || items == null || adapter == null) return;
        int position = items.indexOf(dictItem);
        if (position > -1) {

            DictItem item = items.get(position);
            item.isEdited = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Handled like itemDescriptionEdited: the matching row is marked as edited.
     */
    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem dictItem) {

        if (getFragmentId() == fragmentId || dictItem == null || items == null || adapter == null) return;
        int position = items.indexOf(dictItem);
        if (position > -1) {

            DictItem item = items.get(position);
            item.isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Removes the row with this id, using a DictItem whose only set field is the id, and refreshes
     * the empty state.
     */
    @Override
    public void itemDeleted(int fragmentId, int itemId) {

        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        DictItem dictItem = new DictItem();
        dictItem.id = itemId;
        int itemPosition = items.indexOf(dictItem);
        if (itemPosition > -1) {

            items.remove(itemPosition);
            adapter.notifyItemRemoved(itemPosition);
            updateResultLayout(items.size());
        }
    }

    /**
     * Built in onCreate and shared by the scroll listener, renew and updateList.
     */
    private Runnable loadMoreListItems;
    private Runnable returnRes;
    /**
     * Ends any open selection mode so that its callback resets the activity's action-mode state.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        finishActionMode();
    }

    /**
     * Reloads from the first page with the default sort and checks the date-descending item. This
     * needs both the menu and the view, because sortByDateDescItem and historyList are used
     * without null checks.
     */
    private void renew() {

        if (items != null) {

            items.clear();
        }
        if (pendingItems != null) {

            pendingItems.clear();
        }
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
        sortByDateDescItem.setChecked(true);
        historyList.scrollToPosition(0);
        offset = 0;
        sortOrder = 0;
        new Thread(null, loadMoreListItems).start();
    }

    /**
     * Reloads from the first page like renew but keeps the current sortOrder, so a newly chosen
     * sort applies from the top of the list.
     */
    private void updateList() {

        if (items != null) {

            items.clear();
        }
        if (pendingItems != null) {

            pendingItems.clear();
        }
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
        offset = 0;
        historyList.scrollToPosition(0);
        new Thread(null, loadMoreListItems).start();
    }

    /**
     * Moves an existing entry to the top with its view count increased by one and its date
     * replaced, or inserts a new entry at the top. The cast requires the rows in items to be
     * HistoryItem instances.
     */
    @Override
    public void addHistoryItem(int fragmentId, HistoryItem historyItem) {

        if (getFragmentId() == fragmentId || adapter == null || items == null || historyItem == null) {

            return;
        }
        int position = items.indexOf(historyItem);
        if (position > -1) {

            HistoryItem item = (HistoryItem) items.get(position);
            item.viewCount++;
            item.createdDate = historyItem.createdDate;
            items.remove(position);
            items.add(0, item);
        }
        else {

            items.add(0, historyItem);
        }
        adapter.notifyDataSetChanged();
        updateResultLayout(items.size());
    }

    /**
     * Id that the change-event handlers compare with fragmentId so they ignore events sent by this
     * page.
     */
    @Override
    public int getFragmentId() {

        return Configuration.HISTORY_PAGE_ID;
    }

    /**
     * Time windows for the clear-history menu. ALL clears everything, and the others clear entries
     * older than one hour, day, week or 30 days.
     */
    private enum CLEAR_TYPE {

        HOUR,
        DAY,
        WEEK,
        MONTH,
        ALL
    }
}
