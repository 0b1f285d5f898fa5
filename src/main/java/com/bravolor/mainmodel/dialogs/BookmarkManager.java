/*
 * Shows a full-screen dialog that lists every bookmark with a checkbox, so the user can file one
 * or more items under bookmarks and create new bookmarks in place. onCreate loads the bookmarks on
 * a background task; for a single item in ADD_ITEM mode it also loads and preselects the bookmarks
 * that already hold that item. onCreateDialog builds the views, and whichever of the two finishes
 * last attaches the adapter. The save button runs apply, which writes the selection to the
 * database off the main thread, passes each change to the host activity's ComponentBox, notifies
 * the Listener and dismisses the dialog.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the adapter's Listener to refresh the save label on each toggle, and
 * ColorPickerDialogListener to receive the colour chosen for new bookmarks.
 */
public class BookmarkManager extends DialogFragment implements View.OnClickListener, BookmarkManagerAdapter.Listener, ColorPickerDialogListener {
    /**
     * Bundle keys under which newInstance stores the item ids and the action type name, for
     * onCreate to read back.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    BookmarkManagerAdapter adapter;
    /**
     * Bookmarks that already contain the single item in ADD_ITEM mode; they are filled by the
     * background load and used both to preselect rows and, in apply, to decide which links to add
     * or delete.
     */
    List<Bookmark> itemBookmarks;
    ACTION_TYPE actionType;
    ComponentBox componentBox;


    RecyclerView recyclerView;
    ImageView colorBox;
    EditText nameField;
    Button saveButton;

    /**
     * Colour for the next bookmark to be created; it is randomised when the dialog is built and
     * after each create, and replaced by the picker's choice.
     */
    int color;

    DatabaseHelper databaseHelper;
    int[] itemIds;
    /**
     * All bookmarks, loaded in the background; the same list instance goes to the adapter, so
     * create's insertions show up in the list.
     */
    List<Bookmark> bookmarks;
    private Listener listener;

    /**
     * The action type is stored by its enum name and restored with valueOf, so the Bundle holds
     * only a string.
     */
    public static BookmarkManager newInstance(int[] itemIds, ACTION_TYPE actionType) {

        BookmarkManager fragment = new BookmarkManager();

        Bundle args = new Bundle();
        args.putIntArray(KEY_ID, itemIds);
        args.putString(KEY_ACTION_TYPE, actionType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(KEY_ID);
            actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
        }

        // The load starts before super.onCreate and may finish before or after onCreateDialog has
        // built the RecyclerView. onLoaded attaches the adapter only if the view exists, and
        // onCreateDialog attaches it only if loading has finished.
        new GetItemsAsysn() {

            @Override
            protected String doInBackground(String... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onLoaded(result);
            }

            protected void onLoaded(String result) {
                super.onPostExecute(result);

                // Returns early if the fragment is detached by the time loading finishes, since
                // the adapter needs a context.
                if (getActivity() == null)
                    return;

                if (bookmarks != null) {

                    adapter = new BookmarkManagerAdapter(getContext(), BookmarkManager.this, bookmarks);
                    adapter.setAddingModeEnabled(true);
                    if (recyclerView != null)
                        recyclerView.setAdapter(adapter);

                    // Prefilling the selection with the item's current bookmarks means that
                    // unchecking a row removes the link when apply runs in ADD_ITEM mode.
                    if (itemBookmarks != null && itemBookmarks.size() > 0) {
                        for (Bookmark bookmark : itemBookmarks) {
                            adapter.getSelectedIds().put(bookmark.id, true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    updateSaveButtonText();

                }
            }

            protected String loadInBackground(String... params) {
                bookmarks = databaseHelper.getBookmarks();
                // Existing memberships are loaded only for a single item in ADD_ITEM mode;
                // ADD_ITEMS starts with nothing selected.
                if (actionType == ACTION_TYPE.ADD_ITEM && itemIds != null && itemIds.length == 1) {
                    itemBookmarks = databaseHelper.getItemBookmarks(itemIds[0]);
                    if (itemBookmarks.size() > 0) {
                        //sort significant bookmarks first
                        Collections.sort(bookmarks, new Comparator<Bookmark>() {
                            @Override
                            public int compare(Bookmark bookmark, Bookmark t1) {

                                boolean containsT = itemBookmarks.contains(bookmark);
                                boolean containsT1 = itemBookmarks.contains(t1);
                                if (containsT && containsT1) {
                                    return 0;
                                } else if (containsT || containsT1) {
                                    if (containsT1) {
                                        return 1;
                                    } else {
                                        return -1;
                                    }
                                } else
                                    return 0;
                            }
                        });
                    }
                }
                return null;
            }
        }.execute(new String[]{""});

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the view becomes the content of the plain Dialog
        // built below.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.bookmark_manager, null);

        // The cast requires the host activity to implement ComponentBox, or it throws a
        // ClassCastException.
        componentBox = (ComponentBox) getActivity();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        colorBox = (ImageView) rootView.findViewById(R.id.colorbox);
        nameField = (EditText) rootView.findViewById(R.id.bookmark_name);
        saveButton = (Button) rootView.findViewById(R.id.button2);

        rootView.findViewById(R.id.button3).setOnClickListener(this);
        rootView.findViewById(R.id.create).setOnClickListener(this);
        rootView.findViewById(R.id.colorbox_layout).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        color = getRandomColor();
        colorBox.setColorFilter(color);

        updateSaveButtonText();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        // Set after setContentView so the dialog fills the screen in both directions.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    @Override
    public void onClick(View view) {
        // Routes clicks by view id: the colour swatch opens the picker, create adds a bookmark,
        // button3 cancels, and button2 (the save button) applies the selection.
        if (view.getId() == R.id.colorbox_layout) {
            colorPicker();
        } else if (view.getId() == R.id.create) {
            create();
        } else if (view.getId() == R.id.button3) {
            Helper.trackEvent("Bookmark", "Cancel", "");
            dismiss();

        } else if (view.getId() == R.id.button2) {
            apply();
        }
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        this.color = color;
        colorBox.setColorFilter(this.color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    private void colorPicker() {
        // The alpha slider is hidden so picked colours are opaque, and the picker opens at the
        // current colour.
        ColorPickerDialog colorPickerDialog = ColorPickerDialog.newBuilder().setShowAlphaSlider(false).setColor(color).create();
        colorPickerDialog.setColorPickerDialogListener(this);

        // Shows the picker only while the activity is alive; any exception raised while showing it
        // is logged to Crashlytics instead of crashing.
        if (getActivity() != null && !getActivity().isFinishing()) {

            try {
                colorPickerDialog.show(getActivity().getFragmentManager(), "color-picker-dialog");
            } catch (Exception exception) {
                Crashlytics.logException(exception);
            }
        }
    }

    private void create() {
        // Rejects blank or whitespace-only names with an inline field error; the saved title is
        // the trimmed text.
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError(getString(R.string.action_empty_field_error));
            return;
        }

        Bookmark bookmark = new Bookmark();
        bookmark.title = nameField.getText().toString().trim();
        bookmark.color = color;
        bookmark.itemsCount = 0;
        // Stores the creation time as Unix seconds cast to int.
        bookmark.createDate = (int) (System.currentTimeMillis() / 1000);

        // Nothing is saved until the background load has produced the list and the adapter,
        // because the new row is inserted into both.
        if (bookmarks == null || adapter == null)
            return;

        // Treats addBookmark's long result as the new row id; a negative value counts as failure
        // and leaves the form unchanged.
        int id = (int) databaseHelper.addBookmark(bookmark);
        if (id < 0)
            return;

        bookmark.id = id;

        // Puts the new bookmark at the top of the shared list, preselects it and scrolls to it, so
        // saving right after creating files the item under it.
        bookmarks.add(0, bookmark);
        recyclerView.scrollToPosition(0);
        adapter.getSelectedIds().put(bookmark.id, true);
        updateSaveButtonText();
        adapter.notifyItemInserted(0);

        if(componentBox!=null) componentBox.addBookmark(6, bookmark);

        // Resets the form with a fresh random colour for the next bookmark.
        nameField.setText("");
        color = getRandomColor();
        colorBox.setColorFilter(color);

        Helper.trackEvent("Bookmark", "new", "");

    }

    private void apply() {

        // ADD_ITEMS links every item to every selected bookmark and never removes links.
        if (actionType == ACTION_TYPE.ADD_ITEMS) {
            if (adapter == null || bookmarks == null) {
                return;
            }

            new GetItemsAsysn() {
                @Override
                protected String doInBackground(String... params) {
                    return addItemsInBackground(params);
                }

                protected String addItemsInBackground(String... param) {

                    boolean isSuccess = false;
                    // For example, 2 items and 3 selected bookmarks make 6 addBookmarkWithItem
                    // calls.
                    for (int itemId : itemIds) {
                        List<BookmarkItem> addedBookmarkItems = new ArrayList<BookmarkItem>();
                        for (int j = 0; j < adapter.getSelectedIds().size(); j++) {

                            int bookmarkId = adapter.getSelectedIds().keyAt(j);
                            // Matches each selected id by building a Bookmark from it and calling
                            // indexOf, so the match depends on Bookmark's equals; ids not found in
                            // the list are skipped.
                            int index = bookmarks.indexOf(new Bookmark((float) bookmarkId));
                            if (index >= 0) {
                                Bookmark bookmark = bookmarks.get(index);
                                BookmarkItem bookmarkItem = new BookmarkItem();
                                bookmarkItem.bookmark = bookmark;
                                bookmarkItem.item = new DictItem(itemId);
                                if (databaseHelper.addBookmarkWithItem(bookmarkItem)) {
                                    addedBookmarkItems.add(bookmarkItem);
                                }
                                // isSuccess becomes true for any bookmark that is found, whether
                                // or not the insert succeeded; only successful inserts are passed
                                // to componentBox.
                                isSuccess = true;
                            }

                        }
                        for (final BookmarkItem bookmarkItem : addedBookmarkItems) {

                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (componentBox != null && bookmarkItem != null)
                                            componentBox.addBookmarkItem(6, bookmarkItem);

                                    }
                                });
                        }
                    }
                    // A non-null result tells onPostExecute the save succeeded; null means no
                    // selected bookmark was found.
                    return isSuccess ? " " : null;
                }

                @Override
                protected void onPostExecute(String result) {
                    onAddItemsDone(result);

                }

                protected void onAddItemsDone(String result) {
                    if (result != null && getContext() != null) {
                        Toast.makeText(getContext(), R.string.messages_successfully_added, Toast.LENGTH_SHORT).show();
                        Helper.trackEvent("Bookmark", "addItems", itemIds.length + "");
                    }

                    // Notifies the listener and dismisses the dialog whatever the result; the
                    // toast appears only on success.
                    if (listener != null)
                        listener.onAcceptedEvent();
                    dismiss();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        } else if (actionType == ACTION_TYPE.ADD_ITEM) {

            // Requires the preloaded memberships; without them, saving does nothing.
            if (itemBookmarks == null || adapter == null || itemIds == null || itemIds.length != 1) {
                return;
            }

            new GetItemsAsysn() {
                @Override
                protected String doInBackground(String... params) {
                    return addItemInBackground(params);
                }

                // Compares the final selection with itemBookmarks: selected bookmarks that don't
                // yet hold the item get a new link, and previously linked bookmarks that are now
                // unselected lose theirs.
                protected String addItemInBackground(String... param) {
                    final int itemId = itemIds[0];
                    boolean isChanged = false;
                    List<BookmarkItem> addedBookmarkItems = new ArrayList<BookmarkItem>();
                    for (int j = 0; j < adapter.getSelectedIds().size(); j++) {

                        int bookmarkId = adapter.getSelectedIds().keyAt(j);
                        // Skips bookmarks that already hold the item, so the link is not inserted
                        // twice.
                        if (!itemBookmarks.contains(new Bookmark((float) bookmarkId))) {
                            int index = bookmarks.indexOf(new Bookmark((float) bookmarkId));
                            if (index >= 0) {
                                Bookmark bookmark = bookmarks.get(index);
                                BookmarkItem bookmarkItem = new BookmarkItem();
                                bookmarkItem.bookmark = bookmark;
                                bookmarkItem.item = new DictItem(itemId);
                                if (databaseHelper.addBookmarkWithItem(bookmarkItem)) {
                                    addedBookmarkItems.add(bookmarkItem);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                    for (final BookmarkItem bookmarkItem : addedBookmarkItems) {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (componentBox != null && bookmarkItem != null)
                                        componentBox.addBookmarkItem(6, bookmarkItem);

                                }
                            });
                    }
                    // SparseBooleanArray.get returns false for a missing key, and unchecking a row
                    // deletes its key, so an unchecked bookmark reads as false here.
                    for (final Bookmark bookmark : itemBookmarks) {

                        if (!adapter.getSelectedIds().get(bookmark.id)) {

                            // A delete count above zero counts as a change. For example, with the
                            // item in A and B, unchecking B and checking C links C, unlinks B and
                            // leaves A untouched.
                            if (databaseHelper.deleteBookmarkItem(bookmark.id, itemId) > 0){
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                if (componentBox != null)
                                    componentBox.deleteBookmarkItem(6, bookmark.id, itemId);

                                        }
                                    });

                                isChanged = true;
                            }
                        }
                    }

                    // Returns null when nothing was added or removed, so no toast is shown, but
                    // the dialog still closes.
                    return isChanged ? " " : null;
                }

                @Override
                protected void onPostExecute(String result) {
                    onAddItemDone(result);

                }

                protected void onAddItemDone(String result) {
                    if (result != null && getContext() != null) {
                        Toast.makeText(getContext(), R.string.messages_successfully_saved, Toast.LENGTH_SHORT).show();
                        Helper.trackEvent("Bookmark", "addItem", "");
                    }

                    if (listener != null)
                        listener.onAcceptedEvent();
                    dismiss();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        }
    }

    @ColorInt
    public static int getRandomColor() {
        int[] colors = ColorPickerDialog.MATERIAL_COLORS;
        // Scales a random value in [0,1) to [0,100) and takes it modulo the palette length, which
        // always gives a valid index; with 10 colours, 0.537 becomes 53.7, then 3.7, then index 3.
        return colors[(int) ((Math.random() * 100) % (colors.length))];
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        updateSaveButtonText();
    }

    /**
     * May run before the adapter or the button exists, since loading and view creation can finish
     * in either order.
     */
    private void updateSaveButtonText() {
        if (adapter == null || saveButton == null)
            return;

        // Shows the plain save label when nothing is selected and appends the count otherwise;
        // three selected bookmarks give the label followed by " (3)".
        saveButton.setText(adapter.getSelectedIds().size() == 0 ? getString(R.string.save) : getString(R.string.save) + " (" + adapter.getSelectedIds().size() + ")");
    }

    /**
     * ADD_ITEM edits one item's memberships both ways; ADD_ITEMS only adds links, for several
     * items.
     */
    public enum ACTION_TYPE {
        ADD_ITEM, ADD_ITEMS
    }

    /**
     * Called after apply's background work finishes, just before the dialog is dismissed.
     */
    public interface Listener {
        void onAcceptedEvent();
    }

}
