/*
 * Shows the user's bookmark folders in one list and, once a folder is chosen from a spinner in the
 * action bar, that folder's items in a second list. Reads and writes go through DatabaseHelper on
 * AsyncTasks or a plain thread, and results are applied on the UI thread. The fields bookmarks,
 * bookmarkItems, activeBookmark and spinnerItems hold the shared state, and activeBookmark being
 * set is what separates the items view from the folder view for menus, back handling and events.
 * Events from other pages arrive with a sourceId, and each handler ignores its own page id. The
 * spinner can only be built after the first load fills bookmarks, so it is built either by
 * customizeToolbar or by that load when it finishes.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.dialogs.SimpleBookmarkManager;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkAdapter;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.BookmarkItemAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bookmark page class.
 * This class provides bookmark collection
 */

public class PageBookmark extends FragmentConnection implements BookmarkAdapter.Listener {

    // A common instance of this class
    // This technique prevents object creation, while activity is recreating.
    private static Fragment fragment;

    /**
     * Set up once in onCreate; every database read and write on this page goes through it.
     */
    DatabaseHelper databaseHelper;

    /**
     * Folder list and item list; showBookmarkItems hides the first and shows the second, and
     * showBookmarks reverses that.
     */
    RecyclerView bookmarkRecyclerView, bookmarkItemsRecyclerView;
    /**
     * Built when the first load finishes; kept across view recreation and reattached in
     * onCreateView.
     */
    BookmarkAdapter bookmarkAdapter;
    /**
     * Rebuilt for every folder that is opened, and set to null again when showBookmarks returns to
     * the folder list.
     */
    BookmarkItemAdapter bookmarkItemAdapter;
    /**
     * Tinted with the primary color in onCreateView; it sits inside the empty-result layout.
     */
    ImageView resultImageView;
    /**
     * Shown by updateResultLayout only while the list currently on screen is empty.
     */
    LinearLayout resultLayout;
    /**
     * The host activity. Through it the page reaches the action bar and forwards its changes to
     * other pages.
     */
    ComponentBox componentBox;
    /**
     * Null until the first load finishes, which is why most handlers test it first. spinnerItems
     * copies its order when the spinner is built.
     */
    List<Bookmark> bookmarks;
    /**
     * Items of activeBookmark. Null while the folder list shows and during a load, and the spinner
     * listener uses that null to choose the animated path.
     */
    List<DictItem> bookmarkItems;
    // Spinner items
    Spinner toolbarSpinner;
    /**
     * Built in initSpinnerOnToolbar; stays null until then, so event handlers test it before
     * changing the spinner.
     */
    ArrayAdapter<SpinnerItem> spinnerAdapter;
    /**
     * Entry 0 is a header with id -1 that stands for the folder list. Every other entry carries a
     * folder id and title.
     */
    List<SpinnerItem> spinnerItems;
    // Selected items
    private ActionMode mActionMode;
    /**
     * Set when a folder is chosen and cleared when showBookmarks finishes. It is taken from
     * bookmarks, so changes to it also change the list row.
     */
    private Bookmark activeBookmark;

    // Menu item of this page.
    MenuItem
            sortMenuItem, addMenuItem, renewMenuItem,
            itemsSortMenuItem, itemsExportMenuItem, itemsTrainingMenuItem, itemsTtsMenuItem, editMenuItem, clearItemsMenuItem,
            removeMenuItem, selectAllMenuItem, itemsSortByDateDescMenuItem, sortByDateDescMenuItem;


    /**
     * Gets the shared instance of this class
     *
     * @return an instance
     */
    public static Fragment newInstance() {
        // Reuses the static instance, so a recreated activity gets the same page with its loaded
        // data until finish() drops it.
        if (null == fragment) fragment = new PageBookmark();

        return fragment;
    }

    /**
     * Once the reference is dropped, the next newInstance call builds a fresh page that loads its
     * data again.
     */
    public static void finish() {
        fragment = null;
    }

    /**
     * Normally this should be called once the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        // Options menu and folder selection are reset on every create, even for the reused
        // instance.
        super.onCreate(savedInstance);

        // Enable options menu
        setHasOptionsMenu(true);
        // Selected bookmark
        activeBookmark = null;
        // Skip initiation of data
        if (isFragmentCreated()) return;
        // Marks the data as loaded, so a later onCreate on the same instance skips the reload and
        // the new DatabaseHelper.
        setFragmentCreated(true);
        // Instance of a database interface
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        // Loads the folders off the UI thread. doInBackground fills bookmarks, and onPostExecute
        // builds the adapter on the UI thread.
        new GetItemsAsysn() {
            @Override
            protected void onPostExecute(String result) {
                // The error listener is called after every load, so any database error recorded
                // during it can be shown.
                super.onPostExecute(result);
                // For database error
                databaseHelper.databaseErrorListener.onShowErrorMessage();

                // The page may have been detached while loading. Then no adapter is built, and
                // onCreateView will not attach one either.
                if (getActivity() != null) {
                    // The view may not exist yet. In that case onCreateView attaches this adapter
                    // once it inflates the list.
                    bookmarkAdapter = new BookmarkAdapter(getActivity(), PageBookmark.this, bookmarks);
                    if (bookmarkRecyclerView != null) {
                        bookmarkRecyclerView.setAdapter(bookmarkAdapter);
                    }

                    updateResultLayout(bookmarks.size());
                    // The page may have been shown before the folders were loaded.
                    if (getUserVisibleHint()) initSpinnerOnToolbar();
                }
            }

            @Override
            protected String doInBackground(String... messages) {
                // Any exception leaves an empty list instead of null, so the size calls that
                // follow still work.
                try {
                    // Get all bookmarks from database
                    bookmarks = databaseHelper.getBookmarks();
                } catch (Exception ignored) {
                    bookmarks = new ArrayList<>();
                }

                Log.v("bookmark", "size: " + bookmarks.size());

                // The result string is ignored by onPostExecute.
                return null;
            }
        }.execute("");
    }

    /**
     * Normally this should be called once the activity is created
     * so we could provide the page in order to interact with the user.
     *
     * @return the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Instantiation view
        View v = inflater.inflate(R.layout.page_bookmark_v2, container, false);
        // Initiation form utensils
        resultLayout = (LinearLayout) v.findViewById(R.id.result_layout);
        resultImageView = (ImageView) v.findViewById(R.id.result_image_view);

        // The host activity has to implement ComponentBox, or this cast throws ClassCastException.
        componentBox = (ComponentBox) getActivity();
        bookmarkRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        bookmarkItemsRecyclerView = (RecyclerView) v.findViewById(R.id.bookmark_items_recycler_view);
        // Item changes never resize the list itself, so RecyclerView can skip re-measuring it.
        bookmarkRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        bookmarkRecyclerView.setLayoutManager(linearLayoutManager);

        // Covers a load that finished before this view existed, and a view rebuilt for the reused
        // instance.
        if (null != bookmarkAdapter) bookmarkRecyclerView.setAdapter(bookmarkAdapter);

        // Second list form
        bookmarkItemsRecyclerView.setHasFixedSize(true);
        // The item list gets its own layout manager because one manager cannot serve two
        // RecyclerViews.
        bookmarkItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Sets style config.
        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));
        // Be sure to show result layout, if it is needed
        updateResultLayout(bookmarks != null ? bookmarks.size() : 0);

        return v;
    }

    @Override
    public void customizeToolbar() {
        // Does nothing until bookmarks is loaded; the load's onPostExecute repeats the call if the
        // page is visible by then.
        initSpinnerOnToolbar();
    }

    @Override
    public void onDestroy() {
        // First ends any selection, then moves back to the folder list. When showBookmarks'
        // fade-out ends it clears the folder state, so the reused instance starts from the folder
        // list.
        super.onDestroy();
        // Finishes selection
        finishActionMode();
        showBookmarks();
    }

    /**
     * Initiates options menu items
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The found items are kept in fields so that updateOptionsMenu can switch them between
        // folder mode and item mode later.
        inflater.inflate(R.menu.bookmark_options_menu, menu);

        sortMenuItem = menu.findItem(R.id.menu_bookmark_sort);
        addMenuItem = menu.findItem(R.id.menu_bookmark_add);
        renewMenuItem = menu.findItem(R.id.menu_bookmark_renew);
        // Initializes bookmark options menu items
        itemsSortMenuItem = menu.findItem(R.id.menu_bookmark_items_sort);
        itemsTtsMenuItem = menu.findItem(R.id.menu_bookmark_items_tts);
        clearItemsMenuItem = menu.findItem(R.id.menu_bookmark_clear_items);
        editMenuItem = menu.findItem(R.id.menu_bookmark_edit);
        removeMenuItem = menu.findItem(R.id.menu_bookmark_remove);
        selectAllMenuItem = menu.findItem(R.id.menu_bookmark_items_select_all);
        itemsSortByDateDescMenuItem = menu.findItem(R.id.menu_bookmark_items_sort_by_date_desc);
        sortByDateDescMenuItem = menu.findItem(R.id.menu_bookmark_sort_by_date_desc);

        // Tries to initiate these menu items, if they are allowed in settings
        if (Configuration.isExportSupport(getContext())) {
            // When export is disabled, itemsExportMenuItem stays null, and updateOptionsMenu's
            // null checks then skip it.
            itemsExportMenuItem = menu.findItem(R.id.menu_bookmark_items_export);
        } else {
            // Disables export menu
            menu.findItem(R.id.menu_bookmark_items_export).setVisible(false);
        }

        if (Configuration.getPageVisibility(getContext(), Configuration.TRAINING_PAGE_ID)) {
            // When the training page is hidden this field stays null, just like the export item
            // above.
            itemsTrainingMenuItem = menu.findItem(R.id.menu_bookmark_items_training);
        } else {
            // Disables training menu
            menu.findItem(R.id.menu_bookmark_items_training).setVisible(false);
        }

        // Applies the visibility for the current mode at once, because a folder may already be
        // open when the menu is rebuilt.
        updateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Normally it should be called when user tap
     * one of menu items.
     *
     * @param item menuItem which is clicked
     * @return true if event is triggered
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort entries sit in checkable groups, so setChecked marks the chosen one and clears the
        // rest of its group.
        if (item.getGroupId() == R.id.bookmark_sort_group) {

            item.setChecked(true);

            // Any item in the group that does not match the three ids falls through to name
            // ascending.
            if (item.getItemId() == R.id.menu_bookmark_sort_by_date_desc) {
                sortBookmarks(Configuration.SORT_BY_DATE_DESC);
            } else if (item.getItemId() == R.id.menu_bookmark_sort_by_date_asc) {
                sortBookmarks(Configuration.SORT_BY_DATE_ASC);
            } else if (item.getItemId() == R.id.menu_bookmark_sort_by_name_desc) {
                sortBookmarks(Configuration.SORT_BY_NAME_DESC);
            } else {
                sortBookmarks(Configuration.SORT_BY_NAME_ASC);
            }

        } else if (item.getGroupId() == R.id.bookmark_items_sort_group) {

            item.setChecked(true);

            // Besides sorting in memory, each choice saves a column name and direction through
            // Configuration. For example, name descending saves "ii_i_title" with
            // DatabaseHelper.DESC.
            if (item.getItemId() == R.id.menu_bookmark_items_sort_by_date_desc) {
                Configuration.setLastBookmarkSortColumn(getContext(), "bi_id");
                Configuration.setLastBookmarkSortType(getContext(), DatabaseHelper.DESC);
                sortBookmarkItems(Configuration.SORT_BY_DATE_DESC);
            } else if (item.getItemId() == R.id.menu_bookmark_items_sort_by_date_asc) {
                Configuration.setLastBookmarkSortColumn(getContext(), "bi_id");
                Configuration.setLastBookmarkSortType(getContext(), DatabaseHelper.ASC);
                sortBookmarkItems(Configuration.SORT_BY_DATE_ASC);
            } else if (item.getItemId() == R.id.menu_bookmark_items_sort_by_name_desc) {
                Configuration.setLastBookmarkSortColumn(getContext(), "ii_i_title");
                Configuration.setLastBookmarkSortType(getContext(), DatabaseHelper.DESC);
                sortBookmarkItems(Configuration.SORT_BY_NAME_DESC);
            } else {
                Configuration.setLastBookmarkSortColumn(getContext(), "ii_i_title");
                Configuration.setLastBookmarkSortType(getContext(), DatabaseHelper.ASC);
                sortBookmarkItems(Configuration.SORT_BY_NAME_ASC);
            }

        } else if (item.getItemId() == R.id.menu_bookmark_items_export) {
            exportItems();
        } else if (item.getItemId() == R.id.menu_bookmark_items_tts) {
            listenItems();
        } else if (item.getItemId() == R.id.menu_bookmark_edit) {
            edit();
        } else if (item.getItemId() == R.id.menu_bookmark_clear_items) {
            // Clear and remove only apply to an open folder, so they do nothing while the folder
            // list shows.
            if (null != activeBookmark) removeBookmarkItems(activeBookmark.id);
        } else if (item.getItemId() == R.id.menu_bookmark_remove) {
            if (null != activeBookmark) removeBookmark(activeBookmark.id);
        } else if (item.getItemId() == R.id.menu_bookmark_items_select_all) {
            selectAll();
        } else if (item.getItemId() == R.id.menu_bookmark_renew) {
            renew();
        } else if (item.getItemId() == R.id.menu_bookmark_add) {
            create();
        } else if (item.getItemId() == R.id.menu_bookmark_items_training) {
            openTraining();
        }

        // Always hands the item on to the superclass, whichever branch above ran.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts training on only the open folder, by putting its id alone into a BookmarkSet.
     */
    private void openTraining() {
        if (activeBookmark == null) return;

        Set.BookmarkSet bookmarkSet = new Set.BookmarkSet();
        bookmarkSet.addBookmarkId(activeBookmark.id);

        try {
            // Exceptions from creating or showing the dialog are swallowed, so a failure just
            // leaves no dialog on screen.
            Manager.newInstance(1, bookmarkSet)
                    .show(getFragmentManager(), "set_manager");
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the same dialog that edit opens with 1 and the active bookmark; here it gets 0 and
     * null. Nothing is shown while the activity is finishing.
     */
    private void create() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                SimpleBookmarkManager.show(getActivity(), 0, null);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    private void sortBookmarks(final int sortOrder) {
        // Null until the initial load completes.
        if (null == bookmarks || null == bookmarkAdapter) return;
        // Order 3 sorts by title ascending and 2 by title descending, ignoring case. Order 1 sorts
        // by the date the row shows (updateDate, or createDate while that is 0) ascending, and
        // anything else by that date descending. For example, dates 5, 9, 7 with order 0 become
        // 9, 7, 5.
        Collections.sort(bookmarks, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark item, Bookmark other) {
                // Work out each bookmark's effective date for every comparison, even though the
                // name orders do not use it.
                int date = item.updateDate == 0 ? item.createDate : item.updateDate;
                int otherDate = other.updateDate == 0 ? other.createDate : other.updateDate;
                if (sortOrder == Configuration.SORT_BY_NAME_ASC) {
                    return item.title.compareToIgnoreCase(other.title);
                } else if (sortOrder == Configuration.SORT_BY_NAME_DESC) {
                    return -item.title.compareToIgnoreCase(other.title);
                } else if (sortOrder == Configuration.SORT_BY_DATE_ASC) {
                    // Integer.compare gives 0 on equal dates, so bookmarks with the same date keep
                    // their relative order under Collections.sort.
                    return Integer.compare(date, otherDate);
                }

                return Integer.compare(otherDate, date);
            }
        });

        // Be sure the recycler view is showing the top item.
        bookmarkRecyclerView.scrollToPosition(0);
        // Notifies changes
        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts the open folder's items in memory. Date orders compare bookmarkItemId: ascending puts
     * lower ids first, and any other order puts higher ids first. For example, ids 4, 7, 2 with
     * SORT_BY_DATE_DESC become 7, 4, 2.
     */
    private void sortBookmarkItems(final int sortOrder) {
        // Null while the folder list shows or while a load is running; sorting is skipped then.
        if (null == bookmarkItems) return;

        Collections.sort(bookmarkItems, new Comparator<DictItem>() {
            @Override
            public int compare(DictItem item, DictItem other) {
                if (sortOrder == Configuration.SORT_BY_NAME_ASC) {
                    return item.title.compareToIgnoreCase(other.title);
                } else if (sortOrder == Configuration.SORT_BY_NAME_DESC) {
                    return -item.title.compareToIgnoreCase(other.title);
                } else if (sortOrder == Configuration.SORT_BY_DATE_ASC) {
                    return item.bookmarkItemId > other.bookmarkItemId ? 1 : -1;
                }

                return item.bookmarkItemId < other.bookmarkItemId ? 1 : -1;
            }
        });

        // Be sure the recycler view is showing the top item.
        bookmarkItemsRecyclerView.scrollToPosition(0);
        // Notifies changes
        bookmarkItemAdapter.notifyDataSetChanged();
    }

    /**
     * Updates menu items.
     */
    private void updateOptionsMenu() {
        // Folder mode shows sort, add and renew. Item mode shows the per-folder actions instead.
        if (null != activeBookmark) {

            if (null != sortMenuItem) sortMenuItem.setVisible(false);
            if (null != addMenuItem) addMenuItem.setVisible(false);
            if (null != renewMenuItem) renewMenuItem.setVisible(false);
            if (null != itemsSortMenuItem) itemsSortMenuItem.setVisible(true);
            if (null != itemsExportMenuItem) itemsExportMenuItem.setVisible(true);
            if (null != itemsTrainingMenuItem) itemsTrainingMenuItem.setVisible(true);
            if (null != itemsTtsMenuItem) itemsTtsMenuItem.setVisible(true);
            if (null != editMenuItem) editMenuItem.setVisible(true);
            if (null != clearItemsMenuItem) clearItemsMenuItem.setVisible(true);
            if (null != removeMenuItem) removeMenuItem.setVisible(true);
            if (null != selectAllMenuItem) selectAllMenuItem.setVisible(true);
            // Each refresh checks date descending again, to match the bi_id DESC order that
            // showBookmarkItems saves when a folder opens.
            if (null != itemsSortByDateDescMenuItem) itemsSortByDateDescMenuItem.setChecked(true);

            // Item actions are enabled only when the folder has items. While a load leaves
            // bookmarkItems null they stay disabled, until onPostExecute calls this method again.
            if (null != itemsExportMenuItem)
                itemsExportMenuItem.setEnabled(bookmarkItems != null && bookmarkItems.size() > 0);
            if (null != itemsTrainingMenuItem)
                itemsTrainingMenuItem.setEnabled(bookmarkItems != null && bookmarkItems.size() > 0);
            if (null != itemsTtsMenuItem)
                itemsTtsMenuItem.setEnabled(bookmarkItems != null && bookmarkItems.size() > 0);
            if (null != clearItemsMenuItem)
                clearItemsMenuItem.setEnabled(bookmarkItems != null && bookmarkItems.size() > 0);
            if (null != selectAllMenuItem)
                selectAllMenuItem.setEnabled(bookmarkItems != null && bookmarkItems.size() > 0);
        } else {

            if (null != sortMenuItem) sortMenuItem.setVisible(true);
            if (null != addMenuItem) addMenuItem.setVisible(true);
            if (null != renewMenuItem) renewMenuItem.setVisible(true);
            if (null != itemsSortMenuItem) itemsSortMenuItem.setVisible(false);
            if (null != itemsExportMenuItem) itemsExportMenuItem.setVisible(false);
            if (null != itemsTrainingMenuItem) itemsTrainingMenuItem.setVisible(false);
            if (null != itemsTtsMenuItem) itemsTtsMenuItem.setVisible(false);
            if (null != editMenuItem) editMenuItem.setVisible(false);
            if (null != clearItemsMenuItem) clearItemsMenuItem.setVisible(false);
            if (null != removeMenuItem) removeMenuItem.setVisible(false);
            if (null != selectAllMenuItem) selectAllMenuItem.setVisible(false);
        }
    }

    @Override
    public void onBookmarkItemClicked(int position) {
        // Tapping a folder row does not load anything directly. It selects the matching spinner
        // entry, whose listener loads the items, so nothing happens before the spinner is built.
        if (null == toolbarSpinner) return;

        // Expands the app bar so the spinner that changes next is on screen.
        if (null != componentBox) componentBox.setAppBarExpanded(true, true);

        Bookmark bookmark = bookmarks.get(position);
        // SpinnerItem equality only compares ids, so a probe with an empty title finds the entry.
        // For example, a folder with id 12 matches the spinner entry built from it.
        int index = spinnerItems.indexOf(new SpinnerItem(bookmark.id, ""));
        if (index > -1) toolbarSpinner.setSelection(index);
    }

    /**
     * Animated switch from the folder list. The list fades out, then the item list is shown and
     * the load starts, and the loaded list fades in.
     */
    private void showBookmarkItems(final int position) {
        // Selected item
        SpinnerItem spinnerItem = spinnerItems.get(position);
        if (null == spinnerItem) return;

        // A probe Bookmark built from the spinner's id is matched against the folder list; it
        // returns if the folder is gone.
        int index = bookmarks.indexOf(new Bookmark(spinnerItem.id));
        if (index < 0) return;

        activeBookmark = bookmarks.get(index);
        if (null == activeBookmark) return;

        // The task is built now but only executed when the fade-out ends, so the new list never
        // shows before the old one is gone.
        final GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (null != getActivity()) {
                    // Opening a folder saves the default item order, bi_id descending, whatever
                    // sort was chosen for the previous folder.
                    Configuration.setLastBookmarkSortColumn(getContext(), "bi_id");
                    Configuration.setLastBookmarkSortType(getContext(), DatabaseHelper.DESC);

                    // Ends a selection left over from another folder. Its callback clears the
                    // adapter selection and mActionMode.
                    if (null != mActionMode) mActionMode.finish();

                    bookmarkItemAdapter = new BookmarkItemAdapter(getActivity(), PageBookmark.this, bookmarkItems);
                    // Alpha is set to 0 before the view becomes visible, so the fade-in below
                    // starts from fully transparent instead of flashing.
                    bookmarkItemsRecyclerView.setAlpha(0);
                    bookmarkItemsRecyclerView.setVisibility(View.VISIBLE);
                    bookmarkItemsRecyclerView.setAdapter(bookmarkItemAdapter);

                    updateResultLayout(bookmarkItems.size());
                    updateOptionsMenu();

                    // A 100 ms scale from .99 to 1 plus a fade from 0 to 1, the reverse of the
                    // fade-out on the folder list.
                    AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(bookmarkItemsRecyclerView, "scaleY", .99f, 1f))
                            .with(ObjectAnimator.ofFloat(bookmarkItemsRecyclerView, "scaleX", .99f, 1f))
                            .with(ObjectAnimator.ofFloat(bookmarkItemsRecyclerView, "alpha", 0f, 1f));
                    set.setDuration(100);
                    set.setInterpolator(new AccelerateInterpolator());
                    set.start();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // Clears the previous list
                bookmarkItems = null;
                // Runs on a worker thread and reads the activeBookmark set on the UI thread before
                // the task ran.
                bookmarkItems = databaseHelper.getBookmarkItems(activeBookmark.id);
                return null;
            }
        };

        // Fades the folder list out over 100 ms, scaling it to .99, before the items are loaded.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleY", 1f, .99f))
                .with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleX", 1f, .99f))
                .with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "alpha", 1f, 0f));
        set.setDuration(100);
        set.setInterpolator(new AccelerateInterpolator());
        set.start();
        // Attached after start; the end callback still reaches it, because it is delivered later
        // on this same thread.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bookmarkRecyclerView.setVisibility(View.GONE);
                bookmarkItemsRecyclerView.setVisibility(View.VISIBLE);
                // The thread pool executor lets this load run alongside other AsyncTasks instead
                // of queuing behind them on the default serial executor.
                getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Returns early if bookmarks are not loaded yet, and the load calls it again once they are.
     * Until then toolbarSpinner stays null, and the handlers touch only the list.
     */
    private void initSpinnerOnToolbar() {
        // Also needs the action bar, because the spinner lives in its custom view.
        if (null == componentBox || null == componentBox.getSupportActionBar() || null == bookmarks)
            return;

        // The custom spinner view takes the title's place in the action bar.
        componentBox.getSupportActionBar().setDisplayShowCustomEnabled(true);
        componentBox.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Inflated without a parent; the action bar layout params are passed to setCustomView
        // below.
        View toolbarSpinnerView = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_bookmark_custom_view, null);
        toolbarSpinner = (Spinner) toolbarSpinnerView.findViewById(R.id.bookmark_toolbar_spinner);
        View downIconView = toolbarSpinnerView.findViewById(R.id.bookmark_toolbar_down_icon);

        componentBox.getSupportActionBar().setCustomView(toolbarSpinnerView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT
        ));

        // Rebuilt from scratch on each call. The header with id -1 comes first, so folder i in
        // bookmarks sits at spinner position i + 1.
        spinnerItems = new ArrayList<>();
        spinnerItems.add(new SpinnerItem(-1, getString(R.string.nav_bookmark_title)));

        for (Bookmark bookmark : bookmarks)
            spinnerItems.add(new SpinnerItem(bookmark.id, bookmark.title));

        // Both view methods inflate a new view each time and take the title straight from
        // spinnerItems, ignoring convertView.
        spinnerAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), R.layout.toolbar_bookmark_spinner_item, spinnerItems) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.toolbar_bookmark_spinner_dropdown_item, parent, false);
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setText(spinnerItems.get(position).title);
                // The entry that is currently selected is drawn bold in the dropdown.
                textView.setTypeface(null, position == toolbarSpinner.getSelectedItemPosition() ? Typeface.BOLD : Typeface.NORMAL);

                return v;
            }

            @Override
            @NonNull
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.toolbar_bookmark_spinner_item, parent, false);
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                textView.setText(spinnerItems.get(position).title);

                return v;
            }
        };

        toolbarSpinner.setAdapter(spinnerAdapter);

        // A tap on the arrow icon opens the dropdown the same way as tapping the spinner.
        downIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarSpinner.performClick();
            }
        });

        toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Any change of selection ends the multi-select mode first.
                finishActionMode();

                // Position 0 goes back to the folder list, but only if a folder is open. Otherwise
                // a null bookmarkItems means the folder list is showing, so the animated switch is
                // used, and a loaded list is replaced in place. For example, choosing entry 2 from
                // the folder list calls showBookmarkItems(2), and then choosing entry 3 calls
                // onSpinnerItemSelected(3).
                if (position == 0) {
                    if (activeBookmark != null) showBookmarks();
                } else {
                    if (bookmarkItems == null) {
                        showBookmarkItems(position);
                    } else {
                        onSpinnerItemSelected(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Animated switch back to the folder list. The folder state is cleared only when the item
     * list's fade-out ends.
     */
    private void showBookmarks() {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(bookmarkItemsRecyclerView, "scaleY", 1f, .99f))
                .with(ObjectAnimator.ofFloat(bookmarkItemsRecyclerView, "scaleX", 1f, .99f))
                .with(ObjectAnimator.ofFloat(bookmarkItemsRecyclerView, "alpha", 1f, 0f));
        set.setDuration(100)
                .setInterpolator(new AccelerateInterpolator());

        // If the item list view does not exist, the animation is not started, and the end listener
        // below does not run.
        if (bookmarkItemsRecyclerView != null) set.start();

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (bookmarkItemsRecyclerView != null)
                    bookmarkItemsRecyclerView.setVisibility(View.GONE);

                // Clearing these three fields returns the page to folder mode; the null
                // bookmarkItems makes the next folder choice animate.
                bookmarkItems = null;
                bookmarkItemAdapter = null;
                activeBookmark = null;

                updateOptionsMenu();
                // The empty layout now follows the folder count, because the folder list is what
                // shows.
                updateResultLayout(bookmarks != null ? bookmarks.size() : 0);

                if (bookmarkRecyclerView != null) {
                    // The folder list comes back transparent and fades in with the same 100 ms
                    // scale and alpha as the item list uses.
                    bookmarkRecyclerView.setAlpha(0f);
                    bookmarkRecyclerView.setVisibility(View.VISIBLE);

                    AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleY", .99f, 1f))
                            .with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleX", .99f, 1f))
                            .with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "alpha", 0f, 1f));
                    set.setDuration(100)
                            .setInterpolator(new AccelerateInterpolator());
                    set.start();
                }
            }
        });
    }

    /**
     * Switches folders while an item list is already showing. It does not animate and does not
     * reset the saved sort, and it replaces the adapter once the load finishes.
     */
    private void onSpinnerItemSelected(final int position) {
        SpinnerItem spinnerItem = spinnerItems.get(position);
        if (null == spinnerItem) return;

        int index = bookmarks.indexOf(new Bookmark(spinnerItem.id));
        if (index < 0) return;

        activeBookmark = bookmarks.get(index);
        if (null == activeBookmark) return;

        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (null != getActivity()) {
                    // Ends a selection made in the previous folder, so it does not apply to the
                    // new list.
                    if (null != mActionMode) mActionMode.finish();

                    bookmarkItemAdapter = new BookmarkItemAdapter(getActivity(), PageBookmark.this, bookmarkItems);
                    bookmarkItemsRecyclerView.setAdapter(bookmarkItemAdapter);

                    updateResultLayout(bookmarkItems.size());
                    updateOptionsMenu();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // Clears the previous list
                bookmarkItems = null;
                bookmarkItems = databaseHelper.getBookmarkItems(activeBookmark.id);
                return null;
            }
        };

        getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Triggered when user tap an item registered in a list
     *
     * @param position adapter position
     */
    @Override
    public void onDictItemClick(int position) {
        // Guards against positions left over from a list that changed under the adapter.
        if (null == bookmarkItems || position >= bookmarkItems.size() || position < 0) return;

        DictItem item = bookmarkItems.get(position);
        if (null == item) return;
        // If user has chosen a bookmark.
        if (null != activeBookmark)
            Configuration.setLastBookmarkSource(getContext(), activeBookmark.id);
        // Shows description dialog.
        componentBox.showDescription(item.id, getFragmentId());
    }

    @Override
    public long onDeleteBookmarkItem(final int itemId, final int bookmarkItemId, boolean finishActionMode) {
        // Returns -1 while no folder is open. Otherwise it returns the row count from the delete,
        // and the local state changes only when that count is above 0.
        if (null == activeBookmark) return -1;

        int result = databaseHelper.deleteBookmarkItem(bookmarkItemId);
        if (result > 0) {
            // Tells other pages about the deletion. Their handlers skip it when the source id is
            // their own.
            componentBox.deleteBookmarkItem(getFragmentId(), activeBookmark.id, itemId);

            if (finishActionMode && null != mActionMode) {
                // With finishActionMode true, a deleted item that is selected is taken out of the
                // selection, and updateActionMode then updates the title or ends the mode.
                if (bookmarkItemAdapter.getSelectedIds() != null && bookmarkItemAdapter.getSelectedIds().size() > 0) {
                    if (bookmarkItemAdapter.getSelectedIds().contains(new DictItem(itemId))) {
                        bookmarkItemAdapter.getSelectedIds().remove(new DictItem(itemId));
                        updateActionMode();
                    }
                }
            }

            int index = bookmarks.indexOf(activeBookmark);
            if (index > -1) {
                // The item is still in bookmarkItems at this point, so the count is the list size
                // minus one, clamped at 0. For example, 5 items give 4. The bulk delete sets the
                // exact count afterwards.
                bookmarks.get(index).itemsCount = (bookmarkItems.size() - 1) < 0 ? 0 : bookmarkItems.size() - 1;
                bookmarkAdapter.notifyItemChanged(index);
            }
        }

        return result;
    }

    /**
     * onCheckBoxClicked() callback by BookmarkItemAdapter
     *
     * @param viewHolder ViewHolder object of bookmarkItemAdapter
     */
    @Override
    public void onCheckBoxClicked(BookmarkItemAdapter.DictItemHolder viewHolder) {
        // A checkbox only toggles selection while multi-select is already active. The first
        // selection has to come through onListItemSelect.
        if (null != mActionMode) onListItemSelect(viewHolder);
    }

    /**
     * Notifies action mode that user has
     * selected one of items.
     *
     * @param viewHolder item holder object.
     */
    @Override
    public void onListItemSelect(final BookmarkItemAdapter.DictItemHolder viewHolder) {
        if (null == viewHolder.item || null == bookmarkItemAdapter) return;

        // Toggles the row first, so the count below already includes this change.
        bookmarkItemAdapter.toggleSelectionItem(viewHolder);
        boolean hasCheckedItems = bookmarkItemAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // Starts the mode with the first checked item; every row is then rebound by the full
            // refresh that follows.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            bookmarkItemAdapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && mActionMode != null) {
            // Unchecking the last item ends the mode. onDestroyActionMode then clears the
            // selection and mActionMode.
            mActionMode.finish();
        }

        // The title shows how many items are selected, for example "3".
        if (null != mActionMode)
            mActionMode.setTitle(String.valueOf(bookmarkItemAdapter.getSelectedCount()));
    }

    /**
     * Like onListItemSelect but without toggling, because selectAll fills the selection itself. It
     * does nothing when the selection is empty.
     */
    private void startActionMode() {
        if (bookmarkItemAdapter.getSelectedCount() > 0) {
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                bookmarkItemAdapter.notifyDataSetChanged();
            }

            mActionMode.setTitle(String.valueOf(bookmarkItemAdapter.getSelectedCount()));
        }
    }

    /**
     * Normally this should be called when user
     * tries to get out of this page.
     *
     * @return two status codes.
     * True for successful operation and false for invalidation
     */
    @Override
    public boolean onBackPressed() {
        // With a folder open, back returns to the folder list: selecting position 0 makes the
        // spinner listener call showBookmarks. The page then returns false, and true on the folder
        // list.
        if (activeBookmark != null) {
            // Selector goes to first item
            if (null != toolbarSpinner) toolbarSpinner.setSelection(0);
            // Interrupts operation
            return false;
        } else {
            return true;
        }
    }

    /**
     * Notifies the page that a new bookmark item has been added.
     *
     * @param sourceId event source
     * @param item     the bookmark item
     */
    @Override
    public void addBookmarkItem(int sourceId, BookmarkItem item) {
        // Ignores its own events, because this page already applied the change.
        if (getFragmentId() == sourceId) return;

        if (bookmarks != null && bookmarkAdapter != null) {
            // A folder already in the list gets its count raised by one. An unknown folder is put
            // at the top with a count of 1.
            int index = bookmarks.indexOf(item.bookmark);
            if (index > -1) {
                bookmarks.get(index).itemsCount++;
                bookmarkAdapter.notifyItemChanged(index);
            } else {
                item.bookmark.itemsCount = 1;

                bookmarks.add(0, item.bookmark);
                bookmarkAdapter.notifyDataSetChanged();

                // Inserted at 1, after the header, to mirror bookmarks.add(0) so the spinner and
                // the list keep the same order. A spinner built later takes it from bookmarks.
                if (spinnerItems != null && spinnerAdapter != null) {
                    spinnerItems.add(1, new SpinnerItem(item.bookmark.id, item.bookmark.title));
                    spinnerAdapter.notifyDataSetChanged();
                }
            }

            // The empty layout follows the folder count only while the folder list shows.
            if (activeBookmark == null) updateResultLayout(bookmarks.size());

            if (activeBookmark != null && bookmarkItems != null && bookmarkItemAdapter != null) {
                // An item added to the open folder goes to the top of its list, with
                // bookmarkItemId taken from the new row's id.
                if (item.bookmark.id == activeBookmark.id) {
                    item.item.bookmarkItemId = item.id;
                    bookmarkItems.add(0, item.item);
                    bookmarkItemAdapter.notifyDataSetChanged();
                    updateResultLayout(bookmarkItems.size());
                }
            }
        }
    }

    @Override
    public void addBookmark(int sourceId, Bookmark bookmark) {
        if (sourceId != getFragmentId() && bookmarks != null && bookmarkAdapter != null) {
            // Scrolls to the top so the folder inserted at position 0 is visible.
            bookmarkRecyclerView.scrollToPosition(0);

            bookmarks.add(0, bookmark);
            bookmarkAdapter.notifyDataSetChanged();

            if (spinnerItems != null && spinnerAdapter != null) {
                // Inserted at 1, right after the header, so the spinner order still matches
                // bookmarks.
                spinnerItems.add(1, new SpinnerItem(bookmark.id, bookmark.title));
                spinnerAdapter.notifyDataSetChanged();
            }

            // Only the folder view depends on the folder count for its empty layout.
            if (activeBookmark == null) updateResultLayout(bookmarks.size());
        }
    }

    @Override
    public void updateBookmark(int sourceId, Bookmark bookmark) {
        // Does nothing until both the list and the spinner exist, because it updates both.
        if (sourceId == getFragmentId() || bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null)
            return;

        // Copies title, color and createDate, so the edit dialog and the open folder show the new
        // values.
        if (activeBookmark != null && activeBookmark.id == bookmark.id) {
            activeBookmark.color = bookmark.color;
            activeBookmark.title = bookmark.title;
            activeBookmark.createDate = bookmark.createDate;
        }

        // The spinner entry is found by id alone, so only its title has to change.
        int index = spinnerItems.indexOf(new SpinnerItem(bookmark.id, ""));
        if (index > -1) {
            spinnerItems.get(index).title = bookmark.title;
            spinnerAdapter.notifyDataSetChanged();
        }

        // Looked up with the incoming bookmark, so finding it depends on Bookmark equality. The
        // row is then redrawn.
        index = bookmarks.indexOf(bookmark);
        if (index > -1) {
            bookmarks.get(index).title = bookmark.title;
            bookmarks.get(index).color = bookmark.color;
            bookmarks.get(index).createDate = bookmark.createDate;

            bookmarkAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Keeps the mode title in step after the selection is changed from outside, and ends the mode
     * when the selection is empty.
     */
    private void updateActionMode() {
        if (null == bookmarkItemAdapter) return;

        boolean hasCheckedItems = bookmarkItemAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode != null) {
            mActionMode.setTitle(String.valueOf(bookmarkItemAdapter.getSelectedCount()));
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Collects the ids of the selected items, in selection order, for the text-to-speech dialog.
     */
    private void listenSelectedItems() {
        if (null == bookmarkItemAdapter || null == bookmarkItemAdapter.getSelectedIds() || bookmarkItemAdapter.getSelectedIds().size() == 0)
            return;

        int size = bookmarkItemAdapter.getSelectedIds().size();
        int[] selectedIds = new int[size];

        for (int i = 0; i < size; i++) selectedIds[i] = bookmarkItemAdapter.getSelectedIds().get(i).id;

        if (selectedIds.length > 0) {
            DialogTextToSpeech ttsDialog = DialogTextToSpeech.newInstance(selectedIds);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    ttsDialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }

            // The event is tracked even when the dialog was not shown because the activity is
            // finishing.
            Helper.trackEvent("TTS Player", "Show", "PageBookmark");
        }
    }

    /**
     * Same id collection as listenSelectedItems, here for the export dialog; tracked with the
     * "Bookmark" label.
     */
    private void exportSelectedItems() {
        if (null == bookmarkItemAdapter || null == bookmarkItemAdapter.getSelectedIds() || bookmarkItemAdapter.getSelectedIds().size() == 0)
            return;

        int size = bookmarkItemAdapter.getSelectedIds().size();
        int[] selectedIds = new int[size];

        for (int i = 0; i < size; i++) selectedIds[i] = bookmarkItemAdapter.getSelectedIds().get(i).id;

        DialogExport dialogExport = DialogExport.newInstance(selectedIds);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialogExport.show(getFragmentManager(), "export_dialog");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

        Helper.trackEvent("Export", "Show", "Bookmark");
    }

    /**
     * Marks every selected item as a favorite in the database. Only items the database reports as
     * FAV_UPDATE are flagged locally and sent to other pages.
     */
    private void addFavoriteItems() {
        if (null == bookmarkItemAdapter || null == bookmarkItemAdapter.getSelectedIds() || bookmarkItemAdapter.getSelectedIds().size() == 0)
            return;

        int size = bookmarkItemAdapter.getSelectedIds().size();

        for (int i = 0; i < size; i++) {
            DictItem item = bookmarkItemAdapter.getSelectedIds().get(i);
            if (null == item) continue;

            if (databaseHelper.updateFavorite(item.id, true) == DatabaseHelper.FAV_UPDATE) {
                item.favorite = 1;
                componentBox.addFavorite(getFragmentId(), item);
            }
        }

        // Finishing the mode runs onDestroyActionMode, which clears the selection.
        mActionMode.finish();
        bookmarkAdapter.notifyDataSetChanged();

        Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
    }

    /**
     * Sends the selected items to the bookmark dialog in reverse selection order. For example,
     * selecting a, b, c sends c, b, a. A single id uses ADD_ITEM and several use ADD_ITEMS.
     */
    private void addItemsToBookmark() {
        if (null == bookmarkItemAdapter || null == bookmarkItemAdapter.getSelectedIds() || bookmarkItemAdapter.getSelectedIds().size() == 0)
            return;

        int size = bookmarkItemAdapter.getSelectedIds().size();
        int[] ids = new int[size];

        for (int i = 0; i < size; i++)
            ids[i] = bookmarkItemAdapter.getSelectedIds().get(size - 1 - i).id;

        BookmarkManager bookmarkManager = BookmarkManager.newInstance(ids, ids.length > 1 ? BookmarkManager.ACTION_TYPE.ADD_ITEMS : BookmarkManager.ACTION_TYPE.ADD_ITEM);
        bookmarkManager.setListener(new BookmarkManager.Listener() {
            @Override
            public void onAcceptedEvent() {
                // Once the dialog is accepted, the selection and mode are cleared here, and the
                // snack message confirms the add.
                if (null != bookmarkItemAdapter) bookmarkItemAdapter.removeSelection();
                if (null != mActionMode) {
                    mActionMode.finish();
                    mActionMode = null;
                }

                Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookmarkManager.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Deletes every selected item after the user confirms. Passing false to onDeleteBookmarkItem
     * keeps it from removing entries from the selection list while this loop walks through it.
     */
    private void removeBookmarkItems() {
        if (null == bookmarkItemAdapter || null == bookmarkItemAdapter.getSelectedIds() || bookmarkItemAdapter.getSelectedIds().size() == 0 || activeBookmark == null)
            return;

        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                for (int j = 0; j < bookmarkItemAdapter.getSelectedIds().size(); j++) {
                    DictItem item = bookmarkItemAdapter.getSelectedIds().get(j);

                    // An item leaves the local list only if its database row was actually deleted.
                    if (onDeleteBookmarkItem(item.id, item.bookmarkItemId, false) > 0) {
                        bookmarkItems.remove(item);
                    }
                }

                bookmarkItemAdapter.notifyDataSetChanged();
                updateResultLayout(bookmarkItems.size());

                // The folder count is set again from the list that remains, replacing the
                // size-minus-one estimates made for each item.
                int index = bookmarks.indexOf(activeBookmark);
                if (index > -1) {
                    bookmarks.get(index).itemsCount = bookmarkItems.size();
                    bookmarkAdapter.notifyItemChanged(index);
                }

                // Finishing the mode clears the selection that the loop above just read.
                mActionMode.finish();
                Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
            }
        });
    }

    @Override
    public boolean onRenameBookmark(Bookmark bookmark) {
        // Reports success when at least one row was changed by the rename.
        return databaseHelper.renameBookmark(bookmark) > 0;
    }

    @Override
    public void updateViews() {
        // Restyles the folder list every time. The item list is restyled only while a folder is
        // open.
        if (bookmarkAdapter != null && bookmarks != null) {
            bookmarkAdapter.updateStyle();
            bookmarkAdapter.notifyItemRangeChanged(0, bookmarks.size());
        }

        if (activeBookmark == null) return;

        if (bookmarkItemAdapter != null && bookmarkItems != null) {
            bookmarkItemAdapter.updateStyle();
            bookmarkItemAdapter.notifyItemRangeChanged(0, bookmarkItems.size());
        }
    }

    @Override
    public void deleteBookmarkItem(int sourceId, int bookmarkId, int itemId) {
        // Lowers the folder's count by one. If that folder is open, the item is also removed from
        // the shown list.
        if (getFragmentId() == sourceId || bookmarks == null || bookmarkAdapter == null) return;

        int index = bookmarks.indexOf(new Bookmark(bookmarkId));
        if (index > -1) {
            bookmarks.get(index).itemsCount--;
            bookmarkAdapter.notifyItemChanged(index);
        }

        if (activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null)
            return;

        if (activeBookmark.id == bookmarkId) {
            index = bookmarkItems.indexOf(new DictItem(itemId));
            if (index > -1) {
                bookmarkItems.remove(index);
                bookmarkItemAdapter.notifyDataSetChanged();
            }

            updateResultLayout(bookmarkItems.size());
        }
    }

    @Override
    public void updateResultLayout() {
        // Uses the item adapter's count, so it does nothing while the folder list shows.
        if (null != bookmarkItemAdapter) updateResultLayout(bookmarkItemAdapter.getItemCount());
    }

    public void updateResultLayout(int size) {
        // Uses INVISIBLE rather than GONE, so the layout keeps its space. For example, size 0
        // shows it and size 3 hides it.
        if (resultLayout != null) resultLayout.setVisibility(size == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void clearBookmarkItems(int sourceId) {
        // When another page clears all items, an open folder goes back to the folder list and
        // every count is set to 0.
        if (sourceId == getFragmentId() || bookmarks == null || bookmarkAdapter == null) return;

        if (activeBookmark != null && null != toolbarSpinner) toolbarSpinner.setSelection(0);

        // Only the counts in memory change; every row is then redrawn.
        for (Bookmark bookmark : bookmarks) bookmark.itemsCount = 0;
        bookmarkAdapter.notifyItemRangeChanged(0, bookmarks.size());
    }

    @Override
    public void clearNotes(int sourceId) {
        // Clears the note flag only on items that have it, so only those rows are redrawn.
        if (sourceId == getFragmentId() || activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null || bookmarkAdapter == null)
            return;

        for (int i = 0; i < bookmarkItems.size(); i++) {
            if (bookmarkItems.get(i).hasNote) {
                bookmarkItems.get(i).hasNote = false;
                bookmarkItemAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void clearBookmarks(int sourceId) {
        if (sourceId == getFragmentId() || bookmarks == null || bookmarkAdapter == null)
            return;

        // The size is read before clearing, for the range-removed notice.
        int size = bookmarks.size();
        bookmarks.clear();
        bookmarkAdapter.notifyItemRangeRemoved(0, size);
        updateResultLayout(0);

        // The spinner goes back to just its header. Selecting 0 returns an open folder to the
        // folder list through the spinner listener.
        if (null != bookmarkItems) bookmarkItems.clear();
        // A spinner built later takes its entries from bookmarks.
        if (spinnerItems != null && spinnerAdapter != null) {
            spinnerItems.clear();
            spinnerItems.add(new SpinnerItem(-1, getString(R.string.nav_bookmark_title)));
            spinnerAdapter.notifyDataSetChanged();
        }

        if (null != toolbarSpinner) toolbarSpinner.setSelection(0);
    }

    /**
     * After confirmation, deletes the folder. Only if its row was removed does it also delete the
     * folder's items, update the spinner and list, and notify other pages.
     */
    public void removeBookmark(final int bookmarkId) {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int res = databaseHelper.deleteBookmark(bookmarkId);
                if (res > 0) {
                    // Clears database
                    databaseHelper.clearBookmarkItems(bookmarkId);
                    Helper.showSnackMessage(getView(), R.string.preference_text_bookmark_removed, null);
                    // Removes from Spinner adapter
                    int index = spinnerItems.indexOf(new SpinnerItem(bookmarkId, ""));
                    if (index > -1) {
                        spinnerItems.remove(index);
                        spinnerAdapter.notifyDataSetChanged();
                    }

                    // Returns to the folder list through the spinner listener, because the removed
                    // folder may be the one that is open.
                    toolbarSpinner.setSelection(0);
                    // Removes from adapter
                    index = bookmarks.indexOf(new Bookmark(bookmarkId));
                    if (index > -1) {
                        bookmarks.remove(index);
                        bookmarkAdapter.notifyItemRemoved(index);
                    }
                    // Event to other pages
                    componentBox.removeBookmark(getFragmentId(), bookmarkId);
                    // Tracks events
                    Helper.trackEvent("Bookmark", "Remove", "");
                }
            }
        });
    }

    @Override
    public void noteAdded(int sourceId, NoteItem note) {
        // Note events only matter while a folder's items are showing; they flag the matching item.
        if (getFragmentId() == sourceId || null == note) return;
        if (activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null || bookmarkAdapter == null)
            return;

        // A probe DictItem built from the note's item id is matched against the open list.
        int index = bookmarkItems.indexOf(new DictItem(note.getItemId()));
        if (index > -1) {
            bookmarkItems.get(index).hasNote = true;
            bookmarkItemAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void noteDeleted(int sourceId, NoteItem note) {
        if (getFragmentId() == sourceId || null == note) return;
        if (activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null || bookmarkAdapter == null)
            return;

        int index = bookmarkItems.indexOf(new DictItem(note.getItemId()));
        if (index > -1) {
            bookmarkItems.get(index).hasNote = false;
            bookmarkItemAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Receives when user has edited the description entry.
     *
     * @param sourceId event's source.
     * @param item     dictionary item object.
     */
    @Override
    public void itemDescriptionEdited(int sourceId, DictItem item) {
        // Marks the matching item as edited so its row is redrawn with that state.
        if (getFragmentId() == sourceId) return;
        if (activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null || bookmarkAdapter == null)
            return;

        int index = bookmarkItems.indexOf(item);
        if (index > -1) {
            bookmarkItems.get(index).isEdited = true;
            bookmarkItemAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Receives when the description entry was restored.
     *
     * @param sourceId event's source.
     * @param item     dictionary item object.
     */
    @Override
    public void itemDescriptionRestored(int sourceId, DictItem item) {
        if (getFragmentId() == sourceId) return;
        if (activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null || bookmarkAdapter == null)
            return;

        int index = bookmarkItems.indexOf(item);
        if (index > -1) {
            // A restored description clears the edited flag that an edit or save had set.
            bookmarkItems.get(index).isEdited = false;
            bookmarkItemAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Receives when the description entry was saved.
     *
     * @param sourceId event's source.
     * @param item     dictionary item object.
     */
    @Override
    public void itemDescriptionUpdated(int sourceId, DictItem item) {
        if (getFragmentId() == sourceId) return;
        if (activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null || bookmarkAdapter == null)
            return;

        int index = bookmarkItems.indexOf(item);
        if (index > -1) {
            // A saved description counts as edited, the same as itemDescriptionEdited.
            bookmarkItems.get(index).isEdited = true;
            bookmarkItemAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void itemDeleted(int sourceId, int itemId) {
        // An item deleted elsewhere leaves the open list. The open folder's count drops by one,
        // and because activeBookmark is the list's own object, that row is redrawn.
        if (getFragmentId() == sourceId) return;
        if (activeBookmark == null || bookmarkItems == null || bookmarkItemAdapter == null || bookmarkAdapter == null)
            return;

        int index = bookmarkItems.indexOf(new DictItem(itemId));
        if (index > -1) {
            bookmarkItems.remove(index);
            bookmarkItemAdapter.notifyDataSetChanged();

            activeBookmark.itemsCount--;
            bookmarkAdapter.notifyItemChanged(bookmarks.indexOf(activeBookmark));
        }
    }

    /**
     * Exports every item of the open folder in its current order. Unlike listenItems, it also
     * opens the dialog when the list is empty.
     */
    private void exportItems() {
        if (null == bookmarkItems) return;

        int[] ids = new int[bookmarkItems.size()];
        for (int i = 0; i < bookmarkItems.size(); i++) ids[i] = bookmarkItems.get(i).id;

        DialogExport dialogExport = DialogExport.newInstance(ids);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialogExport.show(getFragmentManager(), "export_dialog");
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

        Helper.trackEvent("Export", "Show", "Bookmark Options");
    }

    /**
     * Reads every item of the open folder in list order. With no items it opens nothing and tracks
     * nothing.
     */
    private void listenItems() {
        if (null == bookmarkItems) return;

        int[] ids = new int[bookmarkItems.size()];
        for (int i = 0; i < bookmarkItems.size(); i++) ids[i] = bookmarkItems.get(i).id;

        if (ids.length > 0) {
            DialogTextToSpeech ttsDialog = DialogTextToSpeech.newInstance(ids);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    ttsDialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }

            Helper.trackEvent("TTS Player", "Show", "Bookmark Options");
        }
    }

    /**
     * Opens a dialog to edit a bookmark
     */
    public void edit() {
        // Opens the shared bookmark dialog with 1 and the open folder; create opens it with 0 and
        // null.
        if (null == activeBookmark) return;

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                SimpleBookmarkManager.show(getActivity(), 1, activeBookmark);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Finishes current action mode if it is active.
     */
    private void finishActionMode() {
        // Also clears the field at once, instead of waiting for onDestroyActionMode to do it.
        if (null != mActionMode) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Shows a confirmation dialog to remove items
     *
     * @param bookmarkId bookmark id
     */
    public void removeBookmarkItems(final int bookmarkId) {
        // After confirmation, deletes every item of the given folder. Only if rows were deleted
        // does it notify other pages, empty the shown list and set the folder's count to 0.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (databaseHelper.clearBookmarkItems(bookmarkId) > 0) {

                    componentBox.clearBookmarkItems(getFragmentId(), bookmarkId);
                    Helper.showSnackMessage(getView(), R.string.preference_text_bookmark_items_cleared, null);

                    // The size is read before clearing, for the range-removed notice below.
                    int size = bookmarkItems.size();
                    if (null != bookmarkItems) bookmarkItems.clear();
                    bookmarkItemAdapter.notifyItemRangeRemoved(0, size);

                    int index = bookmarks.indexOf(new Bookmark(bookmarkId));
                    if (index > -1) {
                        bookmarks.get(index).itemsCount = 0;
                        bookmarkAdapter.notifyItemChanged(index);
                    }

                    updateResultLayout(0);
                    // Tracks events
                    Helper.trackEvent("Bookmark", "Clear Items", "");
                }
            }
        });
    }

    /**
     * Selects all items in the list
     */
    private void selectAll() {
        // Adds every item that is not yet selected. startActionMode runs on each pass, so the
        // title ends on the full count. For example, 3 items with 1 already selected end with the
        // title "3".
        if (null == bookmarkItems || null == bookmarkItemAdapter || bookmarkItems.size() == 0)
            return;

        for (DictItem item : bookmarkItems) {
            if (!bookmarkItemAdapter.getSelectedIds().contains(item)) {
                bookmarkItemAdapter.getSelectedIds().add(item);
            }

            startActionMode();
        }
    }

    /**
     * Reloads the folders from the database. The list is emptied at once, a worker thread reads
     * the rows, and the UI thread appends them and rebuilds the spinner.
     */
    private void renew() {
        if (bookmarks == null || bookmarkAdapter == null || bookmarkRecyclerView == null) return;

        bookmarks.clear();
        bookmarkAdapter.notifyDataSetChanged();
        bookmarkRecyclerView.scrollToPosition(0);

        // Marks date descending as the folder sort, while the rows come back in whatever order
        // getBookmarks returns.
        sortByDateDescMenuItem.setChecked(true);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The worker returns without loading if the page is detached or the spinner was
                // never built, and the list then stays empty.
                if (null == databaseHelper || null == bookmarks
                        || null == bookmarkAdapter || null == getActivity()
                        || null == spinnerItems) return;

                // If the query throws, the list stays empty and nothing is appended.
                List<Bookmark> tmpBookmarks = new ArrayList<>();
                try {
                    // Get bookmarks from database
                    tmpBookmarks = databaseHelper.getBookmarks();
                } catch (Exception ignored) {

                }

                // Copied into a final local, so the UI-thread Runnable can read it.
                final List<Bookmark> loadedBookmarks = tmpBookmarks;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appends on the UI thread because bookmarks also backs the adapter. The
                        // spinner is rebuilt from it with the header first.
                        bookmarks.addAll(loadedBookmarks);

                        spinnerItems.clear();
                        spinnerItems.add(new SpinnerItem(-1, getString(R.string.nav_bookmark_title)));
                        for (Bookmark bookmark : bookmarks)
                            spinnerItems.add(new SpinnerItem(bookmark.id, bookmark.title));

                        bookmarkAdapter.notifyDataSetChanged();
                        spinnerAdapter.notifyDataSetChanged();
                        updateResultLayout(bookmarks.size());
                    }
                });
            }
        };

        // A null thread group makes the new thread join the current thread's group.
        Thread thread = new Thread(null, runnable);
        thread.start();
    }

    @Override
    public int getFragmentId() {
        // The id that event handlers compare with sourceId to skip their own events.
        return Configuration.BOOKMARK_PAGE_ID;
    }

    /**
     * Equality and hashCode use only id, so probes built with an empty title find real entries in
     * indexOf.
     */
    private class SpinnerItem {
        public int id;
        public String title;

        SpinnerItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SpinnerItem spinnerItem = (SpinnerItem) o;

            return id == spinnerItem.id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * Menu for multi-select. It hides actions that settings turn off, and it tells the host
     * activity while the mode is active.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);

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

            // The host is told the mode started and resizes its description view.
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells ActionMode that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_mode_bookmark) {
                addItemsToBookmark();
            } else if (itemId == R.id.action_mode_favorite) {
                addFavoriteItems();
            } else if (itemId == R.id.action_mode_tts) {
                listenSelectedItems();
            } else if (itemId == R.id.action_mode_delete) {
                removeBookmarkItems();
            } else if (itemId == R.id.action_mode_export) {
                exportSelectedItems();
            }

            // Every click is reported as handled, even for items that match no branch.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends. It undoes the host changes, clears the adapter selection
            // and drops mActionMode.
            componentBox.setEnableActionMode(false);
            componentBox.descriptionViewUpdateSize();

            if (bookmarkItemAdapter != null) bookmarkItemAdapter.removeSelection();
            if (mActionMode != null) mActionMode = null;
        }
    }
}
