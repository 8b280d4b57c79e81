package com.torvevio.masnawa;

/**
 * Callback tied to one AudioItem, so loaded track info is passed on with the item it was requested
 * for.
 */
final class Audioplayer_1585533087_b1d7e31dec$16 implements DialogHost.Callback {

    final Audioplayer_1585533087_b1d7e31dec outer;
    private final AudioItem item;

    Audioplayer_1585533087_b1d7e31dec$16 (Audioplayer_1585533087_b1d7e31dec paramAudioplayer_1585533087_b1d7e31dec, AudioItem item) {
        super();

        outer = paramAudioplayer_1585533087_b1d7e31dec;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        outer.showTrackInformationOnScreen(item, info);
    }

    @Override
    public final void onStatus (String message, int severity) {
        // Only severities -3 and -1 set the info message; all others are ignored.
        if (severity == -3 || severity == -1) {
            outer.infoMessage = message;
        }
    }
}
