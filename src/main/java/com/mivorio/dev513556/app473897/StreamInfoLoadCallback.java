package com.mivorio.dev513556.app473897;

/**
 * Passes loaded stream info on to the player; on failure it only keeps the stream's url, when the
 * status page cannot be reached or parsed.
 */
final class StreamInfoLoadCallback implements StreamInfoListener {

	final Audioplayer_1591104796_6b3736d786 audioplayer;
	final AudioItem item;

	StreamInfoLoadCallback(Audioplayer_1591104796_6b3736d786 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		// A null (failed) result, an empty() result and a filled one all go through; showTrackInfo
		// tells them apart.
		audioplayer.showTrackInfo(item, streamInfo);
	}

	/**
	 * onError comes before onLoaded(null), so lastBadUrl is already set when showTrackInfo runs.
	 */
	@Override
	public final void onError(String url, int error) {
		// Other error codes leave lastBadUrl unchanged.
		if (error == RemoteMetadataTask.ERROR_PARSE || error == RemoteMetadataTask.ERROR_CONNECTION) {
			audioplayer.lastBadUrl = url;
		}
	}

}
