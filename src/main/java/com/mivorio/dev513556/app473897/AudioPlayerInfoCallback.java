package com.mivorio.dev513556.app473897;

final class AudioPlayerInfoCallback implements TrackInfoListener {
	final Audioplayer_1591030454_ad1546f471	owner;
	final AudioItem							item;

	AudioPlayerInfoCallback(Audioplayer_1591030454_ad1546f471 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo vTrackInfo) {
		// Closes dialog 3 and then shows dialog 2 with the fetched track info.
		owner.removeDialog(3);
		owner.clearAdInfo();
		owner.trackTitle = this.item.title;
		if (vTrackInfo != null) {
			owner.artist = vTrackInfo.artist;
			owner.album = vTrackInfo.album;
			owner.year = vTrackInfo.year;
		} else {
			// Without track info the fields are blanked so values from the previous track are not
			// shown.
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		owner.shoutcast = "";
		owner.description = this.item.description;
		owner.resetInfoTextViews();
		owner.showingTrackInfo = true;
		owner.updateArtWork();
		owner.showDialog(2);
	}
}
