package com.mivorio.dev513556.app473897;

final class ShowTrackRunnable implements Runnable {
    final Audioplayer_1594341823_b31fb7a054 activity;
    final AudioItem item;

    ShowTrackRunnable(Audioplayer_1594341823_b31fb7a054 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1594341823_b31fb7a054.access$5300(activity);
        Audioplayer_1594341823_b31fb7a054.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.uri;
        Audioplayer_1594341823_b31fb7a054.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
