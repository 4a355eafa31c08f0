/*
 * Handles loaded stream info by filling the owner's track-info fields from the item and the info,
 * clearing the pending task and item, and replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev513556.app473897;

final class TrackInfoResultListener implements StreamInfoListener {
	final Audioplayer_1591031662_725690de49 owner;
	final AudioItem item;

	TrackInfoResultListener(Audioplayer_1591031662_725690de49 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onLoaded(StreamInfo info) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// With null info, artist, album and year are blanked, so the dialog shows only the title
		// and description.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
