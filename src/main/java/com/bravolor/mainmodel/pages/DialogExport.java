/*
 * Exports a set of items, given by id through newInstance, either as shared text or as a text file
 * on external storage. The user chooses whether to include descriptions and, only when
 * descriptions are on, notes. Both paths load the items from DatabaseHelper in a background task
 * and join them into one string. Text goes to Helper.share; a file is written and sent through a
 * chooser. The running flag blocks a second export until the task's post-execute step clears it.
 * File sharing asks for storage write permission first on Android M and later, and continues from
 * onRequestPermissionsResult.
 */
package com.bravolor.mainmodel.pages;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DialogExport extends DialogFragment implements View.OnClickListener {

    ImageView closeButton;
    CheckBox exportCheckBox;
    CheckBox includeNotesCheckBox;
    TextView descriptionText;
    DatabaseHelper databaseHelper;
    /**
     * Filled from the arguments in onCreate and read by the description text and the database
     * query, so the dialog must be built through newInstance.
     */
    int[] itemIds;
    ProgressBar progressBar;
    /**
     * Set when either export starts and cleared in finishExport on the UI thread; extra taps in
     * between return early.
     */
    boolean running = false;

    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_btn) {
            closeDialog();
        } else if (view.getId() == R.id.export_dialog_button_share_file) {
            shareFile();
        } else if (view.getId() == R.id.export_dialog_button_share_text) {
            shareText();
        }
    }


    public String text = "";

    private Listener listener;

    interface Listener {
        void onAcceptedEvent();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The ids go into the arguments bundle so the fragment can read them again if it is recreated.
     */
    public static DialogExport newInstance(int[] itemIds) {
        DialogExport dialog = new DialogExport();
        Bundle args = new Bundle();
        args.putIntArray(KEY_ID, itemIds);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        if(getArguments() != null) {
            this.itemIds = getArguments().getIntArray(KEY_ID);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.export_dialog, null);
        dialogView.findViewById(R.id.export_dialog_button_share_file).setOnClickListener(this);
        dialogView.findViewById(R.id.export_dialog_button_share_text).setOnClickListener(this);

        // Hide File Sharing if WRITE_EXTERNAL_STORAGE permission is not declared.
        if (!Configuration.isAddedWriteExternalStoragePermission(getContext())) {
            dialogView.findViewById(R.id.export_dialog_button_share_file).setVisibility(View.GONE);
        }

        closeButton = (ImageView) dialogView.findViewById(R.id.close_btn);
        descriptionText = (TextView) dialogView.findViewById(R.id.export_dialog_description);
        exportCheckBox = (CheckBox) dialogView.findViewById(R.id.export_dialog_checkbox);
        includeNotesCheckBox = (CheckBox) dialogView.findViewById(R.id.export_dialog_include_notes_checkbox);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
        // The count of ids fills the placeholder, e.g. three selected ids give "3".
        descriptionText.setText(String.format(getString(R.string.export_dialog_selected_items), String.valueOf(itemIds.length)));
        // Notes depend on descriptions: unchecking export also unchecks and disables notes, so
        // includeNotes below can only be true alongside includeDescription.
        exportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    includeNotesCheckBox.setEnabled(true);
                } else {
                    includeNotesCheckBox.setChecked(false);
                    includeNotesCheckBox.setEnabled(false);
                }
            }
        });
        closeButton.setOnClickListener(this);

        Dialog builder = new Dialog(getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialogView);
        builder.setCanceledOnTouchOutside(true);

        // Uses a custom window animation and a fully transparent background, so only the inflated
        // layout's own shape shows.
        builder.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        return builder;
    }

    private void shareText() {
        if (running) {
            return;
        }
        running = true;

        // The checkbox states are read on the UI thread before the task starts and captured as
        // finals for the background work.
        final boolean includeDescription = exportCheckBox.isChecked();
        final boolean includeNotes = includeDescription && includeNotesCheckBox.isChecked();
        new GetItemsAsysn() {
            List<DictItem> items;

            @Override
            protected String doInBackground(String... params) {
                return buildText(params);
            }

            protected String buildText(String... text) {
                // Each item adds its title and a newline; with descriptions it adds a dash line,
                // the raw description and three newlines. Two items A and B without descriptions
                // give "A\nB\n".
                items = databaseHelper.getItems(itemIds, includeDescription, includeNotes);
                String shares = "";

                for (DictItem item : items) {
                    if (!includeDescription) {
                        shares += item.title + "\n";
                    } else {
                        shares += item.title + "\n----------\n";
                        shares += item.rawDescription + "\n\n\n";
                    }
                }
                // If no items come back the string stays empty and nothing is shared.
                if (!shares.isEmpty()) {
                    Helper.share(shares, getActivity());
                }
                // Always returns null, so finishExport has no message to show for text sharing.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPostExecute(String s) {
                finishExport(s);
            }

            protected void finishExport(String result) {
                super.onPostExecute(result);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                running = false;
            }
        }.execute(new String[]{""});

        // The event is logged as soon as the task is started, not when it finishes, with the item
        // count as its label.
        Helper.trackEvent("Export", "Share Text", "" + itemIds.length);
    }

    /**
     * fileName and directoryPath are set by saveToFile and read right after it to build the file
     * URI, so they only hold valid paths once a save has run.
     */
    String fileName;
    String directoryPath;

    private void shareFile() {
        // Runtime permission checks apply only from Android M; older versions go straight to the
        // export.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1990);
            } else {
                shareFileProcess();
            }
        } else {
            shareFileProcess();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Export continues only if the first result is a grant; a denial or an empty result ends
        // without a message.
        switch (requestCode) {
            case 1990: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareFileProcess();
                }
            }
        }

    }

    private void shareFileProcess() {
        if (running) {
            return;
        }
        running = true;

        final boolean includeDescription = this.exportCheckBox.isChecked();
        final boolean includeNotes = includeDescription && includeNotesCheckBox.isChecked();
        new GetItemsAsysn() {
            List<DictItem> items;

            @Override
            protected String doInBackground(String... params) {
                return buildText(params);
            }

            protected String buildText(String... text) {
                items = databaseHelper.getItems(itemIds, includeDescription, includeNotes);
                String shares = "";

                for (DictItem item : items) {
                    if (!includeDescription) {
                        shares += item.title + "\n";
                    } else {
                        shares += item.title + "\n----------\n";
                        shares += item.rawDescription + "\n\n\n";
                    }
                }

                if (!shares.isEmpty()) {
                    // The app name and a store link are added after the items, but only when there
                    // is some content.
                    shares += "\n\n" + getResources().getString(R.string.app_name) +
                            "\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName();

                    // An empty string means the write worked. Any other value is the exception
                    // message, which is returned so finishExport can show it.
                    String result = saveToFile(shares);
                    if (result.isEmpty()) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + directoryPath + fileName));
                        try {
                            // Any failure to start the chooser is caught and ignored.
                            startActivity(Intent.createChooser(share, ""));
                        } catch (Exception e) {
                        }
                    } else {
                        return result;
                    }
                }

                // Null when nothing was written or the share went ahead, so finishExport shows no
                // toast.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPostExecute(String s) {
                finishExport(s);
            }

            protected void finishExport(String result) {
                super.onPostExecute(result);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                running = false;
                // A write error comes back as its message, and a toast needs the UI thread.
                if (result != null) {
                    Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(new String[]{""});

        Helper.trackEvent("Export", "Share File", "" + itemIds.length);
    }

    public String saveToFile(String text) {
        // The file name has seconds resolution. On a 12-hour clock an AM/PM marker is added so
        // morning and afternoon names differ.
        String DATE_FORMAT_NOW = "dd-MM-yyyy hh-mm-ss";

        if(!DateFormat.is24HourFormat(getActivity()))
            DATE_FORMAT_NOW = "dd-MM-yyyy hh-mm-ss a";
        fileName = "export_data_" + new SimpleDateFormat(DATE_FORMAT_NOW).format(new Date()) + ".txt";
        // The target is a temp folder named after the package on external storage; mkdirs creates
        // any missing parent folders.
        directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getActivity().getPackageName() + "/temp/";

        try {
            new File(directoryPath).mkdirs();
            File file = new File(directoryPath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos;
            // The stream is opened in append mode, so two exports in the same second add to one
            // file rather than overwrite it.
            fos = new FileOutputStream(file,true);
            fos.write(text.getBytes());
            fos.close();
        } catch (FileNotFoundException ex) {
            Log.d("error",ex.getMessage());
            // The failure message goes back to the caller instead of being thrown, so the
            // background task ends normally.
            return ex.getMessage();
        } catch (IOException e) {
            Log.d("error",e.getMessage());
            return e.getMessage();
        }
        // An empty string is the success signal checked by the file export.
        return "";
    }

    private void closeDialog() {
        this.getDialog().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The close button pops in from nothing to full size around its centre. It starts 400 ms
        // after resume, runs 200 ms, and overshoots slightly.
        Animation animation = new ScaleAnimation(
                0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.50f,
                Animation.RELATIVE_TO_SELF, 0.50f);
        animation.setDuration(200);
        animation.setStartOffset(400);
        animation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if (closeButton != null) {
            closeButton.startAnimation(animation);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
