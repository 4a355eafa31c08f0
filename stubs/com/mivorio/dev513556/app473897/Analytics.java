package com.mivorio.dev513556.app473897;

import android.util.Log;

/** Stand-in for the analytics service the app reports screens and events to (not rebuilt): it only logs. */
public final class Analytics {
    private Analytics() {
    }

    public static void track(final String category, final String action, final String label) {
        Log.d("Analytics", category + "/" + action + "/" + label);
    }

    public static void logEvent(final String category, final String action, final String label) {
        track(category, action, label);
    }

    public static void trackEvent(final String category, final String action, final String label) {
        track(category, action, label);
    }
}
