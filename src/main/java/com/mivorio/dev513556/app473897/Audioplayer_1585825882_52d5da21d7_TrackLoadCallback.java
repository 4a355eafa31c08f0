package com.mivorio.dev513556.app473897;

/**
 * Load callback for an item's remote metadata; it forwards the result to the owner.
 */
final class Audioplayer_1585825882_52d5da21d7_TrackLoadCallback
	implements StreamInfoListener
{
	final Audioplayer_1585825882_52d5da21d7 owner;
	final AudioItem item;

	Audioplayer_1585825882_52d5da21d7_TrackLoadCallback(Audioplayer_1585825882_52d5da21d7 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Passes the item captured at construction, not whatever item is current when the result
	 * arrives.
	 */
	@Override
	public final void onLoaded(StreamInfo info)
	{
		owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
		// When the status page cannot be reached or parsed the url is kept in lastBadUrl; other
		// errors are ignored.
		if (statusCode == RemoteMetadataTask.ERROR_PARSE || statusCode == RemoteMetadataTask.ERROR_CONNECTION)
			owner.lastBadUrl = url;
	}
}
