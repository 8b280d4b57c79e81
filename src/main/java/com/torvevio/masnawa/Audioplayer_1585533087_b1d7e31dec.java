package com.torvevio.masnawa;

import android.content.Intent;

/**
 * Player screen that lists the playlist of its own PlaylistManager and shows a track's title,
 * artist, album, comment and description.
 */
public class Audioplayer_1585533087_b1d7e31dec extends PlayerScreen {

    /** Set by the track info callback when the track could not be found or read. */
    String infoMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoLink;
    String infoDescription;
    boolean showTrackInfo;

    public Audioplayer_1585533087_b1d7e31dec() {
        super(Audioplayer_1585533087_b1d7e31dec_PlaylistManager.getKeyPrefix(), Audioplayer_1585533087_b1d7e31dec_PlaylistManager.class,
                "Audioplayer_1585533087_b1d7e31dec.playlist",
                R.array.player_b1d7e31dec_files, R.array.player_b1d7e31dec_titles,
                R.array.player_b1d7e31dec_descriptions, R.array.player_b1d7e31dec_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1585533087_b1d7e31dec_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1585533087_b1d7e31dec_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585533087_b1d7e31dec_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    DialogHost.Callback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1585533087_b1d7e31dec$16(this, item);
    }

    void showTrackInformationOnScreen(AudioItem item, TrackInfo trackInfo) {
        showTrackInfoResult(item, trackInfo, new Audioplayer_1585533087_b1d7e31dec$17(this, item),
                new Audioplayer_1585533087_b1d7e31dec$18(this, item), new Audioplayer_1585533087_b1d7e31dec$19(this));
    }

    void updateTrackInfoOnScreen() {
        setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_comment, R.string.label_link, R.string.label_description},
                infoTitle, infoArtist, infoAlbum, infoComment, infoLink, infoDescription);
    }
}
