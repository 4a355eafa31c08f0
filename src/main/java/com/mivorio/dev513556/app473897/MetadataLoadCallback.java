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
        // Only error codes -3 and -1 record the failing URL; other codes are ignored.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = trackUrl;
        }
    }
}
