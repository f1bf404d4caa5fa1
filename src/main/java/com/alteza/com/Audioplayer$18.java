package com.alteza.com;

final class Audioplayer$18 implements Runnable {

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer$18(Audioplayer audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and url set. Artist, album, genre and cover are
     * cleared, so no values from a previous track remain.
     */
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer.access$4500(audioplayer);
        Audioplayer.access$4700(audioplayer);
        audioplayer.trackTitle = item.title;
        audioplayer.artist = "";
        audioplayer.album = "";
        audioplayer.genre = "";
        audioplayer.coverUrl = "";
        audioplayer.trackUrl = item.url;
        Audioplayer.access$4300(audioplayer);
        audioplayer.showDetails = true;
        audioplayer.showDialog(2);
    }
}
