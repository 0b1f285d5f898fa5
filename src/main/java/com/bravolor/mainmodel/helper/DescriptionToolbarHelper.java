/*
 * Builds, filters, caches and orders the buttons of the description toolbar. getAll creates
 * candidate items according to Configuration feature and page-visibility checks, and each item
 * loads its enabled flag, active flag and order position through updateStatus. init keeps only the
 * items that are both enabled and active, sorts them by orderId and stores the result in a static
 * list. Later init calls return that list unchanged until update clears and rebuilds it.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DescriptionToolbarHelper {
    /**
     * Custom toolbar item attributes
     */

    public static final int ID_FAVORITE = 1;
    public static final int ID_BOOKMARK = 2;
    public static final int ID_NOTE = 3;

    public static final int ID_SHARE = 4;
    public static final int ID_TTS_TITLE = 5;
    public static final int ID_TTS_DESCRIPTION = 7;

    public static final int ID_RANDOM = 6;
    public static final int ID_NEXT = 8;
    public static final int ID_PREVIOUS = 9;

    public static final int ID_EDIT = 10;
    public static final int ID_VIEW_MODE = 11;

    public static final int ID_TEXT_SIZE_INCREASE = 12;
    public static final int ID_TEXT_SIZE_DECREASE = 13;
    public static final int ID_HISTORY = 14;
    public static final int ID_CLIPBOARD = 16;
    public static final int ID_SETTING = 15;


    /**
     * Shared cache filled by init, where null means not built yet. Every caller gets this same
     * list object, so changes a caller makes show up in later init results.
     */
    private static List<DescriptionToolbarItem> items;


    /**
     * Finds an item by id using indexOf with a probe item; this works because
     * DescriptionToolbarItem.equals compares only ids. Returns null for a null list or when no
     * item has that id, and returns the first match when several items share it.
     */
    public static DescriptionToolbarItem get(List<DescriptionToolbarItem> list,
                                           int id){
        if(list==null){
            return null;
        }

        int i = list.indexOf(new DescriptionToolbarItem(id));
        if(i>-1){
            return list.get(i);
        }

        return null;
    }

    /**
     * Returns the cached list, building it from getAll only on the first call; the context is used
     * only while building.
     */
    public static List<DescriptionToolbarItem> init(Activity context){
        if(items==null){
            items = getAll(context);

            for(int i=0; i< items.size(); i++){
                if(!items.get(i).isEnabled()
                        || !items.get(i).isActive()){
                    // After a removal, the next item shifts into slot i, so i is decremented to
                    // check that slot again. For example, with [disabled, disabled, kept] the loop
                    // removes index 0 twice and then keeps the last item at index 0.
                    items.remove(i);
                    i--;
                }
            }

            sort(items);
        }

        return items;
    }

    /**
     * Forces a rebuild so that changed Configuration values take effect; without it, init keeps
     * returning the old list.
     */
    public static void update(Activity context){
        items = null;
        init(context);
    }


    /**
     * Returns every candidate with its status loaded, including disabled and inactive items, in
     * insertion order rather than orderId order.
     */
    public static List<DescriptionToolbarItem> getAll(Activity context){
        List<DescriptionToolbarItem> itemList =  new ArrayList<>();

        if(Configuration.getPageVisibility(context, Configuration.FAVORITE_PAGE_ID)){
            itemList.add(new DescriptionToolbarFavoriteItem());
        }


        if(Configuration.getPageVisibility(context, Configuration.BOOKMARK_PAGE_ID)){
            itemList.add(new DescriptionToolbarBookmarkItem());
        }


        if(Configuration.getPageVisibility(context, Configuration.NOTE_PAGE_ID)){
            itemList.add(new DescriptionToolbarNoteItem());
        }


        if(Configuration.isTtsSupport(context)){
            itemList.add(new DescriptionToolbarTTSItem(ID_TTS_TITLE, R.drawable.ic_volume_title_24dp,
                    R.string.toolbar_listen_title));
            itemList.add(new DescriptionToolbarTTSItem(ID_TTS_DESCRIPTION, R.drawable.ic_volume_description_24dp,
                    R.string.toolbar_listen_description));
        }

        if(Configuration.isRandomSupport(context)){
            itemList.add(new DescriptionToolbarItem(ID_RANDOM, R.drawable.ic_dice_24dp,
                    R.string.toolbar_random, true, true, R.string.toolbar_random_tooltip));
        }

        if(Configuration.isSupportEditWord(context)){
            itemList.add(new DescriptionToolbarItem(ID_EDIT, R.drawable.ic_lead_pencil_24dp,
                    R.string.toolbar_edit));
        }

        if(Configuration.getPageVisibility(context, Configuration.HISTORY_PAGE_ID)){
            itemList.add(new DescriptionToolbarItem(ID_HISTORY, R.drawable.ic_history_24dp,
                    R.string.toolbar_history));
        }

        // Share, next, previous, both text-size items, clipboard and settings are added without
        // any Configuration check.
        itemList.add(new DescriptionToolbarItem(ID_SHARE, R.drawable.ic_share_variant_24dp,
                R.string.toolbar_share));

        itemList.add(new DescriptionToolbarItem(ID_NEXT, R.drawable.ic_arrow_right_24dp,
                R.string.toolbar_next, true, true, R.string.toolbar_next_tooltip));
        itemList.add(new DescriptionToolbarItem(ID_PREVIOUS, R.drawable.ic_arrow_left_24dp,
                R.string.toolbar_previous, true, true,R.string.toolbar_previous_tooltip));

        itemList.add(new DescriptionToolbarItem(ID_TEXT_SIZE_INCREASE, R.drawable.ic_font_size_increase_24dp,
                R.string.toolbar_font_size_increase));
        itemList.add(new DescriptionToolbarItem(ID_TEXT_SIZE_DECREASE, R.drawable.ic_font_size_decrease_24dp,
                R.string.toolbar_font_size_decrease));
        itemList.add(new DescriptionToolbarItem(ID_CLIPBOARD, R.drawable.ic_content_copy_grey600_24dp,
                R.string.toolbar_clipboard, true, true,
                R.string.toolbar_copying_tooltip));

        itemList.add(new DescriptionToolbarSettingItem());

        // Each item reads its enabled state, active state and orderId here, and init filters and
        // sorts on these values.
        for(DescriptionToolbarItem item: itemList){
            item.updateStatus(context);
        }

        return itemList;
    }

    /**
     * Sorts the cached list in place by ascending orderId, and does nothing before init has built
     * it.
     */
    public static void sort(){
        if(items==null) {
            return;
        }

        Collections.sort(items, new Comparator<DescriptionToolbarItem>() {
            @Override
            public int compare(DescriptionToolbarItem lhs, DescriptionToolbarItem rhs) {
                return lhs.orderId>rhs.orderId ? 1 : -1 ;
            }
        });
    }

    /**
     * Applies the same ascending orderId ordering to any given list and ignores a null list.
     */
    public static void sort(List<DescriptionToolbarItem> list){
        if(list==null) {
            return;
        }

        Collections.sort(list, new Comparator<DescriptionToolbarItem>() {
            @Override
            public int compare(DescriptionToolbarItem lhs, DescriptionToolbarItem rhs) {
                return lhs.orderId>rhs.orderId ? 1 : -1 ;
            }
        });
    }
}
