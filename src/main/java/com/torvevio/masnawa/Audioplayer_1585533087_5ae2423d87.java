package com.torvevio.masnawa;

import android.content.Intent;

/**
 * Player screen that lists the playlist of its own PlaylistManager and shows a track's title,
 * artist, album, genre and location.
 */
public class Audioplayer_1585533087_5ae2423d87 extends PlayerScreen {

    /** Set by the track info callback when the track could not be found or read. */
    String statusMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoPerformer;
    String infoLocation;
    boolean showingTrackInfo;

    public Audioplayer_1585533087_5ae2423d87() {
        super(Audioplayer_1585533087_5ae2423d87_PlaylistManager.getPrefix(), Audioplayer_1585533087_5ae2423d87_PlaylistManager.class,
                "Audioplayer_1585533087_5ae2423d87.playlist",
                R.array.player_5ae2423d87_files, R.array.player_5ae2423d87_titles,
                R.array.player_5ae2423d87_descriptions, R.array.player_5ae2423d87_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1585533087_5ae2423d87_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1585533087_5ae2423d87_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585533087_5ae2423d87_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogHost.Callback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1585533087_5ae2423d87$16(this, item);
    }

    void showTrackInformationOnScreen(AudioItem item, TrackInfo trackInfo) {
        showTrackInfoResult(item, trackInfo, new Audioplayer_1585533087_5ae2423d87$17(this, item),
                new Audioplayer_1585533087_5ae2423d87$18(this, item), new Audioplayer_1585533087_5ae2423d87$19(this));
    }

    void updateTrackInfoOnScreen() {
        setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_performer, R.string.label_location},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoPerformer, infoLocation);
    }
}
