package com.alteza.com;

final class Audioplayer$17 implements MetadataListener {

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer$17(Audioplayer audioplayer1, AudioItem audioitem) {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown with this item's details.
        audioplayer.removeDialog(3);
        Audioplayer.access$4500(audioplayer);
        audioplayer.trackTitle = item.title;
        // Null metadata clears artist, album and genre, so a previous track's values don't carry
        // over. coverUrl is always cleared.
        if (metadata != null) {
            audioplayer.artist = metadata.artist;
            audioplayer.album = metadata.album;
            audioplayer.genre = metadata.genre;
        } else {
            audioplayer.artist = "";
            audioplayer.album = "";
            audioplayer.genre = "";
        }
        audioplayer.coverUrl = "";
        audioplayer.trackUrl = item.url;
        Audioplayer.access$4300(audioplayer);
        audioplayer.showDetails = true;
        Audioplayer.access$4700(audioplayer);
        audioplayer.showDialog(2);
    }
}
