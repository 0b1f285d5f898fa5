/*
 * Dialog for adding, editing or deleting the single note linked to an item id. onCreate reads the
 * id from the arguments that newInstance built and asks DatabaseHelper for an existing note;
 * finding one puts the dialog in UPDATE mode, otherwise ADD. onCreateDialog builds a full-screen
 * untitled dialog with a text field, a top/bottom radio choice and cancel, save and delete
 * buttons, and onClick routes each button to dismiss, save or remove. Successful database writes
 * are reported to the Listener, which must be set through setListener before a save or delete
 * succeeds.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.model.R;

public class NoteManager extends DialogFragment implements View.OnClickListener {
    private Listener listener;
    /**
     * Chosen once in onCreate, from whether a note already exists for itemId.
     */
    public enum ACTION_TYPE {ADD, UPDATE};

    /**
     * Bundle key under which newInstance stores the item id that onCreate reads back.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";

    int itemId;
    EditText noteText;
    Button saveButton, deleteButton;
    DatabaseHelper databaseHelper;
    NoteItem note;
    ACTION_TYPE actionType;
    RadioGroup positionGroup;
    RadioButton onTopButton, onBottomButton;

    ComponentBox componentBox;

    /**
     * Create the dialog through this factory so the id travels in the arguments bundle and is
     * still there when the fragment is re-created.
     */
    public static NoteManager newInstance(int itemId) {
        NoteManager fragment = new NoteManager();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        if (getArguments() != null) {
            // Without arguments itemId stays 0, and the lookup below runs with that id.
            itemId = getArguments().getInt(KEY_ID);
        }
        note = databaseHelper.getItemNote(itemId);
        // A null note means nothing is stored for this id, so the dialog adds one; otherwise it
        // edits the stored note.
        actionType = note == null ? ACTION_TYPE.ADD : ACTION_TYPE.UPDATE;
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.note_manager, null);
        componentBox = (ComponentBox) getActivity();
        noteText = contentView.findViewById(R.id.edit_text);
        positionGroup = contentView.findViewById(R.id.radio_group);
        saveButton = contentView.findViewById(R.id.button2);
        deleteButton = contentView.findViewById(R.id.button3);
        onTopButton = contentView.findViewById(R.id.radio_button_on_top);
        onBottomButton = contentView.findViewById(R.id.radio_button_on_bottom);
        contentView.findViewById(R.id.button1).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        String[] notePositions = getResources().getStringArray(R.array.note_positions);
        // The labels are overridden only when the resource array has exactly two entries, top
        // first and bottom second; otherwise the layout's texts stay.
        if(notePositions.length == 2) {
            onTopButton.setText(notePositions[0]);
            onBottomButton.setText(notePositions[1]);
        }

        if (actionType == ACTION_TYPE.ADD) {
            // A new note has nothing to delete; INVISIBLE keeps the button's space in the layout.
            deleteButton.setVisibility(View.INVISIBLE);
        } else if (actionType == ACTION_TYPE.UPDATE) {
            if (note != null) {
                // A stored position of 0 checks "on top" and 1 checks "on bottom"; any other value
                // leaves both unchecked.
                onTopButton.setChecked(note.getPosition() == 0);
                onBottomButton.setChecked(note.getPosition() == 1);
                noteText.setText(note.getNote());
                noteText.setSelection(noteText.getText().length());
            }
        }
        noteText.setVisibility(View.VISIBLE);
        noteText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open so the user can type at once; dismiss hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button1) {
            Helper.trackEvent("Note", "Cancel", "");
            this.dismiss();
        } else if (view.getId() == saveButton.getId()) {
            save();
        } else if(view.getId() == deleteButton.getId()) {
            remove();
        }
    }

    private void save() {
        // Whitespace-only text counts as empty and shows an error on the field without closing the
        // dialog.
        if(noteText.getText().toString().trim().isEmpty()) {
            noteText.setError(getString(R.string.action_empty_field_error));
            return;
        }

        if(actionType == ACTION_TYPE.UPDATE && note != null) {
            // Nothing changed: just close
            if(note.getNote().equals(noteText.getText().toString().trim()) && note.getPosition() == getSelectedPosition()) {
                this.dismiss();
                return;
            }
            // The new item copies id, item id and created date from the stored note, so the update
            // targets the same row and keeps the first creation time; only text, position and
            // update time change.
            NoteItem item = new NoteItem();
            item.setId(note.getId());
            item.setItemId(note.getItemId());
            item.setNote(noteText.getText().toString().trim());
            item.setPosition(getSelectedPosition());
            item.setCreatedDate(note.getCreatedDate());
            // Timestamps are stored as whole seconds in an int.
            item.setUpdateDate((int)(System.currentTimeMillis() / 1000L));
            if(databaseHelper.updateNote(item)) {
                Toast.makeText(getContext(), R.string.messages_successfully_saved, Toast.LENGTH_SHORT).show();
                listener.noteUpdated(item);
                this.dismiss();
            } else {
                Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();
            }
        }

        // actionType is ADD only when no note was found, so the UPDATE block above never runs on
        // this path.
        if(actionType == ACTION_TYPE.ADD) {
            NoteItem item = new NoteItem();
            item.setItemId(itemId);
            item.setNote(noteText.getText().toString().trim());
            item.setPosition(getSelectedPosition());
            // A new note gets the current time as both its creation and update time.
            item.setCreatedDate((int)(System.currentTimeMillis() / 1000L));
            item.setUpdateDate((int)(System.currentTimeMillis() / 1000L));

            if(databaseHelper.addNote(item)) {
                Toast.makeText(getContext(), R.string.messages_successfully_saved, Toast.LENGTH_SHORT).show();
                listener.noteAdded(item);
                this.dismiss();
            } else {
                Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int getSelectedPosition() {
        // Returns 0 only when the top button is checked; bottom or no selection gives 1.
        return onTopButton.getId() == positionGroup.getCheckedRadioButtonId() ? 0 : 1;
    }

    private void remove() {
        // Deletion runs only after the user confirms; it uses the note loaded in onCreate, which
        // exists because the delete button is invisible in ADD mode.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(databaseHelper.removeNote(note.getId())) {
                    Toast.makeText(getContext(), R.string.messages_successfully_removed, Toast.LENGTH_SHORT).show();
                    listener.noteRemoved(note);
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void dismiss() {
        // Hides the keyboard before closing, using noteText's window token, so it relies on
        // onCreateDialog having run.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
        super.dismiss();
    }

    /**
     * Called after a successful database change, with the item that was written or removed.
     */
    public interface Listener {
        void noteAdded(NoteItem item);
        void noteUpdated(NoteItem item);
        void noteRemoved(NoteItem item);
    }
}
