package com.google.firebase.a;

/**
 * Stand-in for the remote config settings, under the name its caller uses; it holds the developer
 * mode flag.
 */
public class e {
    boolean developerMode;

    /**
     * Stand-in for the settings builder.
     */
    public static class a_2 {
        private final e settings = new e();

        public a_2 a(boolean developerMode) {
            settings.developerMode = developerMode;
            return this;
        }

        public e a() {
            return settings;
        }
    }
}
