/*
 * Runs one flashcard training session as a fragment, walking the cursor `currentIndex` through a
 * list of FlashcardItem objects. The list comes from the fragment arguments, from the saved state,
 * or from a database query picked by the set's source. Each button click updates the current item,
 * may advance the cursor, and then calls openCard, which swaps a child Flashcard fragment into the
 * card container, or a Result fragment once the cursor passes the end. updateButtonPanel and
 * updateProgressBar then redraw the controls. openCard sets the `finished` and `justFinished`
 * flags that updateButtonPanel reads, so it must run first. When text-to-speech is enabled, a
 * SpeechEngine is created in onCreate and stopped on finishing and on destroy.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechHelperButton;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

public class Player extends FragmentConnection implements View.OnClickListener, SpeechProcessListener {

    public static final String TAG = "flashcard_player";
    /**
     * These three button groups are shown one at a time by updateButtonPanel: panel1 while the
     * current card is unopened, panel2 once it has been opened, and panel3 after the session has
     * ended.
     */
    View panel1, panel2, panel3;
    FrameLayout cardContainer;

    View openButton;
    View nextButton;
    View positiveButton;
    View negativeButton;
    ImageView showWordButton;
    View tryAgainButton;
    View tryOthersButton;
    TextView progressCount;
    View progressLoadingBar;
    TextView titleText;

    DatabaseHelper databaseHelper;
    Set set;
    /**
     * This list stays null for a non-dynamic set when no list was passed in; openCard and
     * updateProgressBar read its size without checking it.
     */
    ArrayList<FlashcardItem> flashcardItems;
    SpeechEngine speechEngine;

    /**
     * This is the index of the card on screen. It reaches flashcardItems.size() after the last
     * card, and openCard treats that value as the end of the session.
     */
    private int currentIndex = 0;
    /**
     * finished is set once the Result fragment has been placed and is kept across recreation.
     * justFinished is true only from that openCard call until the next updateButtonPanel, which
     * starts the countdown exactly once.
     */
    private boolean finished = false;
    private boolean justFinished = false;

    /**
     * With no list in the arguments, onCreate builds the cards from a database query based on the
     * set.
     */
    public static Player newInstance(Set set) {
        Player fragment = new Player();
        Bundle args = new Bundle();
        args.putParcelable("set", set);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The given list is reused as it stands, so loadFlashcardItems skips the query and the same
     * cards play in the same order; try-again uses this.
     */
    public static Player newInstance(Set set, ArrayList<FlashcardItem> flashcardItems) {
        Player fragment = new Player();
        Bundle args = new Bundle();
        args.putParcelable("set", set);
        args.putParcelableArrayList("flashcard_items", flashcardItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            set = getArguments().getParcelable("set");
            flashcardItems = getArguments().getParcelableArrayList("flashcard_items");
        }
        // The saved cursor and flag override the defaults on recreation; justFinished is not
        // saved, so the countdown is not rerun after a rotation.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("current_index", 0);
            finished = savedInstanceState.getBoolean("finished", false);
        }

        databaseHelper = DatabaseHelper.newInstance(getContext(), null);

        // A fresh start queries the database unless a list arrived in the arguments, while
        // recreation takes the list back from the saved bundle.
        if (savedInstanceState == null) {
            loadFlashcardItems();
        } else {
            loadFlashcardItemsFromBundle(savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        // The engine is built with both configured languages and this fragment as its listener,
        // and the shared helper-button status is reset to STOP.
        if (Configuration.isTtsSupport(getActivity())) {
            speechEngine = SpeechEngine.getInstance(
                    Configuration.getTtsFirstLang(getActivity()),
                    Configuration.getTtsSecondLang(getActivity()), this);
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }
    }

    @Nullable
    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        // A rotation setting of 1 selects the landscape layout; any other value uses the portrait
        // one.
        if (Configuration.getRotation(getContext()) == 1) {
            view = inflater.inflate(R.layout.flash_card_player_land, null);
        } else {
            view = inflater.inflate(R.layout.flash_card_player, null);
        }

        titleText = (TextView) view.findViewById(R.id.set_title);
        panel1 = view.findViewById(R.id.buttons_panel_1);
        panel2 = view.findViewById(R.id.buttons_panel_2);
        panel3 = view.findViewById(R.id.buttons_panel_3);
        openButton = view.findViewById(R.id.open_button);
        nextButton = view.findViewById(R.id.next_button);
        positiveButton = view.findViewById(R.id.positive_button);
        negativeButton = view.findViewById(R.id.negative_button);
        showWordButton = (ImageView) view.findViewById(R.id.show_word_button);
        tryAgainButton = view.findViewById(R.id.try_again_button);
        tryOthersButton = view.findViewById(R.id.try_others_button);
        progressCount = (TextView) view.findViewById(R.id.progress_count);
        progressLoadingBar = view.findViewById(R.id.progress_loading_bar);
        openButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        showWordButton.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);
        tryOthersButton.setOnClickListener(this);
        cardContainer = (FrameLayout) view.findViewById(R.id.frame_layout);

        // set must already be non-null here, because it comes from the arguments read in onCreate.
        titleText.setText(set.getTitle());

        // The first card is placed only on a first creation; after recreation the child fragment
        // manager restores the card or result that was showing.
        if (savedInstanceState == null) {
            openCard(currentIndex, ANIMATION_TYPE.NO_ANIMATION, true);
        }
        // The panels and progress bar are redrawn from the restored cursor and flags in both
        // cases.
        updateButtonPanel();
        updateProgressBar();

        // The engine's callbacks are pointed at this fragment again every time a view is built.
        if (speechEngine != null) {
            speechEngine.setProcessListener(this);
        }


        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The cursor, the flag and the list, including each item's opened and answered state, are
        // enough for onCreate to rebuild the session.
        savedInstanceState.putInt("current_index", currentIndex);
        savedInstanceState.putBoolean("finished", finished);
        if (flashcardItems != null) {
            savedInstanceState.putParcelableArrayList("flashcard_items", flashcardItems);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public int getFragmentId() {
        return 0;
    }

    @Override
    public boolean onBackPressed() {
        // Once finished, back leaves at once. Otherwise a confirmation is shown, and "yes" calls
        // finishTraining, which shows the results instead of leaving.
        if (finished) {
            dismiss();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setMessage(R.string.flashcard_quit_message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishTraining();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();


        }
        return false;
    }


    /**
     * Only dynamic sets are queried. The source picks the query and the Set subclass to cast to,
     * and any source other than favorite, history or bookmark is treated as a RandomSet. Each
     * returned id is wrapped in a new FlashcardItem. If no ids are produced, flashcardItems keeps
     * its current value.
     */
    private void loadFlashcardItems() {
        if (flashcardItems != null) return;

        List<Integer> itemIds = null;
        if (set.getType() == Set.TYPE_DYNAMIC) {
            if (set.getSource() == Set.SOURCE_FAVORITE) {
                itemIds = databaseHelper.getFavoriteItemsId(set.count, set.order);
            } else if (set.getSource() == Set.SOURCE_HISTORY) {
                Set.HistorySet historySet = (Set.HistorySet) set;
                itemIds = databaseHelper.getHistoryItemsId(historySet.count, historySet.timeInterval, historySet.order);
            } else if (set.getSource() == Set.SOURCE_BOOKMARK) {
                Set.BookmarkSet bookmarkSet = (Set.BookmarkSet) set;
                itemIds = databaseHelper.getBookmarkItemsId(bookmarkSet.bookmarks, bookmarkSet.count, bookmarkSet.order);
            } else {

                Set.RandomSet randomSet = (Set.RandomSet) set;
                itemIds = databaseHelper.getItemsRandom(randomSet.count, randomSet.language, randomSet.categories);
            }
        }
        if (itemIds != null) {
            flashcardItems = new ArrayList<>();
            for (int id : itemIds) {
                flashcardItems.add(new FlashcardItem(id));
            }
        }
    }

    /**
     * This returns whatever onSaveInstanceState stored, which may be null if no list existed then.
     */
    private void loadFlashcardItemsFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        flashcardItems = savedInstanceState.getParcelableArrayList("flashcard_items");
    }

    

    @Override
    public void onClick(View v) {
        // The clicked view is matched by comparing its id with each stored button's id.
        if (v.getId() == openButton.getId()) {
            onOpenButtonClicked();
        } else if (v.getId() == nextButton.getId()) {
            onNextButtonClicked();
        } else if (v.getId() == positiveButton.getId()) {
            onPositiveButtonClicked();
        } else if (v.getId() == negativeButton.getId()) {
            onNegativeButtonClicked();
        } else if (v.getId() == showWordButton.getId()) {
            onShowWordButtonClicked();
        } else if (v.getId() == tryAgainButton.getId()) {
            onTryAgainButtonClicked();
        } else if (v.getId() == tryOthersButton.getId()) {
            onTryOthersButtonClicked();
        }
    }


    /**
     * This returns null when the list is null or the cursor is past the end, because the thrown
     * exception is swallowed; with 10 items at index 10 it gives null. Callers use that null to
     * ignore clicks after the last card.
     */
    public FlashcardItem getCurrentFlashcardItem() {
        FlashcardItem flashcardItem = null;
        try {
            flashcardItem = flashcardItems.get(currentIndex);
        } catch (Exception e) {

        }

        return flashcardItem;
    }

    public void onCardClicked() {
        FlashcardItem flashcardItem = getCurrentFlashcardItem();
        if (flashcardItem == null) return;
        // The back-side flag is toggled first, so that recreating the same position with a flip
        // shows the other face.
        flashcardItem.backStateChanged();
        // opened is set only when openCard actually placed a card, and it is never cleared here,
        // so panel2 stays visible after flipping back.
        if (openCard(currentIndex, ANIMATION_TYPE.FLIP_ANIMATION, false)) {
            flashcardItem.setOpened(true);
        }
        updateButtonPanel();


    }

    public void onPositiveButtonClicked() {

        FlashcardItem flashcardItem = getCurrentFlashcardItem();
        if (flashcardItem == null) return;
        // The answer is marked before advancing. When the cursor reaches size, openCard places
        // Result and sets finished.
        flashcardItem.setPositive();
        currentIndex++;
        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP, true);
        updateButtonPanel();
        updateProgressBar();
    }

    public void onNegativeButtonClicked() {
        FlashcardItem flashcardItem = getCurrentFlashcardItem();
        if (flashcardItem == null) return;
        flashcardItem.setNegative();
        currentIndex++;
        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN, true);
        updateButtonPanel();
        updateProgressBar();
    }

    public void onOpenButtonClicked() {
        onCardClicked();
    }

    /**
     * The current item is not marked. There is no null check, so at the end the cursor still
     * advances and openCard shows the result.
     */
    public void onNextButtonClicked() {

        currentIndex++;

        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, true);
        updateButtonPanel();
        updateProgressBar();
    }

    public void onShowWordButtonClicked() {
        FlashcardItem flashcardItem = getCurrentFlashcardItem();
        if (flashcardItem == null) return;
        // The host activity is cast to ComponentBox and asked to show the description for the
        // card's id.
        ComponentBox fragmentBox = (ComponentBox) getActivity();
        if (fragmentBox != null) {
            fragmentBox.showDescription(flashcardItem.getId());
        }
    }

    /**
     * This removes this fragment, clears every item's state, and puts a new Player with the same
     * set and list into the host's dialog frame. Because the list is passed in, no new query runs.
     */
    private void onTryAgainButtonClicked() {
        dismiss();

        ComponentBox componentBox = (ComponentBox) getActivity();
        if (flashcardItems != null) {

            for (FlashcardItem flashcardItem : flashcardItems) {
                flashcardItem.reset();
            }
        }
        Player player = Player.newInstance(set, flashcardItems);
        try {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right,
                    R.anim.flashcard_fragment_exit_to_left);
            fragmentTransaction.replace(componentBox.getDialogFrameLayout().getId(), player, componentBox.getDialogFrameLayoutTag()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.trackEvent("training", "player", "try_again");
    }

    private void onTryOthersButtonClicked() {

        dismiss();
        Helper.trackEvent("training", "player", "try_others");
    }

    /**
     * finished is set before openCard, so Result is placed whatever the cursor is. autoTts is
     * false, and any speech still running is stopped first.
     */
    private void finishTraining() {
        if (speechEngine != null && speechEngine.isSpeaking()) {
            speechEngine.stop();
        }
        finished = true;
        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, false);
        updateButtonPanel();
        if (flashcardItems != null)
            Helper.trackEvent("training", "player", "finish");
    }

    /**
     * This removes this fragment from its fragment manager, and any failure is ignored.
     */
    private void dismiss() {
        try {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        } catch (Exception e) {

        }
    }


    /**
     * The text shows the 1-based position clamped to the size: index 2 of 10 shows "3/10", and
     * index 10 also shows "10/10". The bar's width is its layout weight, animated over 300 ms from
     * its current value to (index+1)/size, for example from 0.2 to 0.3 when moving from index 1 to
     * 2. requestLayout applies each frame's weight.
     */
    @SuppressLint("SetTextI18n")
    private void updateProgressBar() {
        int currentProgress = Math.min(currentIndex + 1, flashcardItems.size());
        progressCount.setText(currentProgress + "/" + flashcardItems.size());

        float from = ((LinearLayout.LayoutParams) progressLoadingBar.getLayoutParams()).weight;
        ValueAnimator anim = ValueAnimator.ofFloat(from, (float) (currentIndex + 1) / (float) flashcardItems.size());
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((LinearLayout.LayoutParams) progressLoadingBar.getLayoutParams()).weight = (Float) animation.getAnimatedValue();
                progressLoadingBar.requestLayout();
            }
        });
        anim.start();
    }

    private void updateButtonPanel() {
        if (finished) {
            panel1.setVisibility(View.GONE);
            panel2.setVisibility(View.GONE);
            panel3.setVisibility(View.VISIBLE);
            // Only on the first redraw after finishing are both end buttons disabled for a 2 s
            // countdown, ticking each second.
            if (justFinished) {
                tryAgainButton.setEnabled(false);
                tryOthersButton.setEnabled(false);

                new CountDownTimer(2000, 1000) {

                    // The label shows the whole seconds left plus one, so a tick at 1995 ms shows
                    // "(2)" and one at 995 ms shows "(1)". The calls are wrapped because the timer
                    // can fire after the fragment is gone.
                    public void onTick(long millisUntilFinished) {
                        try {
                            if (tryAgainButton != null)
                                ((Button) tryAgainButton).setText(getString(R.string.flashcard_try_again) + " (" + ((millisUntilFinished / 1000) + 1) + ")");
                        } catch (Exception e) {
                        }
                    }

                    public void onFinish() {
                        try {
                            if (tryAgainButton != null)
                                ((Button) tryAgainButton).setText(R.string.flashcard_try_again);
                            if (tryAgainButton != null)
                                tryAgainButton.setEnabled(true);
                            if (tryOthersButton != null)
                                tryOthersButton.setEnabled(true);
                        } catch (Exception e) {
                        }
                    }
                }.start();
                // justFinished is cleared so later redraws skip the countdown.
                justFinished = false;

            }
        } else {
            FlashcardItem flashcardItem = getCurrentFlashcardItem();
            // With no current item the panels are left as they are.
            if (flashcardItem == null) return;
            panel3.setVisibility(View.GONE);
            panel1.setVisibility(flashcardItem.isOpened() ? View.GONE : View.VISIBLE);
            panel2.setVisibility(flashcardItem.isOpened() ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * openCard maps each value to a transaction animation. FLIP_ANIMATION also sets the pop
     * animations, and NO_ANIMATION sets none.
     */
    private enum ANIMATION_TYPE {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION,
    }

    /**
     * The Result fragment is placed when the position is at or past the end or finished is already
     * set, and that branch sets both finish flags. Otherwise the item is marked shown, which
     * Result counts as its total, and a Flashcard is built from its id and back-side flag. Auto
     * speech is used only if both the set and the caller allow it. The return value is true only
     * when a card, not the result, was committed.
     */
    private boolean openCard(int position, ANIMATION_TYPE animationType, boolean autoTts) {
        Fragment fragment;
        boolean isCard = false;
        if (position >= flashcardItems.size() || finished) {
            fragment = Result.newInstance(flashcardItems, currentIndex);
            finished = true;
            justFinished = true;
            Log.v("timer", "justFinished 1:" + justFinished);

        } else {
            autoTts = set.isAutomaticallyTTSEnabled() && autoTts;
            FlashcardItem flashcardItem = flashcardItems.get(position);
            flashcardItem.setShowed(true);
            fragment = Flashcard.newInstance(flashcardItem.getId(), flashcardItem.isShowBack(), autoTts);
            isCard = true;
            justFinished = false;
            Log.v("timer", "justFinished 2:" + justFinished);
        }
        try {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            if (animationType == ANIMATION_TYPE.FLIP_ANIMATION) {
                fragmentTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out);
            } else if (animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT) {
                fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_left);
            } else if (animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN) {
                fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_down);
            } else if (animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP) {
                fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_up);
            }
            // Replacing by the same container and tag keeps exactly one card or result in the
            // container.
            fragmentTransaction.replace(cardContainer.getId(), fragment, "flashcard_fragment").commit();
            return isCard;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Result calls this when its view is created, so no card speech continues over the score.
     */
    public void stopSpeakEngine() {
        if (speechEngine == null) return;
        if (speechEngine.isSpeaking()) {
            speechEngine.stop();
        }
    }

    /**
     * Index 0 selects the first language and any other index the second. Nothing is spoken if the
     * engine is absent or the chosen language is disabled in the settings or unavailable in the
     * engine. Speech already running is stopped before new text, and text that is blank after
     * trimming is not spoken.
     */
    public void listen(String data, int index) {
        SpeechEngine.Lang lang = index == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG;
        if (speechEngine == null) return;
        if (lang == SpeechEngine.Lang.FIRST_LANG) if (!Configuration.isTtsSupportFirstLang(getActivity()) || !speechEngine.isFirstLangAvailable(getContext())) {
            // not available
            return;
        }
        if (lang == SpeechEngine.Lang.SECOND_LANG) if (!Configuration.isTtsSupportSecondLang(getActivity()) || !speechEngine.isSecondLangAvailable(getContext())) {
            // not available
            return;
        }

        if (speechEngine.isSpeaking()) {
            speechEngine.stop();
        }


        if (!data.trim().isEmpty()) {
            speechEngine.speak(lang, data, getActivity());
        } else {
            return;
        }
    }

    /**
     * The SpeechProcessListener callbacks below have empty bodies, so this fragment does not react
     * to them.
     */
    @Override
    public void onAvailable(boolean firstOrSecond, String languageCode) {

    }

    @Override
    public void onStart(String text) {

    }

    @Override
    public void onSpeakingStart(String text) {

    }

    @Override
    public void onCompleted(String text) {

    }

    @Override
    public void onError(String text, int mode) {

    }


    /**
     * This routes to onCompleted, so an error is handled like a finished utterance.
     */
    @Override
    public void onError(String utteranceId) {
        onCompleted(utteranceId);
    }

    /**
     * On LANG_NOT_SUPPORTED a toast names the failing language. The code is compared with the
     * second-language setting up to its first "-", so "en-US" is compared as "en", and any other
     * code is reported as the first language.
     */
    @Override
    public void onInit(int status, String language) {
        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            String lang;
            if (language.equals(Configuration.getTtsSecondLang(getActivity()).split("-")[0])) {
                lang = getActivity().getResources().getString(R.string.second_lang_desc);
            } else {
                lang = getActivity().getResources().getString(R.string.first_lang_desc);
            }
            String supportMessage = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, lang);
            Toast toast = Toast.makeText(getContext(), supportMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        // Speech is stopped so that it does not continue after the player closes.
        if (speechEngine != null) speechEngine.stop();
        super.onDestroy();
    }
}
