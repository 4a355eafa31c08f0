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
	public final void onError(String url, int errorCode) {
		// The url is kept only when the status page cannot be reached or parsed; all other errors are ignored.
		if (errorCode == RemoteMetadataTask.ERROR_CONNECTION || errorCode == RemoteMetadataTask.ERROR_PARSE) {
			owner.lastBadUrl = url;
		}
	}
}
