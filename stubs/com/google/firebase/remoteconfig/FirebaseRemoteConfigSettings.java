/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), a remote service that
 * no Maven registry serves. There is no server: the config keeps the defaults it is given, and
 * fetch and activate complete successfully without changing any value.
 */
package com.google.firebase.remoteconfig;

/**
 * Settings of the remote config; the code builds them with no options, so developer mode is off.
 */
public class FirebaseRemoteConfigSettings {
    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }

    public static class Builder {

        /**
         * This builder has no setDeveloperModeEnabled, unlike the real one.
         */
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(false);
        }
    }
}
