/*
 * Opens the track info dialog for an item using only the item's own title and description. It
 * closes the progress dialog, clears the owner's pending task and item, blanks the artist, album,
 * year and shoutcast fields, resets the scroll position to the top, and then shows
 * TRACK_INFO_DIALOG.
 */
package com.mivorio.dev513556.app473897;

final class Audioplayer_1585825882_52d5da21d7_ShowTrackInfoRunnable
	implements Runnable
{
	final Audioplayer_1585825882_52d5da21d7 owner;
	final AudioItem item;

	Audioplayer_1585825882_52d5da21d7_ShowTrackInfoRunnable(Audioplayer_1585825882_52d5da21d7 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1585825882_52d5da21d7.TRACK_INFO_PROGRESS_DIALOG);

		owner.pendingTask = null;
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1585825882_52d5da21d7.TRACK_INFO_DIALOG);
	}
}
