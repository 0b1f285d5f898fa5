/*
 * Shows a reorderable list of tab entries. Each row has a tinted icon, a title, and either an
 * on/off switch or a lock icon. Tabs that are not enabled get the lock and a disabled row. Enabled
 * tabs get a switch that mirrors their active state. Flipping the switch, or tapping the row
 * (which flips it), writes the new state into the TabMenu, marks it changed and sets isChanged for
 * the caller to read. Each tab's tabId serves as its row id, so rows keep their identity while
 * being dragged.
 */
package com.bravolor.mainmodel.others;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class TabVisibilityRecyclerViewAdapter extends DragItemAdapter<TabMenu, TabVisibilityRecyclerViewAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    /**
     * One colour for every row icon, applied with SRC_IN, so the icon keeps its shape but all its
     * pixels take this colour.
     */
    private int colorId = Color.parseColor("#009688");
    private boolean mDragOnLongPress;
    /**
     * Becomes true on the first switch change in any row and stays true, even if the user flips
     * the switch back.
     */
    public boolean isChanged;
    public boolean isOrderChanged;

    public TabVisibilityRecyclerViewAdapter(List<TabMenu> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        isChanged = false;
        isOrderChanged = false;
        // Stable ids let the drag library follow rows as they move; they come from getItemId, so
        // each tabId in the list must be unique.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final TabMenu tabMenu = mItemList.get(position);
        holder.titleView.setText(tabMenu.title);
        holder.iconView.setImageResource(tabMenu.icon);
        holder.iconView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        holder.itemView.setTag(mItemList.get(position));
        if (!tabMenu.isEnabled()) {
            holder.switchView.setVisibility(View.GONE);
            holder.lockView.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        } else {
            holder.switchView.setVisibility(View.VISIBLE);
            holder.lockView.setVisibility(View.GONE);
            // The listener is cleared before setChecked, so restoring the stored state on a
            // recycled row can't fire the previous row's listener and wrongly mark its tab
            // changed.
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(tabMenu.isActive());
            holder.itemView.setEnabled(true);
        }
        // This is installed after setChecked, so only user toggles reach it. Each toggle updates
        // this row's own TabMenu captured at bind time.
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isChanged = true;
                tabMenu.setActive(isChecked);
                tabMenu.setChanged(true);
            }
        });
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap only flips the switch, so both paths go through the listener above and
                // update the tab the same way.
                holder.switchView.setChecked(!holder.switchView.isChecked());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The int tabId is widened to long to serve as the stable id.
        return mItemList.get(position).tabId;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        View mainLayout;
        ImageView iconView;
        TextView titleView;
        SwitchCompat switchView;
        ImageView lockView;

        /**
         * The grab handle id and long-press flag go to the base holder, which uses them to decide
         * how a drag starts on this row.
         */
        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            iconView = (ImageView) itemView.findViewById(R.id.tab_icon);
            titleView = (TextView) itemView.findViewById(R.id.filter_title);
            switchView = (SwitchCompat) itemView.findViewById(R.id.tab_switch);
            lockView = (ImageView) itemView.findViewById(R.id.tab_lock);
        }
    }
}
