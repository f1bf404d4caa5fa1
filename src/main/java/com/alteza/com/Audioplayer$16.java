package com.alteza.com;

final class Audioplayer$16 implements TrackInfoLoader.Listener {

    final Audioplayer audioplayer;
    final AudioItem item;


    Audioplayer$16(Audioplayer audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        Audioplayer.access$2900(audioplayer, item, info);
    }

    @Override
    public final void onStatus(String message, int status)
    {
        // Only statuses -3 and -1 record the message. Any other status leaves errorMessage
        // unchanged.
        if(status == -3 || status == -1)
            audioplayer.errorMessage = message;
    }
}
