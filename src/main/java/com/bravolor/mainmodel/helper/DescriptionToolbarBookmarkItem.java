/*
 * Bookmark button for the description toolbar: it starts as an outline icon and switches to a
 * filled, tinted icon once bookmarked.
 */
package com.bravolor.mainmodel.helper;

import com.bravolor.model.R;

public class DescriptionToolbarBookmarkItem extends DescriptionToolbarItem {
    public DescriptionToolbarBookmarkItem() {
        this.id = DescriptionToolbarHelper.ID_BOOKMARK;
        this.imageResourceId = R.drawable.ic_bookmark_outline_24dp;
        this.titleResourceId = R.string.toolbar_bookmark;
    }

    /**
     * Marks the item bookmarked using the given tint.
     */
    public void setState(int folderId, int colorFilter) {
        this.imageResourceId = R.drawable.ic_bookmark_24dp;
        this.colorFilter = colorFilter;
    }

    /**
     * Only false changes anything, restoring the outline icon and the -1 no-tint marker; true
     * leaves the current icon as it is.
     */
    public void setState(boolean selected) {
        if(!selected) {
            this.imageResourceId = R.drawable.ic_bookmark_outline_24dp;
            this.colorFilter = -1;
        }
    }
}
