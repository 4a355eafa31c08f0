package com.mivorio.dev513556.app473897;

/**
 * Load callback for an item's remote metadata; it forwards the result to the owner.
 */
final class Audioplayer_1585825882_52d5da21d7$16
	implements StreamInfoListener
{
	final Audioplayer_1585825882_52d5da21d7 owner;
	final AudioItem item;

	Audioplayer_1585825882_52d5da21d7$16(Audioplayer_1585825882_52d5da21d7 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo loadedItem)
	{
		owner.showTrackInfo(this.item, loadedItem);
	}

	@Override
	public final void onError(String bodyText, int statusCode)
	{
		// For status codes -3 and -1 the response body is kept in lastBadHtml; other errors are
		// ignored.
		if (statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = bodyText;
	}
}
