/*
 * A note button whose icon and tint setState switches between an outline icon in white and a
 * filled icon in the themed color.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.graphics.Color;

import com.bravolor.model.R;

public class DescriptionToolbarNoteItem extends DescriptionToolbarItem {
    /**
     * Themed tint, resolved once from the descriptionNoteTextColor attribute and then shared by
     * all instances.
     */
    private static Integer defaultColorFilter;

    public DescriptionToolbarNoteItem(){
        id = DescriptionToolbarHelper.ID_NOTE;
        imageResourceId = R.drawable.ic_note_outline_24dp;
        titleResourceId = R.string.toolbar_note;
    }

    public void setState(boolean isActive, Context context){
        if(defaultColorFilter==null){
            // With no cached tint and no context to resolve one, the button's icon and color are
            // left unchanged.
            if(context == null){
                return;
            }

            defaultColorFilter = Helper.getColorFromAttr(context,
                    R.attr.descriptionNoteTextColor);
        }

        colorFilter = isActive ? defaultColorFilter : Color.WHITE;
        imageResourceId = isActive ? R.drawable.ic_note_grey600_24dp : R.drawable.ic_note_outline_24dp;
    }
}
