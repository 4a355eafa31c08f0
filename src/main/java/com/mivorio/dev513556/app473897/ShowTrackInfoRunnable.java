/*
 * Fills the owner's track-info fields from the item's title and description, blanking artist,
 * album, year and the stream field, then clears the pending request and swaps dialog 3 for dialog
 * 2.
 */
package com.mivorio.dev513556.app473897;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1591031662_725690de49 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1591031662_725690de49 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description; 
		// The info view starts at the top each time it is shown.
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
