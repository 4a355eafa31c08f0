/*
 * Receives the stream details for an audio item and shows them: it closes the progress dialog,
 * clears the owner's pending task and item, fills the owner's track-info fields from the item and
 * the details, and opens the track-info dialog.
 */
package com.mivorio.dev513556.app473897;

final class AudioPlayerInfoCallback implements StreamInfoListener {
	final Audioplayer_1591104796_6b3736d786	owner;
	final AudioItem							item;

	AudioPlayerInfoCallback(Audioplayer_1591104796_6b3736d786 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
		owner.pendingTask = null;
		owner.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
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
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audioplayer_1591104796_6b3736d786.DIALOG_TRACK_INFO_ID);
	}
}
