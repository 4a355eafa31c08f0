package com.mivorio.dev513556.app473897;

final class AudioPlayerReloadTask implements Runnable {
	final Audioplayer_1591030454_ad1546f471	owner;
  final AudioItem							item;

	AudioPlayerReloadTask(Audioplayer_1591030454_ad1546f471 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the track-info callback, but artist, album and year are always cleared.
		owner.removeDialog(3);
    owner.clearAdInfo();
		owner.updateArtWork();
    owner.trackTitle = this.item.title;
    owner.artist = "";
    owner.album = "";
    owner.year = "";
		owner.shoutcast = "";
		owner.description = this.item.description;
    owner.resetInfoTextViews();
    owner.showingTrackInfo = true;
		owner.showDialog(2);
  }
}
