/*
 * Heart button for the description toolbar whose icon follows the favorite state. updateState asks
 * for confirmation, updates the database, then sets the icon and tells the listener whether the
 * item was added or removed.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;

import com.bravolor.model.R;

public class DescriptionToolbarFavoriteItem extends DescriptionToolbarItem {
    public DescriptionToolbarFavoriteItem() {
        this.id = DescriptionToolbarHelper.ID_FAVORITE;
        this.imageResourceId = R.drawable.ic_heart_outline_24dp;
        this.titleResourceId = R.string.toolbar_favorite;
    }

    public void setState(boolean selected) {
        // Only the icon resource changes; the color filter is left as it is.
        this.imageResourceId = selected ? R.drawable.ic_heart_24dp : R.drawable.ic_heart_outline_24dp;
    }

    /**
     * Does nothing unless both context and listener are non-null. current only feeds the dialog's
     * flag, and the outcome comes from the database result: FAV_DELETE gives the outline icon and
     * onRemoved, FAV_UPDATE gives the filled icon and onAdded, and FAV_FAULT or any other value
     * leaves the state unchanged.
     */
    public void updateState(final boolean current, final int itemId, Context context, final Listener listener) {
        if(context != null && listener != null) {
            final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(context, null);
            Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, !current, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int res = databaseHelper.updateFavorite(itemId, false);
                    if(res == DatabaseHelper.FAV_DELETE) {
                        setState(false);
                        listener.onRemoved();
                    }
                    else if(res == DatabaseHelper.FAV_UPDATE) {
                        setState(true);
                        listener.onAdded();
                    }
                    else if(res == DatabaseHelper.FAV_FAULT) {
                    }
                }
            });
        }
    }

    public interface Listener {
        void onAdded();
        void onRemoved();
    }
}
