/*
 * A listen button; getAll creates one for the title and one for the description.
 */
package com.bravolor.mainmodel.helper;

public class DescriptionToolbarTTSItem extends DescriptionToolbarItem {

    public DescriptionToolbarTTSItem(int id, int imageResourceId, int titleResourceId){
        super(id, imageResourceId, titleResourceId);
    }
}
