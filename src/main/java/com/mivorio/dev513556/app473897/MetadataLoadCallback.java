package com.mivorio.dev513556.app473897;

/**
 * Forwards metadata loader results for one audio item to the activity.
 */
final class MetadataLoadCallback implements StreamInfoListener {
    final Audioplayer_1591104796_6b3736d786 activity;
    final AudioItem item;

    MetadataLoadCallback(Audioplayer_1591104796_6b3736d786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String trackUrl, int error) {
        // Only a status page that cannot be parsed or reached records the failing URL; other codes
        // are ignored.
        if (error == RemoteMetadataTask.ERROR_PARSE || error == RemoteMetadataTask.ERROR_CONNECTION) {
            activity.lastBadUrl = trackUrl;
        }
    }
}
