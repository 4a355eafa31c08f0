package com.mivorio.dev513556.app473897;

/**
 * Shows the track info dialog with only the title and description of the item, clearing the other
 * fields.
 */
final class Audioplayer_1591028937_bd5afc1205$18 implements Runnable {
    final /* synthetic */ Audioplayer_1591028937_bd5afc1205 arg$1;
    final /* synthetic */ AudioItem arg$2;

    Audioplayer_1591028937_bd5afc1205$18(Audioplayer_1591028937_bd5afc1205 playerActivity, AudioItem audioItem) {
        this.arg$1 = playerActivity;
        this.arg$2 = audioItem;
    }

    @Override
    public final void run() {
        this.arg$1.removeDialog(3);
        this.arg$1.trackInfoTask = null;
        // Called here before the fields are set, unlike the listener path that calls it just
        // before showDialog.
        this.arg$1.trackInfoItem = null;
        this.arg$1.trackInfoTitle = this.arg$2.title;
        this.arg$1.trackInfoArtist = "";
        this.arg$1.trackInfoAlbum = "";
        this.arg$1.trackInfoYear = "";
        this.arg$1.trackInfoShoutcast = "";
        this.arg$1.trackInfoDescription = this.arg$2.description;
        this.arg$1.trackInfoScrollY = 0;
        this.arg$1.showingTrackInfo = true;
        this.arg$1.showDialog(2);
    }
}
