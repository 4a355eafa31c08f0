package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.content.Intent;

/** Starts an activity of this app by its class name, so a dashboard needs no class reference. */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /**
     * The class name must be fully qualified and name an activity in the manifest, or
     * startActivity throws ActivityNotFoundException.
     */
    public static void launch(final Context context, final String className) {
        context.startActivity(new Intent().setClassName(context, className));
    }
}
