/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), a remote service that
 * no Maven registry serves. There is no server: the config keeps the defaults it is given, and
 * fetch and activate complete successfully without changing any value.
 */
package com.google.firebase.remoteconfig;

/**
 * State of the remote config; holds the settings last set.
 */
public class FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
