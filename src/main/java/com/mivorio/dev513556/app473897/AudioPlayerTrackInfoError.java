/*
 * Reports that track details could not be fetched by closing the progress dialog and showing a
 * long toast with the error text.
 */
package com.mivorio.dev513556.app473897;

import android.widget.Toast;

final class AudioPlayerTrackInfoError implements Runnable {
	final Audioplayer_1591104796_6b3736d786 owner;

	AudioPlayerTrackInfoError(Audioplayer_1591104796_6b3736d786 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
