/*
 * Turns the result of a stream info lookup for one item into the owner's track info state. Title
 * and description always come from the item. Artist, album and year come from the returned info,
 * or become empty when the lookup yields null. The shoutcast field is always blanked, the scroll
 * is reset, and the pending task and item are cleared.
 */
package com.mivorio.dev513556.app473897;

final class Audioplayer_1585825882_52d5da21d7_TrackInfoResultListener
	implements StreamInfoListener
{
	final Audioplayer_1585825882_52d5da21d7 owner;
	final AudioItem item;

	Audioplayer_1585825882_52d5da21d7_TrackInfoResultListener(Audioplayer_1585825882_52d5da21d7 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the track info fields and shows TRACK_INFO_DIALOG in place of TRACK_INFO_PROGRESS_DIALOG.
	 */
	@Override
	public final void onLoaded(StreamInfo info)
	{
		owner.removeDialog(Audioplayer_1585825882_52d5da21d7.TRACK_INFO_PROGRESS_DIALOG);

		owner.pendingTask = null;
		owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with blank metadata, instead of taking an error
		// path.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingAudioItem = null;
		owner.showDialog(Audioplayer_1585825882_52d5da21d7.TRACK_INFO_DIALOG);
	}
}
