/*
 * Opens the track info dialog for an item using only what the item carries. It closes the progress
 * dialog and clears the pending request and item. It then fills the title and description from the
 * item before the dialog is shown.
 */
package com.mivorio.dev513556.app473897;

final class Audioplayer_1591028937_bd5afc1205_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591028937_bd5afc1205 owner;
    final AudioItem item;

    Audioplayer_1591028937_bd5afc1205_ShowTrackInfoRunnable(Audioplayer_1591028937_bd5afc1205 playerActivity, AudioItem audioItem) {
        this.owner = playerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1591028937_bd5afc1205.DLG_GETTING_TRACK_INFO);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so that values left from an earlier track
        // are not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Each track's info starts scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer_1591028937_bd5afc1205.DLG_TRACK_INFO);
    }
}
