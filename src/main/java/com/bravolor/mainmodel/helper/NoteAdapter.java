/*
 * Shows notes in a RecyclerView. Each row shows its number, the note text, the dictionary entry
 * title, a date, and optionally a category, a language flag and edited or added marks. The adapter
 * holds the caller's note list and a list of selected rows. User actions go to the Listener, which
 * decides whether deletions happen and drives selection through toggleSelectionItem and
 * removeSelection. While anything is selected, every bound row shows its checkbox and is shaded if
 * selected. The title style comes from Configuration and is reapplied after updateStyle when rows
 * rebind.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface Listener {
        /**
         * The adapter removes the note from its list only when this returns true.
         */
        boolean onDeleteNote(NoteItem noteItem, boolean confirm);

        void onNoteItemClick(int position);

        void onListItemSelect(NoteItemHolder noteItemHolder);

        void onCheckBoxClicked(NoteItemHolder noteItemHolder);

        /**
         * Receives the item count after a deletion has been applied.
         */
        void updateResultLayout(int itemCount);
    }

    private Context context;
    private Listener listener;

    /**
     * Kept as passed in, so removing a deleted note here also removes it from the caller's list.
     */
    private List<NoteItem> noteItems;
    /**
     * Selected rows, matched by note id through NoteItemHolder.equals.
     */
    private List<NoteItemHolder> mSelectedItemsIds;
    private int textAppereance;

    /**
     * Ties a note id to one row's checkbox and layout, so that selectView and the listener can
     * restyle that row. Equality and hashing use only id. A holder built with a null note
     * therefore still finds the selected holder for the same note.
     */
    public static class NoteItemHolder {
        public int id;
        public NoteItem noteItem;
        public CheckBox checkBox;
        public View view;

        public NoteItemHolder() {
        }

        public NoteItemHolder(int id, NoteItem noteItem) {
            this.id = id;
            this.noteItem = noteItem;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NoteItemHolder that = (NoteItemHolder) o;

            return id == that.id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    public NoteAdapter(Context context, Listener listener, List<NoteItem> noteItems) {
        this.context = context;
        this.listener = listener;
        this.noteItems = noteItems;

        mSelectedItemsIds = new ArrayList<>();
        textAppereance = Configuration.getTextAppearance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_note_dict_item_v2, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final NoteItem noteItem = noteItems.get(position);
        final ItemViewHolder holder1 = (ItemViewHolder) holder;

        // Display mark if edited
        holder1.editedIcon.setVisibility(noteItem.dictItem.isEdited ? View.VISIBLE : View.GONE);
        holder1.addedIcon.setVisibility(noteItem.dictItem.isAdded ? View.VISIBLE : View.GONE);
        if (Configuration.isCategoryModeEnabled(context) && noteItem.dictItem.categoryItem != null) {
            holder1.categoryLayout.setVisibility(View.VISIBLE);
            holder1.categoryTitleView.setText(noteItem.dictItem.categoryItem.title);
        } else {
            holder1.categoryLayout.setVisibility(View.GONE);
        }

        // Row numbers start at 1: position 0 shows "1".
        holder1.noteNumberView.setText(String.valueOf(position + 1));
        holder1.title.setEllipsize(TextUtils.TruncateAt.END);
        holder1.title.setMaxLines(2);
        // Line breaks become spaces, so the two-line ellipsized preview shows as much of the note
        // as fits.
        String formattedNote = noteItem.getNote().replace("\n", " ");
        holder1.title.setText(formattedNote);
        holder1.dictTitleView.setEllipsize(TextUtils.TruncateAt.END);
        holder1.dictTitleView.setMaxLines(2);
        holder1.dictTitleView.setText(Helper.fromHtml(noteItem.dictItem.title));

        // Display date
        long milliSeconds = (long) noteItem.getCreatedDate() * 1000;
        long currTime = System.currentTimeMillis();
        Date previous = new Date(milliSeconds);
        Calendar previousCal = Calendar.getInstance();
        previousCal.setTime(previous);
        Date currentDate = new Date(currTime);
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);
        int pYear = previousCal.get(Calendar.YEAR);
        int pMonth = previousCal.get(Calendar.MONTH);
        int pDay = previousCal.get(Calendar.DATE);
        int cYear = currentCal.get(Calendar.YEAR);
        int cMonth = currentCal.get(Calendar.MONTH);
        int cDay = currentCal.get(Calendar.DATE);
        SimpleDateFormat sdf;

        String displayDate;
        // A different year shows month, day and year. The same year with a different month or day
        // shows day and month. The same day shows the time, for example "14:05" or "02:05 pm". All
        // forms are lowercased.
        if (pYear != cYear) {
            sdf = new SimpleDateFormat("MMMM dd, yyyy");
            displayDate = sdf.format(previousCal.getTime()).toLowerCase();
        } else if (pMonth != cMonth) {
            sdf = new SimpleDateFormat("dd MMMM");
            displayDate = sdf.format(previousCal.getTime()).toLowerCase();
        } else if (pDay != cDay) {
            sdf = new SimpleDateFormat("dd MMMM");
            displayDate = sdf.format(previousCal.getTime()).toLowerCase();
        } else {
            sdf = Configuration.is24HourFormat(context) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm a");
            displayDate = sdf.format(previousCal.getTime()).toLowerCase();
        }

        holder1.dateView.setText(displayDate);

        // Show note flag icon
        holder1.noteFlagView.setVisibility(Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE);
        // Only shown in two-language mode. Language 0 gets the first flag, and any other value
        // gets the second.
        if (Configuration.isTwoLanguageSupport(context)) {
            holder1.noteFlagView.setImageResource(noteItem.getLang() == 0 ? R.drawable.language_flag_1 : R.drawable.language_flag_2);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.promptConfirmationDialog(
                        R.string.action_confirmation_dialog_message, 0,
                        context,
                        false, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion waits for the dialog and for the listener's success. The rows
                        // from this position onward are then rebound, so their numbers and
                        // captured positions follow the shift.
                        if (listener.onDeleteNote(noteItem, true)) {
                            noteItems.remove(noteItem);

                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                            listener.updateResultLayout(getItemCount());
                        }
                    }
                });
            }
        };
        holder1.deleteNoteLayout.setOnClickListener(onClickListener);

        // Selection mode is on whenever at least one note is selected. The lookup needs only the
        // note id, so a holder with a null note is enough.
        if (mSelectedItemsIds.size() > 0) {
            boolean isSelected = mSelectedItemsIds.contains(new NoteItemHolder(noteItem.getId(), null));
            holder1.checkBoxLayout.setVisibility(View.VISIBLE);
            holder1.checkBox.setChecked(isSelected);
            holder1.checkBox.jumpDrawablesToCurrentState();
            // Uses the same shade selectView applies, so a rebound row looks the same as one
            // toggled directly.
            holder1.mainLayout.setBackgroundColor(isSelected ? 0x14000000 : 0);
        } else {
            holder1.checkBox.setChecked(false);
            holder1.checkBoxLayout.setVisibility(View.GONE);
            holder1.mainLayout.setBackgroundColor(0);
        }

        // The checkbox and a long press each build a fresh holder tied to this row's views and
        // pass it to the listener. Selection changes only when the listener calls
        // toggleSelectionItem.
        View.OnClickListener onCheckBoxClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteItemHolder noteItemHolder = new NoteItemHolder(noteItem.getId(), noteItem);
                noteItemHolder.checkBox = holder1.checkBox;
                noteItemHolder.view = holder1.mainLayout;
                listener.onCheckBoxClicked(noteItemHolder);
            }
        };

        holder1.checkBoxLayout.setOnClickListener(onCheckBoxClicked);

        holder1.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NoteItemHolder noteItemHolder = new NoteItemHolder(noteItem.getId(), noteItem);
                noteItemHolder.checkBox = holder1.checkBox;
                noteItemHolder.view = holder1.mainLayout;
                listener.onListItemSelect(noteItemHolder);
                return true;
            }
        });

        // Called on every bind; the holder skips the work when the appearance is unchanged.
        holder1.updateTitleAppereance(context, textAppereance);

        holder1.itemView.setLongClickable(true);
        holder1.itemView.setClickable(true);
        holder1.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current adapter position rather than the bind-time one, because rows
                // shift after deletions.
                listener.onNoteItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return noteItems.size();
    }

    public void toggleSelectionItem(NoteItemHolder noteItemHolder) {
        // contains matches by id, so toggling an already selected note deselects it. The holder
        // must carry checkBox and view, because selectView writes to them.
        selectView(noteItemHolder, !mSelectedItemsIds.contains(noteItemHolder));
    }

    public void removeSelection() {
        // Replaces the list instead of clearing it, so a list returned earlier by getSelectedIds
        // keeps its items. Rebinding every row then hides all checkboxes.
        mSelectedItemsIds = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Restyles the row directly, without notifying the adapter. Removal drops the first holder
     * with the same note id.
     */
    private void selectView(NoteItemHolder noteItemHolder, boolean value) {
        if (value) {
            mSelectedItemsIds.add(noteItemHolder);
            noteItemHolder.checkBox.setChecked(true);
            noteItemHolder.view.setBackgroundColor(0x14000000);
        } else {
            mSelectedItemsIds.remove(noteItemHolder);
            noteItemHolder.checkBox.setChecked(false);
            noteItemHolder.view.setBackgroundColor(0x00000000);
        }
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public List<NoteItemHolder> getSelectedIds() {
        // Returns the live list, so the caller sees later toggles until removeSelection replaces
        // it.
        return mSelectedItemsIds;
    }

    public void updateStyle() {
        // Only stores the new value; rows pick it up when they are next bound.
        textAppereance = Configuration.getTextAppearance(context);
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        TextView dictTitleView;
        ImageView deleteNoteIcon;
        LinearLayout deleteNoteLayout;
        TextView noteNumberView;
        View mainLayout;
        ImageView noteFlagView;
        CheckBox checkBox;
        View checkBoxLayout;
        TextView dateView;
        ImageView editedIcon;
        ImageView addedIcon;
        View categoryLayout;
        ImageView categoryIcon;
        TextView categoryTitleView;

        /**
         * -1 means no appearance has been applied yet, so the first call always applies one.
         */
        int appliedTextAppearance = -1;

        public ItemViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.note_item_title);
            dictTitleView = itemView.findViewById(R.id.dict_item_title);
            deleteNoteIcon = itemView.findViewById(R.id.delete_note);
            deleteNoteLayout = itemView.findViewById(R.id.delete_note_layout);
            noteNumberView = itemView.findViewById(R.id.note_item_n);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            noteFlagView = itemView.findViewById(R.id.note_item_flag);
            editedIcon = itemView.findViewById(R.id.dict_item_edited);
            addedIcon = itemView.findViewById(R.id.dict_item_added);
            categoryLayout = itemView.findViewById(R.id.dict_item_category_layout);
            categoryIcon = itemView.findViewById(R.id.dict_item_category_icon);
            categoryTitleView = itemView.findViewById(R.id.dict_item_category_title);
            checkBox = itemView.findViewById(R.id.item_checkbox);
            checkBoxLayout = itemView.findViewById(R.id.item_checkbox_layout);
            dateView = itemView.findViewById(R.id.dict_item_date);
        }

        /**
         * The current colors and typeface are saved before setTextAppearance and restored after
         * it. The style can change other title attributes but not its color or font.
         */
        public void updateTitleAppereance(Context context, int textAppereance) {
            if (appliedTextAppearance != textAppereance) {
                Typeface defaultFont = null;

                // If reading the typeface fails, the error is logged to Crashlytics and the
                // style's font is left in place.
                try {
                    defaultFont = title.getTypeface();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                ColorStateList textColors = title.getTextColors();

                // The one-argument setTextAppearance exists only from API 23; older releases need
                // the form that takes a context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    title.setTextAppearance(textAppereance);
                } else {
                    title.setTextAppearance(context, textAppereance);
                }

                title.setTextColor(textColors);
                if (defaultFont != null) {
                    title.setTypeface(defaultFont);
                }

                appliedTextAppearance = textAppereance;
            }
        }
    }
}
