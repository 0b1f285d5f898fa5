/*
 * A dialog fragment that cannot be cancelled and shows an indeterminate spinner, with its title
 * and message given as string resource ids. newInstance stores the ids in the arguments, onCreate
 * copies them into fields, and onCreateDialog resolves them into text, so instances must come from
 * newInstance for the ids to exist.
 */
package com.bravolor.mainmodel.others;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    int titleRes,messageRes;
    public static ProgressDialogFragment newInstance(int title, int message) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The public no-argument constructor lets the framework recreate the fragment, and the ids
     * then come back from the saved arguments.
     */
    public ProgressDialogFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not dismiss the dialog; it must be dismissed from code.
        setCancelable(false);
        if(getArguments() != null) {
            titleRes = getArguments().getInt("title");
            messageRes = getArguments().getInt("message");
        }
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setTitle(getString(titleRes));
        dialog.setMessage(getString(messageRes));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
