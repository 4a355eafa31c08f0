/*
 * Shows an item's own info: dismisses the progress dialog, clears the pending task and item, fills
 * the track-info title and description from the item with the other fields blank, then opens the
 * track-info dialog.
 */
package com.mivorio.dev513556.app473897;

final class ShowItemInfoRunnable implements Runnable {

	final Audioplayer_1591104796_6b3736d786 audioplayer;
	final AudioItem item;

	ShowItemInfoRunnable(Audioplayer_1591104796_6b3736d786 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
		audioplayer.pendingTask = null;
		audioplayer.pendingItem = null;
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		// Reset so the dialog opens scrolled to the top.
		audioplayer.trackInfoScrollY = 0;
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(Audioplayer_1591104796_6b3736d786.DIALOG_TRACK_INFO_ID);
	}

}
