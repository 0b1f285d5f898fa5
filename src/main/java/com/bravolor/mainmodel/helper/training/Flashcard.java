/*
 * Renders one side of a flashcard for a dictionary entry and drives text-to-speech through its
 * parent fragment, which is cast to Player. onCreate reads the item id, the side and the
 * auto-speak flag from the arguments, loads the entry and converts its body to HTML. onCreateView
 * then shows either the title (front) or the description (back) and decides whether the listen
 * button appears. Taps on the card go to Player.onCardClicked, and the listen button speaks the
 * visible text. The front title is spoken automatically once, and that once-only flag is kept
 * across state saves.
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
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

public class Flashcard extends Fragment implements View.OnClickListener {

    public static final String TAG = "flashcard_fragment";

    TextView titleTextView;
    TextView descriptionTextView;
    View mainLayout;
    View mainLayout1;
    View listenButton;

    private DatabaseHelper db;
    private DictItem dictItem;
    private int itemId;
    private boolean showBack;
    /**
     * Whether the front title should be spoken automatically when the view is built; it is cleared
     * after the first time it is spoken.
     */
    private boolean listenTitle = true;

    public Flashcard() {

    }

    /**
     * Leaves out listen_title, so onCreate falls back to true and the title is spoken
     * automatically.
     */
    public static Flashcard newInstance(int itemId, boolean showBack) {
        Flashcard card = new Flashcard();

        Bundle arguments = new Bundle();
        arguments.putInt("id", itemId);
        arguments.putBoolean("show_back", showBack);
        card.setArguments(arguments);

        return card;

    }

    public static Flashcard newInstance(int itemId, boolean showBack, boolean listenTitle) {
        Flashcard card = new Flashcard();

        Bundle arguments = new Bundle();
        arguments.putInt("id", itemId);
        arguments.putBoolean("show_back", showBack);
        arguments.putBoolean("listen_title", listenTitle);
        card.setArguments(arguments);

        return card;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        if (getArguments() != null) {
            itemId = getArguments().getInt("id");
            showBack = getArguments().getBoolean("show_back");
            listenTitle = getArguments().getBoolean("listen_title", true);

            Log.v("flashcardtts", "getArguments: " + listenTitle);
        }

        // A saved value wins over the argument, so a recreated fragment that already spoke its
        // title keeps the flag false.
        if(savedInstanceState != null){
            listenTitle = savedInstanceState.getBoolean("listen_title", listenTitle);

            Log.v("flashcardtts", "getBoolean: " + listenTitle);
        }

        // Loaded here, before any view exists, so onCreateView can read dictItem and its
        // description.
        db = DatabaseHelper.newInstance(getContext(), null);
        dictItem = db.getItem(itemId, false, false);

        if (dictItem != null) {

            String body = "";
            final boolean isCompressorSupport = getActivity().getResources().getBoolean(R.bool.compressor_support);

            // Edited or added entries are not decompressed even when compression is supported;
            // their body is used as is.
            if (isCompressorSupport && !dictItem.isEdited && !dictItem.isAdded) {
                try {
                    body = Helper.decompress(dictItem.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                body = new String(dictItem.body);
            }

            final DslConverter dslConverter = new DslConverter(getActivity());

            if (!body.trim().isEmpty()) {
                body = dslConverter.convertBody(dictItem.title, body);
            }

            dictItem.description = body;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Persists the auto-speak flag, which listenTitle sets to false after speaking, so a
        // restore does not speak the title again.
        outState.putBoolean("listen_title", listenTitle);

        Log.v("flashcardtts", "onSaveInstanceState: " + listenTitle);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.flash_card, null);

        titleTextView = (TextView) root.findViewById(R.id.title_text_view);
        descriptionTextView = (TextView) root.findViewById(R.id.description_text_view);
        mainLayout = root.findViewById(R.id.main_layout);
        mainLayout1 = root.findViewById(R.id.main_layout_1);
        listenButton = root.findViewById(R.id.listen_button);

        mainLayout.setOnClickListener(this);
        mainLayout1.setOnClickListener(this);
        listenButton.setOnClickListener(this);

        if (dictItem != null) {
            // Exactly one of title and description is visible; listen and listenTitle use that
            // visibility to decide what to speak.
            titleTextView.setVisibility(showBack ? View.GONE : View.VISIBLE);
            descriptionTextView.setVisibility(showBack ? View.VISIBLE : View.GONE);

            if (showBack) {
                String text = "";

                // With category mode on and a category present, the category title is prepended in
                // italics with two line breaks before the description.
                if (Configuration.isCategoryModeEnabled(getContext()) && dictItem.categoryItem != null) {
                    text += "<i>" + dictItem.categoryItem.title + "</i><br><br>";
                }

                text += dictItem.description;
                descriptionTextView.setText(Html.fromHtml(text));

                // On the back side, the button's visibility depends only on TTS support for the
                // second language.
                listenButton.setVisibility(Configuration.isTtsSupportSecondLang(getActivity())
                        ? View.VISIBLE : View.GONE);
            } else {
                titleTextView.setText(Html.fromHtml(dictItem.title));

                // With two languages, the front button follows the entry's own language: lang 0
                // checks the first language, and any other value checks the second.
                if (Configuration.isTwoLanguageSupport(getActivity())) {
                    if (dictItem.lang == 0) {
                        listenButton.setVisibility(Configuration.isTtsSupportFirstLang(getActivity())
                                ? View.VISIBLE : View.GONE);
                    } else {
                        listenButton.setVisibility(Configuration.isTtsSupportSecondLang(getActivity())
                                ? View.VISIBLE : View.GONE);
                    }
                } else {
                    listenButton.setVisibility(Configuration.isTtsSupportFirstLang(getActivity())
                            ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            // Without an entry, only the title view is shown with a fixed message, and listenTitle
            // below stops speech but speaks nothing.
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.GONE);
            titleTextView.setText("Item not found.");
        }

        // Runs after the texts are set, because it reads the title view's text and visibility.
        listenTitle();

        return root;

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mainLayout.getId() || v.getId() == mainLayout1.getId()) {
            if (getParentFragment() != null) {
                ((Player)getParentFragment()).onCardClicked();
            }
        } else if(v.getId() == listenButton.getId()){
            listen();
        }
    }

    private void listen(){

        if (dictItem == null) {
            return;
        }

        // Speaks whichever side is on screen, read back from the TextView, so the HTML markup is
        // already reduced to plain text.
        TextView textView = titleTextView.getVisibility() == View.VISIBLE
                ? titleTextView : descriptionTextView;

        String text = textView.getText().toString();

        int lang = 0;

        // The back side is spoken in the other language
        if(titleTextView.getVisibility() == View.VISIBLE){
            lang = dictItem.lang;
        } else {
            // Example: an entry with lang 1 shown on its back is spoken with lang 0; any lang
            // other than 0 maps to 0 here.
            lang = dictItem.lang == 0 ? 1 : 0;
        }


        if (getParentFragment() != null) {
            ((Player)getParentFragment()).listen(text, lang);
        }
    }

    private void listenTitle(){

        // Without a parent fragment, nothing is stopped or spoken.
        if (getParentFragment() == null) {
            return;
        }

        ((Player)getParentFragment()).stopSpeakEngine();

        // Any current speech has been stopped; the title is spoken only if the flag is still set
        // and the front is showing.
        if (dictItem != null && listenTitle && titleTextView.getVisibility() == View.VISIBLE) {
            ((Player)getParentFragment()).listen(titleTextView.getText().toString(), dictItem.lang);
            // Cleared so that later view rebuilds, and restores through onSaveInstanceState, do
            // not repeat the title.
            listenTitle = false;
        }
    }

}
