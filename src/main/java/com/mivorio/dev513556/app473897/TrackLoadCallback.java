package com.mivorio.dev513556.app473897;

/**
 * Forwards the result of a stream-info load for one playlist item to the player activity.
 */
final class TrackLoadCallback implements StreamInfoListener {
	final Audioplayer_1591031662_725690de49 owner;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1591031662_725690de49 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only a status page that cannot be parsed or reached keeps the url; every other error is
		// ignored.
		if (code == RemoteMetadataTask.ERROR_PARSE || code == RemoteMetadataTask.ERROR_CONNECTION) {
			owner.lastBadUrl = url;
		}
	}
}
