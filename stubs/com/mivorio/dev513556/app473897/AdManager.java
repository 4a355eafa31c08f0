package com.mivorio.dev513556.app473897;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network SDK the screens show banners with (not rebuilt): it shows no ad
 * and leaves the banner layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(final Activity activity, final LinearLayout adLayout) {
    }

    public static void loadAd(final Activity activity, final LinearLayout adLayout) {
    }

    public static void show(final Activity activity, final LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void resume() {
    }
}
