/*
 * Below API 15, forwards each finished utterance id to whatever SpeechEngine.processListener is
 * set when completion fires, not to the delegate passed to hook.
 */
package com.bravolor.mainmodel.tts;

import android.speech.tts.TextToSpeech;

public class SpeechHelperListenerLevel10 implements TextToSpeech.OnUtteranceCompletedListener {
    private SpeechProcessListener delegate;

    public static void hook(TextToSpeech tts, SpeechProcessListener delegate){
        SpeechHelperListenerLevel10 k = new SpeechHelperListenerLevel10(delegate);
        tts.setOnUtteranceCompletedListener(k);
    }

    public SpeechHelperListenerLevel10(SpeechProcessListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        if(SpeechEngine.processListener != null) SpeechEngine.processListener.onCompleted(utteranceId);
    }
}
