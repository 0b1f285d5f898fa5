/*
 * Category node: a DictItem with parent link, position and count fields. Static helpers supply one
 * shared root node and resolve a category's drawable by id, falling back to the default folder
 * icons.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.os.Bundle;

import com.bravolor.model.R;

import java.util.HashMap;

public class CategoryItem extends DictItem {
    private static HashMap<String, Integer> iconMap = new HashMap<>();
    private static CategoryItem rootItem;
    private static int smallIcon = R.drawable.ic_folder_single_small;
    private static int largeIcon = R.drawable.ic_folder_grey600_24dp;

    public int parentId;
    public int index_1;
    public int index_2;
    public int folderCount;
    public int itemCount;
    public boolean hasIcon;
    public boolean isNew;
    public boolean isUpdated;
    public Bundle bundle;

    /**
     * Created on the first call and shared afterwards; its id and parentId are both 0 and
     * folderCount is 1.
     */
    public static CategoryItem root() {
        if(rootItem == null) {
            rootItem = new CategoryItem();
            rootItem.folderCount = 1;
            rootItem.id = 0;
            rootItem.parentId = 0;
        }
        return rootItem;
    }

    public static int defaultSmallIcon() {
        return smallIcon;
    }

    public static int defaultLargeIcon() {
        return largeIcon;
    }

    /**
     * Builds a name such as ic_category_large_7 for id 7. getIdentifier returns 0 when no such
     * drawable exists, and then the default icon of the requested size is used. Found and fallback
     * ids are both cached by name, so each name is looked up only once.
     */
    public static int getIcon(int id, boolean isLarge, Context context) {
        String resName = (isLarge ? "ic_category_large_" : "ic_category_") + id;
        if(!iconMap.containsKey(resName)) {
            int resource = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            int resId = resource == 0 ? (isLarge ? defaultLargeIcon() : defaultSmallIcon()) : resource;
            iconMap.put(resName, resId);
            return resId;
        }
        return iconMap.get(resName);
    }
}
