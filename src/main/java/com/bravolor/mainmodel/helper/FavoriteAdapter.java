/*
 * Binds a list of favorite DictItem rows into a RecyclerView and keeps a multi-select state keyed
 * by item id. onBindViewHolder fills each row with its badges, category, 1-based number, title,
 * formatted favorite date and language flag, then wires the row's clicks to the Listener. The
 * listener decides deletion, opening and selection; the adapter changes its own list and views
 * only after the listener reports a successful delete. Selected ids live in mSelectedItemsIds, and
 * while that set is non-empty every bound row shows its checkbox; toggleSelectionItem and
 * removeSelection are the calls that change it.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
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

public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Listener listener;
    private List<DictItem> dictItems;
    /**
     * Style resource read from Configuration; it is applied to each row title on bind and
     * refreshed only by updateStyle.
     */
    private int textAppereance;

    /**
     * Ids of selected items. selectView stores only true values and deletes an id on deselect, so
     * size() equals the selected count and any non-zero size means selection mode.
     */
    private SparseBooleanArray mSelectedItemsIds;

    /**
     * Callbacks the host implements. onDeleteFavorite must return a value greater than zero for
     * the adapter to drop the row; any other value leaves the list and views unchanged.
     */
    public interface Listener {
        void onDictItemClick(int position);
        long onDeleteFavorite(int itemId, boolean showToast);
        void updateResultLayout(int totalItems);
        void onListItemSelect(DictItemHolder dictItemHolder);
        void onCheckBoxClicked(DictItemHolder dictItemHolder);
    }

    /**
     * The list is kept by reference and mutated in place on delete, so the caller's list and this
     * adapter share the same contents.
     */
    public FavoriteAdapter(Context context, Listener listener, List<DictItem> dictItems) {
        this.context = context;
        this.listener = listener;
        this.dictItems = dictItems;

        this.mSelectedItemsIds = new SparseBooleanArray();
        this.textAppereance = Configuration.getTextAppearance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's params resolve against it.
        View v = LayoutInflater.from(context).inflate(R.layout.list_favorite_dict_item_v2, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(v);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final DictItem item = dictItems.get(position);

        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.editedImage.setVisibility(item.isEdited? View.VISIBLE : View.GONE);
        itemHolder.noteImage.setVisibility(item.hasNote? View.VISIBLE : View.GONE);
        itemHolder.addedImage.setVisibility(item.isAdded? View.VISIBLE : View.GONE);

        // The category strip shows only when category mode is on and the item has a category;
        // otherwise it is hidden so a recycled row doesn't keep a previous item's category.
        if (Configuration.isCategoryModeEnabled(context) && !(item.categoryItem == null)) {
            itemHolder.categoryLayout.setVisibility(View.VISIBLE);
            itemHolder.categoryTitle.setText(item.categoryItem.title);
        } else {
            itemHolder.categoryLayout.setVisibility(View.GONE);
        }

        // The row number is position + 1, so position 0 shows "1". Because it depends on position,
        // deletion rebinds the rows after the removed one.
        itemHolder.number.setText((position + 1) + "");
        itemHolder.title.setText(Helper.fromHtml(item.title));

        // favoriteDate is stored in seconds; multiplying by the long 1000L gives milliseconds for
        // Date without int overflow, e.g. 90 s becomes 90000 ms.
        long time = item.favoriteDate * 1000L;
        long currentTime = System.currentTimeMillis();
        Date favoriteDate = new Date(time);
        Calendar favoriteCalendar = Calendar.getInstance();
        favoriteCalendar.setTime(favoriteDate);

        Date currentDate = new Date(currentTime);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        int f_year = favoriteCalendar.get(Calendar.YEAR);
        int f_month = favoriteCalendar.get(Calendar.MONTH);
        int f_day = favoriteCalendar.get(Calendar.DAY_OF_MONTH);
        int c_year = currentCalendar.get(Calendar.YEAR);
        int c_month = currentCalendar.get(Calendar.MONTH);
        int c_day = currentCalendar.get(Calendar.DAY_OF_MONTH);
        String dateText;
        // Chooses a format by closeness to now in the default time zone. The same calendar day
        // shows only the time, as 24-hour or with am/pm per Configuration; the same year shows day
        // and month name; other years add the year. Output is lower-cased, so "PM" becomes "pm".
        if (f_year == c_year) {
            if (f_month == c_month) {
                if (f_day == c_day) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "HH:mm" : "hh:mm a");
                    dateText = simpleDateFormat.format(favoriteCalendar.getTime()).toLowerCase();
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
                    dateText = simpleDateFormat.format(favoriteCalendar.getTime()).toLowerCase();
                }
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
                dateText = simpleDateFormat.format(favoriteCalendar.getTime()).toLowerCase();
            }
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            dateText = simpleDateFormat.format(favoriteCalendar.getTime()).toLowerCase();
        }
        itemHolder.dateText.setText(dateText);

        // Flag visibility is reset on every bind so recycled rows match the current setting.
        // Language 0 picks the first flag and any other value the second.
        itemHolder.flagImage.setVisibility(
                Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE
        );
        if (Configuration.isTwoLanguageSupport(context)) {
            itemHolder.flagImage.setImageResource(item.lang == 0 ? R.drawable.language_flag_1 : R.drawable.language_flag_2);
        }

        // Deletion runs only after the user confirms the dialog. The listener deletes the stored
        // favorite, and only then does the adapter remove the item object from its list.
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
                                long result = listener.onDeleteFavorite(item.id, true);
                                if(result > 0){
                                    dictItems.remove(item);

                                    // Removal is announced at the bound position, then rows from
                                    // there on are rebound so their position-based numbers shift
                                    // down. For example, removing row 3 of 5 renumbers the former
                                    // rows 4 and 5 as 3 and 4.
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, getItemCount());

                                    // Reports the new total so the host can update its result
                                    // layout.
                                    listener.updateResultLayout(getItemCount());
                                }
                            }
                        }
                );
            }
        };

        itemHolder.deleteLayout.setOnClickListener(onDeleteFavoriteClick);

        // Selection mode: while any id is selected, every row shows its checkbox, checked from the
        // id set, and its background takes the same tint selectView applies.
        // jumpDrawablesToCurrentState skips the checkbox animation when a recycled row is rebound.
        if (mSelectedItemsIds.size() > 0) {
            boolean isChecked = mSelectedItemsIds.get(item.id);
            itemHolder.checkBoxLayout.setVisibility(View.VISIBLE);
            itemHolder.favoriteCheckBox.setChecked(isChecked);
            itemHolder.favoriteCheckBox.jumpDrawablesToCurrentState();
            itemHolder.mainLayout.setBackgroundColor(isChecked? 0x14000000 : 0);
        } else {
            // Outside selection mode the state is reset explicitly, because the holder may be
            // recycled from a row that was selected.
            itemHolder.favoriteCheckBox.setChecked(false);
            itemHolder.checkBoxLayout.setVisibility(View.GONE);
            itemHolder.mainLayout.setBackgroundColor(0);
        }

        // The checkbox and the long-press both hand the listener a DictItemHolder with this row's
        // item, checkbox and layout. That lets toggleSelectionItem update the visible row directly
        // without a rebind.
        itemHolder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DictItemHolder dictItemHolder = new DictItemHolder();
                dictItemHolder.item = item;
                dictItemHolder.checkBox = itemHolder.favoriteCheckBox;
                dictItemHolder.view = itemHolder.mainLayout;

                listener.onCheckBoxClicked(dictItemHolder);
            }
        });

        itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final DictItemHolder dictItemHolder = new DictItemHolder();
                dictItemHolder.item = item;
                dictItemHolder.checkBox = itemHolder.favoriteCheckBox;
                dictItemHolder.view = itemHolder.mainLayout;

                listener.onListItemSelect(dictItemHolder);
                return true;
            }
        });

        itemHolder.updateTitleAppereance(context, textAppereance);
        itemHolder.itemView.setLongClickable(true);
        itemHolder.itemView.setClickable(true);
        // Reads getAdapterPosition at click time rather than the captured position, so the
        // callback gets the row's current place in the adapter.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDictItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dictItems.size();
    }

    /**
     * Flips the item's selection. SparseBooleanArray.get returns false for absent ids, so an
     * unselected item becomes selected and a selected one is removed. Only this row's views
     * change; other rows show or hide their checkboxes only when next bound.
     */
    public void toggleSelectionItem(DictItemHolder dictItemHolder) {
        int currentId = dictItemHolder.item.id;
        final boolean isSelected = mSelectedItemsIds.get(currentId);
        selectView(dictItemHolder, !isSelected);
    }

    /**
     * Replaces the set instead of clearing it, so an array returned earlier by getSelectedIds
     * keeps its old contents. It then rebinds all rows so their checkboxes and tints disappear.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    private void selectView(DictItemHolder dictItemHolder, boolean value) {
        int currentId = dictItemHolder.item.id;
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
     * Equals the number of selected items because selectView never stores false values.
     */
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, not a copy; its keys are item ids, not positions.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Rereads the text appearance. Rows pick it up only when next bound, where each holder
     * compares it with its cached value.
     */
    public void updateStyle() {
        this.textAppereance = Configuration.getTextAppearance(context);
    }

    /**
     * Holds the row views, looked up once per inflated layout. cachedTextAppearance starts at -1
     * so the first bind always applies the style.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        int cachedTextAppearance = -1;

        public TextView title;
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

        CheckBox favoriteCheckBox;
        View checkBoxLayout;
        TextView dateText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.dict_item_title);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete_favorite);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.delete_favorite_layout);
            number = (TextView) itemView.findViewById(R.id.dict_item_n);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            flagImage = (ImageView) itemView.findViewById(R.id.fav_item_flag);
            noteImage = (ImageView) itemView.findViewById(R.id.dict_item_note);
            editedImage = (ImageView) itemView.findViewById(R.id.dict_item_edited);
            addedImage = (ImageView) itemView.findViewById(R.id.dict_item_added);
            categoryLayout = itemView.findViewById(R.id.dict_item_category_layout);
            categoryIcon = (ImageView) itemView.findViewById(R.id.dict_item_category_icon);
            categoryTitle = (TextView) itemView.findViewById(R.id.dict_item_category_title);

            favoriteCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox_favorite);
            checkBoxLayout = itemView.findViewById(R.id.checkbox_favorite_layout);
            dateText = (TextView) itemView.findViewById(R.id.dict_item_date);
        }

        /**
         * Applies the style only when it differs from the one last applied to this holder.
         * setTextAppearance can replace the title's typeface and colors, so both are captured
         * first and restored afterwards, leaving the style's other attributes such as size in
         * effect.
         */
        public void updateTitleAppereance(Context context, int textAppereance) {
            if (cachedTextAppearance != textAppereance) {
                Typeface tf = null;
                // If reading the typeface fails, the exception is reported to Crashlytics and tf
                // stays null, so the typeface is not restored.
                try {
                    tf = title.getTypeface();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                ColorStateList textColor = title.getTextColors();

                // API 23 added the single-argument overload; older versions need the Context form.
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
     * Bundles one row's item with its checkbox and row layout. It is passed to the listener, which
     * can hand it back to toggleSelectionItem.
     */
    public class DictItemHolder {
        public DictItem item;
        public CheckBox checkBox;
        public View view;
    }
}
