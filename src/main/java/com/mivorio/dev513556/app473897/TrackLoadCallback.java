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
	public final void onLoaded(StreamInfo title) {
		owner.showTrackInfo(item, title);
	}

	@Override
	public final void onError(String text, int type) {
		// Only error types -3 and -1 keep the returned text; every other error type is ignored.
		if (type == -3 || type == -1) {
			owner.lastBadHtml = text;
		}
	}
}
