package com.mivorio.dev513556.app473897;

final class AudioPlayerTrackListener implements StreamInfoListener {
	/**
	 * Receives the results of the metadata load for one item.
	 */
	final Audioplayer_1591104796_6b3736d786	owner;
	final AudioItem							item;

	AudioPlayerTrackListener(Audioplayer_1591104796_6b3736d786 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The html is kept only for the error codes -1 and -3; all other errors are ignored.
		if (errorCode == -1 || errorCode == -3) {
			owner.lastBadHtml = html;
		}
	}
}
