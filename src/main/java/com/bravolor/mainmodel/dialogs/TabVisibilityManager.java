/*
 * A dialog fragment that lets the user choose which tabs are shown and drag them into a new order.
 * onCreateDialog builds a TabMenu list from Configuration, sorts it by each tab's order value and
 * hands it to a DragListView adapter. A drag flags an order change on the adapter. Pressing Save
 * writes changed visibility and the new order back to Configuration, requests an activity recreate
 * when anything changed, and then calls the optional listener. Call setListener before the dialog
 * is saved, or no callback is made.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.TabMenu;
import com.bravolor.mainmodel.others.TabVisibilityRecyclerViewAdapter;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabVisibilityManager extends DialogFragment {
    /**
     * Stays null unless setListener is called, so the save handler checks it before use.
     */
    private Listener listener;
    /**
     * Rebuilt on every onCreateDialog and passed directly to the adapter, so the adapter holds
     * this same list.
     */
    List<TabMenu> tabMenus;
    DragListView dragListView;

    /**
     * Callback for the host, fired after the Save button has applied its changes.
     */
    public interface Listener {
        public void onSave();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.tab_visibility_view, null);

        tabMenus = new ArrayList<>();

        // Home and all later tabs are listed only when Configuration reports them as available,
        // while Search is always added, so the list never starts empty.
        if(Configuration.getPageAvailability(getContext(), Configuration.ID_HOME_PAGE_ID)) {
            tabMenus.add(new TabMenu(Configuration.ID_HOME_PAGE_ID, getString(R.string.nav_home_title), R.drawable.ic_home_24dp, Configuration.isPageLocked(getContext(), Configuration.ID_HOME_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.ID_HOME_PAGE_ID)));
        }
        tabMenus.add(new TabMenu(Configuration.SEARCH_PAGE_ID, getString(R.string.nav_search_title), R.drawable.ic_magnify_24dp, Configuration.isPageLocked(getContext(), Configuration.SEARCH_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.SEARCH_PAGE_ID)));
        if(Configuration.getPageAvailability(getContext(), Configuration.FAVORITE_PAGE_ID)) {
            tabMenus.add(new TabMenu(Configuration.FAVORITE_PAGE_ID, getString(R.string.nav_favorite_title), R.drawable.ic_heart_outline_24dp, Configuration.isPageLocked(getContext(), Configuration.FAVORITE_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID)));
        }
        if(Configuration.getPageAvailability(getContext(), Configuration.BOOKMARK_PAGE_ID)) {
            tabMenus.add(new TabMenu(Configuration.BOOKMARK_PAGE_ID, getString(R.string.nav_bookmark_title), R.drawable.ic_bookmark_outline_24dp, Configuration.isPageLocked(getContext(), Configuration.BOOKMARK_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID)));
        }
        if(Configuration.getPageAvailability(getContext(), Configuration.NOTE_PAGE_ID)) {
            tabMenus.add(new TabMenu(Configuration.NOTE_PAGE_ID, getString(R.string.nav_note_title), R.drawable.ic_note_outline_24dp, Configuration.isPageLocked(getContext(), Configuration.NOTE_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID)));
        }
        if(Configuration.getPageAvailability(getContext(), Configuration.HISTORY_PAGE_ID)) {
            tabMenus.add(new TabMenu(Configuration.HISTORY_PAGE_ID, getString(R.string.nav_history_title), R.drawable.ic_history_24dp, Configuration.isPageLocked(getContext(), Configuration.HISTORY_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID)));
        }
        if(Configuration.getPageAvailability(getContext(), Configuration.APPS_PAGE_ID)) {
            tabMenus.add(new TabMenu(Configuration.APPS_PAGE_ID, getString(R.string.nav_apps_title), R.drawable.ic_light_outline_24dp, Configuration.isPageLocked(getContext(), Configuration.APPS_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.APPS_PAGE_ID)));
        }
        if(Configuration.getPageAvailability(getContext(), Configuration.TRAINING_PAGE_ID)) {
            tabMenus.add(new TabMenu(Configuration.TRAINING_PAGE_ID, getString(R.string.nav_training_title), R.drawable.ic_cards_outline_grey600_24dp, Configuration.isPageLocked(getContext(), Configuration.TRAINING_PAGE_ID), Configuration.getPageVisibility(getContext(), Configuration.TRAINING_PAGE_ID)));
        }

        // Each tab loads its order value before sorting, because the comparator reads orderId.
        for(TabMenu tabMenu : tabMenus) {
            tabMenu.updateOrderId(getContext());
        }

        // Sort tabs by their stored order
        Collections.sort(tabMenus, new Comparator<TabMenu>() {
            @Override
            public int compare(TabMenu menu1, TabMenu menu2) {
                return menu1.orderId > menu2.orderId ? 1 : -1;
            }
        });

        dragListView = view.findViewById(R.id.drag_list_view);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragListView.setClickable(true);

        setupListRecyclerView();

        // Any finished drag sets isOrderChanged, even one that drops the item where it started, so
        // Save then rewrites the order of every tab.
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                super.onItemDragEnded(fromPosition, toPosition);
                try {
                    ((TabVisibilityRecyclerViewAdapter) dragListView.getAdapter()).isOrderChanged = true;
                } catch (Exception ignored) {}
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.preference_page_visibility_title)
                .setMessage(R.string.preference_page_visibility_dialog_summary)
                .setView(view);
        // Cancel has no handler, so it only dismisses and nothing is persisted.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                // The adapter's isChanged and isOrderChanged flags decide which of the two write
                // steps run.
                TabVisibilityRecyclerViewAdapter tabVisibilityRecyclerViewAdapter = ((TabVisibilityRecyclerViewAdapter) dragListView.getAdapter());

                if(tabVisibilityRecyclerViewAdapter.isChanged) {
                    Helper.trackEvent("Settings","TabVisibility","changed");
                    List<TabMenu> tabMenuList = tabVisibilityRecyclerViewAdapter.getItemList();

                    for (TabMenu tabMenu : tabMenuList) {
                        // Locked tabs are never written, and unlocked tabs are written only if
                        // their own state changed.
                        if (!tabMenu.isLocked() && tabMenu.isChanged()) {
                            Configuration.setPageVisibility(getContext(), tabMenu.tabId, tabMenu.isActive());
                        }
                    }
                }

                if(tabVisibilityRecyclerViewAdapter.isOrderChanged) {
                    List<TabMenu> tabMenuList = tabVisibilityRecyclerViewAdapter.getItemList();
                    // New order values start at 1 and follow the adapter's current list order. For
                    // example, a list of Search, Home and Note is stored as 1, 2 and 3.
                    int i = 1;
                    for (TabMenu tabMenu : tabMenuList) {
                        tabMenu.updateOrderId(getContext(), i);
                        i++;
                    }
                }

                // The activity is marked for recreation only when visibility or order actually
                // changed, so that its tabs are rebuilt from the saved settings.
                if(tabVisibilityRecyclerViewAdapter.isChanged || tabVisibilityRecyclerViewAdapter.isOrderChanged) {
                    Configuration.setActivityRecreate(getActivity(), true);
                }

                // Runs on every press of Save, including when nothing changed.
                if (listener != null) {
                    listener.onSave();
                }
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // A touch outside the dialog dismisses it the same way as Cancel, with nothing saved.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;

    }

    /**
     * Must run after tabMenus is built and dragListView is found, because it wraps that list in
     * the adapter.
     */
    private void setupListRecyclerView() {
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        TabVisibilityRecyclerViewAdapter tabVisibilityRecyclerViewAdapter = new TabVisibilityRecyclerViewAdapter(tabMenus, R.layout.list_search_filter, R.id.mainLayout, true);
        dragListView.setAdapter(tabVisibilityRecyclerViewAdapter, true);
        dragListView.setCanDragHorizontally(false);
        // The drag preview uses the same row layout as the list items, so the dragged row looks
        // like the rows it moves among.
        dragListView.setCustomDragItem(new TabMenu.TabMenuDragItem(getContext(), R.layout.list_search_filter));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
