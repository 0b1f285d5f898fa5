/*
 * Implements a full-screen dialog that either previews an existing flashcard set and starts it, or
 * lets the user pick a source for a new set and check how many items it would hold. onCreate reads
 * the mode and set from the arguments and loads from the database only what that mode and source
 * need: favorite and history counts, the bookmark list or the category list. onCreateDialog
 * inflates the layout, shows or hides each section, and builds the spinners and lists with this
 * fragment as their listener. Spinner changes and bookmark or category clicks go through
 * updateSourceLayout, which uses getSourceItemsCount to refresh visibility and the maximum-count
 * label. The positive button calls run, which builds a typed set and replaces the host activity's
 * dialog frame with a Player; the neutral button calls save, which queries item ids for the chosen
 * source.
 */
package com.bravolor.mainmodel.helper.training;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DialogTitle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.dialogs.BookmarkManagerAdapter;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own buttons, spinners, order radio buttons and both list adapters,
 * so every user change comes back to this fragment.
 */
public class Manager extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, BookmarkManagerAdapter.Listener {
    public static final String TAG = "set_manager";
    /**
     * Passed under the "mode" argument; preview mode needs a set in the arguments, because
     * onCreate and onCreateDialog read its type and source.
     */
    public static final int MODE_PREVIEW = 1;
    public static final int MODE_CREATE_NEW = 2;

    /**
     * Used only by run for static sets; getSourceItemsCount has no branch for it, so it returns
     * defaultCount.
     */
    private static final int SOURCE_TYPE_ITEM = -1;

    /**
     * These four values equal the positions of the entries in the source spinner built by
     * initSourceList, so a selected position can be compared to them directly. They are not the
     * Set.SOURCE_* constants, and save maps one to the other.
     */
    private static final int SOURCE_TYPE_RANDOM = 0;
    private static final int SOURCE_TYPE_FAVORITE = 1;
    private static final int SOURCE_TYPE_BOOKMARK = 2;
    private static final int SOURCE_TYPE_HISTORY = 3;

    int mode;
    /**
     * Null when the dialog is built by newInstance(int); run replaces it with a HistorySet,
     * BookmarkSet or RandomSet built from it before handing it to Player.
     */
    Set set;
    View sourceLayout;
    View setNameEditTextLayout;
    View bookmarkSourceLayout;
    View categorySourceLayout;
    View historySourceLayout;
    View orderLayout;
    View ttsLayout;
    View languageSelectorLayout;
    RecyclerView recyclerView;
    RecyclerView categoryRecyclerView;
    EditText setCountEditText;
    EditText setTitleEditText;
    AppCompatSpinner sourceSpinner;
    AppCompatSpinner historyTypeSpinner;
    AppCompatSpinner languageSpinner;
    /**
     * Filled by initBookmarks, with a synthetic "all" entry of id 0 at index 0 ahead of the
     * database bookmarks.
     */
    List<Bookmark> bookmarks;
    List<DictItem> categories;
    /**
     * Each adapter keeps selection flags keyed by bookmark or category id, and id 0 stands for the
     * "all" row.
     */
    BookmarkManagerAdapter bookmarkAdapter;
    BookmarkManagerAdapter categoryAdapter;
    CheckBox ttsCheckBox;
    TextView sourceResultTextView;
    TextView maxCountTextView;
    /**
     * Captured once in onCreate, so the history cutoffs computed in initHistories, run and
     * getItems all use the same reference time, and the counts shown match the sets built later.
     */
    long currentTime;
    DatabaseHelper databaseHelper;
    private View setNameLayout;
    private TextView setName;
    private RadioButton setOrderTopDown;
    private RadioButton setOrderRandom;
    private DialogTitle dialogTitle;
    /**
     * Returned by getSourceItemsCount for any type it does not handle; a previewed static set sets
     * it to 10, so run's zero-count check passes for that set.
     */
    int defaultCount = 0;

    /**
     * These counts are read once from the database in onCreate and are not refreshed while the
     * dialog is open, except that favorites are reloaded in onCreateDialog.
     */
    int favoritesCount = 0;
    int historyCountAll = 0;
    int historyCountDay = 0;
    int historyCountWeek = 0;
    int historyCountMonth = 0;

    /**
     * Only the mode is stored, so getParcelable("set") in onCreate yields null, and the code paths
     * that read set are not reached in create mode.
     */
    public static Manager newInstance(int mode) {
        Manager dialog = new Manager();
        Bundle arguments = new Bundle();
        arguments.putInt("mode", mode);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Type and source are written as separate keys next to the parcelable set, but onCreate reads
     * back only the mode and set keys.
     */
    public static Manager newInstance(int mode, Set set) {
        Manager dialog = new Manager();
        Bundle arguments = new Bundle();
        arguments.putInt("mode", mode);
        arguments.putInt("type", set.getType());
        arguments.putInt("source", set.getSource());
        arguments.putParcelable("set", set);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Taken before any database query, so every history window below is measured from the
        // moment the fragment was created.
        currentTime = System.currentTimeMillis();
        if (this.getArguments() != null) {
            this.mode = getArguments().getInt("mode");
            this.set = getArguments().getParcelable("set");
        }
        // Created before the init methods below, because every one of them queries this helper.
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        // Create mode loads all four sources because the user can switch between them in the
        // source spinner.
        if (mode == MODE_CREATE_NEW) {
            initFavorite();
            initHistories();
            initBookmarks();
            initCategories();
        } else if (mode == MODE_PREVIEW) {
            // A dynamic preview loads only the source the set uses; the random source needs the
            // category list only when category mode is on, which matches the early return in
            // initCategoriesLayout.
            if (set.getType() == Set.TYPE_DYNAMIC) {
                if (set.getSource() == Set.SOURCE_FAVORITE)
                    initFavorite();
                else if (set.getSource() == Set.SOURCE_BOOKMARK)
                    initBookmarks();
                else if (set.getSource() == Set.SOURCE_HISTORY)
                    initHistories();
                else if (set.getSource() == Set.SOURCE_RANDOM
                        && Configuration.isCategoryModeEnabled(getContext()))
                    initCategories();
            } else if (set.getType() == Set.TYPE_STATIC) {
                // A static set has no source to count, so 10 becomes the count returned for
                // SOURCE_TYPE_ITEM.
                defaultCount = 10;
            }
        }
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the view is attached later through
        // dialog.setContentView.
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.create_set_dialog, null);
        sourceLayout = view.findViewById(R.id.source_layout);
        setNameEditTextLayout = view.findViewById(R.id.set_name_edit_text_layout);
        bookmarkSourceLayout = view.findViewById(R.id.bookmark_source_layout);
        categorySourceLayout = view.findViewById(R.id.category_source_layout);
        historySourceLayout = view.findViewById(R.id.history_source_layout);
        languageSelectorLayout = view.findViewById(R.id.language_selector_layout);
        ttsLayout = view.findViewById(R.id.tts_layout);
        ttsCheckBox = (CheckBox) view.findViewById(R.id.tts_checkbox);
        sourceResultTextView = (TextView) view.findViewById(R.id.source_result_text_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        categoryRecyclerView = (RecyclerView) view.findViewById(R.id.category_recycler_view);
        maxCountTextView = (TextView) view.findViewById(R.id.max_count);
        setCountEditText = (EditText) view.findViewById(R.id.set_count);
        setTitleEditText = (EditText) view.findViewById(R.id.set_title);
        orderLayout = view.findViewById(R.id.order_layout);
        setOrderTopDown = (RadioButton) view.findViewById(R.id.order_top_down);
        setOrderRandom = (RadioButton) view.findViewById(R.id.order_random);
        setNameLayout = view.findViewById(R.id.set_name_layout);
        setName = (TextView) view.findViewById(R.id.set_name);
        Button buttonNeutral = (Button) view.findViewById(R.id.button2);
        Button buttonPositive = (Button) view.findViewById(R.id.button1);
        dialogTitle = (DialogTitle) view.findViewById(R.id.alertTitle);
        sourceSpinner = (AppCompatSpinner) view.findViewById(R.id.source_compat_spinner);
        historyTypeSpinner = (AppCompatSpinner) view.findViewById(R.id.history_type_compat_spinner);
        languageSpinner = (AppCompatSpinner) view.findViewById(R.id.language_compat_spinner);

        // Both radio buttons report to onCheckedChanged, which keeps at most one of them checked.
        setOrderTopDown.setOnCheckedChangeListener(this);
        setOrderRandom.setOnCheckedChangeListener(this);

        buttonNeutral.setOnClickListener(this);
        buttonPositive.setOnClickListener(this);
        // Tints only the positive button's left compound drawable with the theme accent color.
        changeViewColorToAccentColor(buttonPositive);

        // Preview hides the neutral (save) button, so only run can be triggered from this mode.
        if (mode == MODE_PREVIEW) {
            dialogTitle.setText(R.string.preview);
            buttonNeutral.setVisibility(View.GONE);
            ttsLayout.setVisibility(Configuration.isTtsSupport(getContext()) ? View.VISIBLE : View.GONE);
            if (set.getType() == Set.TYPE_STATIC) {
                // A static preview shows a fixed label, and run later copies this label into the
                // set's title.
                setName.setText("Set (1)");
                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                buttonPositive.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditTextLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            } else if (set.getType() == Set.TYPE_DYNAMIC) {
                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                buttonPositive.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditTextLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
                // initFavorite is called again here, refreshing the favorite count already loaded
                // in onCreate before updateSourceLayout reads it.
                if (set.getSource() == Set.SOURCE_FAVORITE) {
                    initFavorite();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_favorite));
                } else if (set.getSource() == Set.SOURCE_BOOKMARK) {
                    bookmarkSourceLayout.setVisibility(View.VISIBLE);
                    // Relies on bookmarks already loaded in onCreate for the bookmark source; the
                    // adapter is built over that list.
                    initBookmarksLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_bookmark));
                } else if (set.getSource() == Set.SOURCE_HISTORY) {
                    historySourceLayout.setVisibility(View.VISIBLE);
                    initHistoryTypeList();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_history));
                } else if (set.getSource() == Set.SOURCE_RANDOM) {
                    // The random source has no meaningful maximum or order, so those sections are
                    // hidden and only the language and category pickers may appear.
                    languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext())
                            ? View.VISIBLE : View.GONE);
                    categorySourceLayout.setVisibility(!Configuration.isCategoryModeEnabled(getContext()) ? View.GONE : View.VISIBLE);
                    maxCountTextView.setVisibility(View.GONE);
                    orderLayout.setVisibility(View.GONE);
                    initLanguageList();
                    initCategoriesLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_random));
                }
                // Sets the maximum-count label for every dynamic source; the static branch above
                // does not call it, so the label keeps whatever the layout defines.
                updateSourceLayout();
            }
        } else if (mode == MODE_CREATE_NEW) {
            dialogTitle.setText(R.string.create_a_flashcard_set);
            orderLayout.setVisibility(View.GONE);
            setNameLayout.setVisibility(View.GONE);
            buttonPositive.setVisibility(View.GONE);
            sourceLayout.setVisibility(View.VISIBLE);
            setNameEditTextLayout.setVisibility(View.VISIBLE);
            ttsLayout.setVisibility(View.GONE);
            initBookmarksLayout();
            // Registers the source spinner listener; the spinner's first selection callback calls
            // onItemSelected, which calls updateSourceLayout, so the adapters built around this
            // line must exist before that happens.
            initSourceList();
            initHistoryTypeList();
            initLanguageList();
            initCategoriesLayout();
        }

        // A plain Dialog without a window title, since the inflated layout carries its own
        // DialogTitle; the size is set after the content view so the dialog fills the screen.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Without two-language support the spinner keeps no adapter, and run and getItems read its
     * position only when that support is on.
     */
    private void initLanguageList() {
        if (!Configuration.isTwoLanguageSupport(getContext()))
            return;
        // Positions 0 all, 1 first language, 2 second language; run and getItems map them to
        // language codes 2, 0 and 1.
        List<Integer> strings = new ArrayList<>();
        strings.add(R.string.all);
        strings.add(R.string.first_lang_desc);
        strings.add(R.string.second_lang_desc);
        CustomAdapter adapter = new CustomAdapter(getContext(), strings);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setOnItemSelectedListener(this);
    }

    private void initHistoryTypeList() {
        // Positions 0 day, 1 week, 2 month, 3 all; getSourceItemsCount, run and getItems all rely
        // on this order.
        List<Integer> strings = new ArrayList<>();
        strings.add(R.string.action_history_clear_items_day);
        strings.add(R.string.action_history_clear_items_week);
        strings.add(R.string.action_history_clear_items_month);
        strings.add(R.string.action_history_clear_items_all);
        CustomAdapter adapter = new CustomAdapter(getContext(), strings);
        historyTypeSpinner.setAdapter(adapter);
        historyTypeSpinner.setOnItemSelectedListener(this);
        // When previewing a history set, the spinner starts on the window that set was saved with.
        if (set != null && set instanceof Set.HistorySet) {
            Set.HistorySet hSet = (Set.HistorySet) set;
            // history types: 1 day, 2 week, 3 month, 4 all
            if (hSet.historyType == Set.HistorySet.TYPE_DAY) {
                historyTypeSpinner.setSelection(0);
            } else if (hSet.historyType == Set.HistorySet.TYPE_WEEK) {
                historyTypeSpinner.setSelection(1);
            } else if (hSet.historyType == Set.HistorySet.TYPE_MONTH) {
                historyTypeSpinner.setSelection(2);
            } else if (hSet.historyType == Set.HistorySet.TYPE_ALL) {
                historyTypeSpinner.setSelection(3);
            }
        }
    }

    private void initSourceList() {
        // The order here must stay in step with SOURCE_TYPE_RANDOM, FAVORITE, BOOKMARK and HISTORY
        // (0 to 3).
        List<Integer> strings = new ArrayList<>();
        strings.add(R.string.flashcard_set_random);
        strings.add(R.string.flashcard_set_favorite);
        strings.add(R.string.flashcard_set_bookmark);
        strings.add(R.string.flashcard_set_history);
        CustomAdapter adapter = new CustomAdapter(getContext(), strings);
        sourceSpinner.setAdapter(adapter);
        sourceSpinner.setOnItemSelectedListener(this);
    }

    private void initBookmarksLayout() {
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager recylerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(recylerViewLayoutManager);
        // The adapter shows the bookmarks list, including its "all" row at index 0.
        bookmarkAdapter = new BookmarkManagerAdapter(getContext(), this, bookmarks);
        bookmarkAdapter.setAddingModeEnabled(false);
        // A bookmark set preselects its own bookmark ids; otherwise only the "all" row (id 0)
        // starts selected.
        if (set != null && set instanceof Set.BookmarkSet && ((Set.BookmarkSet) set).bookmarks != null) {
            for (int id : ((Set.BookmarkSet) set).bookmarks) {
                bookmarkAdapter.getSelectedIds().put(id, true);
            }
        } else {
            bookmarkAdapter.getSelectedIds().put(0, true);
        }
        recyclerView.setAdapter(bookmarkAdapter);
    }

    private void initCategoriesLayout() {
        // With category mode off, categoryAdapter stays null; run and getItems check the same
        // setting before they touch it.
        if (!Configuration.isCategoryModeEnabled(getContext()))
            return;
        categoryRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager recylerViewLayoutManager = new LinearLayoutManager(getActivity());
        categoryRecyclerView.setLayoutManager(recylerViewLayoutManager);
        // Each category is wrapped in a Bookmark carrying the same id, title and item count, so
        // the bookmark adapter can display and select categories too.
        List<Bookmark> bookmarks = new ArrayList<>();
        for (DictItem item : categories) {
            CategoryItem categoryItem = (CategoryItem) item;
            Bookmark bookmark = new Bookmark();
            bookmark.id = categoryItem.id;
            bookmark.title = categoryItem.title;
            bookmark.itemsCount = categoryItem.itemCount;
            bookmark.color = Color.WHITE;
            bookmarks.add(bookmark);
        }
        categoryAdapter = new BookmarkManagerAdapter(getContext(), this, bookmarks);
        categoryAdapter.setAddingModeEnabled(false);
        // A random set preselects its saved category ids; otherwise the "all" row (id 0) is
        // selected.
        if (set != null && set instanceof Set.RandomSet && ((Set.RandomSet) set).categories != null) {
            for (int id : ((Set.RandomSet) set).categories) {
                categoryAdapter.getSelectedIds().put(id, true);
            }
        } else {
            categoryAdapter.getSelectedIds().put(0, true);
        }
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    @Override
    public void onClick(View v) {
        // button2 is the neutral button and button1 the positive one, as inflated in
        // onCreateDialog.
        if (v.getId() == R.id.button2) {
            save();
        } else if (v.getId() == R.id.button1) {
            run();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Fired by the source, history-type and language spinners alike; each change just
        // recomputes the layout and maximum count.
        updateSourceLayout();
    }

    private void updateSourceLayout() {
        int maxCount;

        // In preview, the maximum comes from the set's own source; a static set uses
        // SOURCE_TYPE_RANDOM and so shows 1000.
        if (mode == MODE_PREVIEW) {
            maxCountTextView.setVisibility(View.VISIBLE);
            if (set.getType() == Set.TYPE_STATIC) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_RANDOM);
            } else if (set.getSource() == Set.SOURCE_FAVORITE) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_FAVORITE);
            } else if (set.getSource() == Set.SOURCE_HISTORY) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_HISTORY);
            } else if (set.getSource() == Set.SOURCE_BOOKMARK) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_BOOKMARK);
            } else if (set.getSource() == Set.SOURCE_RANDOM) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_RANDOM);
            } else {
                maxCount = 10;
            }
        } else if (mode == MODE_CREATE_NEW) {
            // The spinner position is compared directly against the SOURCE_TYPE_* constants,
            // because initSourceList adds its entries in that order.
            int sourceType = sourceSpinner.getSelectedItemPosition();

            if (sourceType == SOURCE_TYPE_FAVORITE) {
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
                if (getSourceItemsCount(sourceType) == 0)
                    sourceResultTextView.setText(R.string.creating_set_favorite_not_found);
                sourceResultTextView.setVisibility(getSourceItemsCount(sourceType) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
            } else if (sourceType == SOURCE_TYPE_BOOKMARK) {
                historySourceLayout.setVisibility(View.GONE);
                // Counts real bookmarks only (id above 0), so the synthetic "all" row does not
                // count; the bookmark picker is hidden when no real bookmark exists.
                int itemsCount = 0;
                for (Bookmark bookmark : bookmarks) {
                    if (bookmark.id > 0)
                        itemsCount++;
                }
                // For the bookmark source each getSourceItemsCount call runs a database query, so
                // this branch queries twice.
                if (getSourceItemsCount(sourceType) == 0)
                    sourceResultTextView.setText(R.string.creating_set_bookmark_not_found);
                sourceResultTextView.setVisibility(getSourceItemsCount(sourceType) > 0 ? View.GONE : View.VISIBLE);
                bookmarkSourceLayout.setVisibility(itemsCount > 0 ? View.VISIBLE : View.GONE);
                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            } else if (sourceType == SOURCE_TYPE_HISTORY) {
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.VISIBLE);
                categorySourceLayout.setVisibility(View.GONE);
                if (getSourceItemsCount(sourceType) == 0)
                    sourceResultTextView.setText(R.string.creating_set_history_not_found);
                sourceResultTextView.setVisibility(getSourceItemsCount(sourceType) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
            } else if (sourceType == SOURCE_TYPE_RANDOM) {
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                sourceResultTextView.setVisibility(View.GONE);
                maxCountTextView.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext())
                        ? View.VISIBLE : View.GONE);
                categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
            }
            maxCount = getSourceItemsCount(sourceType);
        } else
            maxCount = 10;
        // The count is passed as a string into the format resource; for example, 25 favorites
        // gives the argument "25".
        maxCountTextView.setText(getString(R.string.create_set_dialog_max_count, "" + maxCount));
    }

    private int getSourceItemsCount(int type) {
        // Favorites and history return counts cached in onCreate, while bookmarks are counted live
        // from the current selection.
        if (type == SOURCE_TYPE_FAVORITE) {
            return favoritesCount;
        } else if (type == SOURCE_TYPE_BOOKMARK) {
            List<Integer> bookmarkIds = new ArrayList<>();
            // Collects the ids of selected real bookmarks; the "all" row has id 0 and is never
            // added, even when selected.
            for (Bookmark bookmark : bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id) && bookmark.id > 0)
                    bookmarkIds.add(bookmark.id);
            }
            return databaseHelper.getBookmarkItemsId(bookmarkIds, 0, 2).size();
        } else if (type == SOURCE_TYPE_HISTORY) {
            // A position outside 0 to 3 matches no branch here and falls through to the checks
            // below.
            if (historyTypeSpinner.getSelectedItemPosition() == 0)
                return historyCountDay;
            else if (historyTypeSpinner.getSelectedItemPosition() == 1)
                return historyCountWeek;
            else if (historyTypeSpinner.getSelectedItemPosition() == 2)
                return historyCountMonth;
            else if (historyTypeSpinner.getSelectedItemPosition() == 3)
                return historyCountAll;
        }
        // For example, run with a static set passes SOURCE_TYPE_ITEM (-1), which matches nothing
        // above and returns defaultCount, which is 10 for a static preview.
        if (type == SOURCE_TYPE_RANDOM)
            return 1000;
        return defaultCount;
    }

    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        Log.v("manager", position + "");
        if (adapter == bookmarkAdapter) {
            // Position 0 is the "all" row, because initBookmarks and initCategories insert it at
            // index 0; picking it clears every other selection, and picking any other row
            // deselects it.
            if (position == 0) {
                bookmarkAdapter.getSelectedIds().clear();
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedIds().put(0, true);
            } else {
                if (bookmarkAdapter.getSelectedIds().get(0)) {
                    bookmarkAdapter.getSelectedIds().put(0, false);
                    bookmarkAdapter.notifyItemChanged(0);
                }
            }
        } else if (adapter == categoryAdapter) {
            if (position == 0) {
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedIds().put(0, true);
            } else {
                if (categoryAdapter.getSelectedIds().get(0)) {
                    categoryAdapter.getSelectedIds().put(0, false);
                    categoryAdapter.notifyItemChanged(0);
                }
            }
        }
        // Any selection change can alter the bookmark count, so the maximum label is recomputed
        // afterwards.
        updateSourceLayout();
    }

    private void run() {
        // Unparsable or empty input keeps 10; values below 1 are rejected with an error on the
        // field, and larger values are capped, so "5000" becomes 1000.
        int setCount = 10;
        try {
            setCount = Integer.parseInt(setCountEditText.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        if (setCount < 1) {
            setCountEditText.setError(getString(R.string.the_count_can_not_be_zero));
            return;
        } else {
            setCount = Math.min(1000, setCount);
        }

        int count = 1;
        // Count, order, TTS flag and title are written to the current set before it is replaced by
        // a typed subclass below, so they must already be on it when the subclass is built from
        // it.
        set.setCount(setCount);
        // order: 1 random, 2 top to down
        set.setOrder(setOrderRandom.isChecked() ? Set.ORDER_RANDOM : Set.ORDER_TOP_DOWN);
        // TTS is turned on only when the configuration supports it, even if the checkbox was left
        // checked.
        set.setAutomaticallyTTS(Configuration.isTtsSupport(getContext()) && ttsCheckBox.isChecked());
        set.setTitle(setName.getText().toString());

        if (set.getType() == Set.TYPE_STATIC) {
            count = getSourceItemsCount(SOURCE_TYPE_ITEM);
        } else if (set.getSource() == Set.SOURCE_FAVORITE) {
            count = getSourceItemsCount(SOURCE_TYPE_FAVORITE);
        } else if (set.getSource() == Set.SOURCE_HISTORY) {
            count = getSourceItemsCount(SOURCE_TYPE_HISTORY);
            // Built from the current set; the spinner position is mapped to the matching history
            // type, with any other position treated as all.
            Set.HistorySet historySet = new Set.HistorySet(set);
            // history types: 1 day, 2 week, 3 month, 4 all
            if (historyTypeSpinner.getSelectedItemPosition() == 0)
                historySet.historyType = Set.HistorySet.TYPE_DAY;
            else if (historyTypeSpinner.getSelectedItemPosition() == 1)
                historySet.historyType = Set.HistorySet.TYPE_WEEK;
            else if (historyTypeSpinner.getSelectedItemPosition() == 2)
                historySet.historyType = Set.HistorySet.TYPE_MONTH;
            else
                historySet.historyType = Set.HistorySet.TYPE_ALL;
            // The cutoff is in seconds: currentTime in milliseconds minus the window, divided by
            // 1000. A day is 86,400,000 ms and a week 604,800,000 ms, which both fit in an int,
            // but 30 days is 2,592,000,000 ms, above the int maximum, so 30L makes that product a
            // long. The "all" window uses -1.
            if (historySet.historyType == Set.HistorySet.TYPE_DAY)
                historySet.timeInterval = (int) ((currentTime - (1000 * 60 * 60 * 24)) / 1000);
            else if (historySet.historyType == Set.HistorySet.TYPE_WEEK)
                historySet.timeInterval = (int) ((currentTime - (7 * 1000 * 60 * 60 * 24)) / 1000);
            else if (historySet.historyType == Set.HistorySet.TYPE_MONTH)
                historySet.timeInterval = (int) ((currentTime - (30L * 1000 * 60 * 60 * 24)) / 1000);
            else
                historySet.timeInterval = -1;
            set = historySet;
        } else if (set.getSource() == Set.SOURCE_BOOKMARK) {
            count = getSourceItemsCount(SOURCE_TYPE_BOOKMARK);
            Set.BookmarkSet bookmarkSet = new Set.BookmarkSet(set);
            List<Integer> bookmarksIds = new ArrayList<>();
            // Only selected real bookmarks (id above 0) are stored on the set; choosing just "all"
            // leaves the list empty.
            for (Bookmark bookmark : bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id) && bookmark.id > 0)
                    bookmarksIds.add(bookmark.id);
            }
            bookmarkSet.bookmarks = bookmarksIds;
            set = bookmarkSet;
        } else if (set.getSource() == Set.SOURCE_RANDOM) {
            count = getSourceItemsCount(SOURCE_TYPE_RANDOM);
            Set.RandomSet randomSet = new Set.RandomSet(set);
            // language: 0 first, 1 second, 2 both
            int language = 2;
            if (Configuration.isTwoLanguageSupport(getContext())) {
                if (languageSpinner.getSelectedItemPosition() == 1) {
                    language = 0;
                } else if (languageSpinner.getSelectedItemPosition() == 2) {
                    language = 1;
                }
            }
            randomSet.language = language;
            // Categories are read only in category mode, because categoryAdapter is null
            // otherwise; a selected "all" row (id 0) is never added.
            if (Configuration.isCategoryModeEnabled(getContext())) {
                List<Integer> categoriesIds = new ArrayList<>();
                for (DictItem item : this.categories) {
                    CategoryItem categoryItem = (CategoryItem) item;
                    if (categoryAdapter.getSelectedIds().get(categoryItem.id) && categoryItem.id > 0)
                        categoriesIds.add(categoryItem.id);
                }
                randomSet.categories = categoriesIds;
            }
            set = randomSet;
        }

        // The dialog stays open with a message when the chosen source reports no items.
        if (count == 0) {
            Toast.makeText(getContext(), getString(R.string.no_items_found), Toast.LENGTH_SHORT).show();
            return;
        }

        // Dismisses first, then puts the Player into the activity's dialog frame; the host
        // activity must be a ComponentBox or the cast fails.
        this.dismiss();
        ComponentBox baseActivity = (ComponentBox) getActivity();
        Player fragment = Player.newInstance(set);
        // Any exception from the transaction is printed and swallowed, so the dialog is already
        // gone even if the Player never appears.
        try {
            getFragmentManager().beginTransaction().replace(baseActivity.getDialogFrameLayout().getId(),
                    fragment, baseActivity.getDialogFrameLayoutTag()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tracking uses the runtime class of set; sets not converted above (static or favorite)
        // are tracked by whatever class they already had.
        if (set instanceof Set.HistorySet) {
            Helper.trackEvent("training", "run", "history_set", setCount);
        } else if (set instanceof Set.BookmarkSet) {
            Helper.trackEvent("training", "run", "bookmark_set", setCount);
        } else if (set instanceof Set.RandomSet) {
            Helper.trackEvent("training", "run", "random_set", setCount);
        } else if (set instanceof Set.FavoriteSet) {
            Helper.trackEvent("training", "run", "favorite_set", setCount);
        } else {
            Helper.trackEvent("training", "run", "custom_set", setCount);
        }
    }

    private void save() {
        int sourceType;
        // Converts the source spinner position (a SOURCE_TYPE_* value) into the matching
        // Set.SOURCE_* constant, with any other position treated as random.
        if (sourceSpinner.getSelectedItemPosition() == SOURCE_TYPE_FAVORITE) {
            sourceType = Set.SOURCE_FAVORITE;
        } else if (sourceSpinner.getSelectedItemPosition() == SOURCE_TYPE_HISTORY) {
            sourceType = Set.SOURCE_HISTORY;
        } else if (sourceSpinner.getSelectedItemPosition() == SOURCE_TYPE_BOOKMARK) {
            sourceType = Set.SOURCE_BOOKMARK;
        } else {
            sourceType = Set.SOURCE_RANDOM;
        }
        // The returned ids are used only to show a toast when the list is empty or to log its
        // size.
        List<Integer> list = getItems(sourceType);
        if (list.size() == 0) {
            Toast.makeText(getContext(), getString(R.string.creating_set_not_found), Toast.LENGTH_SHORT).show();
        } else {
            Log.v("set", "item: size: " + list.size());
        }
    }

    private List<Integer> getItems(int sourceType) {
        int setCount;

        // Unparsable or empty input falls back to 10 and the value is capped at 1000, but unlike
        // run there is no lower bound here.
        try {
            setCount = Integer.parseInt(setCountEditText.getText().toString());
        } catch (NumberFormatException ignored) {
            setCount = 10;
        }
        setCount = Math.min(1000, setCount);

        List<Integer> items = new ArrayList<>();
        // A previewed static set has no source query, so the list stays empty.
        if ((mode == MODE_PREVIEW) && set.getType() == Set.TYPE_STATIC) {
            // a previewed custom set yields no items here
        } else if (sourceType == Set.SOURCE_FAVORITE) {
            items = databaseHelper.getFavoriteItemsId(setCount, 2);
        } else if (sourceType == Set.SOURCE_BOOKMARK) {
            List<Integer> bookmarkIds = new ArrayList<>();
            for (Bookmark bookmark : bookmarks) {
                // Same selection rule as getSourceItemsCount: selected bookmarks with id above 0,
                // never the "all" row.
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id) && bookmark.id > 0)
                    bookmarkIds.add(bookmark.id);
            }
            items = databaseHelper.getBookmarkItemsId(bookmarkIds, setCount, 2);
        } else if (sourceType == Set.SOURCE_HISTORY) {
            // The cutoff matches run and initHistories: seconds since the epoch at the start of
            // the chosen window, or -1 for all history.
            int timeInterval = -1;
            if (historyTypeSpinner.getSelectedItemPosition() == 0) {
                timeInterval = (int) ((currentTime - (1000 * 60 * 60 * 24)) / 1000);
            } else if (historyTypeSpinner.getSelectedItemPosition() == 1) {
                timeInterval = (int) ((currentTime - (7 * 1000 * 60 * 60 * 24)) / 1000);
            } else if (historyTypeSpinner.getSelectedItemPosition() == 2) {
                timeInterval = (int) ((currentTime - (30L * 1000 * 60 * 60 * 24)) / 1000);
            }
            items = databaseHelper.getHistoryItemsId(setCount, timeInterval, 2);
        } else if (sourceType == Set.SOURCE_RANDOM) {
            // Stays null unless category mode is on, since categories and categoryAdapter may not
            // be loaded otherwise.
            List<Integer> categoriesIds = null;
            if (Configuration.isCategoryModeEnabled(getContext())) {
                categoriesIds = new ArrayList<>();
                for (DictItem item : this.categories) {
                    CategoryItem categoryItem = (CategoryItem) item;
                    if (categoryAdapter.getSelectedIds().get(categoryItem.id) && categoryItem.id > 0)
                        categoriesIds.add(categoryItem.id);
                }
            }
            // Spinner positions 1 and 2 become language codes 0 and 1; "all" and single-language
            // builds use 2.
            if (Configuration.isTwoLanguageSupport(getContext())) {
                if (languageSpinner.getSelectedItemPosition() == 1) {
                    items = databaseHelper.getItemsRandom(setCount, 0, categoriesIds);
                } else if (languageSpinner.getSelectedItemPosition() == 2) {
                    items = databaseHelper.getItemsRandom(setCount, 1, categoriesIds);
                } else {
                    items = databaseHelper.getItemsRandom(setCount, 2, categoriesIds);
                }
            } else {
                items = databaseHelper.getItemsRandom(setCount, 2, categoriesIds);
            }
        }
        return items;
    }

    private void initBookmarks() {
        // The list returned by the database is changed in place by the add at index 0 below.
        bookmarks = databaseHelper.getBookmarks();
        Bookmark bookmark = new Bookmark();
        bookmark.title = getString(R.string.all);
        bookmark.id = 0;
        // The "all" row's count is the sum of every bookmark's item count; for example, bookmarks
        // holding 3 and 4 items give 7.
        int itemsCount = 0;
        for (Bookmark bookmark1 : bookmarks) {
            itemsCount += bookmark1.itemsCount;
        }
        bookmark.itemsCount = itemsCount;
        bookmarks.add(0, bookmark);
    }

    private void initCategories() {
        // Every element is cast to CategoryItem here and in initCategoriesLayout, run and
        // getItems, so the list must hold only CategoryItem objects.
        categories = databaseHelper.getCategories(CategoryItem.root());
        CategoryItem item = new CategoryItem();
        item.title = getString(R.string.all);
        item.id = 0;
        int itemsCount = 0;
        for (DictItem dictItem : categories) {
            CategoryItem categoryItem = (CategoryItem) dictItem;
            itemsCount += categoryItem.itemCount;
        }
        item.itemCount = itemsCount;
        categories.add(0, item);
    }

    private void initHistories() {
        // Cutoff 0 counts all history; the other three use the same seconds-based cutoffs that run
        // and getItems apply, so the shown maximum matches what a set would cover.
        historyCountAll = databaseHelper.getHistoryCountByDate(0);
        historyCountDay = databaseHelper.getHistoryCountByDate((int) ((currentTime - (1000 * 60 * 60 * 24)) / 1000));
        historyCountWeek = databaseHelper.getHistoryCountByDate((int) ((currentTime - (7 * 1000 * 60 * 60 * 24)) / 1000));
        historyCountMonth = databaseHelper.getHistoryCountByDate((int) ((currentTime - (30L * 1000 * 60 * 60 * 24)) / 1000));
    }

    private void initFavorite() {
        favoritesCount = databaseHelper.getFavoritesCount();
    }

    private void changeViewColorToAccentColor(Button button) {
        // getCompoundDrawables returns left, top, right, bottom, so index 0 is the left drawable;
        // if it is absent, nothing is tinted.
        Drawable compoundDrawables[] = button.getCompoundDrawables();
        if (compoundDrawables[0] != null) {
            int accentColor = Helper.getColorFromAttr(getContext(), R.attr.colorAccent);
            Drawable drawable = compoundDrawables[0];
            // SRC_ATOP keeps the drawable's alpha shape and paints it in the accent color.
            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check event clears the other button; the resulting uncheck callback has isChecked
        // false and does nothing, so the two calls do not loop.
        if (buttonView.getId() == setOrderTopDown.getId() && isChecked) {
            setOrderRandom.setChecked(false);
        } else if (buttonView.getId() == setOrderRandom.getId() && isChecked) {
            setOrderTopDown.setChecked(false);
        }
    }

    /**
     * Spinner adapter over string resource ids; items.get returns an Integer that unboxes to int,
     * so setText treats it as a resource id.
     */
    public static class CustomAdapter extends BaseAdapter {
        List<Integer> items;
        LayoutInflater inflater;
        Context context;

        public CustomAdapter(Context applicationContext, List<Integer> items) {
            this.context = applicationContext;
            this.items = items;
            inflater = (LayoutInflater.from(applicationContext));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId carry no data; the fragment reads only selected positions from
            // these spinners.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a new row on every call and ignores the recycled view passed in.
            view = inflater.inflate(R.layout.spinner_card_view_item, null);
            TextView name = (TextView) view.findViewById(R.id.text1);
            name.setText(items.get(position));
            return view;
        }
    }
}
