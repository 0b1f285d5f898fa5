/*
 * Holds one tab entry: title, icon resource, key, tab id, and flags for locked, enabled, active,
 * visible and changed. The display order is stored per tabId through Configuration, not only in
 * the object. TabMenuDragItem fills a drag preview from the TabMenu stored as the tag of the
 * dragged row, showing a lock for disabled tabs and, for enabled ones, a switch that reflects
 * active.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItem;

public class TabMenu {

    public String title;
    public String key;
    public boolean locked;
    public int orderId;
    public int tabId;
    public int icon;
    public boolean enabled;
    public boolean active;
    public boolean visibility;
    public boolean isChanged;

    public TabMenu(){

    }

    public TabMenu(String title, int icon, boolean enabled, boolean active, boolean visibility){
        this.title = title;
        this.icon = icon;
        this.enabled = enabled;
        this.active = active;
        this.visibility = visibility;
    }

    /**
     * enabled is set to the opposite of locked, so a locked tab starts disabled; visibility, key
     * and orderId keep their defaults.
     */
    public TabMenu(int tabId, String title, int icon, boolean locked, boolean active){
        this.tabId = tabId;
        this.title = title;
        this.icon = icon;
        this.locked = locked;
        this.enabled = !locked;
        this.active = active;
    }


    /**
     * Loads this tab's stored order into orderId; tabId must be set first because it is the lookup
     * key.
     */
    public void updateOrderId(Context context){
        this.orderId = Configuration.getPageOrderId(context, tabId);
    }

    /**
     * Saves the given order for this tabId through Configuration only; the orderId field keeps its
     * old value until updateOrderId(Context) reloads it.
     */
    public void updateOrderId(Context context, int orderId){
        Configuration.setPageOrderId(context, tabId, orderId);
    }

    @Override
    public String toString() {
        // Example: key "home", active and disabled gives "#home;\t\t isActive:true;
        // isEnabled:false".
        return "#"+ key +";\t\t isActive:" + isActive() + "; isEnabled:" + isEnabled();
    }


    public static class TabMenuDragItem extends DragItem {

        public TabMenuDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {

            // The clicked row's tag must be a TabMenu; any other tag makes this cast throw.
            TabMenu tab = (TabMenu) clickedView.getTag();

            ((ImageView)dragView.findViewById(R.id.tab_icon)).setImageResource(tab.icon);
            ((TextView)dragView.findViewById(R.id.filter_title)).setText(tab.title);

            // A disabled tab shows the lock instead of the switch, and the drag view is disabled
            // as well.
            if(!tab.isEnabled()){
                dragView.findViewById(R.id.tab_switch).setVisibility(View.GONE);
                dragView.findViewById(R.id.tab_lock).setVisibility(View.VISIBLE);
                dragView.setEnabled(false);
            }else{
                dragView.findViewById(R.id.tab_switch).setVisibility(View.VISIBLE);
                dragView.findViewById(R.id.tab_lock).setVisibility(View.GONE);

                SwitchCompat switcher = (SwitchCompat)dragView.findViewById(R.id.tab_switch);
                switcher.setChecked(tab.isActive());
                dragView.setEnabled(true);
            }
            View dragCard = dragView.findViewById(R.id.mainLayout);
            dragCard.setBackgroundColor(dragView.getResources().getColor(R.color.gray_600));
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }
}
