/*
 * Keeps a single shared engine that speaks text in one of two languages, each held by its own
 * SpeechHelperHolder. getInstance builds the engine on its first call and swaps the static
 * processListener on every call. speak sends text to the right holder, and the first speak on a
 * holder creates a SpeechHelper. That helper starts the platform engine asynchronously, then sets
 * the language, and only then speaks the text that was pending. Later calls speak straight away.
 * The isAvailable flag on each holder guards speak, stop, shutdown and isSpeaking, and once it
 * turns false nothing here sets it back to true.
 */
package com.bravolor.mainmodel.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bravolor.mainmodel.helper.Configuration;

public class SpeechEngine {
    private static SpeechEngine instance;
    /**
     * Static and shared across the package: SpeechHelper and both utterance listener classes read
     * it when each callback fires, so replacing it redirects events that are already in flight.
     */
    public  static SpeechProcessListener processListener = null;
    private SpeechHelperHolder firstLangHolder, secondLangHolder;

    public interface SpeakListener {
        void onFinish(int result);
    }

    public enum Lang {
        FIRST_LANG, SECOND_LANG
    }

    /**
     * The language arguments only matter on the first call. For example, getInstance("en-US",
     * "fr-FR", a) builds an English/French engine, and a later getInstance("de", "es", b) keeps
     * English/French but sends events to b.
     */
    public static SpeechEngine getInstance(String firstLang, String secondLang, SpeechProcessListener processListener) {
        if(instance == null){
            instance = new SpeechEngine(firstLang, secondLang);
        }
        instance.setProcessListener(processListener);
        return instance;
    }

    public static boolean isInitialized(){
        return instance != null;
    }

    public static void stopService(){
        if(instance != null){
            if(instance.firstLangHolder.isAvailable) instance.firstLangHolder.stop();
            if(instance.secondLangHolder.isAvailable) instance.secondLangHolder.stop();
        }
    }

    public static void shutdownService(){
        if(instance != null){
            if(instance.firstLangHolder.isAvailable) instance.firstLangHolder.shutdown();
            if(instance.secondLangHolder.isAvailable) instance.secondLangHolder.shutdown();
        }
    }

    public
    SpeechEngine(String firstLang, String secondLang) {
        // Keeps only the part before the first hyphen, so "en-US" becomes "en" and "pt" stays
        // "pt". An empty string makes that holder unavailable.
        int id = firstLang.indexOf("-");
        if(id > -1){
            firstLang = firstLang.substring(0, id);
        }
        id = secondLang.indexOf("-");
        if(id > -1){
            secondLang = secondLang.substring(0, id);
        }
        firstLangHolder = new SpeechHelperHolder(firstLang, "First language");
        secondLangHolder = new SpeechHelperHolder(secondLang, "Second language");
        firstLangHolder.isAvailable = !firstLang.isEmpty();
        secondLangHolder.isAvailable = !secondLang.isEmpty();
        // Static, and true only when both codes are non-empty and equal after stripping. For
        // example, "en-US" and "en-GB" both become "en".
        SpeechHelperHolder.isSameLanguage = firstLangHolder.isAvailable && secondLangHolder.isAvailable && firstLang.equals(secondLang);
    }

    public
    void setProcessListener(SpeechProcessListener processListener) {
        Log.v("tts", "setProcessListener");
        SpeechEngine.processListener = processListener;
    }

    public boolean isFirstLangAvailable(Context context){
        int code = Configuration.getLanguageState(firstLangHolder.lang, context);
        // A state of -1 or -2 turns availability off for good; any other state leaves the current
        // flag as it is.
        if( code == -1 || code == -2 ) firstLangHolder.isAvailable = false;
        return firstLangHolder.isAvailable;
    }

    public boolean isSecondLangAvailable(Context context){
        int code = Configuration.getLanguageState(secondLangHolder.lang, context);
        if( code == -1 || code == -2 ) secondLangHolder.isAvailable = false;
        return secondLangHolder.isAvailable;
    }

    public
    void speak(Lang lang, String text, Context context) {
        if (lang == Lang.FIRST_LANG) {
            speakSpeechHolder(firstLangHolder, text, context);
        } else {
            speakSpeechHolder(secondLangHolder, text, context);
        }
    }

    public boolean isSpeaking(){
        return (firstLangHolder.isAvailable && firstLangHolder.isSpeaking()) || (secondLangHolder.isAvailable && secondLangHolder.isSpeaking());
    }

    public void shutdown(){
        if(firstLangHolder.isAvailable)  firstLangHolder.shutdown();
        if(secondLangHolder.isAvailable) secondLangHolder.shutdown();
    }

    public void stop(){
        if(firstLangHolder.isAvailable)  firstLangHolder.stop();
        if(secondLangHolder.isAvailable) secondLangHolder.stop();
    }

    /**
     * An unavailable holder only reports onAvailable(false). With no helper, the text is stored in
     * the init callbacks and is spoken only after onInit and then onSetLanguage succeed.
     */
    public void speakSpeechHolder(final SpeechHelperHolder speechHolder, final String text, Context context){
        if(speechHolder.isAvailable == false) {
            if(processListener != null) processListener.onAvailable(false, speechHolder.lang);
            return;
        }
        if(speechHolder.speechHelper == null) {
            speechHolder.speechHelper = new SpeechHelper(context, new SpeechHelper.InitListener() {
                @Override
                public void onInitResult(int result) {
                    // A failed init marks the holder unavailable, so later speak calls report
                    // onAvailable(false) and do not retry.
                    if(result == TextToSpeech.SUCCESS) {
                        speechHolder.speechHelper.setLanguage(speechHolder.lang);
                    } else {
                        speechHolder.isAvailable = false;
                        if(processListener != null){
                            processListener.onInit(result, speechHolder.lang);
                        }
                    }
                    speechHolder.langStatus = result;
                }
                @Override
                public void onSetLanguage(int result) {
                    speechHolder.langStatus = result;
                    // LANG_MISSING_DATA leaves the holder available without speaking, while any
                    // other failure disables it. On success, onInit is still reported, carrying
                    // the language result.
                    if( result == TextToSpeech.SUCCESS ) speechHolder.speechHelper.speak(text);
                    else if(result != TextToSpeech.LANG_MISSING_DATA) speechHolder.isAvailable = false;
                    if(processListener != null){
                        processListener.onInit(result, speechHolder.lang);
                    }
                }
            }, processListener);
        } else {
            // Speaks right away without checking langStatus, because the helper already exists.
            speechHolder.speechHelper.speak(text);
        }
    }
}
