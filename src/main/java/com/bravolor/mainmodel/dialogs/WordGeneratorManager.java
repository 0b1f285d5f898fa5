/*
 * Shows a full-screen dialog where the user picks which word sources (all, favorites, notes,
 * bookmarks, history, categories) feed the static WordGenerator, and writes that choice back to
 * it. onCreate loads bookmarks and categories and seeds the selections. onCreateDialog restores
 * saved selections, or prefills them from WordGenerator's current state through updateView. Row
 * taps toggle checkboxes or open popup pickers that edit the shared selectedBookmarks,
 * selectedCategories and historySelectType, and save() validates and rebuilds the generator's
 * source list. In both selection lists the id -1 stands for every item, and close() dismisses
 * without touching the generator.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own row clicks and checkbox changes; the checkbox listener exists only to clear the
 * All box when a single source changes.
 */
public class WordGeneratorManager extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Argument keys that newInstance writes and onCreate reads back for the item id and the action
     * name.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";

    /**
     * Puts the id and the action's enum name into the arguments bundle, which the framework keeps
     * across recreation, and tracks an open event before returning the fragment.
     */
    public static WordGeneratorManager newInstance(int id, ACTION_TYPE actionType) {
        WordGeneratorManager fragment = new WordGeneratorManager();
        Bundle bundle = new Bundle();
        bundle.putInt(WordGeneratorManager.KEY_ID, id);
        bundle.putString(WordGeneratorManager.KEY_ACTION_TYPE, actionType.toString());
        fragment.setArguments(bundle);
        Helper.trackEvent("WordGenerator", "Open", actionType.toString());
        return fragment;
    }


    View allLayout;
    View favoriteLayout;
    View historyLayout;
    View bookmarkLayout;
    View noteLayout;
    View categoryLayout;

    /**
     * allCheckBox gets no change listener of its own; the other five report to onCheckedChanged.
     */
    CheckBox allCheckBox, favoriteCheckBox, bookmarkCheckBox, historyCheckBox, noteCheckBox, categoryCheckBox;
    TextView historySelectedDetails, bookmarkSelectedDetails, categorySelectedDetails, categoryText;
    /**
     * Each popup is built on its first tap and then reused, so its item checks are resynced from
     * the selection state before every show.
     */
    PopupMenu historyPopupMenu, bookmarkPopupMenu, categoryPopupMenu;

    /**
     * Set from the arguments in onCreate, and left at their defaults when no arguments exist.
     */
    ACTION_TYPE actionType;
    int itemId;
    ComponentBox host;
    /**
     * Starts at ALL and is changed by the history popup, by updateView from an existing history
     * source, or by a restored state.
     */
    private WordGenerator.HISTORY_SELECT_TYPE historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
    List<Bookmark> bookmarks;
    List<DictItem> categories;
    /**
     * Selected bookmark and category ids; a list holding -1 means all of them, and the popup
     * handlers never leave a list empty.
     */
    List<Integer> selectedBookmarks;
    List<Integer> selectedCategories;
    DatabaseHelper databaseHelper;
    /**
     * While true, any change on a single-source checkbox unchecks All; onClick sets it false while
     * it copies All's state to the others, so that cascade does not clear All again.
     */
    boolean suppressCheckListener = true;

    /**
     * Loads the data the popups list and seeds both selections with -1 (all) before the dialog is
     * built; onCreateDialog may then replace these seeds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        bookmarks = databaseHelper.getBookmarks();
        // Categories are loaded only in category mode and stay null otherwise; the category row is
        // hidden in that case, so nothing reaches the code that iterates them.
        if (Configuration.isCategoryModeEnabled(getContext())) {
            categories = databaseHelper.getCategories(CategoryItem.root());
        }
        selectedBookmarks = new ArrayList<>();
        selectedBookmarks.add(-1);
        selectedCategories = new ArrayList<>();
        selectedCategories.add(-1);
        if (getArguments() != null) {
            // valueOf needs the exact constant name that newInstance stored; an absent or
            // different string makes it throw.
            actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
            itemId = getArguments().getInt(KEY_ID);
        }
        super.onCreate(savedInstanceState);
    }


    /**
     * Copies each selection list into an int array for the bundle and stores the history choice by
     * enum name, so onCreateDialog can rebuild all three; checkbox states are not written here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //bookmark selected items' ids
        int[] sIds = new int[selectedBookmarks.size()];
        for (int i = 0; i < selectedBookmarks.size(); i++) {
            sIds[i] = selectedBookmarks.get(i);
        }
        //category selected items' ids
        int[] sCatIds = new int[selectedCategories.size()];
        for (int i = 0; i < selectedCategories.size(); i++) {
            sCatIds[i] = selectedCategories.get(i);
        }
        outState.putIntArray("selected_bookmarks", sIds);
        outState.putIntArray("selected_categories", sCatIds);
        outState.putString("selected_history", historySelectType.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On a restore the bundle's arrays replace the -1 seeds from onCreate; a missing array
        // keeps the seed, and the history name is parsed back with valueOf.
        if (savedInstanceState != null) {
            historySelectType = WordGenerator.HISTORY_SELECT_TYPE.valueOf(
                    savedInstanceState.getString("selected_history"));
            //bookmark selected items' ids
            int[] sIds = savedInstanceState.getIntArray("selected_bookmarks");
            if (sIds != null) {
                selectedBookmarks.clear();
                for (int i : sIds) {
                    selectedBookmarks.add(i);
                }
            }
            //category selected items' ids
            int[] sCatIds = savedInstanceState.getIntArray("selected_categories");
            if (sCatIds != null) {
                selectedCategories.clear();
                for (int i : sCatIds) {
                    selectedCategories.add(i);
                }
            }

        }

        // Inflated with a null parent because the view becomes the dialog's content below.
        View v = getActivity().getLayoutInflater().inflate(R.layout.word_generator_manager, null);

        // The hosting activity must be a ComponentBox, otherwise this cast throws.
        host = (ComponentBox) getActivity();
        allLayout = v.findViewById(R.id.all_layout);
        favoriteLayout = v.findViewById(R.id.favorite_layout);
        bookmarkLayout = v.findViewById(R.id.bookmark_layout);
        historyLayout = v.findViewById(R.id.history_layout);
        noteLayout = v.findViewById(R.id.note_layout);
        categoryLayout = v.findViewById(R.id.category_layout);

        // Whole rows, not just the checkboxes, route taps to onClick, which toggles the box or
        // opens a popup.
        allLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        bookmarkLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        noteLayout.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);

        allCheckBox = (CheckBox) v.findViewById(R.id.all_checkbox);
        favoriteCheckBox = (CheckBox) v.findViewById(R.id.favorite_checkbox);
        historyCheckBox = (CheckBox) v.findViewById(R.id.history_checkbox);
        bookmarkCheckBox = (CheckBox) v.findViewById(R.id.bookmark_checkbox);
        noteCheckBox = (CheckBox) v.findViewById(R.id.note_checkbox);
        categoryCheckBox = (CheckBox) v.findViewById(R.id.category_checkbox);
        historySelectedDetails = (TextView) v.findViewById(R.id.history_selected_details);
        bookmarkSelectedDetails = (TextView) v.findViewById(R.id.bookmark_selected_details);
        categorySelectedDetails = (TextView) v.findViewById(R.id.category_selected_details);
        categoryText = (TextView) v.findViewById(R.id.category_text);
        // button2 saves and button3 closes, as dispatched in onClick.
        v.findViewById(R.id.button3).setOnClickListener(this);
        v.findViewById(R.id.button2).setOnClickListener(this);

        // Rows for disabled pages and for category mode are hidden; save() also ignores checked
        // boxes on hidden rows, and the hidden category row keeps selectCategory from running
        // while categories is null.
        v.findViewById(R.id.category_layout).setVisibility(
                Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
        favoriteLayout.setVisibility(
                Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID) ? View.VISIBLE : View.GONE);
        bookmarkLayout.setVisibility(
                Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID) ? View.VISIBLE : View.GONE);
        historyLayout.setVisibility(
                Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID) ? View.VISIBLE : View.GONE);
        noteLayout.setVisibility(
                Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID) ? View.VISIBLE : View.GONE);

        // Listeners are attached before updateView runs, so the checkbox changes it makes also
        // pass through onCheckedChanged and uncheck All.
        bookmarkCheckBox.setOnCheckedChangeListener(this);
        historyCheckBox.setOnCheckedChangeListener(this);
        categoryCheckBox.setOnCheckedChangeListener(this);
        favoriteCheckBox.setOnCheckedChangeListener(this);
        noteCheckBox.setOnCheckedChangeListener(this);

        // Only a fresh dialog is prefilled from WordGenerator; on a restore, updateView would
        // overwrite the selections just read from the bundle.
        if (savedInstanceState == null) {
            updateView();
        }

        // The detail texts run in both cases so restored selections are shown; the category text
        // is skipped outside category mode because it may iterate categories, which is null then.
        updateHistorySelectedDetailsText();
        updateBookmarkSelectedDetailsText();
        if (Configuration.isCategoryModeEnabled(getContext())) {
            updateCategorySelectedDetailsText();
        }

        // A window without a title, closable by tapping outside, stretched to fill the screen.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Prefills checkboxes and selections from the generator's static state. In AUTO mode one box
     * is chosen from the last description source page; in MANUAL mode each stored source item
     * checks its box and copies its settings. Any other generator type leaves all boxes unchecked.
     */
    private void updateView() {
        if (WordGenerator.generatorType == WordGenerator.GENERATOR_TYPE.AUTO) {
            // The search page maps to the category box in category mode and to All otherwise; an
            // unrecognised page also falls back to All.
            int lastDescriptionSource = Configuration.getLastDescriptionSource(getContext());
            if (lastDescriptionSource == Configuration.FAVORITE_PAGE_ID) {
                favoriteCheckBox.setChecked(true);
            } else if (lastDescriptionSource == Configuration.HISTORY_PAGE_ID) {
                historyCheckBox.setChecked(true);
            } else if (lastDescriptionSource == Configuration.BOOKMARK_PAGE_ID) {
                bookmarkCheckBox.setChecked(true);
                // A stored bookmark id above -1 narrows the selection to that one bookmark;
                // otherwise the -1 seed (all) stays.
                if (Configuration.getLastBookmarkSource(getContext()) > -1) {
                    selectedBookmarks.clear();
                    selectedBookmarks.add(Configuration.getLastBookmarkSource(getContext()));
                }
            } else if (lastDescriptionSource == Configuration.NOTE_PAGE_ID) {
                noteCheckBox.setChecked(true);
            } else if (lastDescriptionSource == Configuration.SEARCH_PAGE_ID) {
                if (Configuration.isCategoryModeEnabled(getContext())) {
                    categoryCheckBox.setChecked(true);
                    Configuration.getLastCategorySource(getContext());
                } else {
                    allCheckBox.setChecked(true);
                }
            } else {
                allCheckBox.setChecked(true);
            }
        } else if (WordGenerator.generatorType == WordGenerator.GENERATOR_TYPE.MANUAL) {
            WordGenerator.SourceItem all = null;
            // Each lookup probes sourceItems with a fresh SourceItem built from one type, so a
            // match depends on how SourceItem defines equality; an index of -1 means that type is
            // not stored.
            int idx = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
            if (idx > -1)
                all = WordGenerator.sourceItems.get(idx);

            WordGenerator.SourceItem favorite = null;
            idx = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
            if (idx > -1)
                favorite = WordGenerator.sourceItems.get(idx);

            WordGenerator.CustomSourceItem bookmark = null;
            idx = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK));
            if (idx > -1)
                bookmark = (WordGenerator.CustomSourceItem) WordGenerator.sourceItems.get(idx);

            WordGenerator.HistorySourceItem history = null;
            idx = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY));
            if (idx > -1)
                history = (WordGenerator.HistorySourceItem) WordGenerator.sourceItems.get(idx);

            WordGenerator.SourceItem note = null;
            idx = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
            if (idx > -1)
                note = WordGenerator.sourceItems.get(idx);

            WordGenerator.CustomSourceItem category = null;
            idx = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));
            if (idx > -1)
                category = (WordGenerator.CustomSourceItem) WordGenerator.sourceItems.get(idx);


            // A stored ALL source checks only the All box and returns, so any other stored items
            // are not read.
            if (all != null) {
                this.allCheckBox.setChecked(true);
                return;
            }
            if (favorite != null) {
                favoriteCheckBox.setChecked(true);
            }
            if (note != null) {
                noteCheckBox.setChecked(true);
            }
            if (history != null) {
                historyCheckBox.setChecked(true);
                historySelectType = history.historySelectType;
            }
            if (bookmark != null) {
                bookmarkCheckBox.setChecked(true);
                selectedBookmarks.clear();
                Log.v("Generator", "bookmark source Item: " + (bookmark.set == null));

                // A null set, or one containing -1, becomes the single -1 (all) entry; otherwise
                // each stored id is copied. Example: set [3, 8] gives [3, 8], while set [3, -1]
                // gives [-1].
                if (bookmark.set == null) {
                    Log.v("Generator", "bookmark 1");
                    selectedBookmarks.add(-1);
                } else {
                    int allIdx = bookmark.set.indexOf(-1);
                    Log.v("Generator", "bookmark 2:" + allIdx);
                    if (allIdx > -1) {
                        selectedBookmarks.add(-1);
                    } else {
                        for (int i : bookmark.set) {
                            selectedBookmarks.add(i);
                            Log.v("Generator", "bookmark 3:" + i);
                        }
                    }
                }
            }
            // Categories follow the same null, -1 and copy rules as bookmarks.
            if (category != null) {
                categoryCheckBox.setChecked(true);
                selectedCategories.clear();
                if (category.set == null) {
                    selectedCategories.add(-1);
                } else {
                    int allIdx = category.set.indexOf(-1);
                    if (allIdx > -1) {
                        selectedCategories.add(-1);
                    } else {
                        for (int i : category.set) {
                            selectedCategories.add(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fires for the favorite, note, history, bookmark and category boxes on both check and
     * uncheck. Example: with All checked, tapping the favorite row changes favorite and this
     * unchecks All, so any single-source toggle drops All.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (suppressCheckListener)
            allCheckBox.setChecked(false);
    }

    @Override
    public void onClick(View view) {
       // The first chain handles the two buttons and the All row; the second handles the
       // single-source rows, and no id matches a branch in both.
       if (view.getId() == R.id.button2) {
            save();
        } else if (view.getId() == R.id.button3) {
            close();
        } else if (view.getId() == R.id.all_layout) {
            // Toggles All first, then copies its new state to every source box with the listener
            // off; with the flag left true, the first copy would uncheck All again. Example:
            // turning All on checks all five source boxes and All stays checked.
            allCheckBox.setChecked(!allCheckBox.isChecked());
            suppressCheckListener = false;
            favoriteCheckBox.setChecked(allCheckBox.isChecked());
            bookmarkCheckBox.setChecked(allCheckBox.isChecked());
            historyCheckBox.setChecked(allCheckBox.isChecked());
            noteCheckBox.setChecked(allCheckBox.isChecked());
            categoryCheckBox.setChecked(allCheckBox.isChecked());
            suppressCheckListener = true;
        } else if (view.getId() == R.id.search_layout) {
        }

        // Favorite and note have no sub-options, so their row tap just toggles the box.
        if (view.getId() == R.id.favorite_layout) {
            favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked());
        } else if (view.getId() == R.id.note_layout) {
            noteCheckBox.setChecked(!noteCheckBox.isChecked());
        } else if (view.getId() == R.id.history_layout) {
            // History, bookmark and category rows open a popup. A choice there changes only the
            // selection; the row's checkbox is ticked by tapping the box itself.
            selectHistory();
        } else if (view.getId() == R.id.bookmark_layout) {
            selectBookmark();
        } else if (view.getId() == R.id.category_layout) {
            selectCategory();
        }

    }

    /**
     * Builds the bookmark popup once: an All entry with id -1 followed by one entry per loaded
     * bookmark, using its database id as the menu id, all in one group made checkable without
     * exclusivity so several entries can be checked.
     */
    private void selectBookmark() {
        if (bookmarkPopupMenu == null) {
            bookmarkPopupMenu = new PopupMenu(getActivity(), bookmarkLayout);
            bookmarkPopupMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, bookmarkPopupMenu.getMenu());
            //add all
            bookmarkPopupMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);
            //add bookmarks
            for (Bookmark b : bookmarks) {
                bookmarkPopupMenu.getMenu().add(R.id.bookmark_select_group, b.id, 1, b.title);
            }
            bookmarkPopupMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);
            //set event listener
            bookmarkPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Toggles the tapped entry and keeps selectedBookmarks consistent: checking
                    // All resets it to [-1], checking a bookmark drops -1 and adds its id, and
                    // unchecking removes the id. Example: [-1], check 5 gives [5], check 7 gives
                    // [5, 7], uncheck 5 gives [7], uncheck 7 gives [-1].
                    item.setChecked(!item.isChecked());

                    if (item.isChecked()) {
                        if (item.getItemId() == -1) {
                            selectedBookmarks.clear();
                        } else {
                            // Looking up the position first matters because remove(int) on a
                            // List<Integer> removes by index, so passing the id itself would
                            // remove the wrong element or throw.
                            int idx = selectedBookmarks.indexOf(-1);
                            if (idx > -1) {
                                selectedBookmarks.remove(idx);
                            }
                        }
                        selectedBookmarks.add(item.getItemId());
                    } else {
                        int idx = selectedBookmarks.indexOf(item.getItemId());
                        if (idx > -1) {
                            selectedBookmarks.remove(idx);
                        }
                        // Unchecking the All entry also lands here: -1 is removed, the list is
                        // empty, and -1 is added back, so All cannot be turned off directly.
                        if (selectedBookmarks.size() == 0) {
                            selectedBookmarks.add(-1);
                        }
                    }

                    updateBookmarkSelectedDetailsText(); //update the layout text

                    // The popup closes after each pick; choosing more bookmarks means reopening
                    // it.
                    bookmarkPopupMenu.dismiss();
                    return true;
                }
            });
        }

        //check items
        for (int i = 0; i < bookmarkPopupMenu.getMenu().size(); i++) {
            // Menu checks are rebuilt from selectedBookmarks on every show because the handler
            // only toggles the tapped entry; for example, checking a bookmark removes -1 from the
            // list but leaves the All entry checked in the menu until this loop runs.
            MenuItem item = bookmarkPopupMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarks.contains(item.getItemId()) ? true : false);
        }

        bookmarkPopupMenu.show();
    }

    /**
     * Shows none for an empty list, all when -1 is present, and otherwise the titles of loaded
     * bookmarks whose ids are selected, in bookmark list order, joined with ", ". Example:
     * selection [7, 5] with bookmarks 5 "Verbs" and 7 "Travel" loaded in that order gives "Verbs,
     * Travel". Selected ids not among the loaded bookmarks are skipped, and if none match the text
     * is none.
     */
    private void updateBookmarkSelectedDetailsText() {
        if (selectedBookmarks.size() == 0) {
            bookmarkSelectedDetails.setText(R.string.none);
        } else {
            if (selectedBookmarks.contains(-1)) {
                bookmarkSelectedDetails.setText(R.string.all);
            } else {
                List<String> bList = new ArrayList<>();
                for (Bookmark b : bookmarks) {
                    if (selectedBookmarks.contains(b.id)) {
                        bList.add(b.title);
                    }
                }
                if (bList.size() == 0)
                    bookmarkSelectedDetails.setText(R.string.none);
                else {
                    bookmarkSelectedDetails.setText(TextUtils.join(", ", bList));
                }
            }
        }
    }

    /**
     * Builds the history popup once from its menu resource; unlike the bookmark popup it has no
     * added entries, and a pick sets one HISTORY_SELECT_TYPE.
     */
    private void selectHistory() {
        if (historyPopupMenu == null) {
            historyPopupMenu = new PopupMenu(getActivity(), historyLayout);
            historyPopupMenu.getMenuInflater().inflate(R.menu.history_select_menu, historyPopupMenu.getMenu());
            //set event listener
            historyPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);

                    // Menu ids 2 to 5 map to day, week, month and all; any other id leaves
                    // historySelectType unchanged but still refreshes the text and closes the
                    // popup.
                    if (item.getItemId() == R.id.history_select_2) {
                        //day
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.DAY;
                    } else if (item.getItemId() == R.id.history_select_3) {
                        //week
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.WEEK;
                    } else if (item.getItemId() == R.id.history_select_4) {
                        //month
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.MONTH;
                    } else if (item.getItemId() == R.id.history_select_5) {
                        //all
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
                    }

                    updateHistorySelectedDetailsText(); //update the layout text

                    historyPopupMenu.dismiss();
                    return true;
                }
            });
        }

        //check the correct item
        for (int i = 0; i < historyPopupMenu.getMenu().size(); i++) {
            // Before each show the entry matching the current type is checked; HOUR has no entry,
            // so with HOUR nothing is checked here.
            MenuItem item = historyPopupMenu.getMenu().getItem(i);
            if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY && item.getItemId() == R.id.history_select_2) {
                //day
                item.setChecked(true);
            } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK && item.getItemId() == R.id.history_select_3) {
                //week
                item.setChecked(true);
            } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH && item.getItemId() == R.id.history_select_4) {
                //month
                item.setChecked(true);
            } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.ALL && item.getItemId() == R.id.history_select_5) {
                //all
                item.setChecked(true);
            }
        }
        historyPopupMenu.show();
    }

    private void updateHistorySelectedDetailsText() {
        // HOUR can only arrive through updateView or a restored state, since the popup cannot
        // choose it; ALL and any unlisted type fall through to the last branch.
        if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.HOUR) {
            historySelectedDetails.setText(R.string.action_history_clear_items_hour);
        } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
            historySelectedDetails.setText(R.string.action_history_clear_items_day);
        } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
            historySelectedDetails.setText(R.string.action_history_clear_items_week);
        } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
            historySelectedDetails.setText(R.string.action_history_clear_items_month);
        } else {
            historySelectedDetails.setText(R.string.action_history_clear_items_all);
        }
    }

    /**
     * Same build as selectBookmark, reusing the bookmark menu resource and group id with category
     * ids; each loaded item must be a CategoryItem for the cast to succeed.
     */
    private void selectCategory() {
        if (categoryPopupMenu == null) {
            categoryPopupMenu = new PopupMenu(getActivity(), categoryLayout);
            categoryPopupMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, categoryPopupMenu.getMenu());
            //add all
            categoryPopupMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);
            //add categories
            for (DictItem item : categories) {
                CategoryItem categoryItem = (CategoryItem) item;
                categoryPopupMenu.getMenu().add(R.id.bookmark_select_group, categoryItem.id, 1, categoryItem.title);
            }
            categoryPopupMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);
            //set event listener
            categoryPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Same selection rules as the bookmark handler, applied to selectedCategories:
                    // All resets to [-1], a category replaces -1, and removing the last id
                    // restores -1.
                    item.setChecked(!item.isChecked());

                    if (item.isChecked()) {
                        if (item.getItemId() == -1) {
                            selectedCategories.clear();
                        } else {
                            int idx = selectedCategories.indexOf(-1);
                            if (idx > -1) {
                                selectedCategories.remove(idx);
                            }
                        }
                        selectedCategories.add(item.getItemId());
                    } else {
                        int idx = selectedCategories.indexOf(item.getItemId());
                        if (idx > -1) {
                            selectedCategories.remove(idx);
                        }
                        if (selectedCategories.size() == 0) {
                            selectedCategories.add(-1);
                        }
                    }

                    updateCategorySelectedDetailsText(); //update the layout text

                    categoryPopupMenu.dismiss();
                    return true;
                }
            });
        }

        //check items
        for (int i = 0; i < categoryPopupMenu.getMenu().size(); i++) {
            // Menu checks are resynced from selectedCategories before every show, for the same
            // reason as with bookmarks.
            MenuItem item = categoryPopupMenu.getMenu().getItem(i);
            item.setChecked(selectedCategories.contains(item.getItemId()) ? true : false);
        }

        categoryPopupMenu.show();
    }

    /**
     * Same text rules as the bookmark version, matching selected ids against the root-level
     * categories loaded in onCreate; it is only called in category mode, where that list was
     * loaded.
     */
    private void updateCategorySelectedDetailsText() {
        if (selectedCategories.size() == 0) {
            categorySelectedDetails.setText(R.string.none);
        } else {
            if (selectedCategories.contains(-1)) {
                categorySelectedDetails.setText(R.string.all);
                Log.v("generator", "updateCategorySelectedDetailsText:  contains -1. All");
            } else {
                Log.v("generator", "updateCategorySelectedDetailsText: categories size: " + categories.size());
                List<String> bList = new ArrayList<>();
                for (DictItem item : categories) {
                    CategoryItem categoryItem = (CategoryItem) item;
                    Log.v("generator", "updateCategorySelectedDetailsText: category: " + categoryItem.id + " : " + categoryItem.title);
                    if (selectedCategories.contains(categoryItem.id)) {
                        bList.add(categoryItem.title);
                    }
                }
                if (bList.size() == 0) {
                    categorySelectedDetails.setText(R.string.none);
                    Log.v("generator", "updateCategorySelectedDetailsText:  not assigned");
                } else {
                    categorySelectedDetails.setText(TextUtils.join(", ", bList));
                    Log.v("generator", "updateCategorySelectedDetailsText:  stringBuilder: " + bList.toString());
                }
            }
        }
    }

    /**
     * Validates, then replaces the generator's sources. The check counts All and then each box
     * whose row is visible (category only in category mode), stopping at the first checked one, so
     * a checked box on a hidden row does not count. If nothing counts, a toast is shown and
     * WordGenerator is left unchanged.
     */
    private void save() {

        boolean isAtLeastSelectedOneItem = allCheckBox.isChecked() ? true : false;
        if (!isAtLeastSelectedOneItem && Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID)) {
            isAtLeastSelectedOneItem = favoriteCheckBox.isChecked() ? true : false;
        }
        if (!isAtLeastSelectedOneItem && Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID)) {
            isAtLeastSelectedOneItem = bookmarkCheckBox.isChecked() ? true : false;
        }
        if (!isAtLeastSelectedOneItem && Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID)) {
            isAtLeastSelectedOneItem = historyCheckBox.isChecked() ? true : false;
        }
        if (!isAtLeastSelectedOneItem && Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID)) {
            isAtLeastSelectedOneItem = noteCheckBox.isChecked() ? true : false;
        }
        if (!isAtLeastSelectedOneItem && Configuration.isCategoryModeEnabled(getContext())) {
            isAtLeastSelectedOneItem = categoryCheckBox.isChecked() ? true : false;
        }

        if (isAtLeastSelectedOneItem) {
            // reset runs before the type is set to MANUAL and the new items are added, so the
            // source list is rebuilt from this dialog's choices.
            WordGenerator.reset();
            WordGenerator.setGeneratorType(WordGenerator.GENERATOR_TYPE.MANUAL);

            //all
            if (allCheckBox.isChecked()) {
                // All adds a single ALL item and skips the other sources, matching how updateView
                // reads it back.
                WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
            } else {
                //fav
                if (Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID) && favoriteCheckBox.isChecked()) {
                    WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
                }
                //note
                if (Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID) && noteCheckBox.isChecked()) {
                    WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
                }

                //bookmark
                if (Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID) && bookmarkCheckBox.isChecked()) {
                    WordGenerator.CustomSourceItem bookmarkSource = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK);
                    // The item holds this fragment's selectedBookmarks list itself rather than a
                    // copy; by the popup rules it contains at least -1 here.
                    bookmarkSource.set = selectedBookmarks;
                    WordGenerator.addSourceItem(bookmarkSource);
                }
                //history
                if (Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID) && historyCheckBox.isChecked()) {
                    WordGenerator.HistorySourceItem historySourceItem = new WordGenerator.HistorySourceItem();
                    // The history item carries only the range type chosen in the popup.
                    historySourceItem.historySelectType = historySelectType;
                    WordGenerator.addSourceItem(historySourceItem);
                }
                //category
                if (Configuration.isCategoryModeEnabled(getContext()) && categoryCheckBox.isChecked()) {
                    WordGenerator.CustomSourceItem categoryItem = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.CATEGORY);
                    categoryItem.set = selectedCategories;
                    WordGenerator.addSourceItem(categoryItem);
                }
            }

            // Logs and tracks the save, then dismisses only while the activity is present and not
            // finishing; an exception from dismiss is caught and ignored.
            Log.v("Generator", "Size: " + WordGenerator.sourceItems.size());
            Helper.trackEvent("WordGenerator", "Save", "");

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    this.dismiss();
                } catch (Exception e) {

                }
            }
        } else {
            Toast.makeText(getContext(), R.string.at_least_should_have_one_the_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tracks a cancel and dismisses under the same activity checks as save; WordGenerator is not
     * written, so changes made in the dialog are dropped.
     */
    public void close() {
        Helper.trackEvent("WordGenerator", "Cancel", "");
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                super.dismiss();
            } catch (Exception e) {

            }
        }
    }


    /**
     * Passed to newInstance and carried through the arguments as its constant name, so renaming a
     * constant changes which strings onCreate's valueOf accepts.
     */
    public enum ACTION_TYPE {
        TYPE_RANDOM, TYPE_PREVIOUS, TYPE_NEXT
    }
}
