/*
 * Shows a splash screen while DatabaseHelper prepares the app's data file, displays its copy
 * progress, and then asks the host, through ActivityListener, to start the main activity.
 * onCreateView either starts a new DatabaseHelper task or, if one is already running, refills the
 * bar and texts from static fields that the progress callbacks keep current, so a recreated view
 * resumes where the old one stopped. The helper reports back through onStart, onProgressUpdate,
 * onEnd and onErrorOccurred. onEnd shortens the delay and calls onCompleted, which posts the start
 * request after SPLASH_TIME_OUT, while an error shows a dialog that finishes the activity.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

public class SplashScreenFragment extends Fragment implements DatabaseHelper.OnDataBaseLoadListener {

    public ActivityListener listener;
    LinearLayout mainLayout;
    LinearLayout progressBarLayout;
    TextView progressMessageView;
    TextView progressTitleView;
    static ProgressBar progressBar;
    static TextView progressValue1View;
    static TextView progressValue2View;
    TextView appTitleView;

    /**
     * Progress state is kept static so it outlives a single view and can be re-shown by
     * onCreateView while the task keeps running.
     */
    public static String progressMessage;
    public static String displaySize;
    public static long fileSize = 0;
    public static int progressBarMax = 0;
    public static int currentProgress = 0;
    public static String currentProgressValue_1;
    public static String currentProgressValue_2;

    /**
     * Reset to false in onCreateView; when true, the delayed runnable skips listener.startActivity
     * but still marks isHandlerRunned.
     */
    boolean isStartBlocked;
    public static boolean isHandlerRunned;

    /**
     * Delay in milliseconds before asking the listener to start the main activity; onEnd drops it
     * to 50, and being static it stays 50 for later instances.
     */
    private static int SPLASH_TIME_OUT = 1200;
    static Activity activity;

    public interface ActivityListener {
        void startActivity();
    }

    public static SplashScreenFragment newInstance() {
        return new SplashScreenFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, including its listener, across activity recreation.
        this.setRetainInstance(true);
        Log.v("zzz", "zzz fragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_splashscreen_fragment, container, false);
        Log.v("zzz", "zzz : SplashScreenFragment createView");
        activity = getActivity();

        isStartBlocked = false;
        isHandlerRunned = false;

        mainLayout = (LinearLayout) rootView.findViewById(R.id.splash_screen_main_layout);
        progressBarLayout = (LinearLayout) rootView.findViewById(R.id.ss_progressbar_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.ss_progressbar);
        progressTitleView = (TextView) rootView.findViewById(R.id.ss_progress_title);
        progressMessageView = (TextView) rootView.findViewById(R.id.ss_progress_message);
        progressValue1View = (TextView) rootView.findViewById(R.id.ss_progress_value_1);
        progressValue2View = (TextView) rootView.findViewById(R.id.ss_progress_value_2);
        appTitleView = (TextView) rootView.findViewById(R.id.ss_app_title);

        Drawable progressDrawable = getResources().getDrawable(R.drawable.progressbar_bg);
        progressBar.setProgressDrawable(progressDrawable);

        mainLayout.setBackgroundColor(Configuration.getPrimaryColor(getActivity()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Configuration.getPrimaryDarkColor(getActivity()));
        }

        Log.v("database", "database: memory size1: " + Configuration.getAvailableInternalMemorySize());
        Log.v("database", "database: db size1: " + Long.parseLong(getResources().getString(R.string.datafile_decompressed_size)));
        Log.v("database", "database: getFreeSpace size1: " + getActivity().getFilesDir().getFreeSpace());
        // Only records an analytics event when free internal memory is under three times the
        // decompressed data size, for example a 50 MB file with less than 150 MB free; loading
        // still goes ahead.
        if(Long.parseLong(getResources().getString(R.string.datafile_decompressed_size)) * 3 > Configuration.getAvailableInternalMemorySize()) {
            Helper.trackEvent("Error", "splashscreen", "no free space");
        }

        // A task from an earlier view is still running, so the new views are filled from the
        // static values its callbacks saved.
        if(DatabaseHelper.isTaskIsRunning) {

            progressBarLayout.setVisibility(View.VISIBLE);

            progressBar.setMax(getMaxSize());
            progressMessageView.setText(getMessage());
            progressValue1View.setText(getProgressValue_1());
            progressValue2View.setText(getProgressValue_2());
            progressBar.setProgress(getCurrentProgress());
        }

        // A helper is only created when none is running, so recreating the view does not start a
        // second copy.
        if(!DatabaseHelper.isTaskIsRunning) {
            DatabaseHelper.newInstance(getActivity(), this);
        }

        return rootView;
    }

    @Override
    public void setMessage(String message) {
        progressMessage = message;
        // The message may contain HTML markup, which is rendered here, while getMessage returns
        // the raw string.
        progressMessageView.setText(Html.fromHtml(progressMessage));
    }

    @Override
    public String getMessage() {
        return progressMessage;
    }

    @Override
    public void onStart(long fileSize, int maxSize) {
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBarMax = maxSize;
        SplashScreenFragment.fileSize = fileSize;
        progressBar.setMax(progressBarMax);

        progressValue1View.setText("0%");

        // Sizes are divided by 1023, and values under 1000 are truncated to two decimals in kb.
        // For example, 500,000 bytes gives 488.75 kb, and 5,000,000 bytes gives 4887.6, then 4.77,
        // shown truncated as 4.7 mb.
        float fSize = fileSize / 1023f;
        if(fSize < 1000) {
            displaySize = ((int) (fSize * 100)) / 100f + " kb";
        }
        else {
            displaySize = ((int) (fSize / 1023 * 10)) / 10f +  " mb";
        }
    }

    @Override
    public void onProgressUpdate(long writtenSize, long currentfileSize) {
        String progress_2 = "";
        float fSize = currentfileSize / 1023f;
        if(fSize < 1000) {
            progress_2 = ((int) (fSize * 100)) / 100f + " kb";
        }
        else {
            progress_2 = ((int) (fSize / 1023 * 10)) / 10f + " mb";
        }

        // writtenSize is used directly as a percentage, so it is expected to fall within the
        // maxSize given to onStart.
        int progress = (int) writtenSize;
        currentProgressValue_1 = progress + "%";
        // Combines the current size with the total from onStart, for example "2.3 mb / 4.7 mb", so
        // onStart must run before this for displaySize to be set.
        currentProgressValue_2 = progress_2 + " / " + displaySize;
        currentProgress = progress;

        progressValue1View.setText(currentProgressValue_1);
        progressValue2View.setText(currentProgressValue_2);
        progressBar.setProgress(currentProgress);
    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onEnd() {
        // The work is already finished, so the splash only waits briefly before moving on.
        SPLASH_TIME_OUT = 50;
        Log.v("database", "database : onEnd: onCompleted");
        onCompleted();
    }

    @Override
    public void onErrorOccurred(int errorCode) {

        int message_id;
        // Only NO_SPACE gets its own message. Every other code gets the generic error message.
        if(errorCode == DatabaseHelper.DATABASE_FILE_COPYING_RESULT_NO_SPACE) {
            message_id = R.string.database_file_copying_result_no_space;
            Helper.trackEvent("Error", "database", "no free space");
        }
        else {
            message_id = R.string.database_file_copying_result_error;
            Helper.trackEvent("Error", "database", "unknown error");
        }

        // The dialog cannot be dismissed by back or an outside tap, so its button, which finishes
        // the activity, is the only way out.
        new AlertDialog.Builder(getContext())
                .setMessage(message_id)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();

                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onCompleted() {

        Log.v("database", "database: onCompleted: from SplashScreenFragment: " + DatabaseHelper.isTaskIsRunning);
        // Start your app main activity
        Handler handler = new Handler();
        // A Handler made with no arguments posts to the calling thread's looper, so run executes
        // there once SPLASH_TIME_OUT has passed.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over

                if(!isStartBlocked) {
                    // listener is a public field set by the host; if it is still null when the
                    // delay ends, nothing is started.
                    if (listener != null) {
                        listener.startActivity();
                    }
                }

                // Set even when the start was blocked, so it only records that the delay has
                // elapsed.
                isHandlerRunned = true;
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * This and the following getters return the static values written by onStart and
     * onProgressUpdate, which onCreateView reads when restoring a running task.
     */
    @Override
    public int getMaxSize() {
        return progressBarMax;
    }

    @Override
    public String getProgressValue_1() {
        return currentProgressValue_1;
    }

    @Override
    public String getProgressValue_2() {
        return currentProgressValue_2;
    }

    @Override
    public int getCurrentProgress() {
        return currentProgress;
    }

}
