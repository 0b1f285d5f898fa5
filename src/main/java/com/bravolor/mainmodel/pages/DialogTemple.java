/*
 * A minimal dialog built like DialogExport: it reads item ids from its arguments and inflates the
 * same export layout. Only the close button is wired, and it is animated on resume. onCreate
 * starts a background task whose work returns null and whose completion only calls the base
 * method.
 */
package com.bravolor.mainmodel.pages;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

public class DialogTemple extends DialogFragment implements View.OnClickListener {
    ImageView closeButton;
    DatabaseHelper databaseHelper;
    int[] itemIds;

    @Override
    public void onClick(View view) {
        // Compares against the close button's own id, so clicks from any other view are ignored.
        if (view.getId() == closeButton.getId()) {
            closeDialog();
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

    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";

    /**
     * Ids are stored in the arguments bundle under KEY_ID and read back in onCreate.
     */
    public static DialogTemple newInstance(int[] itemIds) {
        DialogTemple dialog = new DialogTemple();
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
        // This starts before the dialog view exists; buildText returns null, so onPostExecute
        // always receives null.
        new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... params) {
                return buildText(params);
            }

            @Override
            protected void onPostExecute(String s) {
                finishExport(s);
            }

            protected void finishExport(String result) {
                super.onPostExecute(result);
            }

            protected String buildText(String... text) {
                return null;
            }
        }.execute(new String[]{""});
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reuses the export layout, but only the close button gets a listener here, so its other
        // buttons do nothing.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.export_dialog, null);

        closeButton = (ImageView) dialogView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        Dialog builder = new Dialog(getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialogView);
        builder.setCanceledOnTouchOutside(true);

        builder.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // A transparent window background lets the layout's own shape show.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        return builder;
    }

    private void closeDialog() {
        this.getDialog().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The close button scales in from zero around its centre, 400 ms after resume, over 200 ms
        // with an overshoot.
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
