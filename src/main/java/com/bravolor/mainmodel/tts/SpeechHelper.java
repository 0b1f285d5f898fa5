/*
 * Wraps one platform TextToSpeech instance. The constructor starts asynchronous engine init with
 * this object as the OnInitListener, and onInit passes the result to the InitListener. That
 * listener is expected to call setLanguage, which waits 50 ms, checks and applies the locale,
 * attaches the utterance listener, and reports the result. speak flushes the queue and raises
 * start events on the static SpeechEngine.processListener.
 */
package com.bravolor.mainmodel.tts;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class SpeechHelper implements TextToSpeech.OnInitListener {
    public interface InitListener{
        void onInitResult(int result);
        void onSetLanguage(int result);
    }
    private TextToSpeech textToSpeech;
    private InitListener listener;
    private SpeechProcessListener processListener;
    public boolean isStopped = false;
    

    public
    SpeechHelper(Context context, InitListener listener, SpeechProcessListener processListener) {
        this.listener = listener;
        this.processListener = processListener;
        textToSpeech = new TextToSpeech(context, this);
    }

    public void speak(String text){
        if(textToSpeech != null) {
            if (SpeechEngine.processListener != null) SpeechEngine.processListener.onStart("");
            // Below API 15 only a completion listener is attached, so the speaking-start event is
            // raised here, before the text is queued.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && SpeechEngine.processListener != null) SpeechEngine.processListener.onSpeakingStart("");

            HashMap<String, String> params;
            String utteranceId;
            // QUEUE_FLUSH drops anything queued or being spoken. Both branches tag the utterance
            // with a random UUID so completion callbacks report it: the newer API takes the id
            // directly, and the older one reads it from the "utteranceId" parameter.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                utteranceId = UUID.randomUUID().toString();
                params = new HashMap();
                params.put("utteranceId", utteranceId);
                this.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                utteranceId = UUID.randomUUID().toString();
                params = new HashMap();
                params.put("utteranceId", utteranceId);
                this.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            }
        }
    }

    public boolean isSpeaking(){
        if(textToSpeech == null) return false;
        return textToSpeech.isSpeaking();
    }

    public void setLanguage(final String lang){
        Log.v("tts", "tts : setLanguage : " + lang);
        // new Handler() binds to the calling thread's Looper, so setLanguage must be called on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int result = textToSpeech.isLanguageAvailable(new Locale(lang));
                // Only LANG_AVAILABLE leads to setLanguage; country-level or negative results
                // are passed on unchanged.
                if (result == TextToSpeech.LANG_AVAILABLE) {
                    result = textToSpeech.setLanguage(new Locale(lang));
                }
                // The listener is attached before onSetLanguage runs, because that callback can
                // trigger the first speak, and the listener must be in place to catch its events.
                hook(textToSpeech);
                listener.onSetLanguage(result);
            }
        }, 50);
    }

    @Override
    public void onInit(int result) {
        listener.onInitResult(result);
    }

    public void shutdown(){
        if(textToSpeech != null) textToSpeech.shutdown();
    }

    public void stop(){
        if(textToSpeech != null) textToSpeech.stop();
    }

    /**
     * Chooses UtteranceProgressListener callbacks on API 15 and above, and the completion-only
     * listener below that.
     */
    public void hook(TextToSpeech textToSpeech){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            SpeechHelperListenerLevel15.hook(textToSpeech, processListener);
        } else {
            SpeechHelperListenerLevel10.hook(textToSpeech, processListener);
        }
    }
}
