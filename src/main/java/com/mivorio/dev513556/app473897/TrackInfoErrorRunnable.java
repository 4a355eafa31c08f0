/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev513556.app473897;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1591031662_725690de49 owner;

	TrackInfoErrorRunnable(Audioplayer_1591031662_725690de49 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
