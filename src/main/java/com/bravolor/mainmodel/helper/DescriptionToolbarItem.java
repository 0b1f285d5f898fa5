/*
 * Describes one toolbar button: its id, icon, title, tooltip and display flags, plus the enabled,
 * active and order values that updateStatus loads from Configuration. Identity is the id alone, so
 * a bare probe item is enough to look up an item by id in a list.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.graphics.Color;

import com.bravolor.model.R;

public class DescriptionToolbarItem {
    public int id;
    public int imageResourceId;
    public int titleResourceId;
    public int layoutBackground = R.drawable.shape_button_background;
    public int colorFilter = Color.WHITE;
    public int orderId;
    public int tooltipTextId = 0;

    private boolean isRunning = false;
    public boolean isCustomizable = false;
    public boolean isLongPressEnabled = true;
    private boolean showTooltip = false;
    /**
     * isEnabled, isActive and orderId stay false, false and 0 until updateStatus runs, and
     * DescriptionToolbarHelper filters and sorts on them.
     */
    private boolean isEnabled;
    private boolean isActive;

    public DescriptionToolbarItem(){

    }

    /**
     * Id-only constructor, used by DescriptionToolbarHelper.get as a lookup probe.
     */
    public DescriptionToolbarItem(int id){
        this.id = id;
    }

    public DescriptionToolbarItem(int id,
                                  int imageResourceId,
                                  int titleResourceId){
        this.id = id;
        this.imageResourceId = imageResourceId;
        this.titleResourceId = titleResourceId;
    }

    public DescriptionToolbarItem(int id,
                                  int imageResourceId,
                                  int titleResourceId,
                                  boolean isCustomizable,
                                  boolean showTooltip,
                                  int tooltipTextId){
        this.id = id;
        this.imageResourceId = imageResourceId;
        this.titleResourceId = titleResourceId;
        this.isCustomizable = isCustomizable;
        this.showTooltip = showTooltip;
        this.tooltipTextId = tooltipTextId;
    }

    public void setRunning(boolean isRunning){
        this.isRunning = isRunning;
    }

    public boolean isRunning(){
        return isRunning;
    }

    /**
     * Copies three per-id settings into fields, so it must run again after the stored settings
     * change before the new values are seen.
     */
    public void updateStatus(Activity context){
        isEnabled = Configuration.getToolbarItemStatus(context,id);
        isActive = Configuration.getToolbarItemState(context, id);
        orderId = Configuration.getOrderId(context, id);
    }

    public boolean isActive(){
        return isActive;
    }

    public boolean isEnabled(){
        return isEnabled;
    }

    /**
     * Equality and hashCode use only id, so two items with different icons or flags but the same
     * id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DescriptionToolbarItem)) return false;

        DescriptionToolbarItem that = (DescriptionToolbarItem) o;

        if(this.id!=that.id){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean showTooltip(){ return showTooltip; }

    /**
     * The shown state is stored in Configuration per id rather than in this object, so it carries
     * over to new instances with the same id.
     */
    public void setTooltipShowed(Activity context){
        Configuration.setToolbarItemTooltipShowedState(context, id, true);
    }

    public boolean isTooltipShowed(Activity context){
        return Configuration.getToolbarItemTooltipShowedState(context, id);
    }

    /**
     * Returns tooltipTextId when it is zero or more, and otherwise the empty-string resource.
     */
    public int getTooltipTextId() {
        if(tooltipTextId>-1){
            return tooltipTextId;
        }else{
            return R.string.empty_string;
        }
    }
}
