package com.mivorio.dev513556.app473897;

final class TrackInfoCallback implements StreamInfoListener {
    final Audioplayer_1591104796_6b3736d786 activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1591104796_6b3736d786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3, fills the info fields and opens dialog 2; a null result leaves artist,
     * album and year empty.
     */
    @Override
    public final void onLoaded(StreamInfo result) {
        activity.removeDialog(Audioplayer_1591104796_6b3736d786.DIALOG_PROGRESS_ID);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No stream status is taken from the result, so this is always empty.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees complete data.
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audioplayer_1591104796_6b3736d786.DIALOG_TRACK_INFO_ID);
    }
}
