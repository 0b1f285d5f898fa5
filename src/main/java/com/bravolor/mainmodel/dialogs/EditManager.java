/*
 * Shows a full-screen dialog that either adds a new dictionary entry or edits the description of
 * an existing one, and stores the result through DatabaseHelper. newInstance puts the id, title,
 * language type and action into the arguments. onCreate reads them, loads the item for UPDATE and
 * picks the starting language, and onCreateDialog then builds and fills the views, so onCreate
 * must run first. Save goes to add or update, while remove and restore undo a user-added entry or
 * a user edit after a confirmation. Each outcome is reported to whichever listener was set, and
 * toolbar buttons wrap the selected description text in HTML tags.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DialogTitle;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

public class EditManager extends DialogFragment implements View.OnClickListener {


    private static final String BOLD = "<b>Bold</b><br><br>";

    private static final String ITALIT = "<i>Italic</i><br><br>";

    private static final String UNDERLINE = "<u>Underline</u><br><br>";

    private static final String STRIKETHROUGH = "<s>Strikethrough</s><br><br>";

    private static final String BULLET = "<ul><li>asdfg</li></ul>";

    private static final String QUOTE = "<blockquote>Quote</blockquote>";

    private static final String LINK = "<a href=\"https://github.com/mthli/Knife\">Link</a><br><br>";

    private static final String EXAMPLE = BOLD + ITALIT + UNDERLINE + STRIKETHROUGH + BULLET + QUOTE + LINK;

    /**
     * newInstance writes KEY_ACTION_TYPE, KEY_ID, KEY_TITLE and KEY_LANG_TYPE into the arguments;
     * KEY_LANG_ID and KEY_LANG_CHANGED appear only in the saved instance state.
     */
    public static String KEY_ACTION_TYPE = "item_edit_key_action_type";
    public static String KEY_ID = "item_edit_key_id";
    public static String KEY_TITLE = "item_edit_key_title";
    public static String KEY_LANG_ID = "item_edit_lang_id";
    public static String KEY_LANG_CHANGED = "item_edit_lang_id_changed";
    public static String KEY_LANG_TYPE = "item_edit_key_lang_type";

    EditText descriptionEdit;
    EditText titleEdit;
    TextView languageText;
    LinearLayout languageLayout;
    
    DialogTitle dialogTitle;
    LinearLayout titleLayout;
    Button restoreButton;
    Button removeButton;
    Button saveButton;

    DatabaseHelper databaseHelper;
    int itemId;
    String title;

    /**
     * Language passed in by the caller; for ADD it is used as the default language only when it is
     * 0 or greater.
     */
    int langType;
    /**
     * Current language choice, 0 or 1; the language popup sets it and add() copies it onto a new
     * item.
     */
    int lang;
    /**
     * Becomes true once the user picks a language that differs from the current one, and is never
     * reset. Because it is saved with the state, a recreated dialog takes lang from the saved
     * state instead of from the item or the default.
     */
    boolean langChanged;

    ACTION_TYPE actionType;
    /**
     * Loaded in onCreate only for UPDATE and stays null for ADD; remove and restore check it for
     * null before use.
     */
    DictItem item;

    /**
     * The edit listener receives the update, restore and delete results, and the add listener
     * receives only the add results; each call is null-checked, so either one may be left unset.
     */
    EditDialogListener editListener;
    AddDialogListener addListener;


    public enum ACTION_TYPE {ADD, UPDATE}
    public interface EditDialogListener {
        void itemEdited(DictItem item);

        void itemUpdated(DictItem item);

        void itemRestored(DictItem item);

        void itemDeleted(int itemId);
    }
    public interface AddDialogListener {
        void itemExists(DictItem item);

        void itemAdded(DictItem item);

        void itemRemoved();
    }

    public void setListener(EditDialogListener editListener) {
        this.editListener = editListener;
    }
    public void setListener(AddDialogListener addListener) {
        this.addListener = addListener;
    }

    /**
     * Logs a "showed" event each time an instance is constructed, which includes the framework
     * recreating the fragment.
     */
    public EditManager() {
        Helper.trackEvent("Edit", "showed", "");
    }


    /**
     * The action type is stored as its enum name and read back with valueOf in onCreate, so the
     * arguments need to come from this factory.
     */
    public static EditManager newInstance(int id, String title, int langType, ACTION_TYPE actionType) {
        EditManager frag = new EditManager();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_ACTION_TYPE, actionType.toString());
        args.putInt(KEY_LANG_TYPE, langType);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);
            actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
            title = getArguments().getString(KEY_TITLE);
            langType = getArguments().getInt(KEY_LANG_TYPE);
        }

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        // Saved state is null on first creation, so langChanged starts false and the defaults
        // below apply.
        langChanged = savedInstanceState != null && savedInstanceState.getBoolean(KEY_LANG_CHANGED);

        // Language order for UPDATE is: the saved value if the user changed it, else the item's
        // own lang, else 0 when no item was found.
        if (actionType == ACTION_TYPE.UPDATE) {
            item = databaseHelper.getItem(itemId, false, false);

            if (langChanged)
                lang = savedInstanceState.getInt(KEY_LANG_ID, 0);
            else
                lang = (item != null) ? item.lang : 0;
        } else {
            if (langChanged)
                lang = savedInstanceState.getInt(KEY_LANG_ID, 0);
            else {
                // For ADD without a saved choice, a negative langType such as -1 gives 0, while 0
                // or 1 is used as is.
                lang = langType > -1 ? langType : 0;
            }
        }

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_manager, null);



        descriptionEdit = (EditText) view.findViewById(R.id.edit_description);
        titleEdit = (EditText) view.findViewById(R.id.edit_title);
        languageText = (TextView) view.findViewById(R.id.language_text);
        languageLayout = (LinearLayout) view.findViewById(R.id.language_layout);

        dialogTitle = (DialogTitle) view.findViewById(R.id.alertTitle);
        titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
        removeButton = (Button) view.findViewById(R.id.button3);
        restoreButton = (Button) view.findViewById(R.id.button1);
        saveButton = (Button) view.findViewById(R.id.button2);

        removeButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);


        titleEdit.setText((title == null) ? "" : title);


        // The language selector appears only when two languages are supported, and its label is
        // set only in that case.
        languageLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? View.VISIBLE : View.GONE);
        languageLayout.setOnClickListener(this);

        if (Configuration.isTwoLanguageSupport(getContext()))
            languageText.setText((lang == 1) ? R.string.toolbar_lang_type_2_short : R.string.toolbar_lang_type_1_short);


        // The title can be typed only when adding; an existing item keeps its title, so that row
        // is hidden for UPDATE.
        titleLayout.setVisibility((actionType == ACTION_TYPE.UPDATE) ? View.GONE : View.VISIBLE);
        dialogTitle.setText((actionType == ACTION_TYPE.UPDATE) ? R.string.edit_dialog_title_edit : R.string.edit_dialog_title_new);
        // For UPDATE the field starts with the same text that update() later compares against to
        // detect a change.
        descriptionEdit.setText((actionType == ACTION_TYPE.UPDATE) ? itemDescription() : "");

        setupBold(view.findViewById(R.id.bold));
        setupItalic(view.findViewById(R.id.italic));
        setupUnderline(view.findViewById(R.id.underline));
        setupLink(view.findViewById(R.id.link));
        setupInfo(view.findViewById(R.id.info));


        if (actionType == ACTION_TYPE.UPDATE) {
            // Restore is shown only for an item that carries a user edit, and remove only for a
            // user-added item; INVISIBLE hides them but keeps their place in the layout.
            restoreButton.setVisibility(item.isEdited ? View.VISIBLE : View.INVISIBLE);
            removeButton.setVisibility(item.isAdded ? View.VISIBLE : View.INVISIBLE);
        } else {
            restoreButton.setVisibility(View.INVISIBLE);
            removeButton.setVisibility(View.INVISIBLE);
        }


        descriptionEdit.clearFocus();
        titleEdit.clearFocus();


        // Uses a plain Dialog with no title bar. The width and height are set after setContentView
        // so the dialog fills the screen.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are read back in onCreate, so a language picked before recreation is kept.
        outState.putInt(KEY_LANG_ID, lang);
        outState.putBoolean(KEY_LANG_CHANGED, langChanged);
    }


    /**
     * Returns the text to edit. When compression is supported and the item is neither edited nor
     * added, item.body holds the stored original, which is decompressed and then passed through
     * DslConverter together with the title. In every other case the text is built directly from
     * item.body.
     */
    private String itemDescription() {
        String body;


        if (getActivity().getResources().getBoolean(R.bool.compressor_support)) {
            if (!this.item.isEdited && !this.item.isAdded) {


                try {
                    body = Helper.decompress(item.body);
                } catch (Exception e) {
                    // If decompression fails, the text "error" is passed on to the converter
                    // instead.
                    body = "error";
                    e.printStackTrace();
                }

                body = new DslConverter(getContext()).convertBody(this.item.title, body);
            } else {
                body = new String(this.item.body);
            }
        } else {
            body = new String(this.item.body);
        }

        return body;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view's id with the ids of the stored views.
        if (v.getId() == languageLayout.getId())
            showLangPopup();

        else if (v.getId() == removeButton.getId())
            remove();

        else if (v.getId() == restoreButton.getId())
            restore();

        else if (v.getId() == saveButton.getId())
            save();
    }


    private void showLangPopup() {
        final PopupMenu popup = new PopupMenu(getActivity(), languageLayout);
        popup.getMenuInflater().inflate(R.menu.speech_recognize_menu, popup.getMenu());

        Helper.setForceShowIcon(popup);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The menu item sr_lang_1 maps to 0 and any other item maps to 1. The label and
                // lang are updated together so they stay in step.
                languageText.setText((item.getItemId() == R.id.sr_lang_1) ? R.string.toolbar_lang_type_1_short : R.string.toolbar_lang_type_2_short);
                final int tmpLangId = item.getItemId() == R.id.sr_lang_1 ? 0 : 1;
                // The flag is set only on a real change, so picking the current language again
                // leaves it false.
                if (lang != tmpLangId)
                    langChanged = true;
                lang = tmpLangId;
                popup.dismiss();
                return false;
            }
        });


        popup.show();
    }


    private void showHelpDialog() {
        String bodyText = getActivity().getResources().getString(R.string.edit_dialog_help_message);
        Spanned result;
        // On Android N and later the two-argument Html.fromHtml is called with legacy mode; older
        // versions have only the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(bodyText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(bodyText);
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext()).
                setTitle(R.string.edit_dialog_help_title)
                .setMessage(result)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dlg.show();
    }



    /**
     * Deletes a user-added entry after confirmation. When there is no item or it was not
     * user-added, the dialog simply closes.
     */
    private void remove() {
        if (item == null) {
            dismiss();
            return;
        }


        if (!item.isAdded) {
            dismiss();
            return;
        }


        // The database change happens only in the confirmation's positive callback. The dialog
        // closes after both success and failure, and a failure only shows the error toast.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (databaseHelper.removeAddedItem(item.id)) {
                    Toast.makeText(getContext(), R.string.edit_dialog_message_deleted, Toast.LENGTH_SHORT).show();
                    if (editListener != null)
                        editListener.itemDeleted(item.id);
                    Helper.trackEvent("Edit", "Deleted", "");
                } else
                    Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();

                dismiss();
            }
        });
    }

    /**
     * Drops the user's edit after confirmation. When there is no item or it has no edit, the
     * dialog simply closes.
     */
    private void restore() {
        if (item == null) {
            dismiss();
            return;
        }


        if (!item.isEdited) {
            dismiss();
            return;
        }


        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After removeEditedItem succeeds, the listener receives the same item object that
                // was loaded in onCreate.
                if (databaseHelper.removeEditedItem(item.id)) {
                    Toast.makeText(getContext(), R.string.edit_dialog_message_restored, Toast.LENGTH_SHORT).show();
                    if (editListener != null)
                        editListener.itemRestored(item);
                    Helper.trackEvent("Edit", "Restored", "");
                } else
                    Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();

                dismiss();
            }
        });

    }

    /**
     * The action type fixed in onCreate decides the path: UPDATE saves an edit, anything else adds
     * a new entry.
     */
    private void save() {
        if (actionType == ACTION_TYPE.UPDATE)
            update();
        else
            add();
    }

    private void add() {
        // A title that is empty after trimming puts the error on that field and returns, so the
        // dialog stays open. The description check below works the same way.
        if (titleEdit.getText().toString().trim().equalsIgnoreCase("")) {
            titleEdit.requestFocus();
            titleEdit.setError(getString(R.string.action_empty_field_error));
            return;
        }

        if (descriptionEdit.getText().toString().trim().equalsIgnoreCase("")) {
            descriptionEdit.requestFocus();
            descriptionEdit.setError(getString(R.string.action_empty_field_error));
            return;
        }


        descriptionEdit.clearFocus();
        titleEdit.clearFocus();

        // Hides the soft keyboard, but only when the activity has a focused view to take the
        // window token from.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        if (getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The title is kept exactly as typed, while the description is trimmed. An id of -1 marks
        // the item as not yet stored.
        final DictItem item = new DictItem();
        item.id = -1;
        item.title = titleEdit.getText().toString();
        item.description = descriptionEdit.getText().toString().trim();
        item.lang = this.lang;

        int existingId = databaseHelper.itemExists(item);

        // A non-negative id means a matching entry already exists. The listener gets the item with
        // that id, nothing is written, and the dialog stays open.
        if (existingId > -1) {
            item.id = existingId;
            if (addListener != null)
                addListener.itemExists(item);

            return;
        }


        // On success the dialog closes; on failure it stays open with the input intact and shows
        // the error toast.
        if (databaseHelper.addItem(item)) {
            Toast.makeText(getContext(), R.string.edit_dialog_message_added, Toast.LENGTH_SHORT).show();
            if (addListener != null)
                addListener.itemAdded(item);
            Helper.trackEvent("Edit", "Added", "");
            dismiss();
        } else {
            Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();
        }
    }

    private void update() {
        final String body = descriptionEdit.getText().toString();
        // Nothing is written when the text is unchanged or blank, and the dialog just closes.
        // Because the comparison uses the same converted text the field was filled with, leaving
        // the field untouched counts as unchanged.
        if (itemDescription().equals(body) || body.trim().isEmpty()) {
            dismiss();
            return;
        }




        // An item that already has an edit gets that edit replaced through updateEditedItem; any
        // other item gets a new edit record through addEditedItem. When either call returns false,
        // no toast is shown, but the dialog still closes below.
        if (this.item.isEdited) {
            if (databaseHelper.updateEditedItem(item, body)) {
                Toast.makeText(getContext(), R.string.edit_dialog_message_updated, Toast.LENGTH_SHORT).show();
                if (editListener != null)
                    editListener.itemUpdated(this.item);
                Helper.trackEvent("Edit", "Updated", "");
            }
        } else {
            if (databaseHelper.addEditedItem(this.item, body, -1)) {
                Toast.makeText(getContext(), R.string.edit_dialog_message_edited, Toast.LENGTH_SHORT).show();
                if (editListener != null)
                    editListener.itemEdited(this.item);
                Helper.trackEvent("Edit", "Edited", "");
            }
        }



        dismiss();
    }




    @Override
    public void dismiss() {
        super.dismiss();
    }


    /**
     * Wraps the selection in <b> tags. Start and end are taken as min and max because a selection
     * made backwards has start after end. For example, a selection from 2 to 5 becomes "<b>" plus
     * three characters plus "</b>", which ends at 12, and the cursor goes to 5+7=12, just after
     * the closing tag. With an empty selection an empty tag pair is inserted, and the Math.min
     * keeps the cursor within the text.
     */
    private void setupBold(View v) {
        ImageButton button = (ImageButton) v;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int start = Math.min(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                final int end = Math.max(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());

                String cutWord = descriptionEdit.getText().subSequence(start, end).toString();
                cutWord = "<b>" + cutWord + "</b>";


                try {
                    StringBuilder stringBuilder = new StringBuilder(descriptionEdit.getText());
                    stringBuilder.delete(start, end);
                    stringBuilder.insert(start, cutWord);

                    descriptionEdit.setText(stringBuilder.toString());
                    descriptionEdit.setSelection(Math.min(end + 7, stringBuilder.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        // A long press shows a toast describing the button instead of applying the format.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_bold, Toast.LENGTH_SHORT).show();
                return true;
            }
        });


    }


    /**
     * Works like setupBold with <i> tags; "<i>" and "</i>" also add 7 characters, so the same
     * end+7 cursor offset applies.
     */
    private void setupItalic(View v) {
        ImageButton button = (ImageButton) v;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int start = Math.min(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                final int end = Math.max(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());

                String cutWord = descriptionEdit.getText().subSequence(start, end).toString();
                cutWord = "<i>" + cutWord + "</i>";


                try {
                    StringBuilder stringBuilder = new StringBuilder(descriptionEdit.getText());
                    stringBuilder.delete(start, end);
                    stringBuilder.insert(start, cutWord);

                    descriptionEdit.setText(stringBuilder.toString());
                    descriptionEdit.setSelection(Math.min(end + 7, stringBuilder.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_italic, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Works like setupBold with <u> tags, which also add 7 characters, so the same end+7 offset
     * applies.
     */
    private void setupUnderline(View v) {
        ImageButton button = (ImageButton) v;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int start = Math.min(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                final int end = Math.max(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());

                String cutWord = descriptionEdit.getText().subSequence(start, end).toString();
                cutWord = "<u>" + cutWord + "</u>";


                try {
                    StringBuilder stringBuilder = new StringBuilder(descriptionEdit.getText());
                    stringBuilder.delete(start, end);
                    stringBuilder.insert(start, cutWord);

                    descriptionEdit.setText(stringBuilder.toString());
                    descriptionEdit.setSelection(Math.min(end + 7, stringBuilder.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });


        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getActivity(), R.string.toast_underline, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }


    private void setupLink(View v) {
        ImageButton button = (ImageButton) v;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showLinkDialog();
            }
        });
    }

    private void setupInfo(View v) {
        ImageButton button = (ImageButton) v;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });
    }


    /**
     * Asks for a URL and wraps the selection in an anchor tag. The dialog cannot be cancelled, so
     * only OK or Cancel closes it.
     */
    private void showLinkDialog() {
        final int start = descriptionEdit.getSelectionStart();
        final int end = descriptionEdit.getSelectionEnd();


        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setCancelable(false);


        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_link, null, false);

        final EditText linkEdit = (EditText) v.findViewById(R.id.edit);
        dlg.setView(v);


        dlg.setTitle(R.string.dialog_title);
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String url = linkEdit.getText().toString().trim();

                // A blank URL inserts nothing.
                if (TextUtils.isEmpty(url)) {
                    return;
                }


                // The selection is read again when OK is pressed, in the same min/max order as the
                // format buttons.
                final int start = Math.min(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                final int end = Math.max(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());

                String starter = "<a href=\"" + url + "\">";

                String cutWord = starter + descriptionEdit.getText().subSequence(start, end).toString();
                cutWord += "</a>";


                try {
                    StringBuilder stringBuilder = new StringBuilder(descriptionEdit.getText());
                    stringBuilder.delete(start, end);
                    stringBuilder.insert(start, cutWord);

                    descriptionEdit.setText(stringBuilder.toString());
                    // The cursor moves past the closing "</a>" (4 characters). For example, with
                    // url x the opening tag is 12 characters, so a selection from 0 to 3 places
                    // the cursor at 3+12+4=19.
                    descriptionEdit.setSelection(Math.min(end + starter.length() + 4, stringBuilder.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });


        dlg.create().show();
    }
}
