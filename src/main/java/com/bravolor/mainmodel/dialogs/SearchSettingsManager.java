/*
 * Shows a full-screen dialog where the user picks which sources a word search draws from (all,
 * favorites, notes, bookmarks, history, categories), a starts-with or ends-with match rule and a
 * keyboard option. onCreate loads bookmarks and, in category mode, categories, and seeds both
 * selection lists with -1 for "all". onCreateDialog restores saved selections, wires every row and
 * button to this fragment and loads stored sources into the widgets on a fresh open. Bookmark and
 * category rows open cached multi-select popups that edit the selection lists, and the history row
 * picks one time range. Save rebuilds SearchSourceGenerator's items from the widgets and tells the
 * Listener; reset calls SearchSourceGenerator.reset and tells the Listener; both then dismiss.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.helper.WordGenerator.CustomSourceItem;
import com.bravolor.mainmodel.helper.WordGenerator.FilterSourceItem;
import com.bravolor.mainmodel.helper.WordGenerator.HistorySourceItem;
import com.bravolor.mainmodel.helper.WordGenerator.KeyboardSourceItem;
import com.bravolor.mainmodel.helper.WordGenerator.SearchSourceGenerator;
import com.bravolor.mainmodel.helper.WordGenerator.SourceItem;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must implement ComponentBox, because onCreateDialog casts getActivity() to
 * it and the cast throws otherwise.
 */
public class SearchSettingsManager extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Used as the tracking category for the open, reset and cancel events; save logs under
     * "WordGenerator" instead.
     */
    private final static String TAG = "SearchSettings";

    ComponentBox componentBox;

    /**
     * Loaded only when category mode is enabled and null otherwise; the category row is hidden in
     * that case, so its popup and details text are not reached.
     */
    List<DictItem> categories;
    List<Bookmark> bookmarks;

    /**
     * Both lists hold selected ids, with -1 meaning "all". The popup handlers keep -1 either alone
     * in the list or absent, never mixed with real ids.
     */
    List<Integer> selectedCategories;
    List<Integer> selectedBookmarks;

    View allLayout, favoriteLayout, historyLayout, bookmarkLayout, noteLayout, categoryLayout;

    CheckBox allCheckbox, favoriteCheckbox, bookmarkCheckbox, historyCheckbox, noteCheckbox;

    CheckBox keyboardCheckbox;

    View keyboardLayout;

    CheckBox categoryCheckbox;

    TextView historySelectedDetails;

    TextView categoryText;

    TextView bookmarkSelectedDetails;
    TextView categorySelectedDetails;

    RadioButton startWithRadio , endWithRadio;

    /**
     * Optional: save and reset check it for null before calling it.
     */
    private Listener listener;

    /**
     * The "Open" event is logged when the fragment is created, before it is shown.
     */
    public static SearchSettingsManager newInstance()
    {
        SearchSettingsManager searchSettingsManager = new SearchSettingsManager();

        Helper.trackEvent(TAG, "Open", "");

        return searchSettingsManager;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    DatabaseHelper databaseHelper;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        // An Error from getBookmarks falls back to an empty list, so the bookmark popup then
        // offers only "All".
        try
        {
            bookmarks = databaseHelper.getBookmarks();
        }
        catch (Error e)
        {
            bookmarks = new ArrayList<>();
        }

        if (Configuration.isCategoryModeEnabled(getContext()))
        {
            categories = databaseHelper.getCategories(CategoryItem.root());
        }

        // -1 stands for "all"
        selectedBookmarks = new ArrayList<>();
        selectedBookmarks.add(-1);

        selectedCategories = new ArrayList<>();
        selectedCategories.add(-1);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);

        // Bundle stores int[], so the Integer lists are unboxed; the keys must match the ones read
        // back in onCreateDialog.
        int[] ids = new int[selectedBookmarks.size()];

        for (int i = 0; i < selectedBookmarks.size(); i++)
        {
            ids[i] = selectedBookmarks.get(i);
        }

        int[] cids = new int[selectedCategories.size()];

        for (int i = 0; i < selectedCategories.size(); i++)
        {
            cids[i] = selectedCategories.get(i);
        }

        outstate.putIntArray("selected_bookmarks", ids);
        outstate.putIntArray("selected_categories", cids);

        // Read back with valueOf, so the stored string must be the enum constant's name.
        outstate.putString("selected_history", historySelectType.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restoring here replaces the [-1] defaults set in onCreate; a missing array leaves that
        // default in place.
        if (savedInstanceState != null)
        {
            historySelectType = WordGenerator.HISTORY_SELECT_TYPE.valueOf(savedInstanceState.getString("selected_history"));

            int[] ids = savedInstanceState.getIntArray("selected_bookmarks");

            if (ids != null)
            {
                selectedBookmarks.clear();

                for (int id : ids)
                {
                    selectedBookmarks.add(id);
                }
            }

            int[] cids = savedInstanceState.getIntArray("selected_categories");

            if (cids != null)
            {
                selectedCategories.clear();

                for (int id : cids)
                {
                    selectedCategories.add(id);
                }
            }
        }

        // Inflated with no parent because the Dialog built below becomes its container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.search_source_manager, null);

        componentBox = (ComponentBox)getActivity();

        allLayout = view.findViewById(R.id.all_layout);
        favoriteLayout = view.findViewById(R.id.favorite_layout);
        bookmarkLayout = view.findViewById(R.id.bookmark_layout);
        historyLayout = view.findViewById(R.id.history_layout);
        noteLayout = view.findViewById(R.id.note_layout);
        categoryLayout = view.findViewById(R.id.category_layout);

        allLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        bookmarkLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        noteLayout.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);

        allCheckbox = (CheckBox) view.findViewById(R.id.all_checkbox);
        favoriteCheckbox = (CheckBox) view.findViewById(R.id.favorite_checkbox);
        historyCheckbox = (CheckBox) view.findViewById(R.id.history_checkbox);
        bookmarkCheckbox = (CheckBox) view.findViewById(R.id.bookmark_checkbox);
        noteCheckbox = (CheckBox) view.findViewById(R.id.note_checkbox);
        categoryCheckbox = (CheckBox) view.findViewById(R.id.category_checkbox);

        historySelectedDetails = (TextView) view.findViewById(R.id.history_selected_details);
        bookmarkSelectedDetails = (TextView) view.findViewById(R.id.bookmark_selected_details);
        categorySelectedDetails = (TextView) view.findViewById(R.id.category_selected_details);
        categoryText = (TextView) view.findViewById(R.id.category_text);

        startWithRadio = (RadioButton) view.findViewById(R.id.start_with_radio_button);
        endWithRadio = (RadioButton) view.findViewById(R.id.end_with_radio_button);

        keyboardLayout = view.findViewById(R.id.keyboard_layout);
        keyboardCheckbox = (CheckBox) view.findViewById(R.id.keyboard_checkbox);

        // button1 resets, button2 saves and button3 closes, as dispatched in onClick.
        view.findViewById(R.id.button3).setOnClickListener(this);
        view.findViewById(R.id.button2).setOnClickListener(this);
        view.findViewById(R.id.button1).setOnClickListener(this);

        view.findViewById(R.id.match_criteria_layout).setVisibility(
                Configuration.isSupportSearchFilter(getContext()) ? View.VISIBLE : View.GONE
        );

        view.findViewById(R.id.category_layout).setVisibility(
                Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE
        );

        // Rows for pages turned off are hidden; saveSettings checks visibility, so a ticked box on
        // a hidden row adds nothing.
        favoriteLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID) ? View.VISIBLE : View.GONE);
        bookmarkLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID) ? View.VISIBLE : View.GONE);
        historyLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID) ? View.VISIBLE : View.GONE);
        noteLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID) ? View.VISIBLE : View.GONE);

        // The "All" checkbox is not registered, so changing it never runs onCheckedChanged;
        // changing any of these unticks "All".
        bookmarkCheckbox.setOnCheckedChangeListener(this);
        historyCheckbox.setOnCheckedChangeListener(this);
        categoryCheckbox.setOnCheckedChangeListener(this);
        favoriteCheckbox.setOnCheckedChangeListener(this);
        noteCheckbox.setOnCheckedChangeListener(this);

        // Stored sources are loaded into the widgets only on a fresh open; on re-creation this is
        // skipped so the widget states restored with the dialog are not overridden.
        if (savedInstanceState == null)
        {
            updateView();
        }

        // Details texts are rebuilt in both cases because they come from the fields, not from
        // widget state.
        updateHistorySelectedDetailsText();
        updateBookmarkSelectedDetailsText();

        if (Configuration.isCategoryModeEnabled(getContext()))
        {
            updateCategorySelectedDetailsText();
        }

        keyboardLayout.setVisibility(Configuration.isSupportKeyboardForSearch(getContext()) ? View.VISIBLE : View.GONE);

        Dialog mDialog = new Dialog(getActivity());

        // Android requires the title feature to be requested before setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(view);

        mDialog.setCanceledOnTouchOutside(true);
        // Set after the content so the dialog fills the screen in both directions.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return mDialog;
    }

    /**
     * Loads the stored filter and keyboard items into the widgets. The lookups rely on SourceItem
     * equality matching a probe of the same type, and the found element is cast to the concrete
     * item class. With no stored filter item the layout's default, "starts with", stays checked.
     */
    private void updateView()
    {
        // With no items list at all, the layout defaults stay as inflated.
        if (SearchSourceGenerator.getSourceItems(getContext()) == null)
        {
            return;
        }

        int filterSourceIndex = SearchSourceGenerator.getSourceItems(getContext()).indexOf(new SourceItem(WordGenerator.SOURCE_TYPE.FILTER));

        FilterSourceItem filterSourceItem = null;

        if (filterSourceIndex > -1)
        {
            filterSourceItem = (FilterSourceItem) SearchSourceGenerator.getSourceItems(getContext()).get(filterSourceIndex);
        }

        if (filterSourceItem != null)
        {
            if (filterSourceItem.matchCriteriaType == SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH)
            {
                startWithRadio.setChecked(true);
            }
            else
            {
                endWithRadio.setChecked(true);
            }

        }

        int keyboardSourceIndex = SearchSourceGenerator.getSourceItems(getContext()).indexOf(new KeyboardSourceItem());

        KeyboardSourceItem keyboardSourceItem = null;

        if (keyboardSourceIndex > -1)
        {
            keyboardSourceItem = (KeyboardSourceItem)SearchSourceGenerator.getSourceItems(getContext()).get(keyboardSourceIndex);
        }

        if (keyboardSourceItem != null)
        {
            keyboardCheckbox.setChecked(keyboardSourceItem.isShown);
        }
    }

    /**
     * Set false while the "All" row copies its state to the other boxes, so those changes do not
     * untick "All" again.
     */
    boolean listenAllChanges = true;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Example: with "All" ticked, ticking favorites unticks "All", so saveSettings then keeps
        // only the individually ticked sources.
        if (listenAllChanges)
        {
            allCheckbox.setChecked(false);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.button1)
        {
            reset();
        }
        else if (v.getId() == R.id.button2)
        {
            save();
        }
        else if (v.getId() == R.id.button3)
        {
            close();
        }
        else if (v.getId() == R.id.all_layout)
        {
            // Example: "All" goes from off to on, then favorites, bookmarks, history, notes and
            // categories are each set on too; with the flag false their callbacks leave "All"
            // ticked.
            allCheckbox.setChecked(!allCheckbox.isChecked());

            listenAllChanges = false;
            favoriteCheckbox.setChecked(allCheckbox.isChecked());
            bookmarkCheckbox.setChecked(allCheckbox.isChecked());
            historyCheckbox.setChecked(allCheckbox.isChecked());
            noteCheckbox.setChecked(allCheckbox.isChecked());
            categoryCheckbox.setChecked(allCheckbox.isChecked());
            listenAllChanges = true;
        }
        else if (v.getId() == R.id.favorite_layout)
        {
            // Favorite and note rows toggle their box directly; history, bookmark and category
            // rows open popups and leave their boxes alone.
            favoriteCheckbox.setChecked(!favoriteCheckbox.isChecked());
        }
        else if (v.getId() == R.id.note_layout)
        {
            noteCheckbox.setChecked(!noteCheckbox.isChecked());
        }
        else if (v.getId() == R.id.history_layout)
        {
            selectHistory();
        }
        else if (v.getId() == R.id.bookmark_layout)
        {
            selectBookmark();
        }
        else if (v.getId() == R.id.category_layout)
        {
            selectCategory();
        }
    }

    /**
     * Built on first use and reused, so it lists the bookmarks loaded in onCreate.
     */
    PopupMenu bookmarkMenu;
    private void selectBookmark()
    {
        if (bookmarkMenu == null)
        {
            bookmarkMenu = new PopupMenu(getActivity(), bookmarkLayout);
            bookmarkMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, bookmarkMenu.getMenu());
            // The "All" item uses id -1, the same sentinel stored in selectedBookmarks.
            bookmarkMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);

            for (Bookmark bm : bookmarks)
            {
                bookmarkMenu.getMenu().add(R.id.bookmark_select_group, bm.id, 1, bm.title);
            }

            // Checkable but not exclusive, so several bookmarks can be ticked at once.
            bookmarkMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);

            bookmarkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Toggles the item, then updates the list to match. Example from [-1]: tick
                    // bookmark 5 gives [5], tick 7 gives [5, 7], untick 5 gives [7], untick 7
                    // empties it and -1 is put back.
                    item.setChecked(!item.isChecked());

                    if (item.isChecked())
                    {
                        if (item.getItemId() == -1)
                        {
                            // Ticking "All" drops every id; -1 is then added below, leaving [-1].
                            selectedBookmarks.clear();
                        }
                        else
                        {
                            int allIndex = selectedBookmarks.indexOf(-1);

                            if (allIndex > -1)
                            {
                                selectedBookmarks.remove(allIndex);
                            }
                        }

                        selectedBookmarks.add(item.getItemId());
                    }
                    else
                    {
                        int index = selectedBookmarks.indexOf(item.getItemId());

                        if (index > -1)
                        {
                            selectedBookmarks.remove(index);
                        }

                        // An emptied list falls back to [-1], so unticking "All" itself just
                        // restores it.
                        if (selectedBookmarks.size() == 0)
                        {
                            selectedBookmarks.add(-1);
                        }
                    }

                    updateBookmarkSelectedDetailsText();

                    // Dismissed after every click, so each opening changes one item.
                    bookmarkMenu.dismiss();

                    return true;
                }
            });
        }

        // Checks are resynced from the list before every show, since the cached menu's marks can
        // differ from it, for example after a restore.
        for (int i = 0; i < bookmarkMenu.getMenu().size(); i++)
        {
            MenuItem menuItem = bookmarkMenu.getMenu().getItem(i);

            menuItem.setChecked(selectedBookmarks.contains(menuItem.getItemId()));
        }

        bookmarkMenu.show();
    }

    private void updateBookmarkSelectedDetailsText()
    {
        // Example: [3, 9] with bookmarks 3 "Work" and 9 "Home" shows "Work, Home" in bookmark
        // order; ids matching no loaded bookmark show "none".
        if (selectedBookmarks.size() == 0)
        {
            bookmarkSelectedDetails.setText(R.string.none);
        }
        else if (selectedBookmarks.contains(-1))
        {
            bookmarkSelectedDetails.setText(R.string.all);
        }
        else
        {
            List<String> selectedBookmarkName = new ArrayList<>();

            for (Bookmark bm : bookmarks)
            {
                if (selectedBookmarks.contains(bm.id))
                {
                    selectedBookmarkName.add(bm.title);
                }
            }

            if(selectedBookmarkName.size() == 0)
            {
                bookmarkSelectedDetails.setText(R.string.none);
            }
            else
            {
                bookmarkSelectedDetails.setText(TextUtils.join(", ", selectedBookmarkName));
            }
        }
    }

    PopupMenu historyMenu;
    /**
     * Single choice: history_select_2 to _5 map to DAY, WEEK, MONTH and ALL; any other item is
     * checked but leaves historySelectType unchanged.
     */
    private void selectHistory()
    {
        if (historyMenu == null)
        {
            historyMenu = new PopupMenu(getActivity(), historyLayout);
            historyMenu.getMenuInflater().inflate(R.menu.history_select_menu, historyMenu.getMenu());
            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    item.setChecked(true);

                    if (item.getItemId() == R.id.history_select_2)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.DAY;
                    }
                    else if (item.getItemId() == R.id.history_select_3)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.WEEK;
                    }
                    else if (item.getItemId() == R.id.history_select_4)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.MONTH;
                    }
                    else if (item.getItemId() == R.id.history_select_5)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
                    }

                    updateHistorySelectedDetailsText();

                    historyMenu.dismiss();

                    return true;
                }
            });
        }

        // Marks the item for the current type before showing; HOUR has no item here, so then
        // nothing is marked.
        for (int i = 0; i < historyMenu.getMenu().size(); i++)
        {
            MenuItem item = historyMenu.getMenu().getItem(i);

            if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY)
            {
                if (item.getItemId() == R.id.history_select_2)
                {
                    item.setChecked(true);
                }
            }
            else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK)
            {
                if (item.getItemId() == R.id.history_select_3)
                {
                    item.setChecked(true);
                }
            }
            else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH)
            {
                if (item.getItemId() == R.id.history_select_4)
                {
                    item.setChecked(true);
                }
            }
            else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.ALL)
            {
                if (item.getItemId() == R.id.history_select_5)
                {
                    item.setChecked(true);
                }
            }

        }

        historyMenu.show();
    }

    /**
     * Defaults to ALL; kept across re-creation through the "selected_history" key.
     */
    private WordGenerator.HISTORY_SELECT_TYPE historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;

    /**
     * HOUR has its own text although the menu offers no HOUR item; any type not matched falls to
     * the "all" text.
     */
    private void updateHistorySelectedDetailsText()
    {
        if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.HOUR)
        {
            historySelectedDetails.setText(R.string.action_history_clear_items_hour);
        }
        else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY)
        {
            historySelectedDetails.setText(R.string.action_history_clear_items_day);
        }
        else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK)
        {
            historySelectedDetails.setText(R.string.action_history_clear_items_week);
        }
        else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH)
        {
            historySelectedDetails.setText(R.string.action_history_clear_items_month);
        }
        else
        {
            historySelectedDetails.setText(R.string.action_history_clear_items_all);
        }
    }

    PopupMenu categoryMenu;
    /**
     * Same multi-select rules as selectBookmark, applied to categories and selectedCategories; it
     * reuses the bookmark menu resource and group id.
     */
    private void selectCategory()
    {
        if (categoryMenu == null)
        {
            categoryMenu = new PopupMenu(getActivity(), categoryLayout);
            categoryMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, categoryMenu.getMenu());
            categoryMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);

            for (DictItem item : categories)
            {
                categoryMenu.getMenu().add(R.id.bookmark_select_group, item.id, 1, item.title);
            }

            categoryMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);

            categoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Same toggle and -1 handling as the bookmark handler: ticking "All" leaves
                    // [-1], ticking a category removes -1, and an emptied list gets -1 back.
                    item.setChecked(!item.isChecked());

                    if (item.isChecked())
                    {
                        if (item.getItemId() == -1)
                        {
                            selectedCategories.clear();
                        }
                        else
                        {
                            //remove all category
                            int allIndex = selectedCategories.indexOf(-1);

                            if (allIndex > -1)
                            {
                                selectedCategories.remove(allIndex);
                            }
                        }

                        selectedCategories.add(item.getItemId());
                    }
                    else
                    {
                        int index = selectedCategories.indexOf(item.getItemId());

                        if (index > -1)
                        {
                            selectedCategories.remove(index);
                        }

                        if (selectedCategories.size() == 0)
                        {
                            selectedCategories.add(-1);
                        }
                    }

                    updateCategorySelectedDetailsText();

                    categoryMenu.dismiss();
                    return true;
                }
            });
        }

        // Resynced from selectedCategories before each show, as for bookmarks.
        for (int i = 0; i < categoryMenu.getMenu().size(); i++)
        {
            MenuItem menuItem = categoryMenu.getMenu().getItem(i);

            menuItem.setChecked(selectedCategories.contains(menuItem.getItemId()));
        }

        categoryMenu.show();
    }

    /**
     * Mirrors the bookmark text: "all" for -1, otherwise titles joined in category order, "none"
     * when nothing matches.
     */
    private void updateCategorySelectedDetailsText()
    {
        if (selectedCategories.size() == 0)
        {
            categorySelectedDetails.setText(R.string.none);
        }
        else if (selectedCategories.contains(-1))
        {
            categorySelectedDetails.setText(R.string.all);
        }
        else
        {
            List<String> selectedCategoryName = new ArrayList<>();

            for (DictItem item : categories)
            {
                if (selectedCategories.contains(item.id))
                {
                    selectedCategoryName.add(item.title);
                }
            }

            if(selectedCategoryName.size() == 0)
            {
                categorySelectedDetails.setText(R.string.none);
            }
            else
            {
                categorySelectedDetails.setText(TextUtils.join(", ", selectedCategoryName));
            }
        }
    }

    /**
     * Clears the stored sources and rebuilds them. The keyboard item is added and persisted only
     * when the keyboard option is supported; a filter item is always added, end-with whenever
     * start-with is not checked. "All" is kept alone; otherwise each ticked source on a shown row
     * is kept, with its bookmark, history or category selection. Always returns true.
     */
    private boolean saveSettings()
    {
        SearchSourceGenerator.reset();

        if (Configuration.isSupportKeyboardForSearch(getContext()))
        {
            KeyboardSourceItem keyboardSourceItem = new KeyboardSourceItem(keyboardCheckbox.isChecked());

            // Only the keyboard choice is also persisted here through save(getContext()); the
            // other items are only added to the generator.
            keyboardSourceItem.save(getContext());

            SearchSourceGenerator.addSourceItem(keyboardSourceItem);
        }

        SearchSourceGenerator.addSourceItem(new FilterSourceItem(startWithRadio.isChecked() ? SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH : SearchSourceGenerator.MATCH_CRITERIA_TYPE.END_WITH));

        // With "All" ticked, the individual boxes and their selections are ignored.
        if (allCheckbox.isChecked())
        {
            SearchSourceGenerator.addSourceItem(new SourceItem(WordGenerator.SOURCE_TYPE.ALL));
        }
        else
        {
            // Example: notes ticked while its page is hidden, and "All" unticked, adds no NOTE
            // item.
            if (favoriteLayout.getVisibility() == View.VISIBLE && favoriteCheckbox.isChecked())
            {
                SearchSourceGenerator.addSourceItem(new SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
            }

            if (noteLayout.getVisibility() == View.VISIBLE && noteCheckbox.isChecked())
            {
                SearchSourceGenerator.addSourceItem(new SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
            }

            if (bookmarkLayout.getVisibility() == View.VISIBLE && bookmarkCheckbox.isChecked())
            {
                CustomSourceItem bookmarkSourceItem = new CustomSourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK);
                // The item shares the selectedBookmarks list object, not a copy; the same holds
                // for categories below.
                bookmarkSourceItem.set = selectedBookmarks;
                SearchSourceGenerator.addSourceItem(bookmarkSourceItem);
            }

            if (historyLayout.getVisibility() == View.VISIBLE && historyCheckbox.isChecked())
            {
                HistorySourceItem historySourceItem = new HistorySourceItem();
                historySourceItem.historySelectType = historySelectType;
                SearchSourceGenerator.addSourceItem(historySourceItem);
            }

            if (categoryLayout.getVisibility() == View.VISIBLE && categoryCheckbox.isChecked())
            {
                CustomSourceItem categorySourceItem = new CustomSourceItem(WordGenerator.SOURCE_TYPE.CATEGORY);
                categorySourceItem.set = selectedCategories;
                SearchSourceGenerator.addSourceItem(categorySourceItem);
            }
        }

        return true;
    }

    /**
     * The listener is told only after the sources are rebuilt; then the event is logged and the
     * dialog closed.
     */
    private void save()
    {
        if (!saveSettings())
        {
            return;
        }

        if (listener != null)
        {
            listener.onSearchSettingsSave();
        }

        Helper.trackEvent("WordGenerator", "Save", "");
        dismiss();
    }

    /**
     * Puts "All" and "starts with" back on; since "All" has no change listener, the other boxes
     * keep their state until the dialog closes.
     */
    private void reset()
    {
        allCheckbox.setChecked(true);

        startWithRadio.setChecked(true);

        SearchSourceGenerator.reset();

        if (listener != null)
        {
            listener.onSearchSettingsReset();
        }

        Helper.trackEvent(TAG, "Reset", "");
        dismiss();
    }

    /**
     * Closes without calling the listener or touching the stored sources.
     */
    public void close()
    {
        Helper.trackEvent(TAG, "Cancel", "");

        super.dismiss();
    }

    /**
     * Implemented by the caller to react after sources are saved or reset.
     */
    public interface Listener
    {
        void onSearchSettingsSave();

        void onSearchSettingsReset();
    }
}
