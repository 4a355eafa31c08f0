/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and stream status left empty. It first removes the progress dialog and clears the
 * pending task and item, then scrolls the text back to the top.
 */
package com.mivorio.dev513556.app473897;

final class ShowTrackRunnable implements Runnable {
    final Audioplayer_1591104796_6b3736d786 activity;
    final AudioItem item;

    ShowTrackRunnable(Audioplayer_1591104796_6b3736d786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audioplayer_1591104796_6b3736d786.DIALOG_TRACK_INFO_ID);
    }
}
