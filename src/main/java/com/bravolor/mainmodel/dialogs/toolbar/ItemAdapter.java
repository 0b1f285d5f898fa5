/*
 * Backs a draggable list of toolbar entries, each row showing a title, an icon and a check box
 * whose state is written straight into the item's isActive flag. The constructor stores the row
 * layout, the grab handle id and the long-press choice, and each ViewHolder passes the last two to
 * the drag base class. getItemId supplies the stable ids turned on in the constructor.
 */
package com.bravolor.mainmodel.dialogs.toolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.dialogs.DescriptionToolbarManager;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class ItemAdapter extends DragItemAdapter<DescriptionToolbarManager.ToolbarItem, ItemAdapter.ViewHolder> {

	private int mLayoutId;
	private int mGrabHandleId;
	private boolean mDragOnLongPress;

	public ItemAdapter(List<DescriptionToolbarManager.ToolbarItem> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
		mLayoutId = layoutId;
		mGrabHandleId = grabHandleId;
		mDragOnLongPress = dragOnLongPress;
		// setHasStableIds must run before the adapter is attached to a RecyclerView, so it sits in
		// the constructor; the ids come from getItemId.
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
		final DescriptionToolbarManager.ToolbarItem toolbarItem = mItemList.get(position);
		holder.text.setText(toolbarItem.titleResId);
		holder.icon.setImageResource(toolbarItem.iconResId);
		// Tagging the row with its item lets code that holds only the view reach the item.
		holder.itemView.setTag(mItemList.get(position));
		holder.checkBox.setChecked(mItemList.get(position).isActive);
		// Skips the check animation, so a recycled row shows its new state at once instead of
		// animating from the previous item's state.
		holder.checkBox.jumpDrawablesToCurrentState();

		// A new listener is set on every bind and captures this position's item, so a recycled row
		// never toggles the item it showed before.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				holder.checkBox.setChecked(!holder.checkBox.isChecked());
				// Writes to the item object itself, so anything holding the same object sees the
				// new flag; e.g. an item with isActive false becomes true after one tap.
				toolbarItem.isActive = holder.checkBox.isChecked();
			}
		});
	}

	@Override
	public long getItemId(int position) {
		// Each item's id must be unique in the list, because it serves as the stable id.
		return mItemList.get(position).id;
	}

	/**
	 * Not static, so its constructor can read the adapter's grab handle id and long-press flag.
	 */
	class ViewHolder extends DragItemAdapter.ViewHolder {
		TextView text;
		ImageView icon;
		CheckBox checkBox;
		View itemLayout;

		ViewHolder(final View itemView) {
			super(itemView, mGrabHandleId, mDragOnLongPress);
			itemLayout = itemView.findViewById(R.id.item_layout);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			text = (TextView) itemView.findViewById(R.id.text);
			checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
		}
	}
}
