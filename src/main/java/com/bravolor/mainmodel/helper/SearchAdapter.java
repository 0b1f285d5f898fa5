/*
 * Binds a mixed list of dictionary entries, category rows and history rows to a RecyclerView,
 * choosing the layout from each item's own type value. Each bind fills one row from its DictItem.
 * It also wires the click, long-click, checkbox, favorite, bookmark and delete handlers, which
 * report back through the Listener; the Listener owns persistence and navigation. Multi-selection
 * is kept in a SparseBooleanArray keyed by item id rather than by position, and rows show
 * checkboxes whenever it holds any id. The list is shared with the caller, and the only place this
 * adapter changes it is the history delete confirmation, which removes the row and renumbers the
 * rest.
 */
package com.bravolor.mainmodel.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.thirdparty.LBS;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held by the reference passed to the constructor, so changes the caller makes
     * reach the screen only after a notify call.
     */
    private List<DictItem> dictItems;
    private Context context;
    /**
     * Ids of selected items, keyed by DictItem.id. Entries are only ever stored as true because
     * deselection deletes the key. So size() is the selected count, and a non-zero size switches
     * rows into selection mode.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Query after cleaning and space collapsing in setSearchText.
     */
    private String searchText;
    /**
     * Receives every row action; most handlers call it without a null check, so it must be
     * non-null.
     */
    private Listener listener;

    public SearchAdapter(Context model, Listener listener, List<DictItem> dictItems) {
        this.context = model;
        this.listener = listener;
        this.dictItems = dictItems;
        mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * The item's stored type doubles as the view type, so onCreateViewHolder and onBindViewHolder
     * branch on the same value.
     */
    @Override
    public int getItemViewType(int position) {
        return dictItems.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        // Category and history rows get their own layouts; every other type, database and alpha
        // entries included, falls through to the generic dictionary row.
        if (viewType == DictItem.TYPE_CATEGORY) {
            View dictItemLayoutView = LayoutInflater.from(context).inflate(R.layout.list_single_category_item_v2, parent, false);
            viewHolder = new CategoryItemViewHolder(dictItemLayoutView);
        } else if (viewType == DictItem.TYPE_HISTORY) {
            View dictItemLayoutView = LayoutInflater.from(context).inflate(R.layout.list_history_dict_item_v2, parent, false);
            viewHolder = new HistoryItemViewHolder(dictItemLayoutView);
        } else {
            View dictItemLayoutView = LayoutInflater.from(context).inflate(R.layout.list_single_dict_item_v2, parent, false);
            viewHolder = new ItemViewHolder(dictItemLayoutView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The item is read by the bind-time position, and the closures below capture it, so they
        // act on this item even after the row moves.
        final DictItem item = dictItems.get(position);
        final int viewType = getItemViewType(position);

        if (viewType == DictItem.TYPE_CATEGORY) {
            final CategoryItemViewHolder viewHolder = (CategoryItemViewHolder) holder;

            CategoryItem categoryItem = (CategoryItem) item;

            // Padded count shown after the title. For example, itemCount 12 gives "  (12)  ", 8
            // characters, and that length sets the span offsets below.
            String fItemCount = "  (" + categoryItem.itemCount + ")  ";
            // NEW wins over UPDATED when both flags are set; an empty label skips every label
            // span.
            String nuTitle = "";
            if (categoryItem.isNew) {
                nuTitle = " NEW ";
            } else if (categoryItem.isUpdated) {
                nuTitle = " UPDATED ";
            }
            String newItemTitle = "";

            // A "›" in the title splits it in two: the parent path goes to the secondary line, and
            // the leaf name goes to the main line with the count and label.
            int navigationPosition = ((CategoryItem) item).title.indexOf("›");
            if (navigationPosition > -1) {
                newItemTitle = categoryItem.title.substring(navigationPosition + 1, categoryItem.title.length()).trim();

                // Worked example: "Animals › Birds" with 12 new items joins leaf "Birds" (5
                // chars), the count (8) and " NEW " (5) into an 18-character string. The count is
                // then styled on [5,13) and the label on [13,18), and "Animals" goes to the
                // secondary line.
                String fitemTitle = newItemTitle + fItemCount + nuTitle;

                String advancedTitle = categoryItem.title.substring(0, navigationPosition).trim();

                viewHolder.advancedTitleText.setVisibility(View.VISIBLE);
                viewHolder.advancedTitleText.setText(advancedTitle);

                try {
                    SpannableStringBuilder str = new SpannableStringBuilder(fitemTitle);
                    // The count range gets a fixed color and 80% size; it runs from the leaf
                    // length to the leaf plus count length.
                    str.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), newItemTitle.length(), newItemTitle.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new RelativeSizeSpan(0.8f), newItemTitle.length(), newItemTitle.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!nuTitle.isEmpty()) {
                        // The LBS span is built with the title view, the label's range (string
                        // length minus label length, up to the end) and red for new or a fixed
                        // color for updated. It is then attached across the whole string.
                        LBS labelBG = null;
                        if (categoryItem.isNew) {
                            labelBG = new LBS(viewHolder.titleText, fitemTitle.length() - nuTitle.length(), fitemTitle.length(), Color.RED);
                        } else {
                            labelBG = new LBS(viewHolder.titleText, fitemTitle.length() - nuTitle.length(), fitemTitle.length(), Color.parseColor("#ffd34d"));
                        }
                        // The label text itself is bold, half size and white.
                        str.setSpan(new StyleSpan(Typeface.BOLD), newItemTitle.length() + fItemCount.length(), fitemTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new RelativeSizeSpan(0.5f), newItemTitle.length() + fItemCount.length(), fitemTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new ForegroundColorSpan(Color.WHITE), newItemTitle.length() + fItemCount.length(), fitemTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(labelBG, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    viewHolder.titleText.setText(str);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    try {
                        SpannableStringBuilder str = new SpannableStringBuilder(categoryItem.title + fItemCount);
                        str.setSpan(new StyleSpan(Typeface.BOLD), 0, categoryItem.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), categoryItem.title.length(), categoryItem.title.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new RelativeSizeSpan(0.8f), categoryItem.title.length(), categoryItem.title.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.titleText.setText(str);
                    } catch (Exception e1) {
                        Crashlytics.logException(e1);
                        viewHolder.titleText.setText(categoryItem.title + fItemCount);
                    }
                }
            } else {
                // With no separator, the secondary line is hidden and the same spans are applied
                // with offsets measured from the full title.
                String fitemTitle = categoryItem.title + fItemCount + nuTitle;
                viewHolder.advancedTitleText.setVisibility(View.GONE);
                try {
                    SpannableStringBuilder str = new SpannableStringBuilder(fitemTitle);
                    str.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), categoryItem.title.length(), categoryItem.title.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new RelativeSizeSpan(0.8f), categoryItem.title.length(), categoryItem.title.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!nuTitle.isEmpty()) {
                        LBS labelBG = null;
                        if (categoryItem.isNew) {
                            labelBG = new LBS(viewHolder.titleText, fitemTitle.length() - nuTitle.length(), fitemTitle.length(), Color.RED);
                        } else {
                            labelBG = new LBS(viewHolder.titleText, fitemTitle.length() - nuTitle.length(), fitemTitle.length(), Color.parseColor("#ffd34d"));
                        }
                        str.setSpan(new StyleSpan(Typeface.BOLD), categoryItem.title.length() + fItemCount.length(), fitemTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new RelativeSizeSpan(0.5f), categoryItem.title.length() + fItemCount.length(), fitemTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new ForegroundColorSpan(Color.WHITE), categoryItem.title.length() + fItemCount.length(), fitemTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(labelBG, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    viewHolder.titleText.setText(str);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    try {
                        SpannableStringBuilder str = new SpannableStringBuilder(categoryItem.title + fItemCount);
                        str.setSpan(new StyleSpan(Typeface.BOLD), 0, categoryItem.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), categoryItem.title.length(), categoryItem.title.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new RelativeSizeSpan(0.8f), categoryItem.title.length(), categoryItem.title.length() + fItemCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.titleText.setText(str);
                    } catch (Exception e1) {
                        Crashlytics.logException(e1);
                        viewHolder.titleText.setText(categoryItem.title + fItemCount);
                    }
                }
            }
            // Items with their own icon resolve it by id through CategoryItem.getIcon; the rest
            // use the shared default large icon.
            if (categoryItem.hasIcon) {
                viewHolder.icon.setImageResource(CategoryItem.getIcon(categoryItem.id, true, context));
            } else {
                viewHolder.icon.setImageResource(CategoryItem.defaultLargeIcon());
            }

            viewHolder.itemView.setClickable(true);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured at bind time, not the holder's current adapter
                    // position.
                    listener.onDictItemClick(position);
                }
            });

        } else if (viewType == DictItem.TYPE_HISTORY) {

            final HistoryItem historyItem = (HistoryItem) item;
            final HistoryItemViewHolder viewHolder = (HistoryItemViewHolder) holder;

            // Each status icon is set in both directions because a recycled holder keeps the
            // visibility left by its previous item.
            if (historyItem.isEdited) {
                viewHolder.editedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.editedIcon.setVisibility(View.GONE);
            }
            if (historyItem.hasNote) {
                viewHolder.noteIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.noteIcon.setVisibility(View.GONE);
            }
            if (historyItem.isAdded) {
                viewHolder.addedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addedIcon.setVisibility(View.GONE);
            }

            // With category mode off, the category layout is left untouched and keeps whatever
            // visibility the layout or an earlier bind gave it.
            if (Configuration.isCategoryModeEnabled(context)) {
                if (historyItem.categoryItem != null) {
                    viewHolder.categoryLayout.setVisibility(View.VISIBLE);
                    viewHolder.categoryTitle.setText(historyItem.categoryItem.title);
                } else {
                    viewHolder.categoryLayout.setVisibility(View.GONE);
                }
            }

            // Row numbers are 1-based positions. They go stale after a removal unless the
            // following rows are rebound, which the delete handler requests.
            viewHolder.numberText.setText((position + 1) + "");

            viewHolder.titleText.setText(Helper.fromHtml(historyItem.title));

            viewHolder.viewCount.setText(historyItem.viewCount + "");


            // createdDate is in seconds, and multiplying by a long literal keeps the millisecond
            // product in long arithmetic.
            long miliseconds = historyItem.createdDate * 1000l;
            long currentMillis = System.currentTimeMillis();

            Date inputTime = new Date(miliseconds);
            Calendar inputCal = Calendar.getInstance();
            inputCal.setTime(inputTime);
            Date currentTime = new Date(currentMillis);
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(currentTime);

            int historyYear = inputCal.get(Calendar.YEAR);
            int historyMonth = inputCal.get(Calendar.MONTH);
            int historyDay = inputCal.get(Calendar.DAY_OF_MONTH);

            int currentYear = currentCal.get(Calendar.YEAR);
            int currentMonth = currentCal.get(Calendar.MONTH);
            int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);


            // The date label narrows with closeness. The same calendar day shows only the time,
            // the same year shows day and month name, and another year adds the year. Every result
            // is lowercased, so month names and AM/PM markers come out in lower case.
            String formatedDate = "";
            if (historyYear == currentYear) {

                // A different day in the same month and a different month in the same year both
                // end in the "dd MMMM" form; only a matching day switches to the time.
                if (historyMonth == currentMonth) {
                    // The time form follows the app's 24-hour setting, choosing "HH:mm" or "hh:mm
                    // a".
                    if (historyDay == currentDay) {
                        // show time only
                        SimpleDateFormat localDateFormat = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "HH:mm" : "hh:mm a");
                        formatedDate = localDateFormat.format(inputCal.getTime()).toLowerCase();
                    } else {
                        // show month and day
                        SimpleDateFormat localDateFormat = new SimpleDateFormat("dd MMMM");
                        formatedDate = localDateFormat.format(inputCal.getTime()).toLowerCase();
                    }
                } else {
                    // show month and day
                    SimpleDateFormat localDateFormat = new SimpleDateFormat("dd MMMM");
                    formatedDate = localDateFormat.format(inputCal.getTime()).toLowerCase();
                }

            } else {
                // show year month and day
                SimpleDateFormat localDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                formatedDate = localDateFormat.format(inputCal.getTime()).toLowerCase();
            }

            viewHolder.dateText.setText(formatedDate);
            // The flag appears only with two-language support; lang 0 uses the first flag drawable
            // and any other value uses the second.
            viewHolder.flagIcon.setVisibility(Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE);

            if (Configuration.isTwoLanguageSupport(context)) {
                viewHolder.flagIcon.setImageResource(historyItem.lang == 0 ? R.drawable.language_flag_1 : R.drawable.language_flag_2);
            }

            // Runs after the user confirms deletion. The listener performs the delete and returns
            // the affected rows, and only a positive count removes the item from the shared list.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    long affectedRows = listener.onDeleteHistoryItems(historyItem.id, true);

                    if (affectedRows > 0) {
                        dictItems.remove(item);

                        // Uses the holder's current position because the bind-time position may be
                        // stale after earlier removals. The range change then rebinds the rows
                        // from that position on, so their numbers drop by one.
                        notifyItemRemoved(holder.getAdapterPosition());
                        notifyItemRangeChanged(holder.getAdapterPosition(), getItemCount());
                        // The listener gets the row count after removal.
                        listener.updateResultLayout(getItemCount());
                    }
                }
            };

            // The delete control only opens a confirmation dialog; deletion runs from that
            // dialog's click callback.
            viewHolder.favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, false, dialogClickListener);
                }
            });


            // Selection mode is on while any id is stored. jumpDrawablesToCurrentState snaps the
            // checkbox to its state so a recycled row does not animate from its previous check.
            if (mSelectedItemsIds.size() > 0) {
                boolean isSelected = mSelectedItemsIds.get(historyItem.id);

                viewHolder.checkBoxLayout.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(isSelected);
                viewHolder.checkBox.jumpDrawablesToCurrentState();
                viewHolder.mainLayout.setBackgroundColor(isSelected ? Color.parseColor("#14000000") : Color.TRANSPARENT);
            } else {
                viewHolder.checkBox.setChecked(false);
                viewHolder.checkBoxLayout.setVisibility(View.GONE);
                viewHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            viewHolder.itemView.setLongClickable(true);
            viewHolder.itemView.setClickable(true);
            // History clicks report the holder's live adapter position, so they stay correct after
            // deletions shift the rows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDictItemClick(viewHolder.getAdapterPosition());
                }
            });

        } else {

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            if (item.isEdited) {
                itemViewHolder.editedIcon.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.editedIcon.setVisibility(View.GONE);
            }
            if (item.hasNote) {
                itemViewHolder.noteIcon.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.noteIcon.setVisibility(View.GONE);
            }
            if (item.isAdded) {
                itemViewHolder.addedIcon.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.addedIcon.setVisibility(View.GONE);
            }

            if (Configuration.isCategoryModeEnabled(context)) {
                if(item.categoryItem != null) {
                    itemViewHolder.categoryLayout.setVisibility(View.VISIBLE);
                    itemViewHolder.categoryTitle.setText(item.categoryItem.title);
                } else {
                    itemViewHolder.categoryLayout.setVisibility(View.GONE);
                }
            }

            itemViewHolder.numberText.setText((position + 1) + "");

            itemViewHolder.titleText.setText(Html.fromHtml(item.title));

            // When the bookmark page is hidden, the icon is removed entirely.
            if (!Configuration.getPageVisibility(context, Configuration.BOOKMARK_PAGE_ID)) {
                itemViewHolder.bookmarkIcon.setVisibility(View.GONE);
            } else {
                // With bookmarks, the icon takes the color of the last bookmark in the list. For a
                // single bookmark that is index 0, so both branches give the same result.
                if (item.bookmarkList != null && item.bookmarkList.size() > 0) {

                    if (item.bookmarkList.size() == 1) {
                        itemViewHolder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_grey600_36dp);
                        itemViewHolder.bookmarkIcon.setColorFilter(item.bookmarkList.get(0).color);
                    } else if (item.bookmarkList.size() > 1) {

                        itemViewHolder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_grey600_36dp);
                        itemViewHolder.bookmarkIcon.setColorFilter(item.bookmarkList.get(item.bookmarkList.size() - 1).color);
                    }

                    // bookmarkCount records what this holder last showed, so the outline icon is
                    // reset only when a recycled holder previously displayed bookmarks. A fresh
                    // holder starts at 0 and keeps its layout's default icon.
                    itemViewHolder.bookmarkCount = item.bookmarkList.size();

                    itemViewHolder.bookmarkIcon.setAlpha((float) 1.0);
                } else {
                    if (itemViewHolder.bookmarkCount != 0) {
                        itemViewHolder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp_alpha30);
                        itemViewHolder.bookmarkIcon.clearColorFilter();
                        itemViewHolder.bookmarkCount = 0;
                    }
                }
            }

            // A hidden favorites page makes the heart invisible and sets its width to 1 pixel, so
            // it takes almost no room.
            if (!Configuration.getPageVisibility(context, Configuration.FAVORITE_PAGE_ID)) {
                itemViewHolder.favoriteIcon.setVisibility(View.INVISIBLE);
                itemViewHolder.favoriteIcon.getLayoutParams().width = 1;
            } else {
                // favorite equal to 1 means favorited; any other value shows the faded heart.
                itemViewHolder.favoriteIcon.setImageResource(item.favorite == 1 ? R.drawable.ic_heart_grey600_36dp_red : R.drawable.ic_heart_grey600_36dp_alpha30_v2);
            }

            // Only database entries join selection mode; the other types bound here always have
            // their checkbox hidden and background cleared.
            if (item.type == DictItem.TYPE_FROMDB && mSelectedItemsIds.size() > 0) {
                boolean isSelected = mSelectedItemsIds.get(item.id);

                itemViewHolder.checkBoxLayout.setVisibility(View.VISIBLE);
                itemViewHolder.checkBox.setChecked(isSelected);
                itemViewHolder.checkBox.jumpDrawablesToCurrentState();
                itemViewHolder.mainLayout.setBackgroundColor(isSelected ? Color.parseColor("#14000000") : Color.TRANSPARENT);
            } else {
                itemViewHolder.checkBox.setChecked(false);
                itemViewHolder.checkBoxLayout.setVisibility(View.GONE);
                itemViewHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // Checkbox taps go to the listener with this row's checkbox and layout, so a following
            // toggleSelectionItem can restyle the visible row directly.
            itemViewHolder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DictItemHolder dictItemHolder = new DictItemHolder();
                    dictItemHolder.item = item;
                    dictItemHolder.checkBox = itemViewHolder.checkBox;
                    dictItemHolder.view = itemViewHolder.mainLayout;
                    listener.onCheckBoxClicked(dictItemHolder);
                }
            });


            final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Computed before the dialog from the current value: true when the item is not
                    // yet a favorite.
                    final boolean addFavorite = item.favorite != 1;

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Flips 1 to 0 and 0 to 1 in place on the shared item.
                            item.favorite = Math.abs(item.favorite - 1);

                            // Two-stage animation. The heart collapses horizontally over 150 ms,
                            // and its image is swapped at that point to match the new state. It
                            // then springs back through 1.0, 0.9 and 1.0 over 450 ms, and
                            // play(...).before(...) enforces that order.
                            ObjectAnimator scaleDown = ObjectAnimator.ofFloat(itemViewHolder.favoriteIcon, "scaleX", 1f, 0f);
                            scaleDown.setDuration(150);
                            scaleDown.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (item.favorite == 1) {
                                        itemViewHolder.favoriteIcon.setImageResource(R.drawable.ic_heart_grey600_36dp_red);
                                    } else {
                                        itemViewHolder.favoriteIcon.setImageResource(R.drawable.ic_heart_grey600_36dp_alpha30_v2);
                                    }
                                }
                            });

                            ObjectAnimator scaleDown1 = ObjectAnimator.ofFloat(itemViewHolder.favoriteIcon, "scaleX", 0f, 1.0f, 0.9f, 1.0f);
                            scaleDown1.setDuration(450);
                            scaleDown1.setInterpolator(new DecelerateInterpolator(0.5f));


                            AnimatorSet scaleDown2 = new AnimatorSet();

                            scaleDown2.play(scaleDown).before(scaleDown1);
                            scaleDown2.start();

                            // The listener is told as soon as the animation starts, not when it
                            // ends; item.favorite already holds the new value.
                            listener.onAddFavorite(item);
                        }
                    };

                    Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, addFavorite, dialogClickListener);
                }
            };

            // For alpha entries, the heart and the bookmark only wobble through the listed scales
            // over 650 ms and change no data.
            final View.OnClickListener scaleClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ObjectAnimator scaleDown2 = ObjectAnimator.ofFloat(itemViewHolder.favoriteIcon, "scaleX",
                            1f, 1.3f, 0.8f, 1.1f, 0.9f, 1.0f);

                    scaleDown2.setDuration(650);
                    scaleDown2.setInterpolator(new DecelerateInterpolator(0.5f));
                    scaleDown2.start();
                }
            };


            final View.OnClickListener scaleAnimationListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ObjectAnimator scaleDown2 = ObjectAnimator.ofFloat(itemViewHolder.bookmarkIcon, "scaleX",
                            1f, 1.3f, 0.8f, 1.1f, 0.9f, 1.0f);

                    scaleDown2.setDuration(650);
                    scaleDown2.setInterpolator(new DecelerateInterpolator(0.5f));
                    scaleDown2.start();
                }
            };

            final View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && item != null) listener.onAddBookmark(item);
                }
            };
            // Alpha rows get the animation-only handlers; every other type gets the real bookmark
            // and favorite actions.
            itemViewHolder.bookmarkIcon.setOnClickListener(item.type != DictItem.TYPE_ALPHA ? bookmarkClickListener : scaleAnimationListener);

            itemViewHolder.favoriteIcon.setOnClickListener(item.type == DictItem.TYPE_ALPHA ? scaleClickListener : favoriteClickListener);

            // The flag shows only with two-language support, a non-alpha item and primary language
            // type 2. A lang other than 0 or 1 leaves the image from the previous bind.
            if (Configuration.isTwoLanguageSupport(context) && item.type != DictItem.TYPE_ALPHA) {
                if (Configuration.getPrimaryLanguageType(context) == 2) {
                    itemViewHolder.flagIcon.setVisibility(View.VISIBLE);

                    if (item.lang == 0) {
                        itemViewHolder.flagIcon.setImageResource(R.drawable.ic_flag_1);
                    } else if (item.lang == 1) {
                        itemViewHolder.flagIcon.setImageResource(R.drawable.ic_flag_2);
                    }
                } else {
                    itemViewHolder.flagIcon.setVisibility(View.GONE);
                }
            } else {
                itemViewHolder.flagIcon.setVisibility(View.GONE);
            }


            // A long press hands the row to the listener to start or extend selection. It returns
            // true so the same press does not also fire a click.
            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    DictItemHolder dictItemHolder = new DictItemHolder();
                    dictItemHolder.item = item;
                    dictItemHolder.checkBox = itemViewHolder.checkBox;
                    dictItemHolder.view = itemViewHolder.mainLayout;
                    listener.onListItemSelect(dictItemHolder);
                    return true;
                }
            });
            itemViewHolder.itemView.setLongClickable(true);
            itemViewHolder.itemView.setClickable(true);
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDictItemClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dictItems.size();
    }

    /**
     * Flips the item's stored state. SparseBooleanArray.get returns false for an absent key, so an
     * id not yet stored becomes selected.
     */
    public void toggleSelectionItem(DictItemHolder dictItemHolder) {
        int itemId = dictItemHolder.item.id;

        boolean selected = !mSelectedItemsIds.get(itemId);

        selectView(dictItemHolder, selected);
    }

    /**
     * Replaces the array rather than clearing it, then rebinds every row so all checkboxes and
     * highlights disappear. An array obtained earlier from getSelectedIds keeps its old contents.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void removeSelections() {
    }


    //Put or delete the selected item id in the SparseBooleanArray
    private void selectView(DictItemHolder dictItemHolder, boolean value) {
        // Updates the stored id and the given checkbox and layout at once, without a notify call.
        // Only the row passed in changes; the others pick up selection mode on their next bind.
        int itemId = dictItemHolder.item.id;

        if (value) {
            mSelectedItemsIds.put(itemId, value);

            dictItemHolder.checkBox.setChecked(true);
            dictItemHolder.view.setBackgroundColor(Color.parseColor("#14000000"));
        } else {

            // Deleting the key rather than storing false keeps size() equal to the selected count.
            mSelectedItemsIds.delete(itemId);

            dictItemHolder.checkBox.setChecked(false);
            dictItemHolder.view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    //Get total selected count
    public int getSelectedCount() {
        int count = mSelectedItemsIds.size();
        return count;
    }

    //Return all selected ids
    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, so later toggles show through it until removeSelection swaps in
        // a new one.
        return mSelectedItemsIds;
    }


    /**
     * Bundles an item with its row's checkbox and main layout, so the listener and selectView can
     * restyle that row without a rebind.
     */
    public class DictItemHolder {
        public DictItem item;
        public CheckBox checkBox;
        public View view;
    }

    /**
     * Holder for generic dictionary rows; bookmarkCount is per-holder state that survives
     * recycling and tracks which bookmark icon is shown.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, numberText;
        ImageView bookmarkIcon, favoriteIcon, flagIcon, noteIcon, editedIcon, addedIcon, categoryIcon;
        View mainLayout, checkBoxLayout, categoryLayout;
        CheckBox checkBox;
        int bookmarkCount;
        TextView categoryTitle;

        public ItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            mainLayout = itemLayoutView.findViewById(R.id.mainLayout);
            titleText = itemLayoutView.findViewById(R.id.dict_item_title);
            bookmarkIcon = itemLayoutView.findViewById(R.id.dict_item_bookmark);
            favoriteIcon = itemLayoutView.findViewById(R.id.dict_item_favorite);
            numberText = itemLayoutView.findViewById(R.id.dict_item_n);
            flagIcon = itemLayoutView.findViewById(R.id.dict_item_flag);
            noteIcon = itemLayoutView.findViewById(R.id.dict_item_note);
            editedIcon = itemLayoutView.findViewById(R.id.dict_item_edited);
            addedIcon = itemLayoutView.findViewById(R.id.dict_item_added);
            checkBox = itemLayoutView.findViewById(R.id.item_checkbox);
            checkBoxLayout = itemLayoutView.findViewById(R.id.item_checkbox_layout);
            categoryLayout = itemLayoutView.findViewById(R.id.dict_item_category_layout);
            categoryIcon = itemLayoutView.findViewById(R.id.dict_item_category_icon);
            categoryTitle = itemLayoutView.findViewById(R.id.dict_item_category_title);
        }
    }

    /**
     * Holder for category rows: the main title, the parent-path line used only for titles
     * containing "›", and the icon.
     */
    public static class CategoryItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, advancedTitleText;
        ImageView icon;

        public CategoryItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            titleText = itemLayoutView.findViewById(R.id.cat_title);
            advancedTitleText = itemLayoutView.findViewById(R.id.cat_advanced_title);
            icon = itemLayoutView.findViewById(R.id.cat_icon);
        }
    }

    /**
     * Holder for history rows. The favorite views are bound to the delete control ids, and tapping
     * favoriteLayout opens the delete confirmation.
     */
    private static class HistoryItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, numberText, dateText, viewCount;
        ImageView favoriteIcon, flagIcon, noteIcon, editedIcon, addedIcon, categoryIcon;
        View mainLayout, checkBoxLayout, categoryLayout;
        CheckBox checkBox;
        ImageView viewIcon;
        LinearLayout favoriteLayout;
        int bookmarkCount = -1;
        TextView categoryTitle;

        public HistoryItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            titleText = itemLayoutView.findViewById(R.id.dict_item_title);
            favoriteIcon = itemLayoutView.findViewById(R.id.delete_favorite);
            favoriteLayout = itemLayoutView.findViewById(R.id.delete_favorite_layout);
            numberText = itemLayoutView.findViewById(R.id.dict_item_n);
            mainLayout = itemLayoutView.findViewById(R.id.mainLayout);
            flagIcon = itemLayoutView.findViewById(R.id.his_item_flag);
            noteIcon = itemLayoutView.findViewById(R.id.dict_item_note);
            editedIcon = itemLayoutView.findViewById(R.id.dict_item_edited);
            addedIcon = itemLayoutView.findViewById(R.id.dict_item_added);
            categoryLayout = itemLayoutView.findViewById(R.id.dict_item_category_layout);
            categoryIcon = itemLayoutView.findViewById(R.id.dict_item_category_icon);
            categoryTitle = itemLayoutView.findViewById(R.id.dict_item_category_title);
            checkBox = itemLayoutView.findViewById(R.id.item_checkbox);
            checkBoxLayout = itemLayoutView.findViewById(R.id.item_checkbox_layout);

            viewIcon = itemLayoutView.findViewById(R.id.dict_item_view_icon);
            viewCount = itemLayoutView.findViewById(R.id.dict_item_view);
            dateText = itemLayoutView.findViewById(R.id.dict_item_date);
        }
    }

    /**
     * Cleans the query through Helper.clearSearchText, then collapses each run of spaces, so "big
     * cat" becomes "big cat".
     */
    public void setSearchText(String searchText) {
        String clearedText = Helper.clearSearchText(searchText, context);
        this.searchText = clearedText.replaceAll(" +", " ");
    }

    /**
     * Callbacks for every row action; the adapter changes its own list only after
     * onDeleteHistoryItems reports affected rows.
     */
    public interface Listener {
        void onDictItemClick(int position);

        void onListItemSelect(DictItemHolder dictItemHolder);

        void onAddFavorite(DictItem item);

        void onAddBookmark(DictItem item);

        /**
         * Returns the number of affected rows; the adapter always passes true and removes the row
         * only for a positive result.
         */
        long onDeleteHistoryItems(int id, boolean isFavorite);

        void updateResultLayout(int count);

        /**
         * Receives checkbox taps together with the row's views.
         */
        void onCheckBoxClicked(DictItemHolder dictItemHolder);
    }
}
