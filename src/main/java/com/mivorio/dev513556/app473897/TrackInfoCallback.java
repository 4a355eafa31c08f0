package com.mivorio.dev513556.app473897;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1594341823_b31fb7a054 activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1594341823_b31fb7a054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3, fills the info fields and opens dialog 2; a null result leaves artist,
     * album and genre empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        Audioplayer_1594341823_b31fb7a054.access$5300(activity);
        activity.infoTitle = item.title;
        if (result != null) {
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
            activity.infoGenre = result.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // No comment is taken from the result, so this is always empty.
        activity.infoComment = "";
        activity.infoUrl = item.uri;
        Audioplayer_1594341823_b31fb7a054.access$5100(activity);
        // Set before showDialog so the dialog sees complete data.
        activity.trackInfoReady = true;
        Audioplayer_1594341823_b31fb7a054.access$5500(activity);
        activity.showDialog(2);
    }
}
