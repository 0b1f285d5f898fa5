/*
 * Shows bookmarked dictionary items in a RecyclerView, one row per DictItem, with its number,
 * title, status icons, optional category and language flag, and a bookmark time formatted relative
 * to now. Row taps, long presses, checkbox taps and confirmed deletes all go to a
 * BookmarkAdapter.Listener. Checkbox taps and long presses send a DictItemHolder, which
 * toggleSelectionItem takes back to edit the shared selected list and restyle that row at once.
 * Checkboxes show only when that list is non-empty at bind time, so entering or leaving selection
 * mode needs a rebind, as removeSelection does with notifyDataSetChanged.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookmarkItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Text appearance style resource read from Configuration. Each row compares it with the value
     * it last applied, so a change reaches a row only when that row is next bound.
     */
    int textAppearance;
    /**
     * The caller's list itself, not a copy: a confirmed delete removes the item from it, so the
     * owner sees the removal too.
     */
    private List<DictItem> dictItems;
    /**
     * Items currently selected. Its size decides at bind time whether every row shows its
     * checkbox, so selection mode is on while it holds at least one item.
     */
    private List<DictItem> mSelectedItemsIds;

    private Context context;
    private BookmarkAdapter.Listener listener;

    public BookmarkItemAdapter(Context activity, BookmarkAdapter.Listener listener, List<DictItem> sublist) {
        this.context = activity;
        this.listener = listener;
        this.dictItems = sublist;

        mSelectedItemsIds = new ArrayList<>();

        this.textAppearance = Configuration.getTextAppearance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.bookmark_child_item_v2, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final DictItem item = dictItems.get(position);
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        itemHolder.editedIcon.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
        itemHolder.noteIcon.setVisibility(item.hasNote ? View.VISIBLE : View.GONE);
        itemHolder.addedIcon.setVisibility(item.isAdded ? View.VISIBLE : View.GONE);

        // The category strip needs both global category mode and a category on the item. The else
        // branch hides it so a recycled row cannot keep a previous item's category.
        if(Configuration.isCategoryModeEnabled(context) && item.categoryItem != null) {
            itemHolder.categoryLayout.setVisibility(View.VISIBLE);

            itemHolder.categoryTitle.setText(item.categoryItem.title);
        }
        else {
            itemHolder.categoryLayout.setVisibility(View.GONE);
        }

        // Numbering is 1-based from the adapter position, so the first row shows 1.
        itemHolder.number.setText("" + (position + 1));
        itemHolder.title.setText(Helper.fromHtml(item.title));

        // bookmarkDate is in seconds, hence the scaling to milliseconds. Both it and the current
        // time are split into local calendar fields for the comparison below.
        long milliSeconds = item.bookmarkDate * 1000L;
        long pastTime = System.currentTimeMillis();

        Date past_date = new Date(milliSeconds);
        Calendar getCalendar = Calendar.getInstance();
        getCalendar.setTime(past_date);

        Date cur_date = new Date(pastTime);
        Calendar getDefault = Calendar.getInstance();
        getDefault.setTime(cur_date);

        int g_year = getCalendar.get(Calendar.YEAR);
        int g_month = getCalendar.get(Calendar.MONTH);
        int g_day = getCalendar.get(Calendar.DATE);

        int d_year = getDefault.get(Calendar.YEAR);
        int d_month = getDefault.get(Calendar.MONTH);
        int d_day = getDefault.get(Calendar.DATE);

        String res;
        // On the same day only the time is shown, 24-hour or with am/pm per Configuration. Within
        // the same year it shows day and month, e.g. "05 march", and older dates put the month
        // first and add the year. Every result is lowercased, so "PM" becomes "pm".
        if(g_year == d_year) {
            if(g_month == d_month) {
                if(g_day == d_day) {
                    res = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "HH:mm" : "hh:mm a").format(getCalendar.getTime()).toLowerCase();
                }
                else {
                    res = new SimpleDateFormat("dd MMMM").format(getCalendar.getTime()).toLowerCase();
                }
            }
            else {
                res = new SimpleDateFormat("dd MMMM").format(getCalendar.getTime()).toLowerCase();
            }
        }
        else {
            res = new SimpleDateFormat("MMMM dd, yyyy").format(getCalendar.getTime()).toLowerCase();
        }

        itemHolder.createdDate.setText(res);

        // The flag is shown only when two languages are supported; lang 0 picks the first flag and
        // any other value picks the second.
        itemHolder.langIcon.setVisibility(Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE);
        if(Configuration.isTwoLanguageSupport(context)) {
            itemHolder.langIcon.setImageResource((item.lang == 0) ? R.drawable.language_flag_1 : R.drawable.language_flag_2);
        }

        itemHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion waits for confirmation. The row is removed locally only when the
                // listener reports a positive result, and the range notify rebinds the rows after
                // it, because their numbers come from positions.
                Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        long res = listener.onDeleteBookmarkItem(item.id, item.bookmarkItemId, true);

                        if(res > 0) {
                            dictItems.remove(item); notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                            listener.updateResultLayout();
                        }
                    }
                });
            }
        });

        // The lookup builds a DictItem from the id alone, so a match depends on how DictItem
        // defines equality rather than on object identity.
        if(mSelectedItemsIds.size() > 0) {
            boolean selected = mSelectedItemsIds.contains(new DictItem(item.id));

            itemHolder.checkBoxLayout.setVisibility(View.VISIBLE);

            itemHolder.checkBox.setChecked(selected);

            // Skips the checkbox's animated transition, so a recycled row shows its state at once
            // instead of animating from the previous item's state.
            itemHolder.checkBox.jumpDrawablesToCurrentState();

            // changing background color
            itemHolder.mainLayout.setBackgroundColor(selected ? 0x14000000 : Color.TRANSPARENT);
        }
        else {
            // Outside selection mode the row is fully reset, since the holder may last have shown
            // a selected item.
            itemHolder.checkBox.setChecked(false);
            itemHolder.checkBoxLayout.setVisibility(View.GONE);

            itemHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // on checkbox clicked event listener
        itemHolder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bundles the item with this row's checkbox and background view, so
                // toggleSelectionItem can restyle the row directly without a rebind.
                BookmarkItemAdapter.DictItemHolder dictItemHolder = new BookmarkItemAdapter.DictItemHolder();
                dictItemHolder.item = item;
                dictItemHolder.checkBox = itemHolder.checkBox;
                dictItemHolder.view = itemHolder.mainLayout;

                listener.onCheckBoxClicked(dictItemHolder);
            }
        });

        // on long item clicked event listener
        itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BookmarkItemAdapter.DictItemHolder dictItemHolder = new BookmarkItemAdapter.DictItemHolder();
                dictItemHolder.item = item;
                dictItemHolder.checkBox = itemHolder.checkBox;
                dictItemHolder.view = itemHolder.mainLayout;

                listener.onListItemSelect(dictItemHolder);

                return true;
            }
        });

        // Called on every bind; the holder skips the work when the appearance is unchanged.
        itemHolder.updateTitleAppereance(context, textAppearance);

        itemHolder.itemView.setLongClickable(true);
        itemHolder.itemView.setClickable(true);

        // on item clicked event listener
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time, so it reflects moves or removals made since
                // this row was bound.
                listener.onDictItemClick(holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return dictItems.size();
    }

    /**
     * Flips selection: the item is selected if no DictItem with this id is in the list, and
     * deselected otherwise.
     */
    public void toggleSelectionItem(BookmarkItemAdapter.DictItemHolder holder) {
        int id = holder.item.id;
        selectView(holder, !mSelectedItemsIds.contains(new DictItem(id)));
    }

    /**
     * Swaps in a new empty list and rebinds all rows, which hides every checkbox. A list obtained
     * earlier from getSelectedIds keeps its old contents.
     */
    public void removeSelection() {
        mSelectedItemsIds = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Adds or removes holder.item and mirrors the state on the checkbox and background when they
     * are present, using the same tint that onBindViewHolder applies. Removal goes through the
     * list's equals test.
     */
    private void selectView(BookmarkItemAdapter.DictItemHolder holder, boolean value) {
        if(value) {
            mSelectedItemsIds.add(holder.item);

            if(holder.checkBox != null) holder.checkBox.setChecked(true);
            if(holder.view != null) holder.view.setBackgroundColor(0x14000000);
        }
        else {
            mSelectedItemsIds.remove(holder.item);

            if(holder.checkBox != null) holder.checkBox.setChecked(false);
            if(holder.view != null) holder.view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live list, so changes made by the caller change the adapter's selection.
     */
    public List<DictItem> getSelectedIds() {
        return mSelectedItemsIds;
    }

    /* change text appearance when support style changes */
    public void updateStyle() {
        textAppearance = Configuration.getTextAppearance(context);
    }

    /* Child item holder class */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public View mainLayout;
        public TextView title;
        public TextView number;
        public CheckBox checkBox;
        public View checkBoxLayout;
        public ImageView deleteIcon;
        public ImageView langIcon;
        public ImageView noteIcon;
        public ImageView editedIcon;
        public ImageView addedIcon;
        public TextView createdDate;
        View categoryLayout;
        ImageView categoryIcon;
        TextView categoryTitle;

        int appliedTextAppearance = -1;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.mainLayout = itemView.findViewById(R.id.mainLayout);
            this.number = (TextView) itemView.findViewById(R.id.bookmark_item_n);
            this.title = (TextView) itemView.findViewById(R.id.bookmark_child_title);
            this.deleteIcon = (ImageView) itemView.findViewById(R.id.bookmark_child_delete);
            this.langIcon = (ImageView) itemView.findViewById(R.id.bookmark_item_flag);
            this.noteIcon = (ImageView) itemView.findViewById(R.id.dict_item_note);
            this.editedIcon = (ImageView) itemView.findViewById(R.id.dict_item_edited);
            this.addedIcon = (ImageView) itemView.findViewById(R.id.dict_item_added);
            this.categoryLayout = itemView.findViewById(R.id.dict_item_category_layout);
            this.categoryIcon = (ImageView) itemView.findViewById(R.id.dict_item_category_icon);
            this.categoryTitle = (TextView) itemView.findViewById(R.id.dict_item_category_title);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.item_checkbox);
            this.checkBoxLayout = itemView.findViewById(R.id.item_checkbox_layout);
            this.createdDate = (TextView) itemView.findViewById(R.id.dict_item_date);
        }

        /**
         * setTextAppearance can replace the title's color and typeface, so both are read first and
         * put back afterwards, and only the style's other attributes take effect. The initial -1
         * makes the first call always apply. If reading the typeface throws, the exception is
         * logged and the typeface is not restored.
         */
        public void updateTitleAppereance(Context context, int newValue) {
            if(appliedTextAppearance != newValue) {
                Typeface font = null;
                try {
                    font = title.getTypeface();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
                ColorStateList textColor = title.getTextColors();
                // API 23 and later use the context-free overload; older versions need the form
                // that takes a context.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) title.setTextAppearance(newValue);
                else title.setTextAppearance(context, newValue);
                title.setTextColor(textColor);
                if(font != null) title.setTypeface(font);

                appliedTextAppearance = newValue;
            }
        }
    }

    /**
     * Carries one row's item together with its checkbox and background view. The view fields may
     * be null, which selectView allows for.
     */
    public static class DictItemHolder {
        public DictItem item;
        public CheckBox checkBox;
        public View view;
    }
}
