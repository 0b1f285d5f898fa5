/*
 * The settings button, which getAll always adds; it is not customizable and has long presses
 * disabled.
 */
package com.bravolor.mainmodel.helper;

import com.bravolor.model.R;

public class DescriptionToolbarSettingItem extends DescriptionToolbarItem {

    public DescriptionToolbarSettingItem(){
        id = DescriptionToolbarHelper.ID_SETTING;
        imageResourceId = R.drawable.ic_settings_24dp;
        titleResourceId = R.string.toolbar_settings;
        isCustomizable = false;
        isLongPressEnabled = false;
    }
}
