/*
 * Builds and shows an alert dialog that creates a new bookmark or edits an existing one, with a
 * name field and a color swatch that opens a color picker. The static selectedColor is shared
 * between the picker callback and the positive-button handler: show seeds it with a random color
 * or the edited bookmark's color, and the picker overwrites it. The positive button is rewired in
 * the OnShowListener, so an empty name or a failed database write leaves the dialog open. On
 * success the bookmark is written through DatabaseHelper, passed to the host ComponentBox and the
 * dialog dismissed.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.ColorInt;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class SimpleBookmarkManager
{
    /**
     * The type picks the button label and which save path the positive button takes.
     */
    public static final int TYPE_NEW = 0;
    public static final int TYPE_EDIT = 1;

    /**
     * Marks int parameters meant to take TYPE_NEW or TYPE_EDIT; it declares no members.
     */
    public @interface DialogType
    {

    }

    public interface Listener
    {
        void onSave();

        void onCancel();
    }

    /**
     * Static, so one value is shared by the picker and the save handler of the dialog shown last.
     */
    private static int selectedColor;

    public static void show(Activity activity, @DialogType int type, Bookmark bookmarkToEdit)
    {
        // The activity must implement ComponentBox, or this cast throws.
        ComponentBox componentBox = (ComponentBox)activity;

        final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(activity, null);

        // Random default for new bookmarks; replaced below in edit mode.
        selectedColor = BookmarkManager.getRandomColor();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.simple_bookmark_manager, null);

        builder.setView(view);

        final ImageView colorBox = (ImageView) view.findViewById(R.id.colorbox);
        colorBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any exception while opening the picker is logged to Crashlytics instead of
                // ending the click.
                try
                {
                    ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                            .setShowAlphaSlider(false).setColor(selectedColor).create();

                    dialog.setColorPickerDialogListener(new ColorPickerDialogListener()
                    {
                        @Override
                        public void onColorSelected(int dialogId, @ColorInt int color)
                        {
                            // Updates the shared color and tints the swatch so the choice is
                            // visible at once.
                            selectedColor = color;
                            colorBox.setColorFilter(selectedColor);
                        }

                        @Override
                        public void onDialogDismissed(int dialogId)
                        {

                        }
                    });

                    dialog.show(activity.getFragmentManager(), "color-picker-dialog");
                }
                catch (Exception e)
                {
                    Crashlytics.logException(e);
                }
            }
        });

        final EditText text = (EditText) view.findViewById(R.id.bookmark_name);

        // In edit mode with a null bookmarkToEdit, the name stays empty and the random color is
        // kept.
        if (type == TYPE_EDIT)
        {
            if (bookmarkToEdit != null)
            {
                text.setText(bookmarkToEdit.title);
                selectedColor = bookmarkToEdit.color;
            }
        }
        colorBox.setColorFilter(selectedColor);

        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.add_bookmark);
        // -1 is DialogInterface.BUTTON_POSITIVE; the null listener only creates the button, and
        // its real click handler is set in onShow.
        dialog.setButton(-1, activity.getString(type == TYPE_NEW ? R.string.add : R.string.action_update), (DialogInterface.OnClickListener)null);
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialogInterface)
            {
                // The button exists only once the dialog is shown. Replacing its listener skips
                // AlertDialog's automatic dismiss, so each success path below dismisses
                // explicitly.
                Button okbtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                okbtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Checks the untrimmed text; the saved title is trimmed.
                        if (text.getText().toString().isEmpty())
                        {
                            text.setError(activity.getString(R.string.action_empty_field_error));
                            return;
                        }

                        if (type == TYPE_NEW)
                        {
                            Bookmark bookmark = new Bookmark();

                            bookmark.title = text.getText().toString().trim();
                            bookmark.color = selectedColor;
                            bookmark.itemsCount = 0;
                            // Seconds since the epoch, cast to int.
                            bookmark.createDate = (int) (System.currentTimeMillis() / 1000);
                            bookmark.updateDate = (int) (System.currentTimeMillis() / 1000);

                            int id = (int) databaseHelper.addBookmark(bookmark);

                            // A negative id from addBookmark means the insert failed; the dialog
                            // stays open.
                            if (id < 0)
                            {
                                return;
                            }

                            bookmark.id = id;

                            if (componentBox != null)
                            {
                                componentBox.addBookmark(6, bookmark);
                            }

                            dialogInterface.dismiss();
                        }
                        else if (type == TYPE_EDIT)
                        {
                            // When the raw text equals the old title and the color is unchanged,
                            // it closes without writing.
                            if (text.getText().toString().equals(bookmarkToEdit.title) &&
                                    bookmarkToEdit.color == selectedColor
                                    )
                            {
                                dialogInterface.dismiss();
                                return;
                            }

                            Bookmark bookmark = new Bookmark();

                            bookmark.id = bookmarkToEdit.id;
                            bookmark.title = text.getText().toString().trim();
                            bookmark.color = selectedColor;
                            // createDate is kept and updateDate refreshed; the dialog closes only
                            // when updateBookmark reports at least one changed row.
                            bookmark.createDate = bookmarkToEdit.createDate;
                            bookmark.updateDate = (int) (System.currentTimeMillis() / 1000);

                            if (databaseHelper.updateBookmark(bookmark) > 0)
                            {
                                if (componentBox != null)
                                {
                                    componentBox.updateBookmark(6, bookmark);
                                }

                                dialogInterface.dismiss();
                            }
                        }
                    }
                });
            }
        });

        dialog.show();
    }
}
