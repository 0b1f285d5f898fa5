/*
 * Backs up a local file to a Dropbox /Backup folder and restores a chosen backup into the device's
 * public Downloads folder, using an OAuth2 token kept in shared preferences. init picks the path:
 * with no stored token it opens Dropbox sign-in and sets a flag so that onResume saves the token
 * and calls start; otherwise it calls start directly. start builds the shared static client, then
 * either shows a name dialog that runs UploadTask, or runs ListTask, whose chooser runs
 * DownloadTask. The static activity must be set before any call, setFile before a backup, and
 * mCallback before a restore finishes. When a task gets an invalid-token error it clears the token
 * and client and starts sign-in again.
 */
package com.bravolor.mainmodel.helper;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.bravolor.model.R;
import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DropboxApi {


    /**
     * ACCESS_TOKEN is used as the shared-preferences file name and DROPBOX_PREFERENCES as the key
     * inside it; changing either string loses the stored token, so users would have to link again.
     */
    private static final String ACCESS_TOKEN = "access-token1";
    private static final String DROPBOX_PREFERENCES = "dropbox_api";

    //region static


    public static AppCompatActivity activity;

    /**
     * Receives the downloaded file once DownloadTask succeeds; it is static, so it outlives this
     * instance.
     */
    public static Callback mCallback;

    /**
     * Set by init and read by start, also after sign-in, so the flow the user asked for goes on
     * once the token arrives.
     */
    public enum ACTION{BACKUP,RESTORE}
    private ACTION action;

    /**
     * Set just before sign-in is launched so the next onResume knows to pick up the token;
     * onResume clears it, so it acts once per attempt.
     */
    public boolean mOAuth2AuthenticationStarting = false;

    /**
     * Called on the main thread from DownloadTask.onPostExecute with the file written to
     * Downloads.
     */
    public interface Callback {
        void onDownloadComplete(File file);
    }

    //endregion

    //region variables

    private File file;

    //endregion

    //region initialization

    public void init(ACTION userAction){

        // Stored before sign-in may start, because start runs later from onResume and needs it.
        action = userAction;

        if (!tokenExists()){
            Toast.makeText(activity,R.string.preference_backup_dropbox_please_link,Toast.LENGTH_LONG).show();
            // The flag has to be set before sign-in opens, since onResume runs when the user comes
            // back.
            mOAuth2AuthenticationStarting = true;
            startOAuth2Authentication();
        }
        else
            start();

    }

    /**
     * Sign-in can end without a token, as when the user cancels it, so the check is repeated here
     * and the flow stops with a message.
     */
    private void start(){

        Log.v("dropbox","dropbox : getToken(): " + (getToken() != null));

        if (!tokenExists()) {
            Toast.makeText(activity,R.string.preference_backup_dropbox_invalid_username_or_token,Toast.LENGTH_LONG).show();
            return;
        }

        //initialize
        DropboxClient.init(getToken());

        // Backup needs a name from the user first; restore first needs the list of remote backups.
        if (action == ACTION.BACKUP)
            showRenameDialog();
        else
            showFileList();

    }

    //endregion

    //region other methods

    public void revokeToken() {
        // Only the stored copy of the token is removed. The client is reset too, because
        // DropboxClient.init keeps an existing client and would otherwise keep the old token.
        removeToken();
        DropboxClient.reset();
        Toast.makeText(activity,R.string.preference_dropbox_linking_result,Toast.LENGTH_LONG).show();
    }

    /**
     * Needs DropboxClient.init to have run; start does that first.
     */
    private void showFileList() {
        new ListTask(DropboxClient.getClient()).execute();
    }
    
    /**
     * Proposes the current time as the name, as day-month-year then hour-minute-second with
     * dashes, plus an AM/PM marker on 12-hour devices. Upload starts only when the name is not
     * empty.
     */
    private void showRenameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.preference_backup_name_prompt_dialog_title);
        final EditText nameInput = new EditText(activity);
        alert.setView(nameInput,10,10,10,10);

        String timeFormat = DateFormat.is24HourFormat(activity) ? "dd-MM-yyyy HH-mm-ss" : "dd-MM-yyyy hh-mm-ss a";
        SimpleDateFormat df = new SimpleDateFormat(timeFormat);
        String formattedDate = df.format(new Date());
        nameInput.setText(formattedDate);

        // No listener is set here: the real one is attached in onShow, so that an empty name shows
        // an error and the dialog stays open, which a builder listener would not allow.
        alert.setPositiveButton(android.R.string.ok,null);
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(5);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The button is only there once the dialog is shown, which is why it is looked up
                // inside onShow.
                Button myYesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                myYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newFileName = nameInput.getText().toString();
                        if (newFileName.isEmpty())
                            nameInput.setError(activity.getString(R.string.action_empty_field_error));
                        else {
                            // Uses the file given to setFile; a backup needs setFile to have been
                            // called before init.
                            File mFile = new File(file.getAbsolutePath());
                            new UploadTask(DropboxClient.getClient(), mFile,newFileName).execute();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();

    }

    /**
     * The host activity must call this from its own onResume. After sign-in it saves the token and
     * continues with the stored action; start reports the case where no token came back.
     */
    public void onResume(){
        Log.v("dropbox","dropbox : onResume");
        if (mOAuth2AuthenticationStarting){
            mOAuth2AuthenticationStarting = false;
            getAccessToken();
            Log.v("dropbox","dropbox : show name dialog 2");
            start();
        }

    }

    /**
     * Saves only a token that is not null, so returning from a cancelled sign-in leaves any stored
     * token as it was.
     */
    public void getAccessToken() {
        Log.v("token","token : getAccessToken");
        String accessToken = Auth.getOAuth2Token();
        Log.v("token","token : getAccessToken: " + (accessToken != null));
        if (accessToken != null) {
            activity.getSharedPreferences(ACCESS_TOKEN, activity.MODE_PRIVATE).edit().putString(DROPBOX_PREFERENCES, accessToken).apply();
        }
    }

    /**
     * Static, but it still needs the static activity set, because it reads that activity's
     * preferences.
     */
    public static boolean tokenExists(){
        String accessToken = activity.getSharedPreferences(ACCESS_TOKEN, activity.MODE_PRIVATE)
                .getString(DROPBOX_PREFERENCES,null);
        return accessToken != null;
    }

    public String getToken(){
        return activity.getSharedPreferences(ACCESS_TOKEN, activity.MODE_PRIVATE)
                .getString(DROPBOX_PREFERENCES,null);
    }

    public void removeToken(){
        Log.v("token","token : removeToken 1: " + (getToken() != null));
        activity.getSharedPreferences(ACCESS_TOKEN, activity.MODE_PRIVATE).edit().remove(DROPBOX_PREFERENCES).apply();
        Log.v("token","token : removeToken 2: " + (getToken() != null));
    }

    /**
     * Any error while opening sign-in is only shown as a toast, and the flag stays set.
     */
    public void startOAuth2Authentication() {
        Log.v("dropbox","dropbox : startOAuth2Authentication");
        try {
            Auth.startOAuth2Authentication(activity, activity.getString(R.string.DROPBOX_APP_KEY));
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    private void showMessage(String msg){
    }

    public void setFile(File file){
        Log.v("dropbox","dropbox : setFilePath: "+file);
        this.file = file;
    }

    //endregion

    //region classes


    public static class DropboxClient {

        /**
         * One client shared by all tasks; it is built with the first token given and kept until
         * reset.
         */
        private static DbxClientV2 sDbxClient;

        public static void init(String accessToken) {
            // While a client exists, a call with a different token is ignored, which is why every
            // token removal is paired with reset.
            if (sDbxClient == null) {
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("backup").withHttpRequestor(OkHttp3Requestor.INSTANCE).build();
                sDbxClient = new DbxClientV2(requestConfig, accessToken);
            }
        }
        
        public static void reset() {
            sDbxClient = null;
        }

        /**
         * Throws when init has not run or reset was called last; tasks get the client only after
         * start has set it up.
         */
        public static DbxClientV2 getClient() {
            if (sDbxClient == null) {
                throw new IllegalStateException("Client not initialized.");
            }
            return sDbxClient;
        }
    }


    /**
     * Result string from doInBackground: empty means success, otherwise it is the message to show.
     */
    public class UploadTask extends AsyncTask {

        private DbxClientV2 dbxClient;
        private File file;
        private String fileName;
        boolean tokenInvalid;

        UploadTask(DbxClientV2 dbxClient, File file, String name) {
            this.dbxClient = dbxClient;
            this.file = file;
            this.fileName = name;
            tokenInvalid = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // All three tasks use this same tag, so onPostExecute finds and closes whichever
            // progress dialog is showing.
            ProgressDialogFragment.newInstance(R.string.please_wait,
                    R.string.preference_backup_uploading_backup_to_dropbox).
                    show(activity.getSupportFragmentManager(), "dropbox_upload_dialog_fragment");
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                // Waits half a second before uploading; if interrupted it only logs and goes on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String result = "";
            try {
                FileInputStream inputStream = new FileInputStream(file);

                //workaround - replace all invalid string for dropbox file name
                String androidDeviceName = Helper.getDeviceName()
                        .trim().
                                replace("\\", "").
                                replace("/", "").
                                replace(":", "").
                                replace("?", "").
                                replace("*", "").
                                replace("\"", "").
                                replace("|", "");


                // Example: name "nightly" and device name " My:Phone/1 " are trimmed and cleaned
                // to "MyPhone1", giving "/Backup/nightly (MyPhone1).backup". OVERWRITE replaces a
                // backup with the same name at that path.
                dbxClient.files().uploadBuilder("/Backup/" + fileName + " (" + androidDeviceName + ").backup")
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
                Log.d("Upload Status", "Success");
            }catch (InvalidAccessTokenException e){
                result = activity.getString(R.string.preference_backup_invalid_access_token) + " \n" + e.getMessage();
                tokenInvalid = true;
            }catch (BadRequestException e){
                result = e.getMessage();
            } catch (DbxException | IOException e) {
                e.printStackTrace();
                result = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // doInBackground always returns a String, so this cast holds.
            String result = (String) o;
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment");
            if (dialog != null) {
                // If dismiss throws, the dialog fragment is removed with a transaction that allows
                // state loss instead.
                try {
                    ((DialogFragment)dialog).dismiss();
                } catch (Exception ignored) {
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
            }

            if (!result.isEmpty())
                Toast.makeText(activity,result,Toast.LENGTH_LONG).show();
            else
                Toast.makeText(activity,R.string.preference_backup_dropbox_upload_success,Toast.LENGTH_LONG).show();
            
            // Runs after the error toast. Because the flag is set, the next onResume saves the new
            // token, and start shows the name dialog again, since the action is still BACKUP.
            if (tokenInvalid) {
                removeToken();
                DropboxClient.reset();
                mOAuth2AuthenticationStarting = true;
                startOAuth2Authentication();
            }
        }
    }

    /**
     * Lists /Backup, keeps only .backup files, and lets the user pick one to download; an empty
     * result string means the chooser should be built.
     */
    public class ListTask extends AsyncTask {

        private DbxClientV2 dbxClient;
        List<Metadata> entries;
        boolean tokenInvalid;
        FileMetadata selectedFile;

        ListTask(DbxClientV2 dbxClient) {
            this.dbxClient = dbxClient;
            tokenInvalid = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ProgressDialogFragment.newInstance(R.string.please_wait,
                    R.string.preference_backup_checking_backup_from_dropbox).
                    show(activity.getSupportFragmentManager(), "dropbox_upload_dialog_fragment");

        }

        @Override
        protected Object doInBackground(Object[] params) {
            String result = "";
            try {
                // Fills the entries field, which onPostExecute reads later on the main thread.
                entries = dbxClient.files().listFolder("/Backup").getEntries();

                // Reverses the order the server returned, so the entry listed last is shown first.
                if (entries != null)
                    Collections.reverse(entries);

                // An empty folder goes through the error path with the not-found message, so no
                // chooser is built.
                if (entries == null || entries.isEmpty())
                    result = activity.getString(R.string.preference_backup_dropbox_404);

            }catch (InvalidAccessTokenException e){
                result = activity.getString(R.string.preference_backup_invalid_access_token) + " \n" + e.getMessage();
                tokenInvalid = true;
            } catch (ListFolderErrorException e) {
                result = activity.getString(R.string.preference_backup_dropbox_404) + " \n" + e.getMessage();
            } catch (BadRequestException e) {
                e.printStackTrace();
                result = e.getMessage();
            } catch (DbxException e) {
                e.printStackTrace();
                result = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String result = (String) o;
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment");
            if (dialog != null) {
                try {
                    ((DialogFragment)dialog).dismiss();
                } catch (Exception ignored) {
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
            }

            // A non-empty result always means an error; only a token error also starts sign-in
            // again.
            if (!result.isEmpty()){
                Toast.makeText(activity,result,Toast.LENGTH_LONG).show();
                if (tokenInvalid){
                    removeToken();
                    DropboxClient.reset();
                    mOAuth2AuthenticationStarting = true;
                    startOAuth2Authentication();
                }
            }

            else {

                // filtered holds the labels and backupFiles the matching metadata at the same
                // index, so a chosen position maps straight to its file.
                List<String> filtered = new ArrayList<>();
                // backup files in the same order as the shown list
                final List<FileMetadata> backupFiles = new ArrayList<>();
                int counter = 1;
                if (entries != null) {
                    for (Metadata entry : entries) {
                        // Only file entries count; folders and other metadata kinds are skipped.
                        if (entry instanceof FileMetadata) {
                            // Example: "nightly (MyPhone1).backup" splits at the last dot into
                            // extension "backup" and label "1) nightly (MyPhone1)". A name with no
                            // dot gets extension "" and is skipped; Math.max keeps substring from
                            // getting -1.
                            int dotIndex = entry.getName().lastIndexOf(".");
                            String extension = dotIndex < 0 ? "" : entry.getName().substring(dotIndex + 1);
                            String fileNameWithoutExtension = entry.getName().substring(0, Math.max(dotIndex, 0));
                            if (extension.equals("backup")) {
                                filtered.add(counter + ") " + fileNameWithoutExtension);
                                backupFiles.add((FileMetadata) entry);
                                counter++;
                            }
                        }
                    }
                }

                if (filtered.size() == 0 || entries == null)
                    Toast.makeText(activity,activity.getString(R.string.preference_backup_dropbox_404),Toast.LENGTH_LONG).show();
                else {
                    AlertDialog.Builder restoreDialogBuilder = new AlertDialog.Builder(activity);
                    restoreDialogBuilder.setTitle(R.string.preference_restore_dialog_title);
                    // -1 means nothing is preselected; each tap stores the chosen file in the
                    // task's selectedFile field.
                    restoreDialogBuilder.setSingleChoiceItems(filtered.toArray(new CharSequence[filtered.size()]), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int position) {
                            selectedFile = backupFiles.get(position);
                        }
                    });
                    restoreDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            // Pressing OK without choosing an entry closes the dialog and
                            // downloads nothing.
                            if (selectedFile != null)
                                new DownloadTask(DropboxClient.getClient(), selectedFile).execute();
                        }
                    });
                    restoreDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    restoreDialogBuilder.create().show();
                }
            }
        }
    }

    /**
     * errorMessage stays empty on success; doInBackground returns nothing and results go through
     * the fields.
     */
    public class DownloadTask extends AsyncTask {

        String errorMessage = "";
        private File file;
        private DbxClientV2 dbxClient;
        private FileMetadata metadata;
        boolean tokenInvalid;
        
        DownloadTask(DbxClientV2 dbxClient, FileMetadata metadata) {
            this.dbxClient = dbxClient;
            this.metadata = metadata;
            tokenInvalid = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            ProgressDialogFragment.newInstance(R.string.please_wait,
                    R.string.preference_backup_downloading_backup_from_dropbox).
                    show(activity.getSupportFragmentManager(), "dropbox_upload_dialog_fragment");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Log.v("restore","restore : 1");
            try {
                Log.v("restore","restore : 2");
                // The file keeps its Dropbox name in the public Downloads folder, and an existing
                // file of that name is overwritten.
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                Log.v("restore","restore : 3");
                file = new File(path, metadata.getName());
                Log.v("restore","restore : 4");

                // A missing folder is created; a path that exists but is not a folder stops the
                // download with a message.
                if (!path.exists()) {
                    if (!path.mkdirs()) {
                        errorMessage =  "Unable to create directory: " + path;
                        return null;
                    }
                }
                else if (!path.isDirectory()) {
                    errorMessage =  "Download path is not a directory: " + path;
                    return null;
                }

                FileOutputStream outputStream = new FileOutputStream(file);
                // Fetches the exact revision shown in the list, by its lower-case path and rev.
                dbxClient.files().download(metadata.getPathLower(), metadata.getRev()).download(outputStream);

            }catch (InvalidAccessTokenException e){
                Log.v("restore","restore : 5");
                errorMessage = activity.getString(R.string.preference_backup_invalid_access_token) + " \n" + e.getMessage();
                tokenInvalid = true;
            }catch (DbxException | IOException e){
                Log.v("restore","restore : 6");
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Log.v("restore","restore : 7");
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dropbox_upload_dialog_fragment");
            if (dialog != null) {
                try {
                    ((DialogFragment)dialog).dismiss();
                } catch (Exception ignored) {
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
            }
            Log.v("restore","restore : 7");

            // mCallback gets the local file only when no error was recorded.
            if (!errorMessage.isEmpty())
                Toast.makeText(activity,errorMessage,Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(activity,R.string.preference_backup_dropbox_download_success,Toast.LENGTH_LONG).show();
                mCallback.onDownloadComplete(file);
                Log.v("restore","restore : onDownloadComplete1: " + file);
            }
            // Runs after either toast; start will list backups again after sign-in, since the
            // stored action is RESTORE.
            if (tokenInvalid) {
                removeToken();
                DropboxClient.reset();
                mOAuth2AuthenticationStarting = true;
                startOAuth2Authentication();
            }

        }
    }

    //endregion

}
