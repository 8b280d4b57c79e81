package com.torvevio.masnawa;

import android.widget.Toast;

final class Audioplayer_1585533087_b1d7e31dec$19 implements Runnable {

    final Audioplayer_1585533087_b1d7e31dec outer;

    Audioplayer_1585533087_b1d7e31dec$19 (Audioplayer_1585533087_b1d7e31dec paramAudioplayer_1585533087_b1d7e31dec) {
        outer = paramAudioplayer_1585533087_b1d7e31dec;
    }

    @Override
    public final void run () {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
