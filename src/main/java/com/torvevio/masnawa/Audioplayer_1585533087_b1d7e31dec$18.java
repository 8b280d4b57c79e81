package com.torvevio.masnawa;

final class Audioplayer_1585533087_b1d7e31dec$18 implements Runnable {

    final Audioplayer_1585533087_b1d7e31dec outer;
    private final AudioItem item;

    Audioplayer_1585533087_b1d7e31dec$18 (Audioplayer_1585533087_b1d7e31dec paramAudioplayer_1585533087_b1d7e31dec, AudioItem item) {
        outer = paramAudioplayer_1585533087_b1d7e31dec;
        this.item = item;
    }

    /**
     * Shows info for the item with only title and description; artist, album, comment and link are
     * blanked.
     */
    @Override
    public final void run () {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

        outer.endTrackInfo();
        outer.endFileInfo();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";

        outer.infoLink = "";
        outer.infoDescription = item.description;

        outer.updateTrackInfoOnScreen();

        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
