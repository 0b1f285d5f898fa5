/*
 * Binds a list of DescriptionToolbarItem objects to toolbar buttons. Each bind sets the icon,
 * swaps it for a progress bar while the item is running, applies or clears a color filter, and
 * wires clicks, progress-bar clicks and long presses to an optional listener. Item state is read
 * only in onBindViewHolder, so changes to an item show after it is rebound.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bravolor.model.R;

import java.util.List;

public class DescriptionToolbarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * May be null; every click handler checks it before calling.
     */
    DescriptionToolbarAdapterListener listener;
    private List<DescriptionToolbarItem> items;

    public DescriptionToolbarAdapter(Context context, DescriptionToolbarAdapterListener listener, List<DescriptionToolbarItem> items) {
        this.context = context;
        this.listener = listener;

        // Held by reference, so changes the caller makes to the list appear after a notify.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.description_toolbar_item, parent, false);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DescriptionToolbarItem item = items.get(position);
        final ItemHolder itemHolder = (ItemHolder) holder;

        itemHolder.imageView.setImageResource(item.imageResourceId);
        // Icon and progress bar are mutually exclusive: a running item shows only the progress
        // bar, which has its own click callback.
        itemHolder.imageView.setVisibility(item.isRunning() ? View.GONE : View.VISIBLE);
        itemHolder.progressBar.setVisibility(item.isRunning() ? View.VISIBLE : View.GONE);
        // -1 marks no tint and clears any filter left by a previous bind; any other value is
        // passed to setColorFilter as a color.
        if(item.colorFilter == -1) itemHolder.imageView.clearColorFilter();
        else itemHolder.imageView.setColorFilter(item.colorFilter);

        itemHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Passes the whole row view, not the clicked ImageView.
                    listener.onToolbarItemClick(item, itemHolder.itemView);
                }
            }
        });

        itemHolder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onToolbarItemProgressBarClick(item);
                }
            }
        });

        // Set on every bind because views are recycled; a listener is attached only for items that
        // allow long press.
        itemHolder.imageView.setLongClickable(item.isLongPressEnabled);
        if(item.isLongPressEnabled) {
            itemHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(listener != null) {
                        listener.onToolbarItemLongClick(item);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface DescriptionToolbarAdapterListener {
        void onToolbarItemClick(DescriptionToolbarItem item, View view);
        void onToolbarItemProgressBarClick(DescriptionToolbarItem item);
        void onToolbarItemLongClick(DescriptionToolbarItem item);
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        public View layout;
        public ImageView imageView;
        public ProgressBar progressBar;

        public ItemHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.image_view);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            this.layout = itemView.findViewById(R.id.layout);
        }
    }
}
