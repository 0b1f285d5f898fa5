/*
 * List adapter that shows each TabMenu as a row with a tinted icon, a title, and either an on/off
 * switch or a lock. Toggling a switch, or tapping the row, which toggles the switch, sets the
 * tab's active and changed flags and the adapter-wide isChanged flag. getKeySet then collects the
 * keys of the tabs that are active.
 */
package com.bravolor.mainmodel.others;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.model.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TabVisibilityAdapter extends ArrayAdapter<TabMenu> {

    private final Activity context;
    public List<TabMenu> tabPages;
    int tintColor;

    /**
     * Set to true by any switch toggle after construction; nothing in this class resets it.
     */
    public boolean isChanged;

    public TabVisibilityAdapter(Activity context, List<TabMenu> tabPages) {
        super(context, R.layout.list_search_filter, tabPages);
        this.tintColor = Color.parseColor("#009688");
        this.context = context;
        this.tabPages = tabPages;
        this.isChanged = false;
    }


    public static class ViewHolderItem {
        public ImageView icon;
        public TextView title;
        public SwitchCompat switcher;
        public ImageView lockIcon;
    }

    /**
     * Duplicate keys collapse into one entry, and a tab with a null key adds null.
     */
    public Set<String> getKeySet() {
        Set<String> keys = new HashSet<>();
        for (TabMenu tm : tabPages) {
            if(tm.isActive()) {
                keys.add(tm.key);
            }
        }
        return keys;
    }


    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final ViewHolderItem viewHolder;

        final TabMenu tab = tabPages.get(position);

        // reuse views
        if (rowView == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_search_filter, parent, false);
            // configure view holder
            viewHolder = new ViewHolderItem();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.tab_icon);
            viewHolder.title = (TextView) rowView.findViewById(R.id.filter_title);
            viewHolder.switcher = (SwitchCompat)rowView.findViewById(R.id.tab_switch);
            viewHolder.lockIcon = (ImageView)rowView.findViewById(R.id.tab_lock);
            rowView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolderItem) rowView.getTag();
        }

        viewHolder.title.setText(tab.title);
        viewHolder.icon.setImageResource(tab.icon);
        // SRC_IN draws the icon entirely in the tint color set in the constructor, replacing its
        // own colors.
        viewHolder.icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // A disabled row hides the switch, and the switch keeps whatever checked state it last
        // had.
        if(!tab.isEnabled()){
            viewHolder.switcher.setVisibility(View.GONE);
            viewHolder.lockIcon.setVisibility(View.VISIBLE);
            rowView.setEnabled(false);
        }else{
            viewHolder.switcher.setVisibility(View.VISIBLE);
            viewHolder.lockIcon.setVisibility(View.GONE);

            // Clearing the listener before setChecked keeps a recycled row's old listener, bound
            // to a different tab, from firing and changing that tab.
            viewHolder.switcher.setOnCheckedChangeListener(null);
            viewHolder.switcher.setChecked(tab.isActive());
            rowView.setEnabled(true);

        }

        // The listener is attached on every bind, so it always refers to the tab at this position.
        viewHolder.switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isChanged = true;
                tab.setActive(b);
                tab.setChanged(true);
            }
        });

        final ViewHolderItem finalViewHolder = viewHolder;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling the switch fires the change listener above, so row taps and switch taps
                // update the tab the same way.
                finalViewHolder.switcher.setChecked(!finalViewHolder.switcher.isChecked());
            }
        });
        return rowView;
    }


}
