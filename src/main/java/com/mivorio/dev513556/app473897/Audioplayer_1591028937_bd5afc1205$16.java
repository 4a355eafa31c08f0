package com.mivorio.dev513556.app473897;

/**
 * Forwards a stream info result for the captured audio item to the activity.
 */
final class Audioplayer_1591028937_bd5afc1205$16 implements StreamInfoListener {
    final /* synthetic */ Audioplayer_1591028937_bd5afc1205 arg$1;
    final /* synthetic */ AudioItem arg$2;

    Audioplayer_1591028937_bd5afc1205$16(Audioplayer_1591028937_bd5afc1205 playerActivity, AudioItem audioItem) {
        this.arg$1 = playerActivity;
        this.arg$2 = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.arg$1.prepareTrackInfo(this.arg$2, streamInfo);
    }

    @Override
    public final void onError(String body, int code) {
        // Only failure codes -3 and -1 keep the returned body; other codes drop it.
        if (code == -3 || code == -1) {
            this.arg$1.lastBadHtml = body;
        }
    }
}
