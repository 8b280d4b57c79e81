/*
 * Player screen for one fixed playlist built from four string-array resources, with the current
 * playlist kept in its PlaylistManager's static state rather than on the screen. A track info
 * request goes through AudioItemCallback, whose onTrackInfo hands the TrackInfo to
 * showTrackInformationOnScreen. That method gives PlayerScreen three handlers: one for a fetched
 * result, one for showing the item without fetched details, and one for failure. Both success
 * handlers fill the info fields and write them to the screen before dialog 2 is shown.
 */
package com.torvevio.masnawa;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen that lists the playlist of its own PlaylistManager and shows a track's title,
 * artist, album, genre and location.
 */
public class Audioplayer_1585533087_5ae2423d87 extends PlayerScreen {

    /** Set by the track info callback when the track could not be found or read. */
    String statusMessage;

    /**
     * These fields are filled by AudioItemTrackInfoListener or AudioItemInfoRunnable and read by
     * updateTrackInfoOnScreen. They keep the last track's values until the next successful fill.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoPerformer;
    String infoLocation;
    boolean showingTrackInfo;

    public Audioplayer_1585533087_5ae2423d87() {
        // Hands PlayerScreen this manager's prefix and class, the playlist file name, and the ids
        // of four string arrays for files, titles, descriptions and track types.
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
        // The playlist is read from and written to the manager's static state, so anything else
        // using that manager sees the same playlist.
        return Audioplayer_1585533087_5ae2423d87_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585533087_5ae2423d87_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each request gets a new callback bound to the item it was made for, so the fields describe
     * that item.
     */
    @Override
    DialogHost.Callback createTrackInfoCallback(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    void showTrackInformationOnScreen(AudioItem item, TrackInfo trackInfo) {
        showTrackInfoResult(item, trackInfo, new AudioItemTrackInfoListener(this, item),
                new AudioItemInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
    }

    void updateTrackInfoOnScreen() {
        // Labels and values are listed in the same order: title, artist, album, genre, performer,
        // location. Keep both lists in step when adding or moving a field.
        setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_performer, R.string.label_location},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoPerformer, infoLocation);
    }

    static final class AudioItemCallback implements DialogHost.Callback {
        AudioItemCallback(Audioplayer_1585533087_5ae2423d87 player, AudioItem audioItem) {
            super();
            this.player = player;
            this.item = audioItem;
        }


        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            player.showTrackInformationOnScreen(item, trackInfo);
        }

        @Override
        public final void onStatus(String msg, int status) {
            // leave dialog box alone but store the message for these status codes
            if ((status == DialogHost.STATUS_READ_ERROR) || (status == DialogHost.STATUS_NOT_FOUND)) {
                // Any other status code changes nothing, so statusMessage keeps its old value,
                // which is null until one of these two codes arrives.
                player.statusMessage = msg;
            }
        }

        final Audioplayer_1585533087_5ae2423d87 player;
        final AudioItem item;
    }

    static final class AudioItemTrackInfoListener implements TrackInfoListener {
        AudioItemTrackInfoListener(Audioplayer_1585533087_5ae2423d87 player, AudioItem audioItem) {
            super();
            this.player = player;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackInfoResult playerTrackInfo) {
            // dismiss the progress dialog
            player.removeDialog(3);
            player.endTrackInfo();
            // dialog box shows track info for the item that we were trying to get info for
            player.infoTitle = item.title;
            // A null result still opens dialog 2, with artist, album and genre blank and the title
            // and location taken from the item.
            if (playerTrackInfo != null) {
                player.infoArtist = playerTrackInfo.artist;
                player.infoAlbum = playerTrackInfo.album;
                player.infoGenre = playerTrackInfo.genre;
            }
            else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // Performer is always blank, because neither success handler fills it from the result.
            player.infoPerformer = "";
            player.infoLocation = item.location;
            player.updateTrackInfoOnScreen();
            player.showingTrackInfo = true;
            // Here endFileInfo runs after the fields are filled, whereas AudioItemInfoRunnable
            // ends both steps before filling them.
            player.endFileInfo();
            // now we can actually show the modal dialog box
            player.showDialog(2);
        }
        final Audioplayer_1585533087_5ae2423d87 player;
        final AudioItem item;
    }

    static final class AudioItemInfoRunnable implements Runnable {
        AudioItemInfoRunnable(Audioplayer_1585533087_5ae2423d87 player, AudioItem audioItem) {
            super();
            this.player = player;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Used when there is no fetched result. It opens the same dialog as onResult, but only
            // the title and location come from the item and every other field is blank.
            player.removeDialog(3);
            player.endTrackInfo();
            player.endFileInfo();
            // dialog box shows track info for the item that we were trying to get info for
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoPerformer = "";
            player.infoLocation = item.location;
            player.updateTrackInfoOnScreen();
            player.showingTrackInfo = true;
            // now we can actually show the modal dialog box
            player.showDialog(2);
        }

        final Audioplayer_1585533087_5ae2423d87 player;
        final AudioItem item;
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audioplayer_1585533087_5ae2423d87 player) {
            super();
            this.player = player;
        }

        @Override
        public final void run() {
            // dismiss the progress dialog
            player.removeDialog(3);
            // Failure leaves the info fields, showingTrackInfo and dialog 2 as they were.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1585533087_5ae2423d87 player;
    }
}
