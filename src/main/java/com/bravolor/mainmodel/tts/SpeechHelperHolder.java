/*
 * Holds the state for one language: its code, the display name returned by toString, the last init
 * or language result, the availability flag and a helper created on demand. Its calls do nothing
 * when there is no helper, and shutdown clears the helper so the next speak creates a new one.
 */
package com.bravolor.mainmodel.tts;

public class SpeechHelperHolder {
    public String lang, name;
    public int langStatus;
    public boolean isAvailable = false;
    public SpeechHelper speechHelper;
    public static boolean isSameLanguage;

    public SpeechHelperHolder(String lang, String name) {
        this.lang = lang;
        this.name = name;
        langStatus = -1;
    }

    @Override
    public String toString(){
        return name;
    }

    public void shutdown(){
        if(speechHelper != null) {
            speechHelper.shutdown();
            speechHelper = null;
        }
    }

    public void stop(){
        if(speechHelper != null) {
            speechHelper.stop();
        }
    }

    public boolean isSpeaking(){
        if(speechHelper == null) return false;
        return speechHelper.isSpeaking();
    }
}
