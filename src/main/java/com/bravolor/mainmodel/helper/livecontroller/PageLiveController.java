/*
 * Update prompt dialog shown by LiveController.init. newInstance stores the update type in the
 * fragment arguments, onCreate reads it back, and onCreateDialog uses it to show either the
 * full-update or the version-update layout. Four buttons route through onClick: one opens
 * settings, two open the live URL or store page, and one asks to uninstall this app. Each click is
 * tracked after its action runs.
 */
package com.bravolor.mainmodel.helper.livecontroller;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravolor.mainmodel.SettingActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

public class PageLiveController extends DialogFragment implements View.OnClickListener {
    public static final int TYPE_VERSION_UPDATE = 1;
    public static final int TYPE_FULL_UPDATE = 2;

    public static final String TAG = "page_live_controller";
    private static final String TYPE = "update_type";

    private int type;

    /**
     * The type goes in the arguments bundle rather than a constructor, so it is restored when the
     * system recreates the fragment.
     */
    public static PageLiveController newInstance(int type) {
        PageLiveController pageLiveController = new PageLiveController();

        Bundle arg = new Bundle();
        arg.putInt(TYPE, type);
        pageLiveController.setArguments(arg);

        return pageLiveController;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without arguments, type stays 0, which matches neither constant, so both update layouts
        // are hidden.
        if (getArguments() != null) {
            this.type = getArguments().getInt(TYPE);
        }

        super.onCreate(savedInstanceState);

        // Logged on every create, including when the fragment is recreated.
        Helper.trackEvent(LiveController.LIVE_CONTROLLER, "open_dialog", "type_" + type);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the dialog window becomes its container when
        // setContentView runs.
        View view = inflater.inflate(R.layout.live_controller, null);

        view.findViewById(R.id.backup).setOnClickListener(this);
        view.findViewById(R.id.install).setOnClickListener(this);
        view.findViewById(R.id.uninstall).setOnClickListener(this);
        view.findViewById(R.id.update).setOnClickListener(this);

        view.findViewById(R.id.full_update_layout).setVisibility(type == TYPE_FULL_UPDATE ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.version_update_layout).setVisibility(type == TYPE_VERSION_UPDATE ? View.VISIBLE : View.GONE);

        if (!Configuration.isSupportBackup(getContext())) {
            view.findViewById(R.id.backup).setEnabled(false);
            view.findViewById(R.id.backup_text).setEnabled(false);
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Outside touches follow the same stored flag that LiveController.init passes to
        // setCancelable.
        dialog.setCanceledOnTouchOutside(LiveController.isCancelable(getContext()));
        // Called after setContentView to stretch the window to full width, with height fitting the
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Each action runs before its event is tracked. The actions catch their own launch failures,
     * so tracking still happens when no app can handle the intent.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backup) {
            backup();

            Helper.trackEvent(LiveController.LIVE_CONTROLLER, "click", "backup");
        } else if (v.getId() == R.id.install) {
            install();

            Helper.trackEvent(LiveController.LIVE_CONTROLLER, "click", "install");
        } else if (v.getId() == R.id.uninstall) {
            uninstall();

            Helper.trackEvent(LiveController.LIVE_CONTROLLER, "click", "uninstall");
        } else if (v.getId() == R.id.update) {
            update();

            Helper.trackEvent(LiveController.LIVE_CONTROLLER, "click", "update");
        }
    }

    private void backup(){
        // Opens SettingActivity on top; nothing here dismisses the dialog.
        Intent intent = new Intent(getContext(), SettingActivity.class);
        startActivity(intent);
    }

    private void install(){
        // A stored live URL wins; otherwise the Play Store details page for the stored live
        // package id is used, and that id defaults to this app's own package.
        String url = LiveController.getLiveUrl(getContext());
        if(url == null){
            url = "https://play.google.com/store/apps/details?id=" + LiveController.getLivePackageId(getContext());
        }
        // Only ActivityNotFoundException is caught; with no app to open the URL, the click does
        // nothing visible.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    private void uninstall(){
        try {
            // The "package:" URI names this app itself, so the system uninstall prompt targets it.
            Uri packageUri = Uri.parse("package:" + getContext().getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            startActivity(uninstallIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same URL choice and failure handling as install.
     */
    private void update(){
        String url = LiveController.getLiveUrl(getContext());
        if(url == null){
            url = "https://play.google.com/store/apps/details?id=" + LiveController.getLivePackageId(getContext());
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }
}
