/*
 * Shows a player dialog that reads a list of database items aloud, one after another, through a
 * SpeechEngine held in a static field and shared by every instance of the dialog. The item ids
 * arrive in the fragment arguments, and a GetItemsAsysn task started in onCreate loads the items.
 * Playback walks the items by advancing currentIndex in playNext: it speaks one title, then waits
 * for the engine's onCompleted callback before moving on after a pause set by the speed choice.
 * The isPlaying and isPaused flags gate every step of that loop, so pausing lets the current
 * utterance finish but breaks the chain, while stopping or destroying the dialog makes pending
 * callbacks return early. Items whose language cannot be spoken are skipped with at most one toast
 * per language per run, and a progress bar whose layout weight is (currentIndex+1)/itemCount
 * animates as the index moves.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;

import java.util.List;

public class DialogTextToSpeech extends DialogFragment implements View.OnClickListener, SpeechProcessListener {

    public static String KEY_ID ="item_key_id";
    public static String KEY_ACTION_TYPE ="action_type";

    DatabaseHelper databaseHelper;
    View playButton,stopButton,speedButton,nextButton,previousButton;
    int[] itemIds;
    /**
     * currentIndex is the position of the item last started or selected, with -1 meaning before
     * the first item; playNext always increments it before speaking, so playback resumes at
     * currentIndex+1.
     */
    int currentIndex,itemCount;
    String firstLang,secondLang;
    private Listener listener;
    TextView speedButtonText,itemTitle,loadingBarText;
    LinearLayout loadingBar;
    Speed speed;
    List<DictItem> items;
    ImageView closeButton,playButtonImage;
    View loadingBarPlayIcon;
    private ValueAnimator loadingBarPlayIconAnimator;
    /**
     * The two isShowedErrorMessage flags limit the unsupported-language toast to once per language
     * until a stop or a finished run clears them.
     */
    private boolean isPlaying,isPaused,isShowedErrorMessageFirstLang,isShowedErrorMessageSecondLang,isTwoLangSupport;
    static String TAG = "ttsdialog";
    public String text="";

    /**
     * Static, so it outlives any one dialog; onCreate builds it only when it is still null and
     * then points its listener at the newest dialog.
     */
    private static SpeechEngine speechEngine;

    /**
     * Fragments are recreated through this public no-argument constructor, so the ids must travel
     * in the arguments set by newInstance rather than in a constructor.
     */
    public DialogTextToSpeech(){

    }

    @Override
    public void onAvailable(boolean isBothAvailable, String message) {
    }

    @Override
    public void onError(String message, int errorCount) {
    }

    @Override
    public void onError(String s) {

    }

    /**
     * The engine reports an init result per language, where s is a language code compared with the
     * part of secondLang before the first dash. For example, secondLang "es-ES" gives "es"; any
     * other code is treated as the first language.
     */
    @Override
    public void onInit(int i, String s) {

        if (i == TextToSpeech.LANG_MISSING_DATA){

            String firstLang2DigitCode = firstLang.split("-")[0];

            SpeechEngine.Lang erroredLang;

            if(s.equals(secondLang.split("-")[0])){
                erroredLang = SpeechEngine.Lang.SECOND_LANG;
            }else{
                erroredLang = SpeechEngine.Lang.FIRST_LANG;
            }

            boolean isAvailable = checkLanguageAvailable(erroredLang);

            if(!isAvailable){
                // The sleep time is ignored when processCompleted is false, so this call moves
                // straight on to the next item.
                playNext(false,100);
            }
        }
    }

    /**
     * Returns true only when the engine reports the language as available and Configuration also
     * enables TTS for it. If speechEngine is null, neither branch runs, so the result is false and
     * no toast appears.
     */
    private boolean checkLanguageAvailable(SpeechEngine.Lang erroredLang) {

        String errorMessage = getString(R.string.tts_language_is_not_supported);
        boolean isAvailable = false;
        boolean showErrorMessage = false;

        if(erroredLang == SpeechEngine.Lang.FIRST_LANG && speechEngine != null){

            isAvailable = speechEngine.isFirstLangAvailable(getContext());

            isAvailable = isAvailable && Configuration.isTtsSupportFirstLang(getActivity());

            if(!isAvailable){

                errorMessage = getString(R.string.activity_tts_not_supported_for_language,getString(R.string.first_lang_desc));

                // The toast is shown only the first time a language fails within a run; later
                // skips of the same language stay silent.
                showErrorMessage = !isShowedErrorMessageFirstLang;

                isShowedErrorMessageFirstLang = true;
            }


        }else if(erroredLang == SpeechEngine.Lang.SECOND_LANG && speechEngine != null){

            isAvailable = speechEngine.isSecondLangAvailable(getContext());

            isAvailable = isAvailable && Configuration.isTtsSupportSecondLang(getActivity());

            if(!isAvailable){

                errorMessage = getString(R.string.activity_tts_not_supported_for_language,getString(R.string.second_lang_desc));

                showErrorMessage = !isShowedErrorMessageSecondLang;

                isShowedErrorMessageSecondLang = true;
            }
        }


        if(showErrorMessage){

            final String final_error_message = errorMessage;

            // checkLanguageAvailable can be reached from playNext running inside the retry task's
            // doInBackground, so the toast is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(),final_error_message,Toast.LENGTH_SHORT).show();
                }
            });

        }

        return isAvailable;

    }

    @Override
    public void onStart(String s) {
        Log.v(TAG,"OnStart");
    }

    @Override
    public void onSpeakingStart(String message) {
        Log.v(TAG,"onSpeakingStart");
    }

    /**
     * The engine calls this after each utterance. A paused or stopped player ignores it, which is
     * what makes pause take effect once the current title has been spoken.
     */
    @Override
    public void onCompleted(String s) {
        Log.v(TAG,"onCompleted");
        if (!isPlaying || isPaused){
            return;
        }
        playNext(true,getSleepTime());
    }

    /**
     * Stores the ids under KEY_ID; onCreate reads them back, and their order is the playback order
     * as far as DatabaseHelper.getItems keeps it.
     */
    public static DialogTextToSpeech newInstance(int[] ids) {
        DialogTextToSpeech dialog = new DialogTextToSpeech();
        Bundle args = new Bundle();
        args.putIntArray(KEY_ID, ids);
        dialog.setArguments(args);
        return dialog;
    }


    /**
     * Resets all playback state, because a recreated fragment must start before the first item
     * with both error toasts allowed again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        currentIndex = -1;
        isPlaying = false;
        isPaused = false;
        isShowedErrorMessageFirstLang = false;
        isShowedErrorMessageSecondLang = false;
        databaseHelper = DatabaseHelper.newInstance(getActivity(),null);

        isTwoLangSupport = Configuration.isTwoLanguageSupport(getContext());

        firstLang = Configuration.getTtsFirstLang(getActivity());
        secondLang = Configuration.getTtsSecondLang(getActivity());

        Log.v(TAG,"firstLang: " + firstLang);
        Log.v(TAG,"secondLang: " + secondLang);

        // The engine is built with the languages of the first dialog that creates it; later
        // dialogs reuse it, even if the configured languages have since changed.
        if(speechEngine == null){
            speechEngine = new SpeechEngine(firstLang,secondLang);
        }

        speechEngine.setProcessListener(this);


        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(KEY_ID);
        }

        // The item list is filled by this task, so items stays null until loadItems finishes, and
        // onPlayButtonPressed ignores presses until then.
        new GetItemsAsysn(){

            @Override
            protected String doInBackground(String... objects) {
                return loadItems(objects);
            }

            @Override
            protected void onPostExecute(String o) {
                updateCounter(o);
            }

            protected String loadItems(String... params){

                items = databaseHelper.getItems(itemIds,false,false);
                itemCount = items.size();

                return null;

            }

            protected void updateCounter(String s){

                // The load may finish before or after onCreateDialog builds the views, so the
                // counter is set here when the views exist, and in onCreateDialog when items
                // already exist.
                if(loadingBarText != null){
                    loadingBarText.setText("0/" + items.size());
                }

            }
        }.execute(new String[]{""});


        // The host activity must implement ComponentBox, otherwise this cast throws.
        if(getActivity() != null){
            ((ComponentBox)getActivity()).hideDescriptionView(null);
        }


        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_texttospeech, null);

        playButton = dialogLayout.findViewById(R.id.play_button);
        playButtonImage = (ImageView)dialogLayout.findViewById(R.id.play_button_image);
        stopButton = dialogLayout.findViewById(R.id.stop_button);

        nextButton = dialogLayout.findViewById(R.id.next_button);

        previousButton = dialogLayout.findViewById(R.id.previous_button);

        speedButton = dialogLayout.findViewById(R.id.speed_button);
        speedButtonText = (TextView)dialogLayout.findViewById(R.id.speed_button_text);

        itemTitle = (TextView)dialogLayout.findViewById(R.id.item_title);

        loadingBar = (LinearLayout) dialogLayout.findViewById(R.id.loading_bar);
        loadingBarText = (TextView)dialogLayout.findViewById(R.id.loading_bar_text);
        loadingBarPlayIcon = dialogLayout.findViewById(R.id.loading_bar_play_icon);


        closeButton = (ImageView) dialogLayout.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);

        speed = Configuration.getTtsSpeed(getContext());

        if(items != null){
            loadingBarText.setText("0/" + items.size());
        }


        updateSpeed();

        // Pulses the playing icon's alpha from 0.4 to 0.8 and back once per second without end,
        // until stopLoadingBarPlayIconAnimation ends it.
        loadingBarPlayIconAnimator = ValueAnimator.ofFloat(0.4f,0.8f,0.4f);
        loadingBarPlayIconAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingBarPlayIconAnimator.setDuration(1000);
        loadingBarPlayIconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if(loadingBarPlayIcon != null){
                    float fraction = (float)animation.getAnimatedValue();
                    loadingBarPlayIcon.setAlpha(fraction);
                }
            }
        });
        // Ending the pulse restores full opacity, so a paused or stopped icon never stays half
        // transparent.
        loadingBarPlayIconAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(loadingBarPlayIcon != null){
                    loadingBarPlayIcon.setAlpha(1.0f);
                }
            }
        });


        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        dialog.setContentView(dialogLayout);
        // Touches outside the dialog do not dismiss it, so the player closes only through the
        // close button or normal dismissal.
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



        return dialog;
    }





    /**
     * Dispatches by comparing the clicked view's id with each button's id; clicks on any other
     * view do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == closeButton.getId()){
            onCloseButtonPressed();
        }else if(v.getId() == playButton.getId()){
            onPlayButtonPressed();
        }else if(v.getId() == speedButton.getId()){
            onChangeSpeedButtonPressed();
        }else if(v.getId() == stopButton.getId()){
            onStopButtonPressed();
        }else if(v.getId() == previousButton.getId()){
            onPreviousButtonPressed();
        }else if(v.getId() == nextButton.getId()){
            onNextButtonPressed();
        }
    }



    /**
     * Cycles LOW to NORMAL to HIGH and back to LOW, saves the choice, and refreshes the label; in
     * this class, speed also sets the pause between items through getSleepTime.
     */
    private void onChangeSpeedButtonPressed() {

        ((ComponentBox)getActivity()).hideDescriptionView(null);

        if(speed == Speed.LOW){
            speed = Speed.NORMAL;

        }else if(speed == Speed.NORMAL){

            speed = Speed.HIGH;

        }else{

            speed = Speed.LOW;
        }

        Configuration.saveTtsSpeed(getActivity(),speed);

        updateSpeed();

        Helper.trackEvent("TTS Player","Speed","" + speed);
    }

    private void updateSpeed() {
        if(speed == Speed.LOW){

            speedButtonText.setText("0.5x");
        }else if(speed == Speed.HIGH){
            speedButtonText.setText("2x");
        }else{
            speedButtonText.setText("1x");
        }


    }

    /**
     * Shows currentIndex+1 over itemCount and animates the bar weight toward that fraction over
     * 300 ms; for example, index 2 of 5 animates the weight to 3/5 = 0.6.
     */
    private void updateLoadingBar(final boolean waitFinishPlay) {

        loadingBarText.setText((currentIndex+1) + "/" + itemCount);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)loadingBar.getLayoutParams();



        float prevWidth = layoutParams.weight;
        float maxWidth = (float)(currentIndex+1) / itemCount;

        // The label is already updated, so only the animation is skipped when the bar is already
        // at the target.
        if(prevWidth == maxWidth){
            return;
        }

        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(prevWidth, maxWidth);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // With waitFinishPlay true, frames are applied only while playing. A stop in
                // mid-animation then cannot overwrite the reset that onStopButtonPressed starts.
                if(!waitFinishPlay || isPlaying) {

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loadingBar.getLayoutParams();
                    layoutParams.weight = (float) animator.getAnimatedValue();
                    loadingBar.requestLayout();
                }
            }
        });
        valueAnimator.start();

    }


    /**
     * Used only when playback is not running, since during playback playNext sets the title of the
     * item it is about to speak.
     */
    private void updateLoadingBarTitle() {


        if(itemTitle == null || items == null || currentIndex <= -1 || currentIndex >= items.size()){
            return;
        }

        DictItem item = items.get(currentIndex);

        itemTitle.setText(item.title);

    }


    /**
     * Clears the label and title, then animates the bar weight back to 0 over 300 ms; it returns
     * early if the weight is already 0.
     */
    private void resetLoadingBar() {

        loadingBarText.setText("0/" + itemCount);
        itemTitle.setText("");

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)loadingBar.getLayoutParams();



        float prevWidth = layoutParams.weight;

        if(prevWidth == 0){
            return;
        }

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(prevWidth,0);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ((LinearLayout.LayoutParams) loadingBar.getLayoutParams()).weight = (float) animator.getAnimatedValue();
                // Only the weight changes, so the parent layout is asked to measure again and
                // share out the space.
                loadingBar.getParent().requestLayout();
            }
        });
        valueAnimator.start();

    }



    public void setListener(Listener listener){
        this.listener = listener;
    }

    interface Listener{
        void onAcceptedEvent();
    }

    /**
     * The play button toggles among three states: start when not playing, resume when paused, and
     * pause otherwise. Each state swaps in the matching animated play or pause drawable and starts
     * it.
     */
    private void onPlayButtonPressed() {

        if(items == null){
            return;
        }

        if(!isPlaying) {
            startLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.play_to_pause_animation);
            ((Animatable)playButtonImage.getDrawable()).start();
            startProcess();
            Helper.trackEvent("TTS Player","Play","" + items.size());
        }else if(isPaused){

            startLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.play_to_pause_animation);
            ((Animatable)playButtonImage.getDrawable()).start();
            isPaused = false;
            // Resuming speaks the item after currentIndex without a pause, because
            // processCompleted is false.
            playNext(false,getSleepTime());
            Helper.trackEvent("TTS Player","Resume","");
        }else{
            stopLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
            ((Animatable)playButtonImage.getDrawable()).start();
            // Pause only sets the flag; the engine keeps speaking the current title, and
            // onCompleted then ignores the end of it.
            isPaused = true;
            Helper.trackEvent("TTS Player","Pause","");
        }
    }

    /**
     * Clamps currentIndex so that playNext's increment lands on a real item. For example, with 5
     * items and currentIndex 4, it becomes 3, and playNext plays index 4; an index below -1
     * becomes -1, which starts at the first item.
     */
    private void startProcess() {


        isPlaying = true;

        if(currentIndex >= items.size()-1){
            currentIndex = items.size() - 2;
        }else if(currentIndex < -1){
            currentIndex = -1;
        }



        playNext(false,getSleepTime());
    }



    /**
     * Called when currentIndex passes the last item. It resets the player on the UI thread and, if
     * it was still playing, rewinds to -1 and empties the bar before clearing the flags.
     */
    private void onProcessFinished() {

        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLoadingBarPlayIconAnimation();
                    // The icon animates back to play only if it currently shows pause.
                    if(isPlaying && !isPaused && playButtonImage != null) {
                        playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
                        ((Animatable) playButtonImage.getDrawable()).start();
                    }
                    if(isPlaying){
                        currentIndex = -1;
                        resetLoadingBar();
                    }
                    isPaused = false;
                    isPlaying = false;
                    isShowedErrorMessageFirstLang = false;
                    isShowedErrorMessageSecondLang = false;

                    if(getContext() != null) {
                        Toast.makeText(getContext(), R.string.messages_finished, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }


    /**
     * While playing, moving the index changes what plays next, because playNext increments from
     * it. For example, pressing this once during item 3 sets 2, so item 3 is spoken again after it
     * ends.
     */
    private void onPreviousButtonPressed() {

        if(currentIndex > -1){
            currentIndex--;
        }

        // During active playback only the bar moves, and its animation stops if playback stops;
        // otherwise the bar and title jump to the selected item.
        if (isPlaying && !isPaused) {
            updateLoadingBar(true);
        } else {
            updateLoadingBar(false);
            updateLoadingBarTitle();
        }

        Helper.trackEvent("TTS Player","Previous","");

    }


    /**
     * During playback, pressing this while item 3 is spoken sets 4, and the next completion
     * advances to 5, so item 4 is passed over.
     */
    private void onNextButtonPressed() {

        if(items == null){
            return;
        }

        // The index cannot go past the last item; when not playing, the user can select any item
        // from 0 to size-1 this way.
        if(currentIndex < items.size()-1){
            currentIndex++;
        }

        if (isPlaying && !isPaused) {
            updateLoadingBar(true);
        } else {
            updateLoadingBar(false);
            updateLoadingBarTitle();
        }
    }


    /**
     * Resets the player to before the first item and allows the error toasts again. The engine is
     * stopped only if it is speaking, and the flags are cleared first so its callbacks return
     * early.
     */
    private void onStopButtonPressed() {

        stopLoadingBarPlayIconAnimation();

        if(isPlaying && !isPaused && playButtonImage != null){
            playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
            ((Animatable)playButtonImage.getDrawable()).start();
        }

        isPaused = false;
        isPlaying = false;
        isShowedErrorMessageFirstLang = false;
        isShowedErrorMessageSecondLang = false;


        if(speechEngine != null && speechEngine.isSpeaking()){
            speechEngine.stop();
        }


        currentIndex = -1;

        resetLoadingBar();

        Helper.trackEvent("TTS Player","Stop","");
    }

    private void startLoadingBarPlayIconAnimation() {
        if(loadingBarPlayIconAnimator != null){
            loadingBarPlayIconAnimator.start();
        }
    }

    private void stopLoadingBarPlayIconAnimation() {
        if(loadingBarPlayIconAnimator != null){
            loadingBarPlayIconAnimator.end();
        }
    }

    /**
     * Pause between items in milliseconds: 1200 for LOW, 50 for HIGH and 600 for NORMAL.
     */
    private long getSleepTime(){

        if(speed == Speed.LOW){
            return 1200;
        }else if(speed == Speed.HIGH){
            return 50;
        }else{
            return 600;
        }

    }

    /**
     * Advances to the next item and speaks it. processCompleted true means it came from
     * onCompleted, so the thread first sleeps for sleepTime; any other value of processCompleted
     * skips the sleep.
     */
    private void playNext(boolean processCompleted,long sleepTime) {

        if(isPaused || !isPlaying){
            return;
        }

        if(processCompleted){

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The flags and activity are checked again after the sleep, since the user may have
            // paused, stopped or closed the dialog during it.
            if(isPaused || !isPlaying || getActivity() == null){
                return;
            }
        }

        currentIndex++;

        // Running past the last item ends the run; there is no wrap-around to the first item.
        if(currentIndex >= items.size()){

           onProcessFinished();
        }else{

            DictItem item = items.get(currentIndex);


            SpeechEngine.Lang lang = getLang(item.lang);

            final String title = item.title;

            // Title and bar updates are posted to the UI thread because this method can run from
            // the retry task's doInBackground.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    itemTitle.setText(title);
                    updateLoadingBar(true);
                }
            });



            boolean isLanguageAvailable = checkLanguageAvailable(lang);



            // An unspeakable item is skipped by calling playNext again from a new task, which
            // advances the index without waiting for an onCompleted callback that would never
            // come.
            if(!isLanguageAvailable){

                // skip the item whose language cannot be spoken
                new GetItemsAsysn(){

                    @Override
                    protected String doInBackground(String... objects) {
                        return retryPlayNext(objects);
                    }



                    protected String retryPlayNext(String... params){

                        playNext(false,100);

                        return null;

                    }
                }.execute(new String[]{""});

            }else if(speechEngine != null){
                // Speaking hands control to the engine; the chain continues only through its
                // onCompleted callback.
                speechEngine.speak(lang,title,getContext());
            }
        }
    }


    /**
     * An item language of 0 means the first language; every other value maps to the second.
     */
    private SpeechEngine.Lang getLang(int lang) {

        return lang == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG;

    }

    private void onCloseButtonPressed() {
        getDialog().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Grows the close button from zero to full size around its centre over 200 ms, after a 400
        // ms delay, with an overshoot at the end.
        Animation scaleAnim = new ScaleAnimation(0.0f,1.0f,0.0f,1.0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnim.setDuration(200);
        scaleAnim.setStartOffset(400);
        scaleAnim.setInterpolator(getActivity(),android.R.anim.overshoot_interpolator);
        if(closeButton != null) {
            closeButton.startAnimation(scaleAnim);
        }
    }


    @Override
    public void onDestroy() {

        // Cleared first so that any callback or task still pending finds playback stopped and
        // returns.
        isPlaying = false;

        if(speechEngine != null) {
            speechEngine.shutdown();
            speechEngine.stop();
        }



        super.onDestroy();
    }

    public enum Speed{
        LOW,NORMAL,HIGH
    }


}
