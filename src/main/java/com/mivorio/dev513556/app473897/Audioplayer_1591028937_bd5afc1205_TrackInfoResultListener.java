/*
 * The onLoaded half of a track-info request, run with the fetched details. A null result still
 * opens the dialog, with artist, album and year left blank. The title and description come from
 * the item, not from the result.
 */
package com.mivorio.dev513556.app473897;

/**
 * Fills the track info fields from the result and shows DLG_TRACK_INFO in place of DLG_GETTING_TRACK_INFO.
 */
final class Audioplayer_1591028937_bd5afc1205_TrackInfoResultListener implements StreamInfoListener {
    final Audioplayer_1591028937_bd5afc1205 owner;
    final AudioItem item;

    Audioplayer_1591028937_bd5afc1205_TrackInfoResultListener(Audioplayer_1591028937_bd5afc1205 playerActivity, AudioItem audioItem) {
        this.owner = playerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo trackInfo) {
        this.owner.removeDialog(Audioplayer_1591028937_bd5afc1205.DLG_GETTING_TRACK_INFO);
        // trackInfoTask is cleared at once, while trackInfoItem is cleared only just before the
        // dialog appears.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result counts as no details, so the three fields become empty strings rather than
        // null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast text is never taken from the result and is always blank here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        // Every field is set before this call, so the dialog opens with the new track's values.
        this.owner.showDialog(Audioplayer_1591028937_bd5afc1205.DLG_TRACK_INFO);
    }
}
