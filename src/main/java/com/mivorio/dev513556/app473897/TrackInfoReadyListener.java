/*
 * Receives loaded stream info for an item and shows it: clears the progress dialog and pending
 * state, takes title and description from the item and artist, album and year from the result,
 * then opens the track-info dialog.
 */
package com.mivorio.dev513556.app473897;

final class TrackInfoReadyListener implements StreamInfoListener {

	final Audioplayer_1591104796_6b3736d786 audioplayer;
	final AudioItem item;

	TrackInfoReadyListener(Audioplayer_1591104796_6b3736d786 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo trackInfo) {
		audioplayer.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
		audioplayer.pendingTask = null;
		audioplayer.trackInfoTitle = item.title;
		// A null result blanks those three fields so values from an earlier item are not shown;
		// the shoutcast field is always blank here.
		if (trackInfo != null) {
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		}
		else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.trackInfoScrollY = 0;
		audioplayer.showingTrackInfo = true;
		audioplayer.pendingItem = null;
		audioplayer.showDialog(Audioplayer_1591104796_6b3736d786.DIALOG_TRACK_INFO_ID);
	}

}
