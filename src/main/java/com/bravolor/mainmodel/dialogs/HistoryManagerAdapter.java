/*
 * Binds a list of HistoryItem records to RecyclerView rows, each showing its 1-based position and
 * a lowercase label for the item's creation time. onCreateViewHolder inflates
 * list_history_manager_item and keeps its two text views in an ItemHolder. onBindViewHolder turns
 * the stored seconds into milliseconds, compares that calendar date with the current day and picks
 * a format to match. The adapter keeps the list reference it is given, so the row count and
 * binding follow whatever that list holds.
 */
package com.bravolor.mainmodel.dialogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<HistoryItem> items;

    /**
     * Holds the row's index and date text views so binding does not look them up again for each
     * row.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        public TextView indexLabel;
        public TextView title;

        ItemHolder(View view) {
            super(view);
            indexLabel = view.findViewById(R.id.n);
            title = view.findViewById(R.id.text);
        }
    }

    public HistoryManagerAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_history_manager_item, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final HistoryItem item = items.get(position);
        ItemHolder itemHolder = (ItemHolder) holder;
        // createdDate is in seconds; casting to long before multiplying keeps the product from
        // overflowing int, e.g. 1,500,000,000 becomes 1,500,000,000,000 ms.
        final long date = ((long) item.createdDate) * 1000L;
        long curDate = System.currentTimeMillis();
        Date d = new Date(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        d = new Date(curDate);
        Calendar curCal = Calendar.getInstance();
        curCal.setTime(d);

        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int curYear = curCal.get(Calendar.YEAR);
        final int curMonth = curCal.get(Calendar.MONTH);
        final int curDay = curCal.get(Calendar.DAY_OF_MONTH);

        // Today: time only; this year: day and month; otherwise full date
        String strDate = null;
        // Year, month and day are compared field by field, so the same day number in a different
        // month falls to the "dd MMMM" branch.
        if (year == curYear) {
            if (month == curMonth) {
                if (day == curDay) {
                    String fmt = "hh:mm a";
                    // The device's 12/24-hour setting, read through Configuration, chooses between
                    // "HH:mm" and "hh:mm a"; lowercasing then turns e.g. "09:30 PM" into "09:30
                    // pm".
                    if (Configuration.is24HourFormat(context)) {
                        fmt = "HH:mm";
                    }
                    strDate = new SimpleDateFormat(fmt).format(cal.getTime());
                    strDate = strDate.toLowerCase();

                } else {
                    strDate = new SimpleDateFormat("dd MMMM").format(cal.getTime());
                    strDate = strDate.toLowerCase();
                }
            } else {
                strDate = new SimpleDateFormat("dd MMMM").format(cal.getTime());
                strDate = strDate.toLowerCase();
            }
        } else {
            // Items from another year also show the year, and are lowercased like the other
            // branches.
            strDate = new SimpleDateFormat("MMMM dd, yyyy").format(cal.getTime());
            strDate = strDate.toLowerCase();
        }

        itemHolder.title.setText(strDate);
        // The index is 1-based, so position 0 shows "1. ".
        itemHolder.indexLabel.setText((position + 1) + ". ");
        itemHolder.itemView.setClickable(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
