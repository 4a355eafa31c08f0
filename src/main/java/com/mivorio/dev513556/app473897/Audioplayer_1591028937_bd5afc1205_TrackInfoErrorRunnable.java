/*
 * Runs on the owning player screen and changes no track-info field, so trackInfoTask is left as it
 * was.
 */
package com.mivorio.dev513556.app473897;

import android.widget.Toast;

/**
 * Closes DLG_GETTING_TRACK_INFO and tells the user track info could not be fetched.
 */
final class Audioplayer_1591028937_bd5afc1205_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591028937_bd5afc1205 owner;

    Audioplayer_1591028937_bd5afc1205_TrackInfoErrorRunnable(Audioplayer_1591028937_bd5afc1205 playerActivity) {
        this.owner = playerActivity;
    }

    @Override
    public final void run() {
        // removeDialog drops the managed dialog's kept instance, so a later showDialog builds it
        // anew.
        this.owner.removeDialog(Audioplayer_1591028937_bd5afc1205.DLG_GETTING_TRACK_INFO);
        // The owner screen is the Context for the toast and its string.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
