package com.mivorio.dev513556.app473897;

/** Stand-in for the event tracker of the analytics service (not rebuilt): it hands events to the Analytics stand-in. */
public final class Tracker {
    private Tracker() {
    }

    public static void track(final String category, final String action, final String label) {
        Analytics.track(category, action, label);
    }
}
