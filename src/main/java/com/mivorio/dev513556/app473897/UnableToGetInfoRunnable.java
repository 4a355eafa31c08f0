/*
 * Removes the progress dialog and tells the user with a long toast that track information could
 * not be fetched.
 */
package com.mivorio.dev513556.app473897;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audioplayer_1591104796_6b3736d786 activity;

    UnableToGetInfoRunnable(Audioplayer_1591104796_6b3736d786 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
