package com.alteza.com;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {

    final Audioplayer audioplayer;

    Audioplayer$19(Audioplayer audioplayer1) {
        audioplayer = audioplayer1;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
