/*
 * Callbacks for availability, engine and language results, and each utterance's start, speaking,
 * completion and errors. Its fields are implicitly static and final.
 */
package com.bravolor.mainmodel.tts;

public interface SpeechProcessListener {
    void onAvailable(boolean available, String lang);
    void onInit(int langStatus, String lang);
    void onStart(String utteranceId);
    void onSpeakingStart(String utteranceId);
    void onCompleted(String utteranceId);
    void onError(String utteranceId);
    void onError(String utteranceId, int errorCode);

    int id_2 = 0;

    SpeechHelperButton.OnSpeechButtonListener speechButtonListener = null;
}
