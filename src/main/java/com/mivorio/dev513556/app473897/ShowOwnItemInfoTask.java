/*
 * Shows the track-info dialog for an item using only its own title and description. It closes the
 * progress dialog, clears the owner's pending task and item, empties the artist, album, year and
 * shoutcast fields, resets scrolling and opens the dialog.
 */
package com.mivorio.dev513556.app473897;

final class ShowOwnItemInfoTask implements Runnable {
	final Audioplayer_1591104796_6b3736d786	owner;
  final AudioItem							item;

	ShowOwnItemInfoTask(Audioplayer_1591104796_6b3736d786 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
    owner.pendingTask = null;
		owner.pendingItem = null;
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1591104796_6b3736d786.DIALOG_TRACK_INFO_ID);
  }
}
