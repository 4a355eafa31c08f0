package com.mivorio.dev513556.app473897;

/**
 * Forwards metadata loader results for one audio item to the activity.
 */
final class MetadataLoadCallback implements MetadataLoader.Listener {
    final Audioplayer_1594341823_b31fb7a054 activity;
    final AudioItem item;

    MetadataLoadCallback(Audioplayer_1594341823_b31fb7a054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audioplayer_1594341823_b31fb7a054.access$3300(activity, item, metadata);
    }

    @Override
    public final void onError(String trackUrl, int error) {
        // Only error codes -3 and -1 record the failing URL; other codes are ignored.
        if (error == -3 || error == -1) {
            activity.errorTrackUrl = trackUrl;
        }
    }
}
