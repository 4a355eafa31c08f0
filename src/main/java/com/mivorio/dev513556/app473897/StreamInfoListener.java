package com.mivorio.dev513556.app473897;

/**
 * Receives the result of a track info lookup (a TrackInfoTask) on the main thread.
 */
public interface StreamInfoListener {
	/**
	 * The lookup's result: the stream status or the file tags, StreamInfo.empty() when the track
	 * tells nothing, or null when the lookup failed.
	 */
	void onLoaded(StreamInfo info);

	/**
	 * A live stream's status page could not be read; called before onLoaded(null). The url is the
	 * stream's address, the code one of RemoteMetadataTask's ERROR_ values.
	 */
	default void onError(String url, int code) {
	}
}
