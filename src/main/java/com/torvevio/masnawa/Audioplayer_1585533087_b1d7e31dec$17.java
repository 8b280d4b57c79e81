package com.torvevio.masnawa;

final class Audioplayer_1585533087_b1d7e31dec$17 implements TrackInfoListener {

    final Audioplayer_1585533087_b1d7e31dec outer;
    private final AudioItem item;

    Audioplayer_1585533087_b1d7e31dec$17 (Audioplayer_1585533087_b1d7e31dec paramAudioplayer_1585533087_b1d7e31dec, AudioItem item) {
        super();

        outer = paramAudioplayer_1585533087_b1d7e31dec;
        this.item = item;
    }

    @Override
    public final void onResult (TrackInfoResult result) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

        outer.endTrackInfo();
        outer.infoTitle = item.title;
        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoComment = result.comment;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }

        // The link is always cleared, whatever the result.
        outer.infoLink = "";
        outer.infoDescription = item.description;

        outer.updateTrackInfoOnScreen();

        outer.showTrackInfo = true;
        outer.endFileInfo();
        outer.showDialog(2);
    }
}
