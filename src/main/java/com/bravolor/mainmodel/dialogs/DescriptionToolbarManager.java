/*
 * Shows a full-screen dialog listing the enabled description-toolbar items, where rows can be
 * dragged to reorder them and each row carries a checkbox. onCreate creates the shared
 * toolbarItems list, onCreateDialog fills it with copies of the helper's sorted items and hands it
 * to the drag list, and the buttons then act on that same list. Save writes each item's active
 * flag and its 1-based position to Configuration. Reset asks for confirmation and then restores
 * each listed item's stored defaults. Both refresh DescriptionToolbarHelper, tell the listener and
 * close the dialog.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.dialogs.toolbar.ItemAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;

import java.util.ArrayList;
import java.util.List;

public class DescriptionToolbarManager extends DialogFragment implements View.OnClickListener {

    /**
     * Takes no arguments, so a caller that wants save or reset notifications must call setListener
     * on the returned fragment.
     */
    public static DescriptionToolbarManager newInstance() {
        DescriptionToolbarManager fragment = new DescriptionToolbarManager();
        return fragment;
    }

    private DragListView mDragListView;
    private ListSwipeHelper mSwipeHelper;

    /**
     * Created in onCreate and filled in onCreateDialog. The adapter gets this same list, and save
     * and reset read it in its current order.
     */
    List<ToolbarItem> toolbarItems;
    /**
     * The cast in onCreateDialog requires the host activity to implement ComponentBox, otherwise
     * it throws ClassCastException.
     */
    ComponentBox componentBox;

    /**
     * May stay null; every call site checks for null first.
     */
    private Listener listener;

    public DescriptionToolbarManager() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateDialog, which only appends to it.
        toolbarItems = new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.footer_toolbar_manager, null);
        componentBox = (com.bravolor.mainmodel.helper.ComponentBox) getActivity();

        mDragListView = (DragListView) contentView.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        List<DescriptionToolbarItem> toolbarItems_tmp = DescriptionToolbarHelper.getAll(getActivity());
        // Sorting happens before filtering, so the surviving items keep their stored relative
        // order.
        DescriptionToolbarHelper.sort(toolbarItems_tmp);
        // remove disable items at first
        for (int i=0;i<toolbarItems_tmp.size();i++){
            if (!toolbarItems_tmp.get(i).isEnabled()){
                toolbarItems_tmp.remove(i);
                // Removing shifts the next item into slot i, so i is stepped back to check that
                // slot again. With [A off, B off, C on], A is removed at i=0, B moves to 0, and i
                // returns to 0 and removes B as well.
                i--;
            }
        }
        for (int counter=0;counter<toolbarItems_tmp.size();counter++){
            DescriptionToolbarItem descriptionToolbarItem = toolbarItems_tmp.get(counter);
            // Copies id, icon, title and active flag into a local ToolbarItem, so changes made in
            // the dialog reach storage only through save.
            toolbarItems.add(new ToolbarItem(descriptionToolbarItem.id, descriptionToolbarItem.imageResourceId, descriptionToolbarItem.titleResourceId, descriptionToolbarItem.isActive()));
        }

        setupListRecyclerView();

        // By onClick, button1 closes without saving, button2 saves and button3 resets.
        contentView.findViewById(R.id.button1).setOnClickListener(this);
        contentView.findViewById(R.id.button3).setOnClickListener(this);
        contentView.findViewById(R.id.button2).setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        // Has to run before setContentView; Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }
    /**
     * Five-column grid variant: dragging is allowed in both directions and no custom drag item is
     * set.
     */
    private void setupGridVerticalRecyclerView() {


        mDragListView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        ItemAdapter listAdapter = new ItemAdapter(toolbarItems, R.layout.grid_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    /**
     * One column with vertical-only dragging; MyDragItem draws the row that floats under the
     * finger.
     */
    private void setupListRecyclerView() {

        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter listAdapter = new ItemAdapter(toolbarItems, R.layout.grid_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.grid_item));
    }

    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * Copies the title, icon and current checkbox state of the pressed row onto the floating
         * view. It expects the row's tag to hold its ToolbarItem.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView) {

            ToolbarItem item = (ToolbarItem) clickedView.getTag();
            boolean isCheckedYet = ((CheckBox)clickedView.findViewById(R.id.checkbox)).isChecked();
            ((TextView) dragView.findViewById(R.id.text)).setText(item.titleResId);
            ((ImageView) dragView.findViewById(R.id.icon)).setImageResource(item.iconResId);
            ((CheckBox)dragView.findViewById(R.id.checkbox)).setChecked(isCheckedYet);
            // Skips the checkbox's toggle animation, so the copy shows the checked state right
            // away.
            dragView.findViewById(R.id.checkbox).jumpDrawablesToCurrentState();
            dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.gray_600));
        }
    }

    @Override
    public void onClick(View v) {
        // ok/cancel
        if (v.getId() == R.id.button1) {
            dismiss();
        }

        else if (v.getId() == R.id.button2) {
            save();
        }

        else if (v.getId() == R.id.button3) {
            reset();
        }
    }

    private void save(){

        for (int counter=0;counter<toolbarItems.size();counter++){
            ToolbarItem toolbarItem = toolbarItems.get(counter);
            Configuration.setToolbarItemState(getActivity(), toolbarItem.id, toolbarItem.isActive);
            // order is counter (1 to size)
            Configuration.setOrderId(getActivity(), toolbarItem.id, counter+1);
            Log.v("toolbar item", "#" + toolbarItem.id + " : " + getString(toolbarItem.titleResId) + " : " + toolbarItem.isActive + " : " + (counter + 1));
        }

        // Runs after all writes, so the helper reloads the new states and orders.
        DescriptionToolbarHelper.update(getActivity());

        if (listener!=null) listener.onSaved();
        dismiss();
    }

    /**
     * Only ids in toolbarItems are restored. Because disabled items were filtered out when the
     * dialog was built, their settings are left untouched.
     */
    private void reset() {

        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int counter=0;counter<toolbarItems.size();counter++){
                    ToolbarItem toolbarItem = toolbarItems.get(counter);
                    Configuration.restoreToolbarItemState(getActivity(), toolbarItem.id);
                    Configuration.restoreOrderId(getActivity(), toolbarItem.id);
                }

                DescriptionToolbarHelper.update(getActivity());

                if (listener!=null) listener.onRestored();
                dismiss();
            }
        });


    }


    /**
     * Inner class whose fields are public and mutable; isActive holds the value that save writes.
     */
    public class ToolbarItem {
        public int id;
        public int iconResId;
        public int titleResId;
        public boolean isActive;

        public ToolbarItem(int id, int iconResId, int titleResId, boolean isActive) {
            this.id = id;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.isActive = isActive;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * onSaved and onRestored are each called once, just before the dialog dismisses itself.
     */
    public interface Listener{
        void onSaved();
        void onRestored();
        void onCanceled();
    }

}
