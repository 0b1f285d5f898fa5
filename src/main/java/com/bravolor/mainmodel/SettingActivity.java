/*
 * Runs the app's settings screen. The activity hosts a preference fragment, which sends clicks on
 * action entries back to the activity. The activity then clears stored lists, writes or reads a
 * gzip JSON backup on external storage (optionally through Dropbox), or opens the about, credits
 * and tab dialogs. Each successful clear sets a key_up flag in the default shared preferences, and
 * the fragment marks the app for recreation through Configuration when certain preferences change.
 * The two classes reach each other through the fragment's settingActivity field and the static
 * activity and context fields. onCreate must set these before the fragment or DropboxApi uses
 * them.
 */
package com.bravolor.mainmodel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.TabVisibilityManager;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DropboxApi;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.LanguageContextWrapper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.bravolor.model.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the DropboxApi.Callback, so a finished Dropbox download returns through
 * onDownloadComplete into the same restore path that local files use.
 */
public class SettingActivity extends AppCompatActivity implements DropboxApi.Callback {
    /**
     * Static handle to the latest created instance. The permission requests, the backup task's
     * onPostExecute and the fragment reach the activity through it. It is assigned in onCreate
     * and, on Jelly Bean and older, again in the fragment's onCreate.
     */
    public static SettingActivity activity;
    /**
     * Shared context for resource lookups and Configuration calls. The fragment's onCreate
     * overwrites it with the activity's base context, so later reads get that one.
     */
    public static Context context;

    /**
     * Anchor view for every Snackbar in this class. startBackup's onPostExecute reads it through
     * the static activity field.
     */
    View rootView;
    /**
     * Read from the system setting in onCreate. updateExportSummary uses it to choose a 12-hour or
     * 24-hour pattern for the last-backup time.
     */
    public static boolean is24HourFormat;
    /**
     * Created in onCreate and given this activity directly, because the fragment calls the clear,
     * backup and restore methods through that link.
     */
    SettingFragment settingFragment;
    /**
     * Kept as a field so the fragment can recolor it when the primary color preference changes.
     */
    private Toolbar toolbar;
    /**
     * Created at the end of onCreate, after DropboxApi's static fields are set. onResume, backup,
     * restore and unlink all go through this instance.
     */
    DropboxApi dropboxApi;
    /**
     * Holds the choice from the backup dialog while a storage permission request is pending, so
     * onRequestPermissionsResult can resume the backup with the same type.
     */
    BACKUP_TYPE backupType;
    /**
     * Same role for restore: initRestoreProcess reads it both right after the choice and after a
     * granted permission request.
     */
    BACKUP_TYPE restoreType;

    @SuppressLint({"NewApi", "ResourceAsColor"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode decides which theme Configuration applies. This happens before setContentView
        // inflates the layout.
        if (Configuration.isNightModeEnabled(getApplicationContext())) {
            Configuration.setTheme(true, this);
        } else {
            Configuration.setTheme(false, this);
        }
        Log.v("setting", "setting: onCreate");
        setContentView(R.layout.activity_setting);
        rootView = findViewById(R.id.root_view);
        is24HourFormat = DateFormat.is24HourFormat(this);
        SettingActivity.activity = this;
        context = this;
        this.toolbar = (Toolbar) findViewById(R.id.setting_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // All five content-update flags start false each time this screen is created. A clear
        // action below sets its own flag to true only after a successful delete, so the flags
        // record what was emptied during this visit.
        setContentUpdate("key_up_book", false);
        setContentUpdate("key_up_book_itm", false);
        setContentUpdate("key_up_fav", false);
        setContentUpdate("key_up_note", false);
        setContentUpdate("key_up_his", false);
        // The toolbar takes the stored primary color. On Lollipop and later the status bar takes
        // the dark variant.
        int primaryColor = Configuration.getPrimaryColor(this);
        this.toolbar.setBackgroundColor(primaryColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // draw system bar backgrounds and drop the translucent status flag so the color applies
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Configuration.getPrimaryDarkColor(this));
        }
        // Makes sure a primary color value exists in the default preferences.
        fixColorPicker();
        this.settingFragment = SettingFragment.newInstance();
        this.settingFragment.settingActivity = this;
        // Uses the platform fragment manager because SettingFragment extends
        // android.preference.PreferenceFragment. The progress and tab dialogs use
        // getSupportFragmentManager, which is a separate manager.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, this.settingFragment).commit();

        // DropboxApi receives the activity and callback through static fields before its
        // constructor runs.
        DropboxApi.activity = this;
        DropboxApi.mCallback = this;
        dropboxApi = new DropboxApi();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Initialises the language manager, then wraps the base context with the chosen language
        // before the activity's resources are built, so strings loaded here come in that language.
        LanguageManager.init(base);
        super.attachBaseContext(LanguageContextWrapper.wrap(base, LanguageManager.getLanguage(base)));
    }

    /**
     * Writes a default primary color only when the stored value reads as 0, which getInt also
     * returns for a missing key; a stored color of exactly 0 is treated the same way. Example:
     * with defaultcolorindex 2 and five colors in the array, entry 2 is parsed and saved. With an
     * index of 7, the array access throws, the catch swallows it, and DKGRAY is saved instead.
     */
    private void fixColorPicker() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        String key = getResources().getString(R.string.key_primary_color);
        if (sharedPref.getInt(key, 0) == 0) {
            int defaultIndex = Integer.parseInt(getResources().getString(R.string.defaultcolorindex));
            String[] primaryColors = getResources().getStringArray(R.array.primarycolors);
            int primaryColor = Color.DKGRAY;
            try {
                primaryColor = Color.parseColor(primaryColors[defaultIndex]);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            editor.putInt(key, primaryColor);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value for any later read.
            editor.apply();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is routed to onBackPressed. Every other menu item goes to the
        // default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    /**
     * Asks for confirmation, deletes history on a background thread, then reports the outcome in a
     * Snackbar on the root view.
     */
    public void clearHistory() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The negative button falls through and only closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The helper is created on the UI thread only after the user confirms. The
                    // delete itself runs in doInBackground.
                    final DatabaseHelper myDbHelper = DatabaseHelper.newInstance(SettingActivity.this.getApplicationContext(), null);
                    new AsyncTask<String, String, String>() {
                        // Written in doInBackground and read in onPostExecute. AsyncTask makes
                        // fields set in the background step visible to the UI-thread step.
                        long result;

                        protected String doInBackground(String... params) {
                            this.result = myDbHelper.clearHistory();
                            return null;
                        }

                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            int toastMessage;
                            // Any result of 0 or more counts as success. -1 or lower selects the
                            // shared failure message and leaves the update flag false.
                            if (this.result > -1) {
                                Helper.trackEvent("Settings", "clearH", "");
                                toastMessage = R.string.preference_text_clear_history_alert_result_success;
                                // Marks history as changed during this visit.
                                SettingActivity.this.setContentUpdate("key_up_his", true);
                            } else {
                                toastMessage = R.string.preference_text_clear_alert_result_unsuccess;
                            }

                            // The close action has an empty listener. An action is enough to show
                            // the button, and tapping it dismisses the Snackbar.
                            Snackbar.make(rootView, toastMessage, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                public void onClick(View view) {
                                }
                            }).show();
                        }
                    }.execute(new String[]{""});
                }
            }
        };
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(R.string.preference_text_clear_history_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same confirm-then-clear pattern as clearHistory, applied to favorites. A success sets
     * key_up_fav.
     */
    public void clearFavorite() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final DatabaseHelper myDbHelper = DatabaseHelper.newInstance(SettingActivity.this.getApplicationContext(), null);
                    new AsyncTask<String, String, String>() {
                        long result;

                        protected String doInBackground(String... params) {
                            this.result = myDbHelper.clearFavorities();
                            // The saved favorite list position is cleared together with the rows,
                            // whatever result the delete reports.
                            Configuration.clearFavoriteListPosition(SettingActivity.context);
                            return null;
                        }

                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            int toastMessage;
                            if (this.result > -1) {
                                Helper.trackEvent("Settings", "clearFav", "");
                                toastMessage = R.string.preference_text_clear_favorite_alert_result_success;
                                SettingActivity.this.setContentUpdate("key_up_fav", true);
                            } else {
                                toastMessage = R.string.preference_text_clear_alert_result_unsuccess;
                            }

                            Snackbar.make(rootView, toastMessage, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                public void onClick(View view) {
                                }
                            }).show();
                        }
                    }.execute(new String[]{""});
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(R.string.preference_text_clear_favorite_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same confirm-then-clear pattern for notes. A success sets key_up_note.
     */
    public void clearNote() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final DatabaseHelper myDbHelper = DatabaseHelper.newInstance(SettingActivity.this.getApplicationContext(), null);
                    new AsyncTask<String, String, String>() {
                        long result;

                        protected String doInBackground(String... params) {
                            this.result = myDbHelper.clearNotes();
                            return null;
                        }

                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            int toastMessage;
                            if (this.result > -1) {
                                Helper.trackEvent("Settings", "clearNote", "");
                                toastMessage = R.string.preference_text_clear_note_alert_result_success;
                                SettingActivity.this.setContentUpdate("key_up_note", true);
                            } else {
                                toastMessage = R.string.preference_text_clear_alert_result_unsuccess;
                            }

                            Snackbar.make(rootView, toastMessage, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                public void onClick(View view) {
                                }
                            }).show();
                        }
                    }.execute(new String[]{""});
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(R.string.preference_text_clear_note_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same confirm-then-clear pattern for bookmarks. A success sets key_up_book.
     */
    public void clearBookmarks() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final DatabaseHelper myDbHelper = DatabaseHelper.newInstance(SettingActivity.this.getApplicationContext(), null);
                    new AsyncTask<String, String, String>() {
                        long result;

                        protected String doInBackground(String... params) {
                            this.result = myDbHelper.clearBookmarks();
                            return null;
                        }

                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            int toastMessage;
                            if (this.result > -1) {
                                Helper.trackEvent("Settings", "clearBm", "");
                                toastMessage = R.string.preference_text_clear_bookmark_alert_result_success;
                                SettingActivity.this.setContentUpdate("key_up_book", true);
                            } else {
                                toastMessage = R.string.preference_text_clear_alert_result_unsuccess;
                            }

                            Snackbar.make(rootView, toastMessage, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                public void onClick(View view) {
                                }
                            }).show();
                        }
                    }.execute(new String[]{""});
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(R.string.preference_text_clear_bookmark_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Stores one boolean under the given key in the default shared preferences. onCreate resets
     * the five key_up flags through it, and each successful clear sets its own flag back to true.
     */
    public void setContentUpdate(String key, boolean status) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, status);
        editor.apply();
    }

    /**
     * Same confirm-then-clear pattern for bookmark items. It sets key_up_book_itm before logging
     * the event; the order does not change the outcome.
     */
    public void clearBookmarkItems() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @SuppressLint({"StaticFieldLeak"})
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final DatabaseHelper myDbHelper = DatabaseHelper.newInstance(SettingActivity.this.getApplicationContext(), null);
                    new AsyncTask<String, String, String>() {
                        long result;

                        protected String doInBackground(String... params) {
                            this.result = myDbHelper.clearBookmarkItems();
                            return null;
                        }

                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            int toastMessage;
                            if (this.result > -1) {
                                toastMessage = R.string.preference_text_clear_bookmark_item_alert_result_success;
                                SettingActivity.this.setContentUpdate("key_up_book_itm", true);
                                Helper.trackEvent("Settings", "clearBI", "");
                            } else {
                                toastMessage = R.string.preference_text_clear_alert_result_unsuccess;
                            }

                            Snackbar.make(rootView, toastMessage, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                                public void onClick(View view) {
                                }
                            }).show();
                        }
                    }.execute(new String[]{""});
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(R.string.preference_text_clear_bookmark_item_alert_text).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Shows the credits resource as HTML in a dialog whose links can be tapped.
     */
    public void credits() {
        Helper.trackEvent("Settings", "credits", "");
        String message = getApplicationContext().getResources().getString(R.string.credits);
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, 15);
        // Html.fromHtml turns tags in the resource into styled text. Anchor tags become clickable
        // spans only once a LinkMovementMethod is set on the view.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(Html.fromHtml(message)).create();
        dialog.show();
        // The message view exists only after show(), so it is looked up afterwards. Without the
        // movement method, links would render but not respond to taps.
        if (dialog.findViewById(android.R.id.message) != null) {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void about() {
        // The %s is filled with the version below. If the package lookup fails, the literal %s
        // stays in the shown text.
        String temp = "<b>" + context.getString(R.string.app_name) + "</b>" + "<br/>Version %s<br/><br/>";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Example: versionName 2.1 with versionCode 21 gives 2.1(21).
            String version = pinfo.versionName + "(" + pinfo.versionCode + ")";
            temp = String.format(temp, new Object[]{version});
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The about resource follows the bold app name and version header, and the combined HTML
        // is shown with clickable links, as in credits.
        String message = temp + getApplicationContext().getResources().getString(R.string.about);
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, 15);
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(Html.fromHtml(message)).create();
        dialog.show();
        if (dialog.findViewById(android.R.id.message) != null) {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        Helper.trackEvent("Settings", "about", "");
    }

    /**
     * DropboxApi's resume step runs before the unlink entry is refreshed, so its linked or
     * unlinked summary is read after that step.
     */
    protected void onResume() {
        Log.v("setting", "setting: onResume");
        dropboxApi.onResume();
        this.settingFragment.UpdateDropboxLinkStatePreference();
        super.onResume();
    }

    /**
     * Lists the backup targets. The Dropbox entry appears only when Configuration allows Dropbox
     * backup.
     */
    public void backup() {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_backup_dialog_title);
        // Item order here fixes the ordinals used below: the file entry first, then Dropbox.
        List<String> lst = new ArrayList();
        lst.add(getString(R.string.preference_backup_dialog_items_file));
        if (Configuration.isSupportDropboxBackup(this)) {
            lst.add(getString(R.string.preference_backup_dialog_items_dropbox));
        }
        builder.setItems(lst.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tapped position is used as an enum ordinal: position 0 is FILE and position
                // 1 is DROPBOX, so this list must keep the order of BACKUP_TYPE. The list never
                // holds more than two items, so GDRIVE is never chosen here.
                backupType = BACKUP_TYPE.values()[which];
                if (backupType == BACKUP_TYPE.DROPBOX) {
                    Helper.trackEvent("Settings", "backup", "Dbox");
                } else {
                    Helper.trackEvent("Settings", "backup", "File");
                }
                // From Marshmallow on, external storage write access must be granted at run time.
                // Without it, a request with code 1990 is made and the backup waits for
                // onRequestPermissionsResult. Older versions start the backup directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(SettingActivity.activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SettingActivity.activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1990);
                    } else {
                        startBackup(backupType);
                    }
                } else {
                    startBackup(backupType);
                }

            }
        });
        dialog = builder.create();
        dialog.show();
    }

    @SuppressLint({"StaticFieldLeak"})
    public void startBackup(final BACKUP_TYPE type) {
        // Without external storage nothing is written: a fixed untranslated message is shown and
        // the event is logged as no.
        if (!Helper.externalStorageAvailable()) {
            Snackbar.make(rootView, "NO EXTERNAL STORAGE FOUND", Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                public void onClick(View view) {
                }
            }).show();
            Helper.trackEvent("Settings", "backup", "no");
            return;
        }
        new AsyncTask<String, String, Integer>() {
            // Filled in doInBackground and reused in onPostExecute for the summary and the Dropbox
            // upload.
            JSONObject exportJson;
            File backupFile;

            protected void onPreExecute() {
                super.onPreExecute();
                Log.v("setting", "setting: startBackup : " + (settingFragment.settingActivity != null) + " : " + (SettingActivity.activity != null));
                // The dialog is shown through a posted Runnable, so it appears on a later pass of
                // the UI message loop rather than inside onPreExecute. onPostExecute finds it
                // again by its tag.
                final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(R.string.please_wait, R.string.preference_backup_creating_backup);
                new Handler().post(new Runnable() {
                    public void run() {
                        progressDialog.show(SettingActivity.activity.getSupportFragmentManager(), "progress_dialog_fragment");
                    }
                });
            }


            protected Integer doInBackground(String... str) {


                // Holds a string resource id: 0 until the write finishes, then the success or
                // failure message.
                Integer localObject = 0;
                try {
                    // A fixed half-second pause before the export. An interrupt only logs, and the
                    // export continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DatabaseHelper dbHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
                // exportData(true) builds the backup JSON. updateExportSummary later reads its
                // version, timestamp and list sizes.
                this.exportJson = dbHelper.exportData(true);
                File root = new File(Environment.getExternalStorageDirectory(), Configuration.BACKUP_FILE);
                // mkdirs also creates missing parent folders. Its result is not checked, so a
                // failure shows up as an IOException when the stream opens.
                if (!root.exists()) {
                    root.mkdirs();
                }
                // The file name is the package name plus .backup. startRestore and the fragment's
                // onCreate read the same path.
                this.backupFile = new File(root, getPackageName() + ".backup");

                Log.v("export", "export data: " + this.exportJson);
                try {
                    GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(this.backupFile));
                    // The whole JSON goes out as one UTF-8 string. JSONObject.toString() produces
                    // no line breaks, which is why readers can get it back with a single readLine.
                    out.write(this.exportJson.toString().getBytes("UTF-8"));
                    out.close();
                    localObject = R.string.preference_backup_successful;
                    Helper.trackEvent("Settings", "backup", "ok");
                } catch (IOException e) {
                    e.printStackTrace();
                    Helper.trackEvent("Settings", "backup", "error");
                    // Preference titles are changed on the UI thread, so this write is posted
                    // there from the background step.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            settingFragment.backupPreference.setTitle(Html.fromHtml(getResources().getString(R.string.preference_backup_not_available)));
                        }
                    });
                    localObject = R.string.preference_backup_fail;
                }

                return localObject;
            }

            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The progress dialog is found by its tag rather than kept in a field, because it
                // was shown from a posted Runnable.
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
                if (prev != null && !activity.isFinishing()) {
                    DialogFragment df = (DialogFragment) prev;
                    try {
                        // If dismiss throws, as it can once the activity state has been saved, the
                        // fragment is removed with commitAllowingStateLoss instead.
                        df.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getSupportFragmentManager().beginTransaction().remove(df).commitAllowingStateLoss();
                    }
                }
                // Only a successful write refreshes the summary. A JSONException there swaps the
                // message to error_occurs, while the Dropbox step below depends only on the type.
                if (result == R.string.preference_backup_successful) {
                    try {
                        settingFragment.updateExportSummary(this.exportJson, this.backupFile.getAbsolutePath(), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = R.string.error_occurs;
                    }
                    if (type == BACKUP_TYPE.DROPBOX) {
                        // The file is handed to DropboxApi before init starts the BACKUP action.
                        dropboxApi.setFile(this.backupFile);
                        dropboxApi.init(DropboxApi.ACTION.BACKUP);
                    }
                }
                // Uses the static activity's root view rather than the enclosing instance's.
                Snackbar.make(activity.rootView, result, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                }).show();
            }
        }.execute(new String[]{""});
    }


    /**
     * Opens the tab visibility dialog. When it saves, the startup page list is rebuilt, so pages
     * now hidden drop out of the choices.
     */
    public void tabsVisibility() {
        TabVisibilityManager tabVisibilityManager = new TabVisibilityManager();
        tabVisibilityManager.setListener(new TabVisibilityManager.Listener() {
            public void onSave() {
                settingFragment.initDefaultStartupPagePreference();
            }
        });
        // The dialog is not shown once the activity is finishing, and any exception from show is
        // reported to Crashlytics instead of propagating.
        if (!isFinishing()) {
            try {
                tabVisibilityManager.show(getSupportFragmentManager(), "tab_visibility_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Revokes through DropboxApi, then at once marks the unlink entry as unlinked and disables it,
     * matching what UpdateDropboxLinkStatePreference shows without a token.
     */
    public void revokeDropboxToken() {
        dropboxApi.revokeToken();
        settingFragment.dropboxPreference.setSummary(R.string.preference_dropbox_state_unlinked);
        settingFragment.dropboxPreference.setEnabled(false);
    }

    /**
     * Mirrors backup(): the same two entries map to FILE and DROPBOX, and permission is requested
     * with code 1989.
     */
    public void restore() {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_restore_dialog_title);
        List<String> lst = new ArrayList();
        lst.add(getString(R.string.preference_backup_dialog_items_file));
        if (Configuration.isSupportDropboxBackup(this)) {
            lst.add(getString(R.string.preference_backup_dialog_items_dropbox));
        }
        builder.setItems(lst.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Position-to-ordinal mapping as in backup(), so the list order must stay file,
                // then Dropbox.
                restoreType = BACKUP_TYPE.values()[which];
                if (restoreType == BACKUP_TYPE.DROPBOX) {
                    Helper.trackEvent("Settings", "restore", "Dbox");
                } else {
                    Helper.trackEvent("Settings", "restore", "File");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.v("restore", "restore : requestPermissions: " + SettingActivity.this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                    if (ContextCompat.checkSelfPermission(SettingActivity.activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SettingActivity.activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1989);
                        Log.v("restore", "restore : requestPermissions");
                    } else {
                        initRestoreProcess();
                    }
                } else {
                    initRestoreProcess();
                }

            }
        });
        dialog = builder.create();
        dialog.show();
    }


    /**
     * FILE restores from the default local path by passing null. DROPBOX starts a download whose
     * file comes back through onDownloadComplete. Any other value, including a still-null
     * restoreType, does nothing.
     */
    private void initRestoreProcess() {
        if (restoreType == BACKUP_TYPE.DROPBOX) {
            dropboxApi.init(DropboxApi.ACTION.RESTORE);
        } else if (restoreType == BACKUP_TYPE.FILE) {
            startRestore(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.v("restore", "restore : onRequestPermissionsResult : " + requestCode + ":" + permissions + " : " + grantResults.toString());
        // Logs each permission with its grant result. Both arrays come from the same request and
        // have equal length.
        for (int i = 0; i < permissions.length; i++) {
            Log.v("permission", "Permission: " + permissions[i] + "; Grant:" + grantResults[i]);
        }
        // Code 1990 resumes a backup with backupType and code 1989 resumes a restore with
        // restoreType. Any other code is ignored.
        switch (requestCode) {
            case 1990: {
                // An empty result array, as when the request is interrupted, is handled like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBackup(backupType);
                } else {
                    // shouldShowRequestPermissionRationale is true after a plain denial, so an
                    // explanation with a retry is offered. It is false once the user has chosen
                    // not to be asked again, and then only the error dialog appears.
                    if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0])) {
                        showExplanation(permissions[0], requestCode);
                    } else {
                        showPermissionErrorMessage();
                    }

                }
                return;
            }
            case 1989: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initRestoreProcess();
                } else {
                    if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0])) {
                        showExplanation(permissions[0], requestCode);
                    } else {
                        showPermissionErrorMessage();
                    }

                }
                return;
            }
        }
    }


    /**
     * The positive button only closes the dialog. The retry button requests the same permission
     * with the same code, so the answer returns to the same case in onRequestPermissionsResult.
     */
    private void showExplanation(final String permissions, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_backup_permission_explanation_title)
                .setMessage(R.string.preference_backup_permission_explanation_message)
                .setPositiveButton(R.string.preference_backup_permission_explanation_iam_sure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNegativeButton(R.string.preference_backup_permission_explanation_retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(SettingActivity.activity,
                                        new String[]{permissions},
                                        permissionRequestCode);
                            }
                        });
        builder.create().show();
    }

    /**
     * Shown when the permission cannot be requested again. OK just closes it and nothing else
     * happens.
     */
    private void showPermissionErrorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preference_backup_permission_error_title)
                .setMessage(R.string.preference_backup_permission_error_message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        builder.create().show();
    }

    /**
     * Called through DropboxApi.Callback after a Dropbox restore downloads its file. That file is
     * restored the same way as a local one.
     */
    @Override
    public void onDownloadComplete(File file) {
        Log.v("restore", "restore : onDownloadComplete2: " + file);
        startRestore(file);
    }

    @SuppressLint({"StaticFieldLeak"})
    public void startRestore(final File file) {
        new AsyncTask<String, String, Integer>() {

            ProgressDialog progressDialog;

            protected void onPreExecute() {
                super.onPreExecute();
                // A non-cancelable spinner blocks the screen while the import runs; onPostExecute
                // dismisses it.
                progressDialog = new ProgressDialog(SettingActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            protected Integer doInBackground(String... str) {
                // Starts as the success message. Each failure branch below overwrites it.
                Integer localObject = R.string.preference_restore_successfull;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                File backupFile;
                // A null file means the local default path, the same one startBackup writes.
                if (file != null) {
                    backupFile = file;
                } else {
                    backupFile = new File(Environment.getExternalStorageDirectory(), Configuration.BACKUP_FILE + File.separator + getPackageName() + ".backup");
                }
                Log.v("restore", "restore backupfile: " + backupFile.getAbsolutePath());
                // Cleared before reading, so a failure at any later step leaves it false. The
                // JSONException branch relies on this because it does not set it.
                Configuration.setAppRestored(SettingActivity.this, false);
                try {
                    // Buffered file bytes are gunzipped and decoded as text with the platform
                    // default charset, which is UTF-8 on Android.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(backupFile)))));


                    // Only the first line is read. Backups written by startBackup hold the whole
                    // JSON on that one line.
                    String backupData = reader.readLine();
                    reader.close();
                    Log.v("restore", "restore backup data: " + backupData);
                    JSONObject backupJson = new JSONObject(backupData);


                    // The name field must equal this app's package name. A backup from another
                    // package, or one without the field, yields preference_restore_error_2 and
                    // nothing is imported.
                    if (backupJson.has("name") && backupJson.getString("name").equals(getPackageName())) {
                        DatabaseHelper myDbHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
                        // importData returning false yields preference_restore_error.
                        if (myDbHelper.importData(backupJson)) {
                            Configuration.setAppRestored(SettingActivity.this, true);
                            Helper.trackEvent("Settings", "restore", "ok");

                        } else {
                            Configuration.setAppRestored(SettingActivity.this, false);
                            localObject = R.string.preference_restore_error;
                            Helper.trackEvent("Settings", "restore", "error");

                        }
                    } else {
                        Configuration.setAppRestored(SettingActivity.this, false);
                        localObject = R.string.preference_restore_error_2;
                        Helper.trackEvent("Settings", "restore", "error2");
                    }
                } catch (IOException e) {
                    Configuration.setAppRestored(SettingActivity.this, false);
                    localObject = R.string.preference_restore_fail;
                    Helper.trackEvent("Settings", "restore", "fail");
                } catch (JSONException e) {
                    localObject = R.string.error_occurs;
                    Helper.trackEvent("Settings", "restore", "error3");
                }
                return localObject;
            }

            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                SettingActivity currentActivity = SettingActivity.this;
                if (currentActivity != null) {
                    Snackbar.make(currentActivity.rootView, result, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_close_text, new View.OnClickListener() {
                        public void onClick(View view) {
                        }
                    }).show();
                }
                // The Snackbar is shown before the progress dialog is dismissed.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute(new String[]{""});
    }

    /**
     * Builds the preference list from R.xml.prefs_new and removes entries the configuration does
     * not support. It forwards clicks on action entries to settingActivity and, while resumed,
     * listens for shared preference changes.
     */
    public static class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Set by the activity right after newInstance and, on Jelly Bean and older, again in
         * onCreate. Each click action checks it for null first.
         */
        SettingActivity settingActivity;

        /**
         * Kept so the backup task and updateExportSummary can rewrite this entry's title and
         * summary.
         */
        Preference backupPreference;
        Preference restorePreference;
        /**
         * Found by the unlink key. Its summary and enabled state show whether a Dropbox token
         * exists.
         */
        Preference dropboxPreference;

        public static SettingFragment newInstance() {
            return new SettingFragment();
        }

        /**
         * Each key check is independent, so a click runs only the action whose key matches. The
         * call to super at the end runs for every click and keeps the framework's default
         * handling.
         */
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            Resources resources = SettingActivity.context.getResources();
            // Every clicked preference needs a key here: a null key would make the contentEquals
            // call throw.
            if (preference.getKey().contentEquals(resources.getString(R.string.key_history_clear)) && this.settingActivity != null) {
                this.settingActivity.clearHistory();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_favorite_list_clear)) && this.settingActivity != null) {
                this.settingActivity.clearFavorite();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_note_clear)) && this.settingActivity != null) {
                this.settingActivity.clearNote();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_bookmark_items_clear)) && this.settingActivity != null) {
                this.settingActivity.clearBookmarkItems();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_bookmarks_clear)) && this.settingActivity != null) {
                this.settingActivity.clearBookmarks();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_contact)) && this.settingActivity != null) {
                Helper.contact(this.settingActivity, "Settings");
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_about)) && this.settingActivity != null) {
                this.settingActivity.about();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_credits)) && this.settingActivity != null) {
                this.settingActivity.credits();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_rate)) && this.settingActivity != null) {
                Helper.rateApp(this.settingActivity);
                Helper.trackEvent("Settings", "rate", "");
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_backup)) && this.settingActivity != null) {
                this.settingActivity.backup();
            }

            if (preference.getKey().contentEquals(resources.getString(R.string.key_restore)) && this.settingActivity != null) {
                this.settingActivity.restore();
            }

            if (preference.getKey().contentEquals(resources.getString(R.string.key_dropbox_unlink)) && this.settingActivity != null) {
                Helper.trackEvent("Settings", "Revoke", "Dbox");
                this.settingActivity.revokeDropboxToken();
            }

            if (preference.getKey().contentEquals(resources.getString(R.string.key_tab_visibility)) && this.settingActivity != null) {
                Helper.trackEvent("Settings", "TabVisibility", "show");
                this.settingActivity.tabsVisibility();
            }
            if (preference.getKey().contentEquals(resources.getString(R.string.key_night_mode))) {
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ListView lv = (ListView) view.findViewById(android.R.id.list);

        }

        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                // On Jelly Bean and older, the static handles and DropboxApi links are set again
                // from the host activity.
                SettingActivity.activity = (SettingActivity) getActivity();
                SettingActivity.context = getActivity();
                this.settingActivity = (SettingActivity) getActivity();
                DropboxApi.activity = (AppCompatActivity) getActivity();
                DropboxApi.mCallback = (SettingActivity) getActivity();
            }
            // The list comes from prefs_new, while default values are applied from R.xml.prefs.
            // With readAgain false, defaults are written only if they have not been applied
            // before.
            addPreferencesFromResource(R.xml.prefs_new);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.prefs, false);
            // Fills summaries for every leaf preference before any entries are removed below.
            initSummary(getPreferenceScreen());
            // context is replaced with the activity's base context. The Configuration calls in the
            // rest of this fragment use it.
            SettingActivity.context = getActivity().getBaseContext();
            Resources resources = SettingActivity.context.getResources();

            // These three lookups must come before UpdateDropboxLinkStatePreference and the backup
            // task, which both use the fields.
            backupPreference = findPreference(resources.getString(R.string.key_backup));
            restorePreference = findPreference(resources.getString(R.string.key_restore));
            dropboxPreference = findPreference(resources.getString(R.string.key_dropbox_unlink));


            // Changing the description position only marks recreation through Configuration.
            // Returning true lets the new value be stored.
            ListPreference descTypePreference = (ListPreference) findPreference(resources.getString(R.string.key_desc_pos_type));
            if (descTypePreference != null) {
                descTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // activity here is the outer class's static field.
                        Configuration.setActivityRecreate(activity, true);
                        return true;
                    }
                });
            }
            initDefaultStartupPagePreference();
            initLanguagePreference();
            initVersionPreference();
            UpdateDropboxLinkStatePreference();

            // The blocks below remove entries for features that Configuration turns off. Each
            // removal expects the named category and preference to exist in prefs_new.
            if (!Configuration.isSupportRecentSearches(context)) {
                Preference recentSearchPreference = this.getPreferenceManager().findPreference(resources.getString(R.string.key_recent_searches));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_1");
                category.removePreference(recentSearchPreference);
            }
            // Hiding the bookmark page removes both bookmark clear actions from category_2.
            if (!Configuration.getPageVisibility(context, Configuration.BOOKMARK_PAGE_ID)) {
                Preference bookmarkPreference = this.getPreferenceManager().findPreference(resources.getString(R.string.key_bookmarks_clear));
                Preference bookmarkItemPreference = this.getPreferenceManager().findPreference(resources.getString(R.string.key_bookmark_items_clear));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(bookmarkPreference);
                category.removePreference(bookmarkItemPreference);
            }
            if (!Configuration.getPageVisibility(context, Configuration.FAVORITE_PAGE_ID)) {
                Preference favPreference = this.getPreferenceManager().findPreference(resources.getString(R.string.key_favorite_list_clear));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(favPreference);
            }
            if (!Configuration.getPageVisibility(context, Configuration.NOTE_PAGE_ID)) {
                Preference notePreference = this.getPreferenceManager().findPreference(resources.getString(R.string.key_note_clear));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(notePreference);
            }
            if (!Configuration.getPageVisibility(context, Configuration.HISTORY_PAGE_ID)) {
                Preference historyPreference = this.getPreferenceManager().findPreference(resources.getString(R.string.key_history_clear));
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                category.removePreference(historyPreference);
            }
            // Without history category support, the whole of category_2 is removed, including any
            // entries the checks above left in place.
            if (!Configuration.isSupportHistoryCategoryV2(context)) {
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("main_preference_screen");
                PreferenceCategory category = (PreferenceCategory) findPreference("category_2");
                preferenceScreen.removePreference(category);
            }
            if (!Configuration.isSupportDropboxBackup(context)) {
                Preference dropPreference = getPreferenceManager().findPreference(resources.getString(R.string.key_dropbox_unlink));
                PreferenceCategory backupCategory = (PreferenceCategory) findPreference("category_backup");
                backupCategory.removePreference(dropPreference);
            }
            // Without backup support, the backup category is removed. Otherwise the existing
            // backup file is read off the UI thread to fill its summary.
            if (!Configuration.isSupportBackup(context)) {
                PreferenceCategory category = (PreferenceCategory) findPreference("category_backup");
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("main_preference_screen");
                preferenceScreen.removePreference(category);
            } else {
                new AsyncTask<String, String, Integer>() {

                    protected Integer doInBackground(String... str) {
                        // Same default path that startBackup writes and startRestore reads.
                        File backupFile = new File(Environment.getExternalStorageDirectory(), Configuration.BACKUP_FILE + File.separator + context.getPackageName() + ".backup");
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(backupFile)))));
                            String backupData = reader.readLine();
                            reader.close();
                            final JSONObject exportJson = new JSONObject(backupData);
                            // The version found in the file is stored in Configuration before the
                            // summary is built.
                            if (exportJson.has("version")) {
                                int version = exportJson.getInt("version");
                                Configuration.setExportVersion(context, version);
                            }
                            // updateExportSummary sets preference text, so it is run on the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        updateExportSummary(exportJson, backupFile.getAbsolutePath(), false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // An IOException, such as no backup file yet, marks the backup entry
                            // as not available. A JSONException below only logs and leaves the
                            // entry unchanged.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    backupPreference.setTitle(Html.fromHtml(context.getResources().getString(R.string.preference_backup_not_available)));
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute(new String[]{""});
            }
        }

        /**
         * Shows the app's versionName and versionCode in the version entry, for example Version
         * 2.1(21). If the entry is missing, nothing is changed.
         */
        private void initVersionPreference() {
            PreferenceScreen versionPreference = (PreferenceScreen) findPreference(this.getString(R.string.key_version));
            if (versionPreference != null) {
                try {
                    PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    versionPreference.setSummary("Version " + pinfo.versionName + "(" + pinfo.versionCode + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        private void initLanguagePreference() {
            ListPreference languagePreference = (ListPreference) findPreference(this.getString(R.string.key_language));
            // With no languages, the language entry is removed from category_1.
            if (LanguageManager.getLanguages().size() == 0) {
                PreferenceCategory category = (PreferenceCategory) findPreference("category_1");
                category.removePreference(languagePreference);
            } else {
                // The arrays get one extra slot for the translation help entry. Example: with 3
                // languages, indices 0 to 2 hold languages and index 3 holds the help text with
                // value -1.
                CharSequence[] entries = new String[(LanguageManager.getLanguages().size() + 1)];
                CharSequence[] entryValues = new String[(LanguageManager.getLanguages().size() + 1)];
                for (int i = 0; i < LanguageManager.getLanguages().size(); i++) {
                    LanguageManager.Language language = (LanguageManager.Language) LanguageManager.getLanguages().get(i);
                    entries[i] = language.title;
                    entryValues[i] = language.id;
                }
                entries[entries.length - 1] = getString(R.string.preference_translation_help);
                entryValues[entryValues.length - 1] = "-1";
                languagePreference.setEntries(entries);
                languagePreference.setEntryValues(entryValues);
                String currentLanguage = LanguageManager.getLanguage(context);
                // Language equality goes through the id-only constructor. The value and summary
                // are set only when the current language is in the list; otherwise they stay as
                // they were.
                if (LanguageManager.getLanguages().contains(new LanguageManager.Language(currentLanguage))) {
                    languagePreference.setValue(currentLanguage);
                    int selectedIndex = LanguageManager.getLanguages().indexOf(new LanguageManager.Language(currentLanguage));
                    languagePreference.setSummary(((LanguageManager.Language) LanguageManager.getLanguages().get(selectedIndex)).title);
                }
                languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String languageId = String.valueOf(newValue);
                        Log.v("languageManager", "onChange: " + languageId);
                        // Choosing the help entry opens a browser and returns false, so the stored
                        // language does not change.
                        if (languageId.equals("-1")) {
                            openTranslationSite();
                            return false;
                        }
                        // A real language is saved, recreation is flagged in Configuration, and
                        // this screen is recreated so its own strings switch.
                        LanguageManager.setLanguage(context, languageId);
                        Configuration.setActivityRecreate(activity, true);
                        settingActivity.recreate();
                        return true;
                    }
                });
            }
        }

        private void openTranslationSite() {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.example"));
            startActivity(browserIntent);
        }

        /**
         * Rebuilds the startup page choices from the pages currently visible. Search and apps are
         * always listed; home, favorites, bookmarks, notes and history only when visible. Example:
         * with only favorites hidden, the entries are home, search, bookmarks, notes, history and
         * apps, with values 9, 1, 5, 8, 2 and 7.
         */
        private void initDefaultStartupPagePreference() {
            ListPreference pagePreference = (ListPreference) findPreference(this.getString(R.string.key_startup_page));
            List<String> entries = new ArrayList<>();
            List<String> entryValues = new ArrayList<>();
            if (Configuration.getPageVisibility(context, Configuration.ID_HOME_PAGE_ID)) {
                entries.add(getString(R.string.nav_home_title));
                entryValues.add("9");
            }
            entries.add(getString(R.string.nav_search_title));
            entryValues.add("1");
            if (Configuration.getPageVisibility(context, Configuration.FAVORITE_PAGE_ID)) {
                entries.add(getString(R.string.nav_favorite_title));
                entryValues.add("3");
            }
            if (Configuration.getPageVisibility(context, Configuration.BOOKMARK_PAGE_ID)) {
                entries.add(getString(R.string.nav_bookmark_title));
                entryValues.add("5");
            }
            if (Configuration.getPageVisibility(context, Configuration.NOTE_PAGE_ID)) {
                entries.add(getString(R.string.nav_note_title));
                entryValues.add("8");
            }
            if (Configuration.getPageVisibility(context, Configuration.HISTORY_PAGE_ID)) {
                entries.add(getString(R.string.nav_history_title));
                entryValues.add("2");
            }
            entries.add(getString(R.string.nav_apps_title));
            entryValues.add("7");

            CharSequence[] entriesStr = new String[entries.size()];
            CharSequence[] entryValuesStr = new String[entryValues.size()];
            for (int i = 0; i < entries.size(); i++) {
                entriesStr[i] = entries.get(i);
            }
            for (int i = 0; i < entryValues.size(); i++) {
                entryValuesStr[i] = entryValues.get(i);
            }
            // Entries and values are added in pairs, so the lengths always match and this branch
            // runs each time.
            if (entriesStr.length == entryValuesStr.length) {
                pagePreference.setEntries(entriesStr);
                pagePreference.setEntryValues(entryValuesStr);
                pagePreference.setDefaultValue("" + Configuration.getDefaultStartPage(context));
                // If the stored start page is not among the values, getEntry returns null and the
                // summary below ends up empty.
                pagePreference.setValue("" + Configuration.getDefaultStartPage(context));
                pagePreference.setSummary(pagePreference.getEntry());
            }
            // Only the stored start page in Configuration is updated; returning true also lets the
            // list keep the new value.
            pagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A value that does not parse falls back to 9, the value the home entry uses.
                    int newPosition = 9;
                    try {
                        newPosition = Integer.valueOf((String) newValue);
                    } catch (Exception ignored) {
                    }
                    Configuration.setDefaultStartPage(context, newPosition);
                    return true;
                }
            });
        }

        /**
         * Tints icons only one level deep, on preferences directly inside top-level categories.
         * Icons on preferences outside a category, or in nested groups, keep their colors.
         */
        private void updatePreferenceIconsColor() {
            int primaryColor = Configuration.getPrimaryColor(getActivity());
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference != null) {
                    if (preference instanceof PreferenceCategory) {
                        PreferenceCategory category = (PreferenceCategory) preference;
                        for (int j = 0; j < category.getPreferenceCount(); j++) {
                            if (category.getPreference(j).getIcon() != null) {
                                category.getPreference(j).getIcon().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }
                }
            }
        }

        /**
         * The entry is enabled only with a token, because its click revokes that token. This runs
         * when the fragment is created and from the activity's onResume.
         */
        public void UpdateDropboxLinkStatePreference() {
            if (DropboxApi.tokenExists()) {
                dropboxPreference.setSummary(R.string.preference_dropbox_state_linked);
                dropboxPreference.setEnabled(true);
            } else {
                dropboxPreference.setSummary(R.string.preference_dropbox_state_unlinked);
                dropboxPreference.setEnabled(false);
            }
        }

        /**
         * Builds an HTML summary for the backup entry from a backup JSON: version, last backup
         * time, list sizes and file path. After a fresh backup it resets the title. For an
         * existing file it compares the file with the current database export to choose between
         * the plain title and the backup-available title.
         */
        public void updateExportSummary(JSONObject exportJson, String backupFilePath, boolean isBackup) throws JSONException {
            String exportSummary = "";
            if (exportJson.has("version")) {
                int version = exportJson.getInt("version");
                // The stored integer is shown divided by ten, so a version of 12 appears as 1.2.
                exportSummary = SettingActivity.context.getResources().getString(R.string.preference_backup_version) + (((float) version) / 10.0f);
            }
            int total;
            if (exportJson.has("timestamp")) {
                long timestamp = exportJson.getLong("timestamp");
                Date date = new Date(timestamp);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Example: a time of 14:07 prints as 02:07 pm, or as 14:07 with 24-hour time.
                // toLowerCase also lowers the month name and AM/PM.
                String dateFormat = "dd MMMM hh:mm a";
                if (is24HourFormat) {
                    dateFormat = "dd MMMM HH:mm";
                }
                exportSummary = exportSummary + "<br/>" + SettingActivity.context.getResources().getString(R.string.preference_backup_last_backup) + new SimpleDateFormat(dateFormat).format(calendar.getTime()).toLowerCase();
            }
            String listStr = "";
            if (exportJson.has("favority")) {
                JSONArray list = exportJson.getJSONArray("favority");
                // Each list present adds its label and length, joined by commas. For example, 3
                // favorites and 2 notes give the favorites label with 3, a comma, then the notes
                // label with 2.
                listStr = listStr + (listStr.isEmpty() ? "" : ", ") + SettingActivity.context.getResources().getString(R.string.preference_backup_favorities) + list.length();
            }
            if (exportJson.has("note")) {
                JSONArray list = exportJson.getJSONArray("note");
                listStr = listStr + (listStr.isEmpty() ? "" : ", ") + SettingActivity.context.getResources().getString(R.string.preference_backup_notes) + list.length();
            }
            if (exportJson.has("history")) {
                JSONArray list = exportJson.getJSONArray("history");
                listStr = listStr + (listStr.isEmpty() ? "" : ", ") + SettingActivity.context.getResources().getString(R.string.preference_backup_history_list) + list.length();
            }
            if (exportJson.has("bookmark")) {
                JSONArray list = exportJson.getJSONArray("bookmark");
                listStr = listStr + (listStr.isEmpty() ? "" : ", ") + SettingActivity.context.getResources().getString(R.string.preference_backup_bookmarks) + list.length();
            }
            // The list line is left out when no list was found. The file path is always appended
            // in bold.
            exportSummary = "" + exportSummary + (listStr.isEmpty() ? "" : "<br/>" + listStr) + "<br/>" + SettingActivity.context.getResources().getString(R.string.preference_backup_backup_file) + "<b>" + backupFilePath + "</b>";
            backupPreference.setSummary(Html.fromHtml(exportSummary));
            if (isBackup) {
                backupPreference.setTitle(Html.fromHtml(SettingActivity.context.getResources().getString(R.string.preference_backup)));
            } else {
                // For an existing file, the current data is exported and compared with the file's
                // content.
                DatabaseHelper dbHelper = DatabaseHelper.newInstance(SettingActivity.context, null);
                JSONObject currentExportJson = dbHelper.exportData(isBackup);
                total = 0;

                // exports is a parsed copy of the current export, so nothing below changes
                // currentExportJson.
                JSONObject exports = new JSONObject(currentExportJson.toString());
                // version and timestamp are removed from the file JSON, which is the caller's
                // object, so only data fields take part in the comparison.
                exportJson.remove("version");
                exportJson.remove("timestamp");

                // total ends nonzero if any list has entries. Favorites are counted first, and
                // each later list is counted only while the sum is still zero. Example: 0
                // favorites and 4 notes give 4, and history and bookmarks are then skipped.
                if (exports.has("favority")) {
                    total = 0 + exports.getJSONArray("favority").length();
                }
                if (total == 0 && exports.has("note")) {
                    total += exports.getJSONArray("note").length();
                }
                if (total == 0 && exports.has("history")) {
                    total += exports.getJSONArray("history").length();
                }
                if (total == 0 && exports.has("bookmark")) {
                    total += exports.getJSONArray("bookmark").length();
                }
                // The available title appears only when the database holds data and its JSON text
                // differs from the file's. Being a text comparison, it also depends on key order
                // in both objects.
                if (total == 0 || exports.toString().equals(exportJson.toString())) {
                    backupPreference.setTitle(Html.fromHtml(SettingActivity.context.getResources().getString(R.string.preference_backup)));

                } else {
                    backupPreference.setTitle(Html.fromHtml(SettingActivity.context.getResources().getString(R.string.preference_backup_available)));

                }

            }
        }

        /**
         * Walks groups recursively so that each leaf preference gets its summary.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }
        }

        /**
         * Registered in onResume and removed in onPause, so changes made while the screen is
         * paused do not arrive here.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.contentEquals(this.settingActivity.getResources().getString(R.string.key_night_mode))) {
                Configuration.setNightModeChanged(true, this.settingActivity);
                // Night mode is applied app-wide through AppCompatDelegate, and this screen is
                // then recreated to show it.
                if (Configuration.isNightModeEnabled(this.settingActivity)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    Helper.trackEvent("Settings", "Nightmode", "yes");
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    Helper.trackEvent("Settings", "Nightmode", "no");
                }
                this.settingActivity.recreate();
            }
            if (key.contentEquals(this.settingActivity.getResources().getString(R.string.key_recent_searches))) {
                // Recent-search status is reset in Configuration before recreation is flagged.
                Configuration.resetRecentSearchesStatus();
                Configuration.setActivityRecreate(activity, true);
            }

            if (key.contentEquals(this.settingActivity.getResources().getString(R.string.key_show_pages_on_navbar))) {
                Configuration.setActivityRecreate(activity, true);
            }
            if (key.contentEquals(this.settingActivity.getResources().getString(R.string.key_search_in_clipboard))) {
                Configuration.setActivityRecreate(activity, true);
            }
            if (key.contentEquals(this.settingActivity.getResources().getString(R.string.key_show_tab))) {
                Configuration.setActivityRecreate(activity, true);
            }
            // This key is a literal, unlike the resource lookups above.
            if (key.contentEquals("key_primary_color")) {
                if (this.settingActivity != null) {
                    // setBackground exists from Jelly Bean on; older versions use
                    // setBackgroundDrawable. Black is the fallback if the key has no value.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        this.settingActivity.toolbar.setBackgroundDrawable(new ColorDrawable(sharedPreferences.getInt(key, Color.BLACK)));
                    } else {
                        this.settingActivity.toolbar.setBackground(new ColorDrawable(sharedPreferences.getInt(key, Color.BLACK)));
                    }
                }
                // Both are reset to -1 before getPrimaryDarkColor is called for the status bar
                // below.
                Configuration.lastPrimaryColor = -1;
                Configuration.lastPrimaryDarkColor = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.settingActivity != null) {
                    this.settingActivity.getWindow().setStatusBarColor(Configuration.getPrimaryDarkColor(this.settingActivity));
                }
                Configuration.setActivityRecreate(activity, true);
            }
            // Every change, matched above or not, is flagged as a shared data change, and the
            // changed entry's summary is refreshed.
            Configuration.setSharedDataChanged(activity, true);
            // findPreference returns null for keys not on this screen. updatePrefSummary then does
            // nothing, since null matches none of its instanceof checks.
            updatePrefSummary(findPreference(key));
        }

        public void onPause() {
            // Unregisters before the fragment pauses, pairing with the registration in onResume.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        public void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        /**
         * Sets summaries by type. A list shows its chosen entry, a text field shows its value or
         * asterisks, and a multi-select shows its chosen entries. Other types are left unchanged.
         */
        private void updatePrefSummary(Preference p) {
            if (p instanceof ListPreference) {
                p.setSummary(((ListPreference) p).getEntry());
            }
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                // Titles containing assword have their value hidden behind six asterisks.
                if (p.getTitle().toString().contains("assword")) {
                    p.setSummary("******");
                } else {
                    p.setSummary(editTextPref.getText());
                }
            }
            if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectPreference = (MultiSelectListPreference) p;
                Set values = multiSelectPreference.getValues();
                List<String> selectedValues = new ArrayList();
                for (Object s : values) {
                    selectedValues.add((String) s);
                }
                String summary = "";
                // Entries follow the order of entryValues, not the order of the selected set.
                // Example: with a and c chosen out of a, b and c, the summary is entry a, then a
                // semicolon and line break, then entry c. With nothing chosen, the do-nothing
                // string is used.
                for (int st = 0; st < multiSelectPreference.getEntryValues().length; st++) {
                    if (selectedValues.contains(multiSelectPreference.getEntryValues()[st])) {
                        summary = summary + (summary.equals("") ? "" : ";\n") + multiSelectPreference.getEntries()[st];
                    }
                }
                if (summary.isEmpty()) {
                    summary = getActivity().getResources().getString(R.string.preference_volume_buttons_do_nothing);
                }
                multiSelectPreference.setSummary(summary);
            }

        }
    }

    /**
     * Ordinals must match the item order in the backup and restore dialogs, since the tapped
     * position indexes values().
     */
    private enum BACKUP_TYPE {
        FILE, DROPBOX, GDRIVE
    }

}
