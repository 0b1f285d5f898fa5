/*
 * Shows, in a full-screen dialog, the history list of the item whose id was passed to newInstance,
 * with an empty-state layout when the list has no entries. onCreate starts the load, and its
 * result may arrive either before or after onCreateDialog creates the views. For that reason both
 * places attach the adapter and set the empty-state visibility using whatever the other has
 * already prepared. The close button is the only click that is handled.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.List;

public class HistoryManager extends DialogFragment implements View.OnClickListener {

    public interface Listener {
        void onAcceptedEvent();
    }
    private Listener listener;



    public static String KEY_ID = "item_key_id";

    ComponentBox componentBox;
    DatabaseHelper databaseHelper;
    int itemId;

    /**
     * Both stay null until the load finishes; the load callback creates the adapter from items.
     */
    HistoryManagerAdapter adapter;
    List<HistoryItem> items;

    /**
     * Both stay null until onCreateDialog runs, so the load callback checks them before use.
     */
    View resultLayout;
    RecyclerView recyclerView;



    public static HistoryManager newInstance(int id) {
        HistoryManager frag = new HistoryManager();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);


        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);
        }


        // The load starts before any view exists, and the "" argument is passed on to loadHistory
        // without being used.
        new GetItemsAsysn() {

            @Override
            protected String doInBackground(String... criterias) {
                return loadHistory(criterias);
            }

            @Override
            protected void onPostExecute(String result) {
                onHistoryLoaded(result);
            }


            // Stores the list in the fragment's items field and returns null, so the result passed
            // on carries no data.
            protected String loadHistory(String... criterias) {
                items = databaseHelper.getItemHistoryV2(itemId);

                return null;
            }

            protected void onHistoryLoaded(String result)  {
                super.onPostExecute(result);

                // If the fragment is no longer attached to an activity, the result is not applied.
                if (getActivity() == null)
                    return;


                if (items != null) {
                    adapter = new HistoryManagerAdapter(getContext(), items);

                    if (recyclerView != null)
                        recyclerView.setAdapter(adapter);

                    if (resultLayout != null)
                        resultLayout.setVisibility( (items.size() > 0) ? View.GONE : View.VISIBLE);
                }
            }
        }.execute(new String[]{""});


        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View view = getActivity().getLayoutInflater().inflate(R.layout.history_manager, null);

        // The hosting activity has to be a ComponentBox, otherwise this cast fails.
        componentBox = (ComponentBox) getActivity();

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.resultLayout = view.findViewById(R.id.result_layout);

        ImageView resultImage = (ImageView) view.findViewById(R.id.result_image_view);
        resultImage.setColorFilter(Configuration.getPrimaryColor(getActivity()));


        view.findViewById(R.id.button2).setOnClickListener(this);



        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);




        // This covers a load that finished before the views existed, when the callback had nothing
        // to attach the adapter to.
        if (adapter != null)
            recyclerView.setAdapter(adapter);

        if (items != null)
            resultLayout.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);


        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Logs the close event and dismisses the dialog; clicks on other views are ignored.
        if (view.getId() == R.id.button2) {
            Helper.trackEvent("HistoryManager", "Close", "");
            dismiss();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
