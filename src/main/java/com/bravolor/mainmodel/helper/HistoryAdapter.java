/*
 * Binds history entries into a RecyclerView. Each row shows badges, category, a 1-based number,
 * the title, a view count, when the entry was created and a language flag, and routes its clicks
 * to the Listener. List elements are typed DictItem but each is cast to HistoryItem on bind, so
 * every element must be a HistoryItem. Deleting asks for confirmation and lets the listener
 * delete; only on a positive result is the entry removed from the shared list and the rows
 * renumbered. Selection is tracked by item id in mSelectedItemsIds, and a non-empty set puts every
 * bound row into checkbox mode.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Listener listener;
    private List<DictItem> historyItems;
    /**
     * Style resource read from Configuration; it is refreshed only by updateStyle and applied on
     * each bind.
     */
    private int textAppereance;

    /**
     * Selected item ids. Only true values are stored and a deselected id is deleted, so size() is
     * both the selected count and the selection-mode flag.
     */
    private SparseBooleanArray mSelectedItemsIds;

    /**
     * Host callbacks. onDeleteHistoryItems must return more than zero for the adapter to remove
     * the row; zero or less leaves everything unchanged.
     */
    public interface Listener {
        void onDictItemClick(int position);
        long onDeleteHistoryItems(int itemId, boolean showToast);
        void updateResultLayout(int totalItems);
        void onListItemSelect(DictItemHolder dictItemHolder);
        void onCheckBoxClicked(DictItemHolder dictItemHolder);
    }

    /**
     * The list is kept by reference and items are removed from it directly, so the caller's list
     * and this adapter always hold the same entries.
     */
    public HistoryAdapter(Context context, Listener listener, List<DictItem> historyItems) {
        this.context = context;
        this.listener = listener;
        this.historyItems = historyItems;

        this.mSelectedItemsIds = new SparseBooleanArray();
        this.textAppereance = Configuration.getTextAppearance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row; parent is still passed so
        // the layout's params resolve.
        View v = LayoutInflater.from(context).inflate(R.layout.list_history_dict_item_v2, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(v);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The cast throws ClassCastException if the list holds a plain DictItem at this position.
        final HistoryItem item = (HistoryItem) historyItems.get(position);

        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.editedImage.setVisibility(item.isEdited? View.VISIBLE : View.GONE);
        itemHolder.noteImage.setVisibility(item.hasNote? View.VISIBLE : View.GONE);
        itemHolder.addedImage.setVisibility(item.isAdded? View.VISIBLE : View.GONE);

        // The category strip shows only when category mode is on and the item has a category;
        // otherwise it is hidden so a recycled row drops a previous item's category.
        if (Configuration.isCategoryModeEnabled(context)  && !(item.categoryItem == null)) {
            itemHolder.categoryLayout.setVisibility(View.VISIBLE);
            itemHolder.categoryTitle.setText(item.categoryItem.title);
        } else {
            itemHolder.categoryLayout.setVisibility(View.GONE);
        }

        // The number comes from position (position 0 shows "1"), which is why rows after a deleted
        // one are rebound.
        itemHolder.number.setText((position + 1) + "");
        itemHolder.title.setText(Helper.fromHtml(item.title));
        // The view count is shown as plain decimal text.
        itemHolder.viewCount.setText(item.viewCount + "");

        // createdDate is stored in seconds; the long multiplier converts it to milliseconds
        // without int overflow, e.g. 45 s becomes 45000 ms.
        long time = item.createdDate * 1000L;
        long currentTime = System.currentTimeMillis();
        // Verbose log, tagged "appdate", of the stored seconds, the derived milliseconds and the
        // current time.
        Log.v("appdate", "1: " + item.createdDate + ";\t2:" + time + ";\t3:"+ currentTime + ";\t:4: ");

        Date historyDate = new Date(time);
        Calendar historyCalendar = Calendar.getInstance();
        historyCalendar.setTime(historyDate);

        Date currentDate = new Date(currentTime);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        int f_year = historyCalendar.get(Calendar.YEAR);
        int f_month = historyCalendar.get(Calendar.MONTH);
        int f_day = historyCalendar.get(Calendar.DAY_OF_MONTH);
        int c_year = currentCalendar.get(Calendar.YEAR);
        int c_month = currentCalendar.get(Calendar.MONTH);
        int c_day = currentCalendar.get(Calendar.DAY_OF_MONTH);
        String dateText;
        // Compares the entry with now in the default time zone. The same calendar day shows only
        // the time, 24-hour or with am/pm per Configuration; the same year shows day and month
        // name; an earlier or later year also shows the year. Everything is lower-cased, so "AM"
        // appears as "am".
        if (f_year == c_year) {
            if (f_month == c_month) {
                if (f_day == c_day) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "HH:mm" : "hh:mm a");
                    dateText = simpleDateFormat.format(historyCalendar.getTime()).toLowerCase();
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
                    dateText = simpleDateFormat.format(historyCalendar.getTime()).toLowerCase();
                }
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
                dateText = simpleDateFormat.format(historyCalendar.getTime()).toLowerCase();
            }
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            dateText = simpleDateFormat.format(historyCalendar.getTime()).toLowerCase();
        }
        itemHolder.dateText.setText(dateText);

        // Visibility is set on every bind so recycled rows follow the current setting. lang 0
        // selects the first flag and any other value the second.
        itemHolder.flagImage.setVisibility(
                Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE
        );
        if (Configuration.isTwoLanguageSupport(context)) {
            itemHolder.flagImage.setImageResource(item.lang == 0 ? R.drawable.language_flag_1 : R.drawable.language_flag_2);
        }

        // Runs the delete only after confirmation. The listener deletes the stored entry first,
        // and the adapter changes its list only if that reports success.
        View.OnClickListener onDeleteFavoriteClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.promptConfirmationDialog(
                        R.string.action_confirmation_dialog_message,
                        0,
                        context,
                        false,
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                long result = listener.onDeleteHistoryItems(item.id, true);
                                if(result > 0){
                                    historyItems.remove(item);

                                    // Announces the removal at the bound position, then rebinds
                                    // the rest so numbers shift down; deleting row 2 of 4 turns
                                    // the former rows 3 and 4 into 2 and 3.
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, getItemCount());

                                    // Passes the remaining total so the host can refresh its
                                    // result layout.
                                    listener.updateResultLayout(getItemCount());
                                }
                            }
                        }
                );
            }
        };

        itemHolder.deleteLayout.setOnClickListener(onDeleteFavoriteClick);

        // While any id is selected, every row shows its checkbox with its stored state and gets
        // selectView's tint when checked. jumpDrawablesToCurrentState prevents a recycled row from
        // animating the checkbox change.
        if (mSelectedItemsIds.size() > 0) {
            boolean isChecked = mSelectedItemsIds.get(item.id);
            itemHolder.checkBoxLayout.setVisibility(View.VISIBLE);
            itemHolder.itemCheckBox.setChecked(isChecked);
            itemHolder.itemCheckBox.jumpDrawablesToCurrentState();
            itemHolder.mainLayout.setBackgroundColor(isChecked? 0x14000000 : 0);
        } else {
            // Resets the checkbox, layout visibility and tint explicitly because the holder may
            // come from a previously selected row.
            itemHolder.itemCheckBox.setChecked(false);
            itemHolder.checkBoxLayout.setVisibility(View.GONE);
            itemHolder.mainLayout.setBackgroundColor(0);
        }

        // The checkbox tap and the long-press each send a DictItemHolder with this row's entry,
        // checkbox and layout, so selection changes can update the visible row without rebinding.
        itemHolder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DictItemHolder dictItemHolder = new DictItemHolder();
                dictItemHolder.historyItem = item;
                dictItemHolder.checkBox = itemHolder.itemCheckBox;
                dictItemHolder.view = itemHolder.mainLayout;

                listener.onCheckBoxClicked(dictItemHolder);
            }
        });

        itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final DictItemHolder dictItemHolder = new DictItemHolder();
                dictItemHolder.historyItem = item;
                dictItemHolder.checkBox = itemHolder.itemCheckBox;
                dictItemHolder.view = itemHolder.mainLayout;

                listener.onListItemSelect(dictItemHolder);
                return true;
            }
        });

        itemHolder.updateTitleAppereance(context, textAppereance);
        itemHolder.itemView.setLongClickable(true);
        itemHolder.itemView.setClickable(true);
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the holder's current adapter position at click time instead of using
                // the bound position.
                listener.onDictItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    /**
     * Flips selection for the entry's id. An absent id reads as false, so it becomes selected; a
     * selected id is deleted. Other rows enter or leave checkbox mode only when they are next
     * bound.
     */
    public void toggleSelectionItem(DictItemHolder dictItemHolder) {
        int currentId = dictItemHolder.historyItem.id;
        final boolean isSelected = mSelectedItemsIds.get(currentId);
        selectView(dictItemHolder, !isSelected);
    }

    /**
     * A new array replaces the old one, so a reference obtained earlier from getSelectedIds still
     * holds the previous ids. notifyDataSetChanged then rebinds every row without checkboxes or
     * tint.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    private void selectView(DictItemHolder dictItemHolder, boolean value) {
        int currentId = dictItemHolder.historyItem.id;
        if (value) {
            mSelectedItemsIds.put(currentId, value);
            dictItemHolder.checkBox.setChecked(true);
            dictItemHolder.view.setBackgroundColor(0x14000000);
        } else {
            mSelectedItemsIds.delete(currentId);
            dictItemHolder.checkBox.setChecked(false);
            dictItemHolder.view.setBackgroundColor(0);
        }
    }

    /**
     * Equals the number of selected entries because false values are never stored.
     */
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array keyed by item id, not by position, and not a copy.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Rereads the text appearance; each row applies it on its next bind when it differs from the
     * holder's cached value.
     */
    public void updateStyle() {
        this.textAppereance = Configuration.getTextAppearance(context);
    }

    /**
     * Holds the row's views, found once per inflated layout. The -1 cache value forces the style
     * to be applied on the first bind.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        int cachedTextAppearance = -1;

        TextView title;
        TextView number;
        ImageView deleteButton;
        LinearLayout deleteLayout;
        View mainLayout;
        ImageView flagImage;
        ImageView noteImage;
        ImageView editedImage;
        ImageView addedImage;
        View categoryLayout;
        ImageView categoryIcon;
        TextView categoryTitle;

        CheckBox itemCheckBox;
        View checkBoxLayout;
        ImageView viewIcon;
        TextView viewCount;
        TextView dateText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.dict_item_title);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_favorite);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.delete_favorite_layout);
            number = (TextView) itemView.findViewById(R.id.dict_item_n);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            flagImage = (ImageView) itemView.findViewById(R.id.his_item_flag);
            noteImage = (ImageView) itemView.findViewById(R.id.dict_item_note);
            editedImage = (ImageView) itemView.findViewById(R.id.dict_item_edited);
            addedImage = (ImageView) itemView.findViewById(R.id.dict_item_added);
            categoryLayout = itemView.findViewById(R.id.dict_item_category_layout);
            categoryIcon = (ImageView) itemView.findViewById(R.id.dict_item_category_icon);
            categoryTitle = (TextView) itemView.findViewById(R.id.dict_item_category_title);

            itemCheckBox = (CheckBox) itemView.findViewById(R.id.item_checkbox);
            checkBoxLayout = itemView.findViewById(R.id.item_checkbox_layout);
            viewIcon = (ImageView) itemView.findViewById(R.id.dict_item_view_icon);
            viewCount = (TextView) itemView.findViewById(R.id.dict_item_view);
            dateText = (TextView) itemView.findViewById(R.id.dict_item_date);
        }

        /**
         * Skips the work when this holder already has the style. Otherwise it saves the title's
         * typeface and colors, applies the style, and restores them, so only the style's other
         * attributes take effect.
         */
        public void updateTitleAppereance(Context context, int textAppereance) {
            if (cachedTextAppearance != textAppereance) {
                Typeface tf = null;
                // A failure reading the typeface is reported to Crashlytics and leaves tf null,
                // which skips restoring the typeface.
                try {
                    tf = title.getTypeface();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                ColorStateList textColor = title.getTextColors();

                // The single-argument overload exists from API 23; earlier versions use the form
                // that takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    title.setTextAppearance(textAppereance);
                } else {
                    title.setTextAppearance(context, textAppereance);
                }

                title.setTextColor(textColor);
                if(tf != null) title.setTypeface(tf);
                cachedTextAppearance = textAppereance;
            }
        }
    }

    /**
     * Carries one row's history entry, checkbox and layout between the click listeners, the
     * Listener and toggleSelectionItem.
     */
    public class DictItemHolder {
        public HistoryItem historyItem;
        public CheckBox checkBox;
        public View view;
    }

}
