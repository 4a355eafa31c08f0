package com.mivorio.dev513556.app473897;

/**
 * Forwards a stream info result for the captured audio item to the activity.
 */
final class Audioplayer_1591028937_bd5afc1205_TrackLoadCallback implements StreamInfoListener {
    final Audioplayer_1591028937_bd5afc1205 owner;
    final AudioItem item;

    Audioplayer_1591028937_bd5afc1205_TrackLoadCallback(Audioplayer_1591028937_bd5afc1205 playerActivity, AudioItem audioItem) {
        this.owner = playerActivity;
        this.item = audioItem;
    }

    /**
     * Uses the item captured when the callback was made, so a late result stays tied to the track
     * it was requested for.
     */
    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.owner.prepareTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a status page that cannot be parsed or reached keeps the url; other codes drop it.
        if (code == RemoteMetadataTask.ERROR_PARSE || code == RemoteMetadataTask.ERROR_CONNECTION) {
            this.owner.lastBadUrl = url;
        }
    }
}
