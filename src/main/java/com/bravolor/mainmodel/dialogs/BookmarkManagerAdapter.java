/*
 * Renders bookmarks as checkable rows and keeps the set of checked bookmark ids, which the host
 * reads through getSelectedIds to act on the selection. Tapping a row or its checkbox area toggles
 * that bookmark's id in the selection and updates the checkbox. In adding mode it also moves the
 * shown item count by one, then notifies the Listener with the row's current position. Binding
 * restores each checkbox from the selection, so recycled rows show the right state.
 */
package com.bravolor.mainmodel.dialogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.model.R;

import java.util.List;

public class BookmarkManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Keeps the caller's list itself, so items the caller inserts appear after a notify call.
     */
    List<Bookmark> bookmarks;
    /**
     * Keyed by bookmark id, not position. Deselecting deletes the key instead of storing false, so
     * size() equals the number of checked bookmarks.
     */
    private SparseBooleanArray mSelectedItemsIds;
    Listener listener;

    /**
     * When on, each toggle adjusts the displayed count to preview the item being added or removed.
     */
    private boolean addingModeEnabled = false;

    public BookmarkManagerAdapter(Context context, Listener listener, List<Bookmark> bookmarks) {
        this.context = context;
        this.listener = listener;
        this.bookmarks = bookmarks;
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_bookmark_manager_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, int position) {
        // The click listeners are recreated on each bind, so they capture this position's bookmark
        // and holder.
        final Bookmark bookmark = bookmarks.get(position);
        final ItemHolder holder = (ItemHolder) holder1;

        holder.title.setText(bookmark.title);
        holder.count.setText(bookmark.itemsCount + "");

        // A colour of -1 marks a bookmark without a colour and hides its swatch.
        if (bookmark.color == -1) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setColorFilter(bookmark.color);
        }

        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On deselect, removes the key and clears the checkbox; in adding mode the shown
                // count drops by one, for example from "5" to "4".
                if (mSelectedItemsIds.get(bookmark.id)) {
                    mSelectedItemsIds.delete(bookmark.id);
                    holder.checkBox.setChecked(false);
                    if (isAddingModeEnabled()) {
                        try {
                            // Only the TextView changes and bookmark.itemsCount is left as it was,
                            // so a later rebind shows the stored count again; if the text can't be
                            // parsed, the stored count is shown instead.
                            int incCount = Integer.parseInt(holder.count.getText().toString()) - 1;
                            holder.count.setText("" + incCount);
                        } catch (Exception ex) {
                            holder.count.setText("" + bookmark.itemsCount);
                        }
                    }
                } else {
                    mSelectedItemsIds.put(bookmark.id, true);
                    holder.checkBox.setChecked(true);
                    if (isAddingModeEnabled()) {
                        try {
                            int incCount = Integer.parseInt(holder.count.getText().toString()) + 1;
                            holder.count.setText("" + incCount);
                        } catch (Exception ex) {
                            holder.count.setText("" + bookmark.itemsCount);
                        }
                    }
                }
                // Reads getAdapterPosition at click time, because the position passed to
                // onBindViewHolder can be stale after inserts.
                listener.onBookmarkClicked(BookmarkManagerAdapter.this, holder1.getAdapterPosition());

            }
        });

        // The checkbox area performs the same toggle as the whole row.
        holder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mSelectedItemsIds.get(bookmark.id)) {
                    mSelectedItemsIds.delete(bookmark.id);
                    holder.checkBox.setChecked(false);
                    if (isAddingModeEnabled()) {
                        try {

                            int incCount = Integer.parseInt(holder.count.getText().toString()) - 1;
                            holder.count.setText("" + incCount);
                        } catch (Exception ex) {
                            holder.count.setText("" + bookmark.itemsCount);
                        }
                    }
                } else {
                    mSelectedItemsIds.put(bookmark.id, true);
                    holder.checkBox.setChecked(true);
                    if (isAddingModeEnabled()) {
                        try {
                            int incCount = Integer.parseInt(holder.count.getText().toString()) + 1;
                            holder.count.setText("" + incCount);
                        } catch (Exception ex) {
                            holder.count.setText("" + bookmark.itemsCount);
                        }
                    }
                }
                listener.onBookmarkClicked(BookmarkManagerAdapter.this, holder1.getAdapterPosition());

            }
        });

        // Set last, from the selection, so a recycled holder does not keep the previous row's
        // check state.
        holder.checkBox.setChecked(mSelectedItemsIds.get(bookmark.id));
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    /**
     * Returns the live map rather than a copy, so callers' put calls change the selection
     * directly.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    public void setAddingModeEnabled(boolean addingModeEnabled) {
        this.addingModeEnabled = addingModeEnabled;
    }

    public boolean isAddingModeEnabled() {
        return addingModeEnabled;
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById.
     */
    private class ItemHolder extends RecyclerView.ViewHolder  {

        public TextView title, count;
        public ImageView icon;
        public CheckBox checkBox;
        public View checkBoxLayout;

        ItemHolder(View itemView) {
            super(itemView);

            this.title = (TextView) itemView.findViewById(R.id.text);
            this.count = (TextView) itemView.findViewById(R.id.count);
            this.checkBoxLayout = itemView.findViewById(R.id.checkbox_layout);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);

        }

    }

    public interface Listener {

        void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position);
    }

}
