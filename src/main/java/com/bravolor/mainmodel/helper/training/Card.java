/*
 * Shows one dictionary entry as an HTML card inside a fragment. The card id travels in the
 * fragment arguments from newInstance. onCreateView reads it and calls loadItem, which fetches an
 * entry through DatabaseHelper.getRandomItem and turns its stored body into HTML description text;
 * onCreateView then renders that text. Clipping is switched off on the root so child views can
 * draw past its bounds, and the loaded entry stays available through getItem.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

public class Card extends Fragment implements View.OnClickListener {

    public static final String TAG = "card_fragment";

    TextView textView;
    View mainLayout1;
    View mainLayout;

    private DatabaseHelper db;
    private DictItem dictItem;
    /**
     * Fallback id used when the fragment has no arguments or the "id" key is absent.
     */
    int cardId = 1;

    public Card() {

    }

    public static Card newInstance(int cardId) {
        Card card = new Card();

        Bundle arguments = new Bundle();
        arguments.putInt("id", cardId);
        card.setArguments(arguments);

        return card;

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params declared on the layout's root are not
        // applied by the inflater.
        View root = inflater.inflate(R.layout.simple_card, null);


        LinearLayout cardRoot = (LinearLayout) root;
        cardRoot.setClipChildren(false);
        cardRoot.setClipToPadding(false);

        textView = (TextView) root.findViewById(R.id.text_view);
        mainLayout = root.findViewById(R.id.main_layout);
        mainLayout1 = root.findViewById(R.id.main_layout_1);
        mainLayout.setOnClickListener(this);
        mainLayout1.setOnClickListener(this);

        // Must run before loadItem, which passes cardId to the database query.
        if(getArguments() != null){
            cardId = getArguments().getInt("id", 1);
        }


        loadItem();

        Log.v("single", "card onCreateView 1");

        // Skipped when the query gave no entry, leaving the layout's default text.
        if(dictItem != null){
            Log.v("single", "card onCreateView 2");
            textView.setText(Html.fromHtml(dictItem.description));
        }

        return root;

    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);

        ViewGroup root = (ViewGroup)parent;
        root.setClipChildren(false);
        root.setClipToPadding(false);
    }

    @Override
    public void onClick(View v) {
        // Clicks on the card layouts are currently not handled
        if(v.getId() == mainLayout.getId() || v.getId() == mainLayout1.getId()){

        }
    }

    private void loadItem(){
        Log.v("single", "card onCreate");
        db = DatabaseHelper.newInstance(getContext(), null);
        dictItem = db.getRandomItem(cardId);

        if(dictItem != null){

            Log.v("single", "card onCreate 1");

            String body = "";
            // When the compressor_support flag is set, the stored body is decoded with
            // Helper.decompress; otherwise it is wrapped in a new String directly.
            final boolean isCompressorSupport = getActivity().getResources().getBoolean(R.bool.compressor_support);

            if(isCompressorSupport){
                // If decompression throws, the error is logged and body stays empty, so the
                // conversion below is skipped and description ends up as an empty string.
                try {
                    body = Helper.decompress(dictItem.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }else{
                body = new String(dictItem.body);
            }

            if(!body.trim().isEmpty()){
                body = new DslConverter(getActivity()).convertBody(dictItem.title, body);
            }

            dictItem.description = body;
        }
    }

    /**
     * Returns null before onCreateView has run or when the query found no entry.
     */
    public DictItem getItem(){
        return dictItem;
    }
}
