/*
 * Runs the dictionary search page: text typed into the search box starts a background query, and a
 * RecyclerView shows the matching items, the recent history or an alphabet list. Scrolling near
 * the end of the list moves the offset forward by 100 and fetches more rows on a background
 * thread. querySearch and the paging runnables share items, loadOffset, canLoadMore and
 * loadGeneration, and the generation counter lets a newer query drop pages still in flight from an
 * older one. A stack of CategoryItem entries, each with a bundle holding the scroll position and
 * search text, lets the user open categories and return to the previous view on back. Selecting
 * rows starts an action mode for bookmarking, favoriting, text-to-speech and export, and the
 * remaining callbacks keep favorite, bookmark, note and edit flags in step with changes that other
 * pages announce.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.dialogs.EditManager;
import com.bravolor.mainmodel.dialogs.SearchSettingsManager;
import com.bravolor.mainmodel.helper.ActivityConnection;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.SearchAdapter;
import com.bravolor.mainmodel.helper.SearchView;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextWatcher so that typing drives querySearch. The click, long-click and touch
 * listeners serve the search box and its buttons, EditDialogListener receives edit results, and
 * SearchAdapter.Listener receives row clicks, selection, and favorite, bookmark and history
 * actions.
 */
public class PageSearch extends FragmentConnection
        implements TextWatcher,
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnTouchListener,
        EditManager.EditDialogListener,
        SearchAdapter.Listener {

    public final static String TAG = "pagesearch";

    public static String KEY_SEARCH_TEXT = "key_search_text";
    public static String KEY_ONCREATE_CALLED = "key_oncreate_called";
    public static String KEY_FRAGMENT_CREATED = "key_fragment_created";
    /**
     * When false, afterTextChanged still updates the right-hand icon but runs no query. Code that
     * sets the box text itself and then calls querySearch directly wraps setText in false and
     * true, so the query is not run twice.
     */
    boolean textWatcherEnabled = true;
    /**
     * The running query task. querySearch cancels it before starting a new one, so this class
     * tracks at most one query task at a time.
     */
    AsyncTask<String, String, String> searchTask;
    ComponentBox componentBox;
    /**
     * Set in onCreate and consumed by the first onCreateView. Every later onCreateView disables
     * its new SearhController, so the first text change after the view is rebuilt starts no query.
     */
    boolean initialCreate;
    DatabaseHelper databaseHelper;
    SearchAdapter adapter;
    /**
     * Row offset passed to the database for paging. querySearch and renew reset it to 0, and each
     * scroll-triggered load adds 100 to it before the background runnable reads it.
     */
    int loadOffset;
    /**
     * Kept across saved instance state. When it comes back false or no state exists, onCreate
     * resets the search filter configuration before setting the flag to true.
     */
    boolean fragmentCreated;
    /**
     * Categories the user has opened, with the last one on top. In category mode the top entry
     * scopes every query, and it also sets the toolbar title. Each entry's bundle keeps the scroll
     * position and search text that are restored when it is popped.
     */
    List<CategoryItem> categoryStack;
    View recentSearchesView,
            recentSearchesResultView,
            searchResultView,
            notFoundView,
            searchSettingsLayout,
            matchCriteriaLayout,
            matchCriteriaResetButton,
            addNewButton,
            keyboardLayout;
    HorizontalScrollView keyboardScrollView;
    TextView matchCriteriaText;
    MenuItem languageMenuItem;
    RecyclerView recyclerView;
    SearchView searchView;
    SearhController searchController;
    /**
     * The list the adapter displays. querySearch refills it in place, paging appends to it, and
     * the cross-page update methods look rows up in it by DictItem equality.
     */
    List<DictItem> items;
    /**
     * Non-null only while multi-selection is active. onListItemSelect starts the mode, and the
     * callback's onDestroyActionMode clears this field.
     */
    private ActionMode mActionMode;
    /**
     * This list is set to the latest page on the UI thread and read by returnRes there.
     */
    List<DictItem> pendingItems;
    private Runnable loadMoreListItems;
    private Runnable returnRes;
    private String searchText = "";
    /**
     * Gate for scroll paging. The scroll listener clears it when it starts a load. Only a
     * non-empty page in returnRes, or a new querySearch, sets it again, so an empty page stops
     * further paging for the current query.
     */
    private boolean canLoadMore;
    /**
     * Counter that querySearch and renew increase. A paging load records the value when it starts,
     * and its UI-thread post is dropped if the value has changed. It is volatile because the
     * background runnable reads it off the UI thread.
     */
    private volatile int loadGeneration;
    private ImageView pasteButton, searchBoxRightButton, settingButton;
    /**
     * Request code for the speech recognizer activity, matched again in onActivityResult.
     */
    public final int REQ_CODE_SPEECH_INPUT = 100;
    private View searchBoxLayout;
    private SwitchCompat recentSearchesSwitch;
    /**
     * The single shared instance that newInstance hands out until finish clears it.
     */
    private static Fragment fragment;

    /**
     * Holds a showCategoryItems request that arrived while the fragment was not visible, together
     * with _fragmentId and _categoryItem. onAttach replays the request with those saved values.
     */
    private boolean showCategoryItems = false;
    private int _fragmentId;
    private CategoryItem _categoryItem;

    public PageSearch() {
        categoryStack = new ArrayList<>();
    }

    /**
     * Returns the cached instance when one exists. Repeated calls therefore yield the same
     * fragment with its items and category stack until finish is called.
     */
    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageSearch();
        }
        return fragment;
    }

    public static void finish(){
        fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class's created flag makes a later onCreate on the cached instance return here.
        // The existing list, adapter and runnables then stay in place.
        if (isFragmentCreated()) return;
        setFragmentCreated(true);
        setHasOptionsMenu(true);
        componentBox = (ComponentBox) getActivity();
        initialCreate = true;
        loadOffset = 0;
        // With saved state, the previous search text and created flag are restored. The text later
        // reaches the adapter through setSearchText in the initial load.
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(KEY_SEARCH_TEXT, "");
            fragmentCreated = savedInstanceState.getBoolean(KEY_FRAGMENT_CREATED, false);
            savedInstanceState.putBoolean(KEY_ONCREATE_CALLED, true);
        }
        // Only a first-time creation resets the search filter. A re-creation whose saved flag is
        // true keeps the current filter.
        if (!fragmentCreated) {
            Configuration.resetSearchFilter(getActivity());
        }
        fragmentCreated = true;
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        canLoadMore = true;
        // Fetches the next page for the current box text at loadOffset. With an empty box and
        // recent searches shown, the page comes from history, or is empty while history is off.
        // Otherwise it comes from getItems_v2, scoped to the top category or the root in category
        // mode. An empty box with the alphabet shown and recents hidden returns at once, because
        // querySearch shows getAlphaItems there; no page is posted in that case.
        loadMoreListItems = new Runnable() {
            @Override
            public void run() {
                // Captured before any work, so the later UI-thread check can tell whether
                // querySearch or renew ran while this page was loading.
                final int generation = loadGeneration;
                List<DictItem> loaded = new ArrayList<>();
                String searchKeyword = searchView.getText().toString();
                if (searchKeyword.isEmpty() && Configuration.showAlphabet(getActivity()) && !Configuration.showRecentSearches(getActivity()))
                    return;
                CategoryItem sourceCategoryItem = null;
                if (Configuration.isCategoryModeEnabled(getActivity())) {
                    sourceCategoryItem = getLastCategory() != null ? getLastCategory() : CategoryItem.root();
                }
                try {
                    if (searchKeyword.isEmpty() && Configuration.showRecentSearches(getActivity())) {
                        loaded =
                                Configuration.getHistoryStatus(getContext()) ?
                                        databaseHelper.getHistoryV2(0, loadOffset) :
                                        new ArrayList<DictItem>();
                    } else {
                        // An exception from the item query leaves the page empty. An Error from
                        // either branch is reported to Crashlytics, and loaded keeps whatever it
                        // held before.
                        try {
                            loaded = databaseHelper.getItems_v2(searchKeyword, loadOffset, sourceCategoryItem, false);
                        } catch (Exception e) {
                        }
                    }
                } catch (Error e) {
                    Crashlytics.logException(e);
                }
                final List<DictItem> page = loaded;
                // Results are posted only while the fragment is attached. With no activity the
                // page is discarded, and canLoadMore stays false.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A page from an earlier query is dropped.
                            if (generation != loadGeneration) return;
                            pendingItems = page;
                            returnRes.run();
                        }
                    });
            }
        };
        // Appends pendingItems to the shown list and re-enables paging only when the page has
        // rows, then refreshes the empty and not-found views in either case. Example: with 100
        // rows shown and a page of 40 arriving, items grows to 140 and canLoadMore is true again.
        returnRes = new Runnable() {
            @Override
            public void run() {
                if (pendingItems != null && pendingItems.size() > 0) {
                    items.addAll(pendingItems);
                    adapter.notifyDataSetChanged();
                    canLoadMore = true;
                }
                updateResultLayout(items.size());
            }
        };

        // Initial background load. It uses recent history when that view is enabled, the alphabet
        // list when that is enabled, and otherwise the first page of all items in the root or top
        // category, falling back to an empty list if that query throws. Unlike querySearch, this
        // order does not consult the search text.
        new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(String o) {
                showItems(o);
            }

            protected String loadItems(String... params) {
                CategoryItem categoryItem = null;
                if (Configuration.isCategoryModeEnabled(getActivity())) {
                    categoryItem = getLastCategory() != null ? getLastCategory() : CategoryItem.root();
                }
                if (Configuration.showRecentSearches(getActivity())) {
                    items = Configuration.getHistoryStatus(getContext()) ? databaseHelper.getHistoryV2(0, loadOffset) : new ArrayList<DictItem>();
                } else if (Configuration.showAlphabet(getActivity())) {
                    items = databaseHelper.getAlphaItems();
                } else {
                    try {
                        items = databaseHelper.getItems_v2("", loadOffset, categoryItem, false);
                    } catch (Exception e) {
                        items = new ArrayList<>();
                    }
                }
                return null;
            }

            // Builds the adapter over items on the UI thread and attaches it only if onCreateView
            // has already found the RecyclerView. onCreateView attaches an existing adapter when
            // the order is reversed, so whichever finishes last connects the two.
            protected void showItems(String o) {
                super.onPostExecute(o);
                adapter = new SearchAdapter(getContext(), PageSearch.this, items);
                adapter.setSearchText(searchText);
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
                updateResultLayout(items.size());
            }
        }.execute(new String[]{""});

    }

    /**
     * Saves the created flag and the last queried text so that onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_FRAGMENT_CREATED, fragmentCreated);
        outState.putString(KEY_SEARCH_TEXT, searchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view gets a fresh controller. The first view keeps it enabled. Later views start
        // with it disabled, so afterTextChanged skips the first text change and only re-enables
        // the controller.
        searchController = new SearhController();
        if (!initialCreate) {
            searchController.isEnabled = false;
        } else {
            initialCreate = false;
        }
        View view = inflater.inflate(R.layout.page_search_v2, container, false);
        componentBox = (ComponentBox) getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        searchBoxLayout = view.findViewById(R.id.main_searh_box_layout);
        searchView = (SearchView) view.findViewById(R.id.main_search_edit_text);
        searchBoxRightButton = (ImageView) view.findViewById(R.id.main_search_box_right_button);
        settingButton = (ImageView) view.findViewById(R.id.main_search_setting_button);
        pasteButton = (ImageView) view.findViewById(R.id.main_search_box_paste_button);
        addNewButton = view.findViewById(R.id.search_result_add_new);
        searchView.setOnTouchListener(this);
        searchView.setOnClickListener(this);
        searchView.addTextChangedListener(this);
        searchBoxRightButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        pasteButton.setOnLongClickListener(this);
        addNewButton.setOnClickListener(this);
        notFoundView = view.findViewById(R.id.notFound);
        searchResultView = view.findViewById(R.id.search_result_view);
        recentSearchesView = view.findViewById(R.id.recent_searches_view);
        recentSearchesResultView = view.findViewById(R.id.recent_searches_result_view);
        recentSearchesSwitch = (SwitchCompat) view.findViewById(R.id.recent_searches_status_switch);
        searchSettingsLayout = view.findViewById(R.id.search_settings_layout);
        matchCriteriaLayout = view.findViewById(R.id.search_settings_match_criteria_layout);
        matchCriteriaText = (TextView) view.findViewById(R.id.search_settings_match_criteria);
        matchCriteriaResetButton = view.findViewById(R.id.search_settings_match_criteria_reset_button);
        keyboardLayout = view.findViewById(R.id.search_settings_keyboard_layout);
        keyboardScrollView = (HorizontalScrollView) view.findViewById(R.id.search_settings_keyboard_scrollview);
        matchCriteriaResetButton.setOnClickListener(this);

        // The paste button and recent-searches header start from the current configuration.
        // updateResultLayout at the end of this method sets the final visibilities.
        updatePasteFromClipboardButton();
        recentSearchesView.setVisibility(Configuration.showRecentSearches(getActivity()) ? View.VISIBLE : View.GONE);

        if (!Configuration.isSupportSearchSettings(getContext())) {
            settingButton.setVisibility(View.GONE);
        }

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // When recent searches are shown but history recording is off, the switch gets a one-shot
        // listener. Checking it unhooks the listener, turns history on and calls renew to reload
        // from offset 0. Setting the listener to null first drops any earlier one. Unchecking does
        // nothing.
        if (!Configuration.getHistoryStatus(getActivity()) && Configuration.showRecentSearches(getContext())) {
            recentSearchesSwitch.setOnCheckedChangeListener(null);
            recentSearchesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.v(TAG, "switch onchange: " + isChecked);
                    if (isChecked) {
                        recentSearchesSwitch.setOnCheckedChangeListener(null);
                        Configuration.setHistoryStatus(getContext(), true);
                        renew();
                    }
                }
            });
            // With the box empty in this state, stale rows are cleared so that the empty-history
            // views appear instead.
            if (searchView.getText().toString().trim().isEmpty()) {
                if (items != null && items.size() > 0) {
                    items.clear();
                    updateResultLayout(items.size());
                }
            }
        }
        // Covers the case where the initial load finished before this view existed.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        recyclerView.setOnTouchListener(this);

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Paging trigger. When fewer than 100 rows remain past the last visible one and
                // paging is open, loadOffset moves forward by 100 and loadMoreListItems runs on a
                // new thread. Example: 150 rows with the last visible at 60 gives 90 < 100, so the
                // offset goes from 0 to 100 and canLoadMore turns false until that page lands.
                if (canLoadMore && totalItemCount - lastVisibleItem < 100) {
                    loadOffset += 100;
                    Thread thread = new Thread(null, loadMoreListItems);
                    thread.start();
                    canLoadMore = false;
                }
            }
        });
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        updateSearchSettingsLayout();
        updateResultLayout(items != null ? items.size() : 0);
        return view;
    }

    /**
     * Uses the top category's title while inside a category, and the search page title otherwise.
     * Custom action-bar views are turned off so that the plain title shows.
     */
    @Override
    public void customizeToolbar() {
        if (componentBox != null && componentBox.getSupportActionBar() != null) {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(getLastCategory() != null ? getLastCategory().title : getString(R.string.nav_search_title));
        }
    }


    /**
     * The add-word item is removed when adding is not supported. The language item stays so that
     * updateLanguageBar can set its icon or hide it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_options_menu, menu);
        if (!Configuration.isSupportAddWord(getContext())) {
            menu.removeItem(R.id.menu_add_new_word);
        }
        languageMenuItem = menu.findItem(R.id.menu_language_switcher);
        updateLanguageBar();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_new_word) {
            addWord();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prefills the add dialog with the box text only when the not-found view is visible and the
     * box is not empty. The language type passes through only for the values 0 or 1 in
     * two-language mode, and stays -1 otherwise. Example: box text "xyz", no results and primary
     * type 2 give title "xyz" with type -1.
     */
    private void addWord() {
        Helper.trackEvent("Search", "Add", "Button");
        searchView.clearFocus();
        String title = null;
        int languageType = -1;
        if (notFoundView.getVisibility() == View.VISIBLE && !searchView.getText().toString().isEmpty()) {
            title = searchView.getText().toString();
            if (Configuration.isTwoLanguageSupport(getContext())) {
                int languageIndex = Configuration.getPrimaryLanguageType(getContext());
                if (languageIndex == 0 ||
                        languageIndex == 1)
                    languageType = languageIndex;
            }
        }
        onClickAddNew(title, languageType);
    }

    /**
     * Shows one arrow for primary type 0, the opposite arrow for type 1 and a two-way icon for any
     * other value, then rebinds the click that opens the language popup. The item is hidden
     * without two-language support.
     */
    private void updateLanguageBar() {
        if (languageMenuItem == null) {
            return;
        }
        if (!Configuration.isTwoLanguageSupport(getContext())) {
            languageMenuItem.setVisible(false);
            return;
        }
        ImageView arrow = (ImageView) languageMenuItem.getActionView().findViewById(R.id.lang_direction);
        int index = Configuration.getPrimaryLanguageType(getContext());
        if (index == 0) {
            arrow.setImageResource(R.drawable.ic_right_arrow_24dp);
        } else if (index == 1) {
            arrow.setImageResource(R.drawable.ic_left_arrow_24dp);
        } else {
            arrow.setImageResource(R.drawable.ic_left_right_24dp);
        }
        languageMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                languageSelectorPopupDisplay().showAsDropDown(languageMenuItem.getActionView(), 0, -10);
            }
        });
    }

    /**
     * Builds a new popup on every call, with three rows that map to primary types 0, 1 and 2. Each
     * row checks only its own box, stores its type, reruns the search through
     * updateDictionaryLanguage only when the type actually changed, redraws the toolbar icon and
     * dismisses the popup.
     */
    public PopupWindow languageSelectorPopupDisplay() {

        final PopupWindow popupWindow = new PopupWindow(getContext());

        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.toolbar_language_popup_window, null);


        View layout1 = view.findViewById(R.id.toolbar_lang_layout_1);
        View layout2 = view.findViewById(R.id.toolbar_lang_layout_2);
        View layout3 = view.findViewById(R.id.toolbar_lang_layout_3);

        final CheckBox firstCheck = (CheckBox) view.findViewById(R.id.lang_checkbox_1);
        final CheckBox secondCheck = (CheckBox) view.findViewById(R.id.lang_checkbox_2);
        final CheckBox thirdCheck = (CheckBox) view.findViewById(R.id.lang_checkbox_3);

        int index = Configuration.getPrimaryLanguageType(getContext());
        firstCheck.setChecked(index == 0);
        secondCheck.setChecked(index == 1);
        thirdCheck.setChecked(index == 2);

        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                firstCheck.setChecked(true);
                secondCheck.setChecked(false);
                thirdCheck.setChecked(false);

                // The old type is read before the write so that the comparison below sees it.
                int index = Configuration.getPrimaryLanguageType(getContext());
                Configuration.setPrimaryLanguageType(getContext(), 0);

                if (index != 0)
                    updateDictionaryLanguage();
                updateLanguageBar();
                popupWindow.dismiss();
            }
        });


        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstCheck.setChecked(false);
                secondCheck.setChecked(true);
                thirdCheck.setChecked(false);
                int index = Configuration.getPrimaryLanguageType(getContext());
                Configuration.setPrimaryLanguageType(getContext(), 1);

                if (index != 1)
                    updateDictionaryLanguage();
                updateLanguageBar();
                popupWindow.dismiss();
            }
        });


        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstCheck.setChecked(false);
                secondCheck.setChecked(false);
                thirdCheck.setChecked(true);
                int index = Configuration.getPrimaryLanguageType(getContext());
                Configuration.setPrimaryLanguageType(getContext(), 2);

                if (index != 2)
                    updateDictionaryLanguage();
                updateLanguageBar();
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(Helper.getAttrItem(getContext(), R.attr.toolbarLanguagePopupWindowBackground)));
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);


        return popupWindow;

    }

    /**
     * Writing the box text back onto itself fires afterTextChanged, which reruns querySearch with
     * the same words under the new language setting.
     */
    @Override
    public void updateDictionaryLanguage() {
        if (searchView != null) {
            String searchKeyword = searchView.getText().toString();
            searchView.setText(searchKeyword);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * A non-empty box is cleared first. Otherwise, an open category is popped. Both of those paths
     * return false. Only with an empty box and no open category does the call go to the base
     * class.
     */
    @Override
    public boolean onBackPressed() {
        if (searchView != null && searchView.getText().length() > 0) {
            searchView.setText("");
            searchView.clearFocus();
            return false;
        } else {
            Log.v("catt", "onBackPressed 1");
            if (getLastCategory() != null) {
                Log.v("catt", "onBackPressed 2");
                removeLastCategory();
                return false;
            } else {
                return super.onBackPressed();
            }
        }

    }

    /**
     * The right-hand icon updates on every change, even while textWatcherEnabled is false. It
     * shows a microphone for an empty box when speech is supported, and a clear icon otherwise. A
     * query runs only when both the watcher flag and the controller allow it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (Configuration.isSpeechRecognizeSupport(getActivity())) {
            searchBoxRightButton.setImageResource((s.toString().isEmpty() ? R.drawable.ic_microphone_grey600_24dp :
                    R.drawable.ic_close_grey600_24dp_org));
        } else {
            searchBoxRightButton.setImageResource(R.drawable.ic_close_grey600_24dp_org);
        }
        if (textWatcherEnabled == false) {
            return;
        }
        if (searchController.isEnabled) {
            querySearch(s.toString(), null);
        } else {
            searchController.isEnabled = true;
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    /**
     * Returns false so that the views still get their normal touch handling after the focus and
     * keyboard side effects.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == searchView.getId() && event.getAction() == MotionEvent.ACTION_UP) {
            onTouchSearchView();
        } else if (v.getId() == recyclerView.getId() && event.getAction() == MotionEvent.ACTION_UP) {
            onTouchRecyclerView();
        }
        return false;
    }

    /**
     * Hides the soft keyboard for the box and drops its focus; it does nothing before the view
     * exists or after detachment.
     */
    @Override
    public void hideSearchViewKeyboard() {
        if (searchView != null && getActivity() != null) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
        }
    }


    /**
     * Checkbox taps change the selection only once the action mode is running. The first selection
     * has to come through onListItemSelect.
     */
    @Override
    public void onCheckBoxClicked(SearchAdapter.DictItemHolder holder) {
        if (mActionMode != null)
            onListItemSelect(holder);
    }


    /**
     * Only TYPE_FROMDB rows can be selected. The first checked row starts the action mode and
     * redraws the list. Unchecking the last row finishes the mode. While the mode is active, its
     * title shows the selected count.
     */
    @Override
    public void onListItemSelect(SearchAdapter.DictItemHolder holder) {
        if (holder.item == null || holder.item.type != DictItem.TYPE_FROMDB)
            return;
        adapter.toggleSelectionItem(holder);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));

    }


    /**
     * Menu for the multi-select bar. Delete is always hidden on this page. Text-to-speech,
     * favorite, bookmark and export are hidden when the configuration turns their feature or page
     * off. Opening and closing the mode tell the activity about the multi-select state and ask it
     * to update the description view size.
     */
    private class ActionModeCallback implements ActionMode.Callback {


        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);
            menu.findItem(R.id.action_mode_delete).setVisible(false);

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

            componentBox.setEnabledMultiSelectActionMode(true);
            componentBox.descriptionViewUpdateSize();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returns false because the menu is not changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

            int itemId = item.getItemId();
            if (itemId == R.id.action_mode_bookmark) {
                addItemsToBookmark();
            } else if (itemId == R.id.action_mode_favorite) {
                addFavoriteItems();
            } else if (itemId == R.id.action_mode_tts) {
                showTextToSpeechDialog();
            } else if (itemId == R.id.action_mode_export) {
                exportItems();
            }
            return true;
        }

        /**
         * Clears the adapter's selection and the mActionMode field, so the next selection starts a
         * new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            componentBox.setEnabledMultiSelectActionMode(false);
            componentBox.descriptionViewUpdateSize();
            adapter.removeSelection();
            if (mActionMode != null) mActionMode = null;
        }


    }


    /**
     * Copies the selected ids into an int array in their stored order. The dialog opens only while
     * the activity is not finishing, and a failure to show it is logged to Crashlytics, not
     * thrown.
     */
    private void showTextToSpeechDialog() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;
        int[] itemIds = new int[adapter.getSelectedIds().size()];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = adapter.getSelectedIds().keyAt(i);
        }
        if (itemIds.length > 0) {
            DialogTextToSpeech textToSpeechDialog = DialogTextToSpeech.newInstance(itemIds);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    textToSpeechDialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            Helper.trackEvent("TTS Player", "Show", "PageSearch");
        }
    }


    /**
     * Uses the same id collection as text-to-speech, then opens the export dialog under the same
     * activity and failure checks.
     */
    private void exportItems() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;
        int[] itemIds = new int[adapter.getSelectedIds().size()];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = adapter.getSelectedIds().keyAt(i);
        }

        DialogExport exportDialog = DialogExport.newInstance(itemIds);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                exportDialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        Helper.trackEvent("Export", "Show", "Search");
    }

    /**
     * Marks every selected id as a favorite in the background. Each id uses the row already in
     * items when present, and otherwise loads the item from the database; ids that resolve to
     * nothing are skipped. Only a FAV_UPDATE result sets the local flag and tells the activity on
     * the UI thread. Afterwards the action mode ends, the list redraws and a success message
     * shows.
     */
    private void addFavoriteItems() {


        new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... params) {
                return markFavorites(params);
            }

            @Override
            protected void onPostExecute(String o) {
                showFavoritesAdded(o);
            }

            protected String markFavorites(String... params) {
                if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                    int size = adapter.getSelectedIds().size();

                    for (int i = 0; i < size; i++) {
                        // Reads the keys from the last index down. With 3 selected, i = 0, 1, 2
                        // reads keyAt(2), keyAt(1) and keyAt(0).
                        int id = adapter.getSelectedIds().keyAt(size - 1 - i);
                        int index = items.indexOf(new DictItem(id));
                        DictItem item = null;
                        if (index > -1) {
                            item = items.get(index);
                        } else {
                            item = databaseHelper.getItem(id, false, false);
                        }
                        if (item == null) continue;
                        if (databaseHelper.updateFavorite(item.id, true) == DatabaseHelper.FAV_UPDATE) {
                            item.favorite = 1;
                            final DictItem favoriteItem = item;
                            final Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ActivityConnection) activity).addFavorite(getFragmentId(), favoriteItem);
                                }
                            });
                        }
                    }
                }
                return null;
            }

            protected void showFavoritesAdded(String o) {

                if (mActionMode != null) mActionMode.finish();
                adapter.notifyDataSetChanged();
                Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
            }
        }.execute(new String[]{""});


    }


    /**
     * Ids are collected in reverse of their stored order, as for favorites. One id opens the
     * dialog in ADD_ITEM mode, and more than one in ADD_ITEMS mode. Accepting clears the
     * selection, ends the action mode and shows a success message.
     */
    private void addItemsToBookmark() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;
        int[] itemIds = new int[adapter.getSelectedIds().size()];
        int size = adapter.getSelectedIds().size();
        for (int i = 0; i < size; i++) {
            itemIds[i] = adapter.getSelectedIds().keyAt(size - 1 - i);
        }
        BookmarkManager bookmarkManager = BookmarkManager.newInstance(itemIds, itemIds.length > 1 ? BookmarkManager.ACTION_TYPE.ADD_ITEMS : BookmarkManager.ACTION_TYPE.ADD_ITEM);
        bookmarkManager.setListener(new BookmarkManager.Listener() {
            @Override
            public void onAcceptedEvent() {

                if (adapter != null)
                    adapter.removeSelection();
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
                Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookmarkManager.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

    }


    /**
     * Dispatches by view id among the box, the right button, settings, match-criteria reset, paste
     * and add-new.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == searchView.getId()) {
            onClickSearchView();
        } else if (v.getId() == searchBoxRightButton.getId()) {
            onSearchBoxRightButtonClicked();
        } else if (v.getId() == settingButton.getId()) {
            onSearchBoxSettingButtonClicked();
        } else if (v.getId() == matchCriteriaResetButton.getId()) {
            resetSearchSettingsMatchCriteria();
        } else if (v.getId() == pasteButton.getId()) {
            pasteFromClipboard();
        } else if (v.getId() == addNewButton.getId()) {
            addWord();
        }
    }


    @Override
    public int getFragmentId() {
        return Configuration.SEARCH_PAGE_ID;
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == pasteButton.getId()) {
            pasteFromClipboardLongClick();
            return true;
        }
        return false;
    }


    private void onClickSearchView() {

        if (!componentBox.getDescriptionViewVisibility())
            componentBox.hideDescriptionView(null);

    }

    /**
     * Focuses the box, asks for the soft keyboard, and hides the description view when it is
     * showing.
     */
    private void onTouchSearchView() {
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, 0);

        if (componentBox.getDescriptionViewVisibility())
            componentBox.hideDescriptionView(null);

    }

    /**
     * A touch on the list hides the keyboard and any visible description view.
     */
    private void onTouchRecyclerView() {
        componentBox.hideKeyboard();

        if (componentBox.getDescriptionViewVisibility())
            componentBox.hideDescriptionView(null);

    }

    /**
     * The right button serves as both clear and microphone. With text in the box, or without
     * speech support, it clears the box (the watcher then runs the empty query) and reopens the
     * keyboard. With an empty box and speech support, it starts speech input.
     */
    private void onSearchBoxRightButtonClicked() {
        if (!componentBox.isDescriptionViewHidden()) {
            componentBox.hideDescriptionView(null);
        }
        if (!searchView.getText().toString().isEmpty() || !Configuration.isSpeechRecognizeSupport(getActivity())) {
            searchView.setText("");
            searchView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            promptSpeechInput();
        }
    }

    @Override
    public void clipboardChanged() {
        updatePasteFromClipboardButton();
    }

    /**
     * Hides the button when clipboard search is off, when there is no primary clip, when the clip
     * is neither plain text nor HTML, or when its first item's text is blank. Any exception while
     * checking the clipboard also hides it. A null clipboard service returns without changing the
     * button.
     */
    private void updatePasteFromClipboardButton() {
        if (pasteButton == null || getContext() == null) return;
        if (!Configuration.isSearchInClipboardEnabled(getContext())) {
            pasteButton.setVisibility(View.GONE);
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return;
            if (!clipboard.hasPrimaryClip()) {
                pasteButton.setVisibility(View.GONE);
            } else if (!clipboard.getPrimaryClipDescription().hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_PLAIN) && !clipboard.getPrimaryClipDescription().hasMimeType(
                    ClipDescription.MIMETYPE_TEXT_HTML)) {
                pasteButton.setVisibility(View.GONE);
            } else if (clipboard.getPrimaryClip() != null &&
                    clipboard.getPrimaryClip().getItemAt(0) != null &&
                    clipboard.getPrimaryClip().getItemAt(0).getText() != null &&
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim().isEmpty()
                    ) {
                pasteButton.setVisibility(View.GONE);
            } else {

                pasteButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            pasteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first clip item's text and turns newlines, tabs and carriage returns into spaces.
     * It then passes the text through Helper.clearNonAlpha and splits it on single spaces,
     * dropping blank and repeated words while keeping the order in which words first appear. One
     * word goes straight into the box with the caret at its end. Several words open a chooser
     * whose extra button clears the clipboard. Example: "cat\tdog cat" becomes "cat dog cat", and
     * if those words survive cleaning the chooser lists cat and dog.
     */
    private void pasteFromClipboard() {
        hideSearchViewKeyboard();
        if (!componentBox.isDescriptionViewHidden()) {
            componentBox.hideDescriptionView(null);
        }
        if (pasteButton == null || getContext() == null) return;
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        if (!clipboard.hasPrimaryClip() ||
                !(clipboard.getPrimaryClipDescription().hasMimeType(
                        ClipDescription.MIMETYPE_TEXT_PLAIN) || clipboard.getPrimaryClipDescription().hasMimeType(
                        ClipDescription.MIMETYPE_TEXT_HTML))) {
            return;
        } else {
            if (clipboard.getPrimaryClip() == null ||
                    (clipboard.getPrimaryClip().getItemAt(0) == null) ||
                    (clipboard.getPrimaryClip().getItemAt(0).getText() == null)) {
                return;
            } else {
                String copiedText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                String recognizedText = copiedText
                        .replace("\n", " ")
                        .replace("\t", " ")
                        .replace("\r", " ");
                List<String> arrayOfSearchQueries = new ArrayList<String>();
                String[] words = Helper.clearNonAlpha(recognizedText, getContext()).trim().split(" ");
                for (String word : words) {
                    // Blank pieces come from runs of spaces in the split text.
                    if (word.trim().isEmpty() || arrayOfSearchQueries.contains(word)) {
                        continue;
                    }
                    arrayOfSearchQueries.add(word.trim());
                }
                if (arrayOfSearchQueries.size() == 0) {
                    return;
                } else if (arrayOfSearchQueries.size() == 1) {
                    searchView.setText(arrayOfSearchQueries.get(0));
                    searchView.setSelection(arrayOfSearchQueries.get(0).length());
                } else {
                    final String[] arrayOfSearchQueriesFormatted = new String[arrayOfSearchQueries.size()];
                    for (int i = 0; i < arrayOfSearchQueries.size(); i++) {
                        arrayOfSearchQueriesFormatted[i] = arrayOfSearchQueries.get(i);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.search_in_clipboard);
                    builder.setItems(arrayOfSearchQueriesFormatted, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            searchView.setText(arrayOfSearchQueriesFormatted[item]);
                            searchView.setSelection(arrayOfSearchQueriesFormatted[item].length());
                        }
                    });
                    builder.setPositiveButton(R.string.clear_clipboard, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            clearClipboard();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Replaces the primary clip with an empty plain-text clip. updatePasteFromClipboardButton then
     * sees blank text and hides the button.
     */
    private void clearClipboard() {
        if (pasteButton == null || getContext() == null) return;
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("simple text", ""));
    }

    private void pasteFromClipboardLongClick() {
        clearClipboard();
    }

    /**
     * After a reset, the settings bar is refreshed and the current query always reruns. After a
     * save, the query reruns only when updateSearchSettingsLayout reports a match-criteria filter.
     */
    private void onSearchBoxSettingButtonClicked() {
        SearchSettingsManager settingsManager = SearchSettingsManager.newInstance();
        settingsManager.setListener(new SearchSettingsManager.Listener() {
            @Override
            public void onSearchSettingsReset() {
                updateSearchSettingsLayout();
                querySearch(searchView.getText().toString(), null);
            }

            @Override
            public void onSearchSettingsSave() {
                if (updateSearchSettingsLayout()) {
                    querySearch(searchView.getText().toString(), null);
                }
            }


        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                settingsManager.show(getFragmentManager(), "search_settings_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Removes the match-criteria entry, found by equality with a new FilterSourceItem, from the
     * shared static source list, then refreshes the bar and reruns the query. With no such entry,
     * or an empty list, nothing changes.
     */
    private void resetSearchSettingsMatchCriteria() {
        if (WordGenerator.SearchSourceGenerator.sourceItems == null || WordGenerator.SearchSourceGenerator.sourceItems.size() == 0) {
            return;
        }
        int matchCriteriaIndex = WordGenerator.SearchSourceGenerator.sourceItems.indexOf(new WordGenerator.FilterSourceItem());
        if (matchCriteriaIndex > -1) {
            WordGenerator.SearchSourceGenerator.sourceItems.remove(matchCriteriaIndex);
            updateSearchSettingsLayout();
            querySearch(searchView.getText().toString(), null);
        }
    }

    /**
     * This returns true whenever a match-criteria filter is present, changed or not. The save
     * callback uses that to rerun the search.
     */
    private boolean updateSearchSettingsLayout() {
        boolean matchCriteriaIsChanged = false;
        boolean allSettingChecked = false;
        int keyboardIndex;
        // With no sources, the whole settings bar is hidden. Otherwise this method only ever makes
        // the bar visible, once a filter or a shown keyboard is present, and never hides it.
        if (WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).size() == 0) {
            searchSettingsLayout.setVisibility(View.GONE);
            return matchCriteriaIsChanged;
        }
        int matchCriteriaIndex = WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).indexOf(new WordGenerator.FilterSourceItem());
        if (matchCriteriaIndex < 0) {
            matchCriteriaLayout.setVisibility(View.GONE);
        } else {
            WordGenerator.FilterSourceItem filterSourceItem = (WordGenerator.FilterSourceItem) WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).get(matchCriteriaIndex);
            // END_WITH shows its own label, and every other criteria type shows the start-with
            // label. The reset row is visible only when the type differs from the entry's default.
            if (filterSourceItem.matchCriteriaType == WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.END_WITH) {
                matchCriteriaText.setText(R.string.match_criteria_list_end_with);
            } else {
                matchCriteriaText.setText(R.string.match_criteria_list_start_with);
            }
            if (filterSourceItem.matchCriteriaType != filterSourceItem.defaultMatchCriteriaType) {
                matchCriteriaLayout.setVisibility(View.VISIBLE);
            } else {
                matchCriteriaLayout.setVisibility(View.GONE);
            }
            allSettingChecked = true;
            matchCriteriaIsChanged = true;
        }
        keyboardIndex = WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).indexOf(new WordGenerator.KeyboardSourceItem());
        if (keyboardIndex < 0) {
            keyboardLayout.setVisibility(View.GONE);
        } else {
            WordGenerator.KeyboardSourceItem keyboardSourceItem = (WordGenerator.KeyboardSourceItem) WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).get(keyboardIndex);
            // initKeyboard fills the character row only once. Later calls find the container
            // already populated and return.
            if (keyboardSourceItem.isShown) {
                initKeyboard();
                allSettingChecked = true;
            }
            keyboardLayout.setVisibility(keyboardSourceItem.isShown ? View.VISIBLE : View.GONE);
        }
        if (allSettingChecked) {
            searchSettingsLayout.setVisibility(View.VISIBLE);
        }
        return matchCriteriaIsChanged;
    }

    /**
     * Adds one button per configured character to the scroll view's first child. It does nothing
     * when the character list or container is missing, or when buttons already exist.
     */
    private void initKeyboard() {
        String[] characters = Configuration.getKeyboardCharacters(getContext());
        ViewGroup container = (ViewGroup) keyboardScrollView.getChildAt(0);
        if (characters == null || container == null || container.getChildCount() > 0) {
            return;
        }
        for (final String a : characters) {
            View keyboard = getActivity().getLayoutInflater().inflate(R.layout.page_search_keyboard_button_v2, null, false);
            TextView text = (TextView) keyboard.findViewById(R.id.keyboard_text);
            View cardView = keyboard.findViewById(R.id.keyboard_cardview);
            text.setText(a);
            // That one character skips the transformation method and uses the medium text
            // appearance. From API level M onward, the overload that takes no context is used.
            if (a.equals("ə")) {
                text.setTransformationMethod(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    text.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                } else {
                    text.setTextAppearance(android.R.style.TextAppearance_Medium);
                }

            }
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces the current selection with the character and places the caret after
                    // it. Example: text "abc" with "b" selected (start 1, end 2) becomes "a", the
                    // character, then "c", with the caret at 2. If editing throws, the character
                    // is appended and the caret goes to the end. Setting the text fires the
                    // watcher, so the search reruns.
                    int start = searchView.getSelectionStart();
                    int end = searchView.getSelectionEnd();
                    try {
                        StringBuilder sb = new StringBuilder(searchView.getText());
                        sb.delete(start, end);
                        sb.insert(start, a);
                        searchView.setText(sb.toString());
                        searchView.setSelection(start + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        searchView.append(a);
                        searchView.setSelection(searchView.getText().length());
                    }
                    searchView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            container.addView(keyboard);
        }
    }

    /**
     * Picks the recognizer language. Without two-language support it uses the single configured
     * language. For primary types 0 and 1 it uses the first or second language. For any other type
     * it shows a menu to choose one. An unsupported language shows a snackbar naming it instead of
     * starting recognition.
     */
    private void promptSpeechInput() {
        if (!Configuration.isTwoLanguageSupport(getContext())) {
            startSpeechActivity(Configuration.getSpeechRecognizeLanguage(getActivity()));
        } else if (Configuration.getPrimaryLanguageType(getActivity()) == 0) {
            if (Configuration.isSpeechRecognizeSupportFirstLang(getActivity())) {
                startSpeechActivity(Configuration.getSpeechRecognizeLanguageFirst(getActivity()));
            } else {
                String languageDescription = getResources().getString(R.string.first_lang_desc);
                Helper.showSnackMessage(getView(),
                        getResources().getString(R.string.activity_speech_not_supported_for_language, languageDescription),
                        null);
            }
        } else if (Configuration.getPrimaryLanguageType(getContext()) == 1) {
            if (Configuration.isSpeechRecognizeSupportSecondLang(getActivity())) {
                startSpeechActivity(Configuration.getSpeechRecognizeLanguageSecond(getActivity()));
            } else {
                String languageDescription = getResources().getString(R.string.second_lang_desc);
                Helper.showSnackMessage(getView(),
                        getResources().getString(R.string.activity_speech_not_supported_for_language, languageDescription),
                        null);
            }
        } else {
            final PopupMenu popupMenu = new PopupMenu(getContext(), searchBoxRightButton);
            popupMenu.getMenuInflater().inflate(R.menu.speech_recognize_menu, popupMenu.getMenu());
            Helper.setForceShowIcon(popupMenu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.sr_lang_1) {
                        if (Configuration.isSpeechRecognizeSupportFirstLang(getActivity())) {
                            startSpeechActivity(Configuration.getSpeechRecognizeLanguageFirst(getActivity()));
                        } else {
                            String languageDescription = getResources().getString(R.string.first_lang_desc);
                            Helper.showSnackMessage(getView(),
                                    getResources().getString(R.string.activity_speech_not_supported_for_language, languageDescription),
                                    null);
                        }
                    } else if (item.getItemId() == R.id.sr_lang_2) {
                        if (Configuration.isSpeechRecognizeSupportSecondLang(getActivity())) {
                            startSpeechActivity(Configuration.getSpeechRecognizeLanguageSecond(getActivity()));
                        } else {
                            String languageDescription = getResources().getString(R.string.second_lang_desc);
                            Helper.showSnackMessage(getView(),
                                    getResources().getString(R.string.activity_speech_not_supported_for_language, languageDescription),
                                    null);
                        }
                    }
                    popupMenu.dismiss();
                    return false;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Starts the system recognizer in free-form mode for the given language. When no activity
     * handles the intent, a snackbar reports it. The analytics event is sent in either case.
     */
    public void startSpeechActivity(String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.activity_speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException e) {
            Helper.showSnackMessage(getView(), R.string.activity_speech_not_supported, null);
        }
        Helper.trackEvent("SpeechRecognize", "show", "");
    }


    /**
     * Puts the first recognition result into the box, which fires the watcher and runs the query,
     * and moves the caret to the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    searchView.setText(result.get(0));
                    searchView.setSelection(searchView.getText().length());
                }
                break;
            }
        }
    }

    /**
     * Opens the add dialog with id 0. A saved word opens its description. When the word already
     * exists, an alert appears. If editing is supported, the alert can close the current dialog
     * and reopen the editor in UPDATE mode for the existing item, with this fragment as listener;
     * otherwise it offers only OK.
     */
    private void onClickAddNew(String text, int languageType) {
        EditManager editManager = EditManager.newInstance(0, text, languageType, EditManager.ACTION_TYPE.ADD);
        editManager.setListener(new EditManager.AddDialogListener() {
            @Override
            public void itemAdded(DictItem item) {
                if (componentBox != null)
                    componentBox.showDescription(item.id, getFragmentId());
            }

            @Override
            public void itemRemoved() {
            }

            @Override
            public void itemExists(final DictItem item) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.edit_dialog_alert_dialog_word_exists_message);
                if (Configuration.isSupportEditWord(getContext())) {
                    alertDialog.setPositiveButton(R.string.edit_dialog_alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The add dialog uses the same "edit_dialog" tag, so it is dismissed
                            // before the update dialog is shown under that tag.
                            Fragment prev = getFragmentManager().findFragmentByTag("edit_dialog");
                            if (prev != null) {
                                DialogFragment df = (DialogFragment) prev;
                                df.dismiss();
                            }

                            EditManager editManager = EditManager.newInstance(item.id, null, -1, EditManager.ACTION_TYPE.UPDATE);
                            editManager.setListener(PageSearch.this);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                try {
                                    editManager.show(getFragmentManager(), "edit_dialog");
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                    });
                    alertDialog.setNegativeButton(android.R.string.no, null);
                } else {
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                }
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        alertDialog.create().show();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                editManager.show(getFragmentManager(), "edit_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * These three edit callbacks forward the change to the activity, which passes it on to the
     * other pages.
     */
    @Override
    public void itemEdited(DictItem searchItem) {
        if (componentBox != null) {
            componentBox.itemDescriptionEdited(-666, searchItem);
        }
    }

    @Override
    public void itemRestored(DictItem searchItem) {
        if (componentBox != null)
            componentBox.itemDescriptionRestored(-666, searchItem);
    }

    @Override
    public void itemUpdated(DictItem searchItem) {
        if (componentBox != null)
            componentBox.itemDescriptionUpdated(-666, searchItem);
    }


    /**
     * Each query first cancels the tracked task and reopens paging. It then increases
     * loadGeneration so that pages in flight are dropped, resets the offset to 0, and records the
     * text that updateResultLayout and the adapter read.
     */
    @SuppressLint("StaticFieldLeak")
    public void querySearch(final String searchText, final QueryListener finishListener) {
        Log.v(TAG, "1");
        if (searchTask != null) {
            Log.v(TAG, "2");
            searchTask.cancel(true);
            searchTask = null;
        }
        Log.v(TAG, "3 : activity is null: " + (getContext() == null));
        canLoadMore = true;
        loadGeneration++;
        loadOffset = 0;
        this.searchText = searchText;
        searchTask = new AsyncTask() {

            List<DictItem> results;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadResults((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showResults((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            // Chooses the source in this order. Empty text with recent searches shown gives
            // history, or an empty list while history is off. Empty text with the alphabet shown
            // gives the alphabet list. Anything else gives getItems_v2 from offset 0 within the
            // top category or root. An exception leaves results null.
            protected String loadResults(String... params) {
                if (isCancelled()) return null;
                CategoryItem categoryItem = null;
                if (Configuration.isCategoryModeEnabled(getActivity())) {
                    categoryItem = getLastCategory() != null ? getLastCategory() : CategoryItem.root();
                }
                if (PageSearch.this.searchText.isEmpty() && Configuration.showRecentSearches(getActivity())) {
                    try {
                        results = Configuration.getHistoryStatus(getContext()) ?
                                databaseHelper.getHistoryV2(0, loadOffset) :
                                new ArrayList<DictItem>();
                    } catch (Exception e) {
                    }
                } else if (PageSearch.this.searchText.isEmpty() && Configuration.showAlphabet(getActivity())) {
                    results = databaseHelper.getAlphaItems();
                } else {
                    try {
                        results = databaseHelper.getItems_v2(PageSearch.this.searchText, loadOffset, categoryItem, false);
                    } catch (Exception e) {
                    }
                }
                return null;
            }


            // A null results list leaves the shown rows untouched. Otherwise items is refilled in
            // place rather than replaced. The list then scrolls to the top, the layout is updated,
            // and finishListener, when given, runs last so that callers can animate or restore the
            // scroll position.
            protected void showResults(String o) {
                super.onPostExecute(o);
                databaseHelper.databaseErrorListener.onShowErrorMessage();
                if (isCancelled()) return;
                if (results != null && items != null) {
                    items.clear();
                    items.addAll(results);
                }

                if (recyclerView != null)
                    recyclerView.scrollToPosition(0);
                if (adapter != null) {
                    adapter.setSearchText(PageSearch.this.searchText);
                    adapter.notifyDataSetChanged();
                }
                updateResultLayout(items != null ? items.size() : 0);
                if (finishListener != null) finishListener.onFinish();
            }
        };

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing on the default serial executor.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

    }

    /**
     * Slides the not-found view in from -10 to 0 over 100 ms, only when it is currently invisible,
     * and makes it visible as the animation starts. A non-zero result hides it at once.
     */
    public void showResultView_(final int result) {
        if (result == 0) {
            if (notFoundView.getVisibility() == View.INVISIBLE) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(notFoundView, "translationY", -10, 0);
                objectAnimator.setDuration(100);
                objectAnimator.setInterpolator(new AccelerateInterpolator());
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        notFoundView.setVisibility(View.VISIBLE);
                    }
                });
                objectAnimator.start();
            }
        } else {
            notFoundView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rows are handled by type. A position outside items is caught and ignored. An alphabet row
     * puts its title into the box, which runs a search. Any other row records the category source
     * (-1 at the root) and the box text, then opens the description.
     */
    @Override
    public void onDictItemClick(int position) {


        componentBox.hideKeyboard();

        DictItem item = null;
        try {
            item = items.get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (item == null) {
            return;
        }

        // A category saves the first visible position, that row's top offset and the box text in
        // its bundle. It then clears the box with the watcher off, pushes the category and queries
        // it with a slide-in. Example: first visible row 12 whose top sits 8 px below the padding
        // stores 12 and 8, which the restore later passes to scrollToPositionWithOffset.
        if (item.type == DictItem.TYPE_CATEGORY) {

            CategoryItem categoryItem = (CategoryItem) item;
            int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            View v = recyclerView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            categoryItem.bundle = new Bundle();
            categoryItem.bundle.putInt("positionIndex", index);
            categoryItem.bundle.putInt("topView", top);
            categoryItem.bundle.putString("searchText", searchView.getText().toString());

            textWatcherEnabled = false;
            searchView.setText("");
            textWatcherEnabled = true;

            addCategory(categoryItem);
            querySearch("", new QueryListener() {
                @Override
                public void onFinish() {
                    ObjectAnimator translationX = ObjectAnimator.ofFloat(recyclerView, "translationX", 200, 0);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(recyclerView, "alpha", 0, 1);
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(150);
                    set.play(translationX).with(alpha);
                    set.start();
                }
            });

        } else if (item.type == DictItem.TYPE_ALPHA) {
            searchView.setText(item.title);
            searchView.clearFocus();
        } else {
            if (Configuration.isCategoryModeEnabled(getContext())) {
                if (getLastCategory() != null) {
                    Configuration.setLastCategorySource(getContext(), getLastCategory().id);
                } else {
                    Configuration.setLastCategorySource(getContext(), -1);
                }
            }
            Configuration.setLastSearchKeyword(getContext(), searchView.getText().toString());
            componentBox.showDescription(item.id, getFragmentId());
        }
    }

    /**
     * The status from the database decides the outcome: FAV_DELETE tells the activity to drop the
     * favorite, and FAV_UPDATE tells it to add one. Any other status changes nothing.
     */
    @Override
    public void onAddFavorite(DictItem item) {

        int itemStatus = databaseHelper.updateFavorite(item.id, false);
        if (itemStatus == DatabaseHelper.FAV_DELETE) {
            componentBox.deleteFavorite(getFragmentId(), item.id);
            Helper.trackEvent("Favorite", "delete", item.id + "");

        } else if (itemStatus == DatabaseHelper.FAV_UPDATE) {
            componentBox.addFavorite(getFragmentId(), item);
            Helper.trackEvent("Favorite", "add", item.id + "");

        }
    }

    /**
     * Hides any open description view and opens the bookmark dialog for this single row.
     */
    @Override
    public void onAddBookmark(DictItem item) {
        if (!componentBox.isDescriptionViewHidden()) {
            componentBox.hideDescriptionView(null);
        }
        Helper.trackEvent("Bookmark", "ShowDialog", "from search list");
        BookmarkManager bookmarkManager = BookmarkManager.newInstance(new int[]{item.id}, BookmarkManager.ACTION_TYPE.ADD_ITEM);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookmarkManager.show(getFragmentManager(), "sdsds");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Returns the database status. When rows were deleted during multi-selection and the deleted
     * id was selected, the id leaves the selection. The action mode title is then updated, or the
     * mode ends if nothing remains selected.
     */
    @Override
    public long onDeleteHistoryItems(int mid, boolean multiSelectState) {
        long status = databaseHelper.deleteHistoryItems(mid);
        if (status > 0) {
            if (multiSelectState) {
                if (mActionMode != null) {
                    if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                        if (adapter.getSelectedIds().get(mid)) {
                            adapter.getSelectedIds().delete(mid);
                            updateActionMode();
                        }
                    }
                }
            }
            Helper.trackEvent("Search", "delete", "history");
        }
        return status;
    }

    /**
     * Visibility follows the result count and the stored search text. The search-result view shows
     * only for zero results with non-blank text. With blank text, the recent-searches view shows
     * for a non-empty list, and the empty-history view and switch for an empty one; the switch
     * shows only while history is off. With text, every recent-searches part is hidden. Example:
     * blank text, 0 rows, recents on and history off show the empty-history view, the switch and
     * not-found.
     */
    @Override
    public void updateResultLayout(int resultSize) {
        Log.v(TAG, "updateResultLayout: " + resultSize + " :" + this.searchText.trim() + ":");
        if (searchResultView == null || recentSearchesView == null) return;
        searchResultView
                .setVisibility(
                        resultSize == 0 &&
                                !searchText.trim().isEmpty() ?
                                View.VISIBLE : View.GONE);

        recentSearchesView
                .setVisibility(View.GONE);
        // if search box is empty
        if (searchText != null && searchText.trim().isEmpty()) {
            if (recentSearchesView != null) {
                recentSearchesView.setVisibility((resultSize > 0 && Configuration.showRecentSearches(getContext())) ?
                        View.VISIBLE : View.GONE);
            }
            if (recentSearchesResultView != null) {
                recentSearchesResultView.setVisibility((resultSize == 0 && Configuration.showRecentSearches(getContext())) ?
                        View.VISIBLE : View.GONE);
            }
            // setChecked(false) cannot trigger renew, because the switch listener acts only on a
            // checked state.
            if (recentSearchesSwitch != null)
                recentSearchesSwitch.setChecked(false);
            if (recentSearchesSwitch != null)
                recentSearchesSwitch.setVisibility((resultSize == 0 && Configuration.showRecentSearches(getContext()) &&
                        !Configuration.getHistoryStatus(getContext())) ? View.VISIBLE : View.INVISIBLE);
        } else {
            if (recentSearchesView != null) {
                recentSearchesView.setVisibility(View.GONE);
            }
            if (recentSearchesResultView != null) {
                recentSearchesResultView.setVisibility(View.GONE);
            }
            if (recentSearchesSwitch != null)
                recentSearchesSwitch.setChecked(false);
            if (recentSearchesSwitch != null)
                recentSearchesSwitch.setVisibility(View.INVISIBLE);
        }
        // Not-found depends on the count alone, so an empty history list also shows it.
        if (notFoundView != null)
            notFoundView.setVisibility(resultSize == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Ends the mode once the selection is empty; otherwise it refreshes the count in the title.
     */
    private void updateActionMode() {
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode != null) {
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Each cross-page update below ignores events raised by this page itself, and does nothing
     * before items and adapter exist. This one drops the bookmark list from every shown row.
     */
    @Override
    public void clearBookmarkItems(int fragmentId) {
        if (fragmentId == getFragmentId() || items == null || adapter == null) return;
        for (DictItem i : items) {
            if (i.bookmarkList == null) continue;
            i.bookmarkList.clear();
            i.bookmarkList = null;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearBookmarks(int fragmentId) {
        if (fragmentId == getFragmentId() || items == null || adapter == null) return;
        for (DictItem i : items) {
            if (i.bookmarkList == null) continue;
            i.bookmarkList.clear();
            i.bookmarkList = null;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the favorite flag on every shown row.
     */
    @Override
    public void clearFavorites(int fragmentId) {
        if (fragmentId == getFragmentId() || items == null || adapter == null) return;
        for (DictItem i : items) {
            i.favorite = 0;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the note flag on every shown row.
     */
    @Override
    public void clearNotes(int fragmentId) {
        if (fragmentId == getFragmentId() || items == null || adapter == null) return;
        for (DictItem i : items) {
            i.hasNote = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the row by DictItem equality and redraws only that row. Items that are not shown are
     * ignored.
     */
    @Override
    public void addFavorite(int fragmentId, DictItem item) {
        if (getFragmentId() == fragmentId || items == null || adapter == null || item == null)
            return;
        int index = items.indexOf(item);
        if (index < 0) return;
        items.get(index).favorite = 1;
        adapter.notifyItemChanged(index);
    }

    /**
     * A DictItem built from the id serves as the lookup key.
     */
    @Override
    public void deleteFavorite(int fragmentId, int itemId) {
        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        int index = items.indexOf(new DictItem(itemId));
        if (index < 0) return;
        items.get(index).favorite = 0;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void updateViews() {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs both the bookmark and its item. The row's bookmark list is created on first use.
     */
    @Override
    public void addBookmarkItem(int fragmentId, BookmarkItem item) {
        if (getFragmentId() == fragmentId || items == null || adapter == null
                || item == null || item.bookmark == null)
            return;
        int index = items.indexOf(item.item);
        if (index < 0) return;
        DictItem dictItem = items.get(index);
        if (dictItem.bookmarkList == null) dictItem.bookmarkList = new ArrayList<>();
        dictItem.bookmarkList.add(item.bookmark);
        adapter.notifyItemChanged(index);
    }

    /**
     * The bookmark is matched by equality with a Bookmark built from the id cast to float.
     */
    @Override
    public void deleteBookmarkItem(int fragmentId, int bookmarkId, int itemId) {
        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        int index = items.indexOf(new DictItem(itemId));
        if (index < 0) return;
        DictItem dictItem = items.get(index);
        if (dictItem.bookmarkList == null || dictItem.bookmarkList.size() == 0) return;
        int bookmarkIndex = dictItem.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
        if (bookmarkIndex < 0) return;
        dictItem.bookmarkList.remove(bookmarkIndex);
        adapter.notifyItemChanged(index);
    }

    /**
     * Removes the bookmark from every shown row that has it, and redraws the list once if any row
     * changed.
     */
    @Override
    public void clearBookmarkItems(int fragmentId, int bookmarkId) {
        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        boolean change = false;
        for (DictItem dictItem : items) {
            if (dictItem.bookmarkList == null || dictItem.bookmarkList.size() == 0) continue;
            int bookmarkIndex = dictItem.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
            if (bookmarkIndex < 0) continue;
            dictItem.bookmarkList.remove(bookmarkIndex);
            change = true;
        }
        if (change) adapter.notifyDataSetChanged();
    }

    /**
     * Replays a category request that showCategoryItems stored while the fragment was hidden.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (showCategoryItems) {
            showCategoryItems = false;
            _showCategoryItems(_fragmentId, _categoryItem);
        }
    }

    @Override
    public void showCategoryItems(int fragmentId, CategoryItem categoryItem) {
        if (isVisible()) {
            showCategoryItems = false;
            _showCategoryItems(fragmentId, categoryItem);
        } else {
            showCategoryItems = true;
            _fragmentId = fragmentId;
            _categoryItem = categoryItem;
        }
    }

    /**
     * Ignored when sent by this page. Before creation, the stack is reset to this one category
     * with a zeroed bundle, so the first load is scoped to it. If the category is already on top,
     * the box is only cleared, which reruns the query through the watcher. Otherwise the current
     * position and text are saved, the whole stack is replaced by this category, and it is queried
     * with a slide-in.
     */
    public void _showCategoryItems(int fragmentId, CategoryItem categoryItem) {
        if (fragmentId == getFragmentId()) return;
        if (!isFragmentCreated()) {
            categoryItem.bundle = new Bundle();
            categoryItem.bundle.putInt("positionIndex", 0);
            categoryItem.bundle.putInt("topView", 0);
            categoryItem.bundle.putString("searchText", "");
            categoryStack = new ArrayList<>();
            addCategory(categoryItem);
            return;
        }
        if (getLastCategory() != null && getLastCategory().id == categoryItem.id) {
            searchView.setText("");
            return;
        }
        if (recyclerView == null) return;
        int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        View v = recyclerView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
        categoryItem.bundle = new Bundle();
        categoryItem.bundle.putInt("positionIndex", index);
        categoryItem.bundle.putInt("topView", top);
        categoryItem.bundle.putString("searchText", searchView.getText().toString());
        if (categoryStack == null) categoryStack = new ArrayList<>();
        categoryStack.clear();


        addCategory(categoryItem);
        textWatcherEnabled = false;
        searchView.setText("");
        textWatcherEnabled = true;
        querySearch("", new QueryListener() {
            @Override
            public void onFinish() {
                textWatcherEnabled = false;
                searchView.setText("");
                textWatcherEnabled = true;
                ObjectAnimator translationX = ObjectAnimator.ofFloat(recyclerView, "translationX", 200, 0);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(recyclerView, "alpha", 0, 1);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(150);
                set.play(translationX).with(alpha);
                set.start();
            }
        });

    }

    @Override
    public void removeBookmark(int fragmentId, int bookmarkId) {
        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        boolean change = false;
        for (DictItem dictItem : items) {
            if (dictItem.bookmarkList == null || dictItem.bookmarkList.size() == 0) continue;
            int bookmarkIndex = dictItem.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
            if (bookmarkIndex < 0) continue;
            dictItem.bookmarkList.remove(bookmarkIndex);
            change = true;
        }
        if (change) adapter.notifyDataSetChanged();
    }

    /**
     * Copies the title, color and creation date onto each matching bookmark in place, without
     * replacing the object.
     */
    @Override
    public void updateBookmark(int fragmentId, Bookmark bookmark) {
        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        boolean change = false;
        for (DictItem dictItem : items) {
            if (dictItem.bookmarkList == null || dictItem.bookmarkList.size() == 0) continue;
            int bookmarkIndex = dictItem.bookmarkList.indexOf(bookmark);
            if (bookmarkIndex < 0) continue;
            dictItem.bookmarkList.get(bookmarkIndex).title = bookmark.title;
            dictItem.bookmarkList.get(bookmarkIndex).color = bookmark.color;
            dictItem.bookmarkList.get(bookmarkIndex).createDate = bookmark.createDate;
            change = true;
        }
        if (change) adapter.notifyDataSetChanged();
    }

    /**
     * Marks the matching row as edited and redraws it.
     */
    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem item) {
        if (getFragmentId() == fragmentId || item == null || items == null || adapter == null)
            return;
        int index = items.indexOf(item);
        if (index < 0) return;
        items.get(index).isEdited = true;
        adapter.notifyItemChanged(index);
    }

    /**
     * Clears the edited mark on the matching row and redraws it.
     */
    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem item) {
        if (getFragmentId() == fragmentId || item == null || items == null || adapter == null)
            return;
        int index = items.indexOf(item);
        if (index < 0) return;
        items.get(index).isEdited = false;
        adapter.notifyItemChanged(index);
    }

    /**
     * After the removal, the layout is refreshed so that the not-found view appears when the last
     * row goes.
     */
    @Override
    public void itemDeleted(int fragmentId, int itemId) {
        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        DictItem temp = new DictItem();
        temp.id = itemId;
        int index = items.indexOf(temp);
        if (index < 0) return;
        items.remove(index);
        adapter.notifyItemRemoved(index);
        updateResultLayout(items.size());
    }

    @Override
    public void itemDeleted(int itemId) {

    }

    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem item) {
        if (getFragmentId() == fragmentId || items == null || adapter == null) return;
        int index = items.indexOf(item);
        if (index < 0) return;
        items.get(index).isEdited = true;
        adapter.notifyItemChanged(index);
    }

    /**
     * Looks the row up by the note's item id and sets its note flag.
     */
    @Override
    public void noteAdded(int fragmentId, NoteItem noteItem) {
        if (getFragmentId() == fragmentId || noteItem == null ||
                items == null || adapter == null) return;
        DictItem temp = new DictItem(noteItem.getItemId());
        int index = items.indexOf(temp);
        if (index < 0) return;
        items.get(index).hasNote = true;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void noteDeleted(int fragmentId, NoteItem noteItem) {
        if (getFragmentId() == fragmentId || noteItem == null ||
                items == null || adapter == null) return;
        DictItem temp = new DictItem(noteItem.getItemId());
        int index = items.indexOf(temp);
        if (index < 0) return;
        items.get(index).hasNote = false;
        adapter.notifyItemChanged(index);
    }


    /**
     * With system animations off, the previous state is restored at once. Otherwise the list
     * slides 200 to the right while fading out over 150 ms. When the slide ends, the offset is
     * reset, a 100 ms fade-in starts and the restore runs.
     */
    @Override
    public void onSelectedCategoryRemoved(final Bundle bundle) {
        Log.v("catt", "onSelectedCategoryRemoved 1");
        if (!Helper.areSystemAnimationsDurationEnabled(getContext())) {
            onSelectedCategoryRemovedExecution(bundle);
            return;
        }
        ObjectAnimator translationX = ObjectAnimator.ofFloat(recyclerView, "translationX", 0, 200);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(recyclerView, "alpha", 1, 0);
        final ObjectAnimator alpha2 = ObjectAnimator.ofFloat(recyclerView, "alpha", 0, 1);
        alpha2.setDuration(100);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(150);
        set.play(translationX).with(alpha);
        set.start();

        translationX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                alpha2.start();
                recyclerView.setTranslationX(0f);

                onSelectedCategoryRemovedExecution(bundle);


            }
        });
    }

    /**
     * Puts the saved text back with the watcher off, then queries it directly. When the results
     * arrive, the saved first visible position and top offset are restored. A null bundle restores
     * an empty box and skips the scroll.
     */
    private void onSelectedCategoryRemovedExecution(final Bundle bundle) {

        Log.v("catt", "onSelectedCategoryRemovedExecution 1");

        String searchKeyword = bundle == null ? "" : bundle.getString("searchText", "");
        textWatcherEnabled = false;
        searchView.setText(searchKeyword);
        searchView.clearFocus();
        textWatcherEnabled = true;
        Log.v("catt", "onSelectedCategoryRemoved 2: " + searchKeyword);
        querySearch(searchKeyword, new QueryListener() {
            @Override
            public void onFinish() {
                int lastIndex = bundle == null ? -1 : bundle.getInt("positionIndex", -1);
                int top = bundle == null ? 0 : bundle.getInt("topView", 0);
                Log.v("catt", "onSelectedCategoryRemoved 3: ");
                if (lastIndex != -1 && ((LinearLayoutManager) recyclerView.getLayoutManager()) != null)
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(lastIndex, top);
            }
        });
    }

    /**
     * Pushes the category onto the stack and sets the activity title when attached. The new top
     * then scopes later queries.
     */
    public void addCategory(CategoryItem categoryItem) {
        categoryStack.add(categoryItem);
        if (getActivity() != null)
            getActivity().setTitle(getLastCategory().title);
    }

    /**
     * Returns null for an empty stack; callers treat that as the root.
     */
    public CategoryItem getLastCategory() {
        if (categoryStack != null && categoryStack.size() > 0) {
            return categoryStack.get(categoryStack.size() - 1);
        }
        return null;
    }

    /**
     * Pops the top category and keeps its bundle. It resets the title to the new top's title, or
     * to the search title, and hands the bundle to onSelectedCategoryRemoved to restore the list.
     * On an empty stack the bundle is null.
     */
    public void removeLastCategory() {
        Log.v("catt", "removeLastCategory 1: size: " + categoryStack.size());
        Bundle bundle = null;
        if (categoryStack != null && categoryStack.size() > 0) {
            bundle = categoryStack.get(categoryStack.size() - 1).bundle != null ?
                    categoryStack.get(categoryStack.size() - 1).bundle : null;
            categoryStack.remove(categoryStack.size() - 1);
        }
        Log.v("catt", "removeLastCategory 2: size: " + categoryStack.size());

        if (getLastCategory() != null) {
            componentBox.setTitle(getLastCategory().title);
            Log.v("catt", "removeLastCategory 3: size: " + getLastCategory().title);
        } else {
            componentBox.setTitle(R.string.nav_search_title);
            Log.v("catt", "removeLastCategory 4");
        }
        onSelectedCategoryRemoved(bundle);
    }

    /**
     * Removes the given category by equality wherever it sits in the stack, without changing the
     * title or reloading.
     */
    public void removeLastCategory(CategoryItem categoryItem) {
        if (categoryStack != null && categoryStack.size() > 0 && categoryStack.contains(categoryItem)) {
            categoryStack.remove(categoryItem);
        }
    }

    /**
     * Clears the shown and pending rows and scrolls to the top. It increases loadGeneration so
     * that older pages are dropped, then fetches from offset 0 on a new thread through
     * loadMoreListItems. canLoadMore is left as it is.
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
        recyclerView.scrollToPosition(0);
        loadGeneration++;
        loadOffset = 0;
        Thread thread = new Thread(null, loadMoreListItems);
        thread.start();
    }

    @Override
    public void addHistoryItem(int fragmentId, HistoryItem item) {
        if (adapter == null || items == null || item == null) return;
        // Applies only while the list shows history (blank text with recent searches on), which is
        // why the found row can be cast to HistoryItem.
        if (searchText.trim().isEmpty() && Configuration.showRecentSearches(getContext())) {
            int index = items.indexOf(item);
            if (index > -1) {
                HistoryItem historyItem = (HistoryItem) items.get(index);
                // A repeat lookup updates the existing entry instead of adding a duplicate. The
                // entry moves to the top unless the last description source is the search page.
                historyItem.viewCount++;
                historyItem.createdDate = item.createdDate;

                if (Configuration.getLastDescriptionSource(getContext()) != Configuration.SEARCH_PAGE_ID) {
                    items.remove(index);
                    items.add(0, historyItem);
                }

            } else {
                // A new entry goes to the top of the list.
                items.add(0, item);
            }
            adapter.notifyDataSetChanged();
            updateResultLayout(items.size());
        }
    }

    /**
     * A false value makes afterTextChanged skip exactly one query and set the flag back to true.
     */
    public class SearhController {
        public boolean isEnabled = true;
    }

    /**
     * Called by querySearch on the UI thread after the list has been refreshed.
     */
    interface QueryListener {
        void onFinish();
    }
}
