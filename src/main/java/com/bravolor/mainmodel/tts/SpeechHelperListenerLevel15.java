/*
 * On API 15 and above, forwards utterance start, done and both error callbacks to whatever
 * SpeechEngine.processListener is set when each fires. hook replaces any earlier progress listener
 * on the engine.
 */
package com.bravolor.mainmodel.tts;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class SpeechHelperListenerLevel15 extends UtteranceProgressListener {
    private SpeechProcessListener delegate;

    public static void hook(TextToSpeech tts, SpeechProcessListener delegate){
        SpeechHelperListenerLevel15 k = new SpeechHelperListenerLevel15(delegate);
        tts.setOnUtteranceProgressListener(k);
    }

    public SpeechHelperListenerLevel15(SpeechProcessListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDone(String utteranceId) {
        if(SpeechEngine.processListener != null) SpeechEngine.processListener.onCompleted(utteranceId);
    }

    @Override
    public void onError(String utteranceId) {
        if(SpeechEngine.processListener != null) SpeechEngine.processListener.onError(utteranceId);
    }

    /**
     * Newer platform versions call this overload with an error code; it is passed on unchanged.
     */
    @Override
    public void onError(String utteranceId, int errorCode) {
        if(SpeechEngine.processListener != null) SpeechEngine.processListener.onError(utteranceId, errorCode);
    }

    @Override
    public void onStart(String utteranceId) {
        if(SpeechEngine.processListener != null) SpeechEngine.processListener.onSpeakingStart(utteranceId);
    }
}
