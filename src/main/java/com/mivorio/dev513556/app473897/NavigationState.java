package com.mivorio.dev513556.app473897;

/** Navigation in progress from a dashboard: cleared once a dashboard item has been launched. */
public final class NavigationState {
    /**
     * These are static and shared by all screens, and they reset when the process dies.
     */
    public static boolean active;
    public static int count;

    private NavigationState() {
    }
}
