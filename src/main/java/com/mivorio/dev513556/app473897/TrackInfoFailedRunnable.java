/*
 * Runs when track info cannot be fetched: dismisses the progress dialog and shows a long toast
 * saying so, leaving the player's pending task and item untouched.
 */
package com.mivorio.dev513556.app473897;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audioplayer_1591104796_6b3736d786 audioplayer;

	TrackInfoFailedRunnable(Audioplayer_1591104796_6b3736d786 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
