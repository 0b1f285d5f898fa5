/*
 * Shows the user's notes in a paged list read from DatabaseHelper, with sort, clear, export and
 * text-to-speech menu options and a multi-select action mode for bookmarking, favoriting,
 * exporting, speaking or deleting chosen notes. onCreate builds state once per instance and runs
 * the first query on a GetItemsAsysn task that creates the NoteAdapter. onCreateView attaches that
 * adapter if it is ready and adds a scroll listener that starts loadMoreListItems on a plain
 * thread, which posts returnRes back to the UI thread to merge the new page. listOffset, sortOrder
 * and canLoadMore are shared by these steps, so only one scroll-driven page load is pending at a
 * time. Changes made here are passed to ComponentBox tagged with this page's id, and the incoming
 * callbacks ignore events carrying that same id.
 */
package com.bravolor.mainmodel.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteAdapter;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

public class PageNote extends FragmentConnection implements NoteAdapter.Listener {

    /**
     * Single shared instance handed out by newInstance until finish() clears it.
     */
    private static Fragment fragment;

    DatabaseHelper databaseHelper;
    RecyclerView recyclerView;
    NoteAdapter noteAdapter;

    LinearLayout resultLayout;
    ImageView resultImageView;

    /**
     * Posted to the UI thread by loadMoreListItems to merge loadedNotes into notes; list and
     * adapter changes happen only there.
     */
    private Runnable returnRes;
    /**
     * Runs on a worker thread: fetches one page at the current listOffset and sortOrder into
     * loadedNotes, then posts returnRes.
     */
    private Runnable loadMoreListItems;
    /**
     * Cleared when a scroll-driven load starts and set again only when returnRes receives a
     * non-empty page, so after an empty page scrolling no longer loads more; updateList and renew
     * start loads without checking it.
     */
    boolean canLoadMore;
    /**
     * The same list object is given to NoteAdapter, so every change here must be followed by a
     * notify call on the adapter.
     */
    List<NoteItem> notes;
    List<NoteItem> loadedNotes;

    MenuItem sortByDateDescItem;
    /**
     * Sort code passed to getNotes; starts at 0 and is set back to 0 by renew, which also checks
     * the date-descending menu item.
     */
    int sortOrder;
    /**
     * Row offset of the next page; updateList and renew reset it to 0, and each scroll-triggered
     * load adds 100.
     */
    int listOffset;

    ComponentBox componentBox;
    /**
     * Non-null while the selection action mode is shown; cleared in onDestroyActionMode and
     * finishActionMode.
     */
    private ActionMode mActionMode;

    MenuItem exportItemsMenuItem;
    MenuItem ttsItemsMenuItem;
    MenuItem clearItemsMenuItem;


    /**
     * Empty public constructor, as the framework needs to re-create fragments.
     */
    public PageNote() {
    }

    /**
     * Returns the cached instance, so repeated calls give the same fragment and keep its loaded
     * notes until finish() is called.
     */
    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageNote();
        }
        return fragment;
    }

    public static void finish() {
        fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns early when the flag is already set, so a reused instance keeps its lists,
        // adapter and runnables and does not start a second first-page query.
        if (isFragmentCreated()) {
            return;
        }
        setFragmentCreated(true);
        setHasOptionsMenu(true);

        sortOrder = 0;
        listOffset = 0;
        canLoadMore = true;

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        loadMoreListItems = new Runnable() {
            @Override
            public void run() {
                // The new list is replaced at once by the query result, which may be null;
                // returnRes handles null as an empty page.
                loadedNotes = new ArrayList<>();
                loadedNotes = databaseHelper.getNotes(listOffset, sortOrder);
                FragmentActivity activity = getActivity();
                // If the activity is gone, the page is dropped and canLoadMore stays false.
                if (activity != null) activity.runOnUiThread(returnRes);
            }
        };

        returnRes = new Runnable() {
            @Override
            public void run() {
                if (loadedNotes != null && loadedNotes.size() > 0) {

                    // Walks backwards so removing an index does not shift entries not yet checked;
                    // for example, with loaded [a, b, c] and b already shown, index 1 is removed
                    // and [a, c] is appended. Matching uses NoteItem equality.
                    for (int i = loadedNotes.size() - 1; i >= 0; i--) {
                        if (notes.contains(loadedNotes.get(i))) {
                            loadedNotes.remove(i);
                        }
                    }

                    if (loadedNotes.size() > 0) {
                        notes.addAll(loadedNotes);
                        noteAdapter.notifyDataSetChanged();
                    }

                    updateResultLayout(notes.size());

                    canLoadMore = true;
                }
            }
        };

        // The first page is loaded off the UI thread (listOffset is still 0 here), and the adapter
        // is built in onPostExecute on the UI thread.
        new GetItemsAsysn() {

            @Override
            protected String doInBackground(String... objects) {
                return loadNotesInBackground(objects);
            }

            @Override
            protected void onPostExecute(String result) {
                onNotesLoaded(result);
            }

            protected String loadNotesInBackground(String... strings) {
                notes = databaseHelper.getNotes(listOffset, sortOrder);
                return null;
            }

            protected void onNotesLoaded(String result) {
                super.onPostExecute(result);
                // The error listener is called after every first load, before the result is
                // checked.
                databaseHelper.databaseErrorListener.onShowErrorMessage();
                if (notes != null && getActivity() != null) {

                    noteAdapter = new NoteAdapter(getContext(), PageNote.this, notes);

                    // recyclerView is null when this finishes before onCreateView; onCreateView
                    // then attaches the adapter, so either order ends with it attached.
                    if (recyclerView != null)
                        recyclerView.setAdapter(noteAdapter);

                    updateResultLayout(notes.size());
                }
            }
        }.execute(new String[]{""});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_note_2, container, false);

        resultLayout = (LinearLayout) view.findViewById(R.id.result_layout);
        resultImageView = (ImageView) view.findViewById(R.id.result_image_view);

        componentBox = (ComponentBox) getActivity();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Attached here only if the first query has already finished; otherwise onNotesLoaded
        // attaches it.
        if (noteAdapter != null) {
            recyclerView.setAdapter(noteAdapter);
        }

        final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page when fewer than 100 items remain below the last visible one;
                // for example, with 150 items and item 60 last visible, 150 - 60 = 90 < 100, so
                // listOffset goes from 0 to 100 and a load starts.
                int loadItemsPos = 100;
                int totalItemCount = llm.getItemCount();
                int lastVisibleItem = llm.findLastVisibleItemPosition();

                if (canLoadMore && totalItemCount - lastVisibleItem < loadItemsPos) {
                    listOffset += loadItemsPos;
                    new Thread(null, loadMoreListItems).start();
                    // returnRes is posted to the UI thread, so it cannot run and set the flag
                    // again before this line clears it.
                    canLoadMore = false;
                }
            }
        });

        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));
        // notes is still null while the first query runs, which counts as an empty list here.
        updateResultLayout(notes != null ? notes.size() : 0);
        return view;
    }

    @Override
    public void customizeToolbar() {
        // Uses the plain title instead of a custom toolbar view while this page is shown.
        if (componentBox != null) {
            if (componentBox.getSupportActionBar() != null) {
                componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
                componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
                componentBox.setTitle(R.string.nav_note_title);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.note_options_menu, menu);
        // These items are kept so updateResultLayout can enable or disable them; until the menu
        // exists they are null and updateResultLayout skips them.
        sortByDateDescItem = menu.findItem(R.id.menu_note_sort_by_date_desc);

        clearItemsMenuItem = menu.findItem(R.id.menu_note_clear_items);
        exportItemsMenuItem = menu.findItem(R.id.menu_note_items_export);
        ttsItemsMenuItem = menu.findItem(R.id.menu_note_items_tts);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any sort item that is not matched below falls back to date-descending; updateList then
        // reloads from the first row in the new order.
        if (item.getGroupId() == R.id.note_sort_group) {
            item.setChecked(true);

            // sort order codes passed to DatabaseHelper.getNotes
            if (item.getItemId() == R.id.menu_note_sort_by_date_asc) {
                sortOrder = Configuration.SORT_BY_DATE_ASC;
            } else if (item.getItemId() == R.id.menu_note_sort_by_name_asc) {
                sortOrder = Configuration.SORT_BY_NAME_ASC;
            } else if (item.getItemId() == R.id.menu_note_sort_by_name_desc) {
                sortOrder = Configuration.SORT_BY_NAME_DESC;
            } else {
                sortOrder = Configuration.SORT_BY_DATE_DESC;
            }

            updateList();
        } else if (item.getItemId() == R.id.menu_note_clear_items) {
            clearNotes();
        } else if (item.getItemId() == R.id.menu_note_renew) {
            renew();
        } else if (item.getItemId() == R.id.menu_note_items_export) {
            exportItems();
        } else if (item.getItemId() == R.id.menu_note_items_tts) {
            showTextToSpeechDialog();
        }
        return super.onOptionsItemSelected(item);
    }


    private void showTextToSpeechDialog() {
        // Only notes from pages loaded so far are included, and nothing happens when the list is
        // empty.
        if (notes != null && notes.size() != 0) {
            int[] itemIds = new int[notes.size()];

            for (int i = 0; i < notes.size(); i++) {
                itemIds[i] = ((DictItem) notes.get(i).dictItem).id;
            }

            DialogTextToSpeech dialog = DialogTextToSpeech.newInstance(itemIds);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            // The event is tracked even when the activity is finishing and the dialog is not
            // shown.
            Helper.trackEvent("TTS Player", "Show", "PageNote");
        }
    }

    private void exportItems() {
        // Same as showTextToSpeechDialog, but opens the export dialog with the ids of all loaded
        // notes.
        if (notes != null && notes.size() != 0) {
            int[] itemIds = new int[notes.size()];

            for (int i = 0; i < notes.size(); i++) {
                itemIds[i] = ((DictItem) notes.get(i).dictItem).id;
            }

            DialogExport dialog = DialogExport.newInstance(itemIds);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "export_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            Helper.trackEvent("Export", "Show", "PageNote");
        }
    }

    private void clearNotes() {
        // After confirmation, a clearNotes result greater than -1 counts as success. The size is
        // read before clearing so notifyItemRangeRemoved covers every old row, and other pages are
        // then told through ComponentBox.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (databaseHelper.clearNotes() > -1) {

                    int removedSize = notes.size();

                    if (notes != null)
                        notes.clear();

                    if (loadedNotes != null)
                        loadedNotes.clear();

                    noteAdapter.notifyItemRangeRemoved(0, removedSize);
                    updateResultLayout(0);
                    finishActionMode();

                    componentBox.clearNotes(getFragmentId());
                    Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                }
            }
        });
    }

    /**
     * Empties the shared list and reloads the first page with the current sortOrder. The adapter
     * shows an empty list until returnRes adds the new rows.
     */
    private void updateList() {

        if (notes != null) notes.clear();
        if (loadedNotes != null) loadedNotes.clear();
        if (noteAdapter != null) noteAdapter.notifyDataSetChanged();

        listOffset = 0;
        recyclerView.scrollToPosition(0);
        new Thread(null, loadMoreListItems).start();
    }

    @Override
    public void onNoteItemClick(int position) {

        // Positions outside the current list are ignored.
        if (position < notes.size() && position >= 0) {

            NoteItem noteItem = notes.get(position);
            if (noteItem != null) {
                componentBox.showDescription(((DictItem) noteItem.dictItem).id, getFragmentId());
            }
        }
    }

    /**
     * Deletes the note from the database only; removing it from notes is left to the caller. With
     * finishActionMode true and the mode active, the matching selection entry is removed, using a
     * holder built from the note id as the lookup key, and updateActionMode then retitles or ends
     * the mode.
     */
    @Override
    public boolean onDeleteNote(NoteItem noteItem, boolean finishActionMode) {

        boolean result = databaseHelper.deleteNote(noteItem.getId());

        if (result) {

            if (finishActionMode && mActionMode != null) {
                if (noteAdapter.getSelectedIds().size() > 0) {
                    NoteAdapter.NoteItemHolder noteItemHolder = new NoteAdapter.NoteItemHolder(noteItem.getId(), null);
                    int index = noteAdapter.getSelectedIds().indexOf(noteItemHolder);

                    if (index > -1) {
                        noteAdapter.getSelectedIds().remove(index);
                        updateActionMode();
                    }
                }
            }
            componentBox.noteDeleted(getFragmentId(), noteItem);
            Helper.trackEvent("Note", "delete", "");
        }
        return result;
    }

    @Override
    public void onCheckBoxClicked(NoteAdapter.NoteItemHolder noteItemHolder) {
        // Checkbox clicks change the selection only while the action mode is active.
        if (mActionMode != null) {
            onListItemSelect(noteItemHolder);
        }
    }

    @Override
    public void onListItemSelect(NoteAdapter.NoteItemHolder noteItemHolder) {

        // Toggles the item, starts the action mode on the first selection and ends it when none
        // remain; the title then shows the selected count.
        noteAdapter.toggleSelectionItem(noteItemHolder);

        boolean hasCheckedItems = noteAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            // Every row is redrawn once the mode starts.
            noteAdapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && mActionMode != null) {
            // no selected item, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(noteAdapter.getSelectedCount()));
        }
    }

    /**
     * Hides menu entries for features that are turned off or pages that are hidden, and tells
     * ComponentBox when the mode starts and ends so it can resize the description view.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);

            if (!Configuration.isTtsSupport(getActivity())) {
                menu.findItem(R.id.action_mode_tts).setVisible(false);
            }

            // page 3: favorites
            if (!Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID)) {
                menu.findItem(R.id.action_mode_favorite).setVisible(false);
            }

            // page 5: bookmarks
            if (!Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID)) {
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            }

            if (!Configuration.isExportSupport(getActivity())) {
                menu.findItem(R.id.action_mode_export).setVisible(false);
            }

            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.action_mode_bookmark) {
                //add to bookmarks
                addItemsToBookmark();
            } else if (item.getItemId() == R.id.action_mode_delete) {
                // remove selected items
                removeSelections();
            } else if (item.getItemId() == R.id.action_mode_export) {
                // export selected items
                exportSelectedItems();
            } else if (item.getItemId() == R.id.action_mode_tts) {
                // text to speech selected items
                listenSelectedItems();
            } else if (item.getItemId() == R.id.action_mode_favorite) {
                addFavoriteItems();
            }

            // All clicks count as handled, including ids not matched above.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }
            // Clearing the selection here means it is dropped however the mode ends, including the
            // back button.
            noteAdapter.removeSelection();

            if (mActionMode != null) {
                mActionMode = null;
            }
        }
    }

    /**
     * Used after a single delete: updates the count title, or ends the mode when nothing is
     * selected.
     */
    private void updateActionMode() {
        boolean hasCheckedItems = noteAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode != null) {
            mActionMode.setTitle(String.valueOf(noteAdapter.getSelectedCount()));
        } else if (!hasCheckedItems && mActionMode != null) {
            // no selected item, finish the actionMode
            mActionMode.finish();
        }
    }

    private void listenSelectedItems() {
        // Ids follow the order in which notes were selected.
        if (noteAdapter.getSelectedIds() != null && noteAdapter.getSelectedIds().size() != 0) {
            int[] itemIds = new int[noteAdapter.getSelectedIds().size()];

            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = ((DictItem) noteAdapter.getSelectedIds().get(i).noteItem.dictItem).id;
            }

            if (itemIds.length > 0) {
                DialogTextToSpeech dialog = DialogTextToSpeech.newInstance(itemIds);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        dialog.show(getFragmentManager(), "tts_dialog");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                Helper.trackEvent("TTS Player", "Show", "PageNote");
            }
        }
    }

    private void exportSelectedItems() {
        if (noteAdapter.getSelectedIds() != null && noteAdapter.getSelectedIds().size() != 0) {
            int[] itemIds = new int[noteAdapter.getSelectedIds().size()];

            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = ((DictItem) noteAdapter.getSelectedIds().get(i).noteItem.dictItem).id;
            }

            DialogExport dialog = DialogExport.newInstance(itemIds);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "export_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            Helper.trackEvent("Export", "Show", "PageNote");
        }
    }

    private void addItemsToBookmark() {
        if (noteAdapter.getSelectedIds() != null && noteAdapter.getSelectedIds().size() != 0) {
            int[] itemIds = new int[noteAdapter.getSelectedIds().size()];

            // collect ids in reverse selection order
            for (int i = 0; i < itemIds.length; i++) {
                // Reverses the selection; for example, selected [x, y, z] gives ids [z, y, x].
                itemIds[i] = ((DictItem) noteAdapter.getSelectedIds().get(itemIds.length - 1 - i).noteItem.dictItem).id;
            }

            BookmarkManager dialog = BookmarkManager.newInstance(itemIds, BookmarkManager.ACTION_TYPE.ADD_ITEMS);
            // Only when the bookmark dialog is accepted are the selection cleared and the mode
            // ended.
            dialog.setListener(new BookmarkManager.Listener() {
                @Override
                public void onAcceptedEvent() {
                    if (noteAdapter != null) {
                        noteAdapter.removeSelection();
                    }
                    finishActionMode();
                    Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
                }
            });
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "bookmark_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    private void addFavoriteItems() {
        // Walks the selection from last to first. Only items whose update returns FAV_UPDATE get
        // favorite = 1 and are sent to other pages.
        if (noteAdapter.getSelectedIds() != null && noteAdapter.getSelectedIds().size() > 0) {

            // walk the selection in reverse order
            int selectedSize = noteAdapter.getSelectedIds().size();
            for (int i = 0; i < selectedSize; i++) {
                DictItem dictItem = noteAdapter.getSelectedIds().get(selectedSize - 1 - i).noteItem.dictItem;

                if (dictItem != null) {
                    if (databaseHelper.updateFavorite(dictItem.id, true) == DatabaseHelper.FAV_UPDATE) {
                        dictItem.favorite = 1;
                        componentBox.addFavorite(getFragmentId(), dictItem);
                    }
                }
            }
            mActionMode.finish();
            noteAdapter.notifyDataSetChanged();
            Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
        }
    }

    private void removeSelections() {

        // Each note is deleted with finishActionMode false, so the selection list is not changed
        // while this index loop walks it. Each successful delete is removed from notes by
        // equality, and the success message is shown either way.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (noteAdapter.getSelectedIds() != null && noteAdapter.getSelectedIds().size() > 0) {

                    for (int i = 0; i < noteAdapter.getSelectedIds().size(); i++) {
                        NoteAdapter.NoteItemHolder item = noteAdapter.getSelectedIds().get(i);
                        if (onDeleteNote(item.noteItem, false)) {
                            notes.remove(item.noteItem);
                        }
                    }
                    noteAdapter.notifyDataSetChanged();
                    updateResultLayout(notes.size());
                }
                finishActionMode();
                Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
            }
        });
    }

    @Override
    public void updateViews() {
        // Restyles and redraws rows; does nothing before the first query has built the adapter.
        if (noteAdapter == null) return;

        noteAdapter.updateStyle();
        noteAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateResultLayout(int resultSize) {
        if (resultLayout != null) {
            // INVISIBLE keeps the result layout's space; with zero results the empty-state layout
            // shows and the clear, export and speak entries are disabled.
            resultLayout.setVisibility(resultSize == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (clearItemsMenuItem != null) {
            clearItemsMenuItem.setEnabled(resultSize != 0);
        }

        if (exportItemsMenuItem != null) {
            exportItemsMenuItem.setEnabled(resultSize != 0);
        }

        if (ttsItemsMenuItem != null) {
            ttsItemsMenuItem.setEnabled(resultSize != 0);
        }
    }

    @Override
    public void clearNotes(int fragmentId) {
        // Events tagged with this page's own id are skipped because the change was already made
        // here.
        if (fragmentId != getFragmentId()) {
            if (notes != null && noteAdapter != null) {
                if (loadedNotes != null) loadedNotes.clear();
                notes.clear();
                noteAdapter.notifyDataSetChanged();
                updateResultLayout(notes.size());
            }
        }
    }

    @Override
    public void noteAdded(int fragmentId, NoteItem noteItem) {
        if (getFragmentId() != fragmentId && noteItem != null) {
            if (notes != null && noteAdapter != null) {
                // New notes go to the top whatever sortOrder is.
                notes.add(0, noteItem);
                noteAdapter.notifyDataSetChanged();
                updateResultLayout(notes.size());
            }
        }
    }

    @Override
    public void noteDeleted(int fragmentId, NoteItem noteItem) {
        if (getFragmentId() != fragmentId && noteItem != null) {

            if (notes != null && noteAdapter != null) {
                int index = notes.indexOf(noteItem);
                if (index > -1) {
                    notes.remove(index);
                    noteAdapter.notifyDataSetChanged();
                    updateResultLayout(notes.size());
                }
            }
        }
    }

    @Override
    public void noteUpdated(int fragmentId, NoteItem noteItem) {
        if (getFragmentId() != fragmentId && noteItem != null) {

            if (notes != null && noteAdapter != null) {
                // Moves an updated note to the top; the count does not change, so
                // updateResultLayout is not called.
                if (notes.contains(noteItem)) {
                    notes.remove(noteItem);
                    notes.add(0, noteItem);
                    noteAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null) {

            if (notes != null && noteAdapter != null) {
                // Marks only the first note whose dictionary id matches as edited and redraws that
                // one row.
                for (int i = 0; i < notes.size(); i++) {
                    NoteItem item = notes.get(i);
                    if (((DictItem) item.dictItem).id == dictItem.id) {
                        item.dictItem.isEdited = true;
                        noteAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null) {

            if (notes != null && noteAdapter != null) {
                // Same matching as itemDescriptionEdited, but clears the edited flag.
                for (int i = 0; i < notes.size(); i++) {
                    NoteItem item = notes.get(i);
                    if (((DictItem) item.dictItem).id == dictItem.id) {
                        item.dictItem.isEdited = false;
                        noteAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem dictItem) {
        if (getFragmentId() != fragmentId && dictItem != null) {

            if (notes != null && noteAdapter != null) {
                // Same matching as itemDescriptionEdited; an updated description is also marked as
                // edited.
                for (int i = 0; i < notes.size(); i++) {
                    NoteItem item = notes.get(i);
                    if (((DictItem) item.dictItem).id == dictItem.id) {
                        item.dictItem.isEdited = true;
                        noteAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void itemDeleted(int fragmentId, int itemId) {
        if (getFragmentId() != fragmentId) {
            if (notes != null && noteAdapter != null) {
                // The loop stops right after the removal, before the for-each iterator is used
                // again, and only the first matching note is removed.
                for (NoteItem item : notes) {
                    if (((DictItem) item.dictItem).id == itemId) {
                        notes.remove(item);
                        noteAdapter.notifyDataSetChanged();
                        updateResultLayout(notes.size());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends any open action mode along with the fragment.
        finishActionMode();
    }

    private void finishActionMode() {
        if (mActionMode != null) {
            // finish() triggers onDestroyActionMode, which clears the selection; the field is also
            // set to null here.
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Resets to date-descending order from the first row and reloads, checking the matching menu
     * item to keep the menu in step.
     */
    private void renew() {
        if (notes != null) notes.clear();
        if (loadedNotes != null) loadedNotes.clear();
        if (noteAdapter != null) noteAdapter.notifyDataSetChanged();

        sortByDateDescItem.setChecked(true);

        recyclerView.scrollToPosition(0);
        listOffset = sortOrder = 0;

        new Thread(null, loadMoreListItems).start();
    }

    @Override
    public int getFragmentId() {
        // Id used to tag the events this page sends and to skip those it receives back.
        return Configuration.NOTE_PAGE_ID;
    }
}
