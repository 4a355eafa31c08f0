package com.mivorio.dev513556.app473897;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1591028937_bd5afc1205$19 implements Runnable {
    final /* synthetic */ Audioplayer_1591028937_bd5afc1205 arg$1;

    Audioplayer_1591028937_bd5afc1205$19(Audioplayer_1591028937_bd5afc1205 playerActivity) {
        this.arg$1 = playerActivity;
    }

    @Override
    public final void run() {
        this.arg$1.removeDialog(3);
        // The activity is the Toast context, so the toast follows the activity and outlives no
        // other screen.
        Toast.makeText(this.arg$1, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
