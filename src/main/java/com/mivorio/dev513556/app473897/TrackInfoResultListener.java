package com.mivorio.dev513556.app473897;

/**
 * Fills the track info fields from the looked-up info, or blanks them when it is null, then shows
 * dialog 2 in place of dialog 3.
 */
final class TrackInfoResultListener implements TrackInfoListener {
	final Audioplayer_1591031662_725690de49 owner;
	final AudioItem item;

	TrackInfoResultListener(Audioplayer_1591031662_725690de49 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.cleanupReceivers();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.c;
			owner.trackInfoAlbum = info.d;
			owner.trackInfoYear = info.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.trackInfoShowing = true;
		owner.setupNotification();
		owner.showDialog(2);
	}
}
