package com.mivorio.dev513556.app473897;

/**
 * Fills the track info fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1591028937_bd5afc1205$17 implements StreamInfoListener {
    final /* synthetic */ Audioplayer_1591028937_bd5afc1205 arg$1;
    final /* synthetic */ AudioItem arg$2;

    Audioplayer_1591028937_bd5afc1205$17(Audioplayer_1591028937_bd5afc1205 playerActivity, AudioItem audioItem) {
        this.arg$1 = playerActivity;
        this.arg$2 = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo trackInfo) {
        this.arg$1.removeDialog(3);
        this.arg$1.trackInfoTask = null;
        this.arg$1.trackInfoTitle = this.arg$2.title;
        // A null result leaves artist, album and year as empty strings so the dialog never shows
        // stale values.
        if (trackInfo != null) {
            this.arg$1.trackInfoArtist = trackInfo.artist;
            this.arg$1.trackInfoAlbum = trackInfo.album;
            this.arg$1.trackInfoYear = trackInfo.year;
        } else {
            this.arg$1.trackInfoArtist = "";
            this.arg$1.trackInfoAlbum = "";
            this.arg$1.trackInfoYear = "";
        }
        this.arg$1.trackInfoShoutcast = "";
        this.arg$1.trackInfoDescription = this.arg$2.description;
        this.arg$1.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built with the flag already true.
        this.arg$1.showingTrackInfo = true;
        this.arg$1.trackInfoItem = null;
        this.arg$1.showDialog(2);
    }
}
