package com.google.firebase.remoteconfig;

/**
 * Stand-in for the Firebase Remote Config settings; it holds the developer mode flag.
 */
public class FirebaseRemoteConfigSettings {
    boolean developerMode;

    public static class Builder {
        private final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings();

        public Builder setDeveloperModeEnabled(boolean developerMode) {
            settings.developerMode = developerMode;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return settings;
        }
    }
}
