/*
 * Player screen for one fixed playlist built from four string-array resources, with the current
 * playlist kept in its PlaylistManager's static state. Track info flows from
 * AudioItemCallback.onTrackInfo into showTrackInformationOnScreen, which hands PlayerScreen one
 * handler for a fetched result, one for the item without fetched details, and one for failure. The
 * two success handlers fill title, artist, album, comment, link and description, push them to the
 * screen, set showTrackInfo and then show dialog 2. The failure handler only dismisses dialog 3
 * and shows a toast.
 */
package com.torvevio.masnawa;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen that lists the playlist of its own PlaylistManager and shows a track's title,
 * artist, album, comment and description.
 */
public class Audioplayer_1585533087_b1d7e31dec extends PlayerScreen {

    /** Set by the track info callback when the track could not be found or read. */
    String infoMessage;

    /**
     * These hold the values last shown. Each success handler overwrites them, and failure leaves
     * them alone.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoLink;
    String infoDescription;
    boolean showTrackInfo;

    public Audioplayer_1585533087_b1d7e31dec() {
        // Uses getKeyPrefix and getLoadedPlaylist/setLoadedPlaylist of this screen's own manager,
        // together with a playlist file name and array ids specific to this screen.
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
        // A new callback per request keeps the item it was made for, so the fields describe that
        // item.
        return new AudioItemCallback(this, item);
    }

    void showTrackInformationOnScreen(AudioItem item, TrackInfo trackInfo) {
        showTrackInfoResult(item, trackInfo, new AudioItemTrackInfoListener(this, item),
                new AudioItemInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
    }

    void updateTrackInfoOnScreen() {
        // Labels and values are listed in the same order: title, artist, album, comment, link,
        // description. Change both lists together when adding or moving a field.
        setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_comment, R.string.label_link, R.string.label_description},
                infoTitle, infoArtist, infoAlbum, infoComment, infoLink, infoDescription);
    }

    static final class AudioItemCallback implements DialogHost.Callback {

        final Audioplayer_1585533087_b1d7e31dec outer;
        private final AudioItem item;

        AudioItemCallback (Audioplayer_1585533087_b1d7e31dec outer, AudioItem item) {
            super();

            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo (TrackInfo info) {
            outer.showTrackInformationOnScreen(item, info);
        }

        @Override
        public final void onStatus (String message, int severity) {
            // Only a read error or a missing track sets the info message; all others are ignored.
            if (severity == DialogHost.STATUS_READ_ERROR || severity == DialogHost.STATUS_NOT_FOUND) {
                // Other codes leave infoMessage as it was, which is null until one of these two
                // codes arrives.
                outer.infoMessage = message;
            }
        }
    }

    static final class AudioItemTrackInfoListener implements TrackInfoListener {

        final Audioplayer_1585533087_b1d7e31dec outer;
        private final AudioItem item;

        AudioItemTrackInfoListener (Audioplayer_1585533087_b1d7e31dec outer, AudioItem item) {
            super();

            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult (TrackInfoResult result) {
            outer.removeDialog(3);

            outer.endTrackInfo();
            outer.infoTitle = item.title;
            // A null result still leads to dialog 2, with artist, album and comment blank.
            if (result != null) {
                outer.infoArtist = result.artist;
                outer.infoAlbum = result.album;
                outer.infoComment = result.comment;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoComment = "";
            }

            // Link is always blank, and the description comes from the item, not from the result.
            outer.infoLink = "";
            outer.infoDescription = item.description;

            outer.updateTrackInfoOnScreen();

            outer.showTrackInfo = true;
            // Here endFileInfo comes after the fields are filled, while AudioItemInfoRunnable ends
            // both steps before filling them.
            outer.endFileInfo();
            outer.showDialog(2);
        }
    }

    static final class AudioItemInfoRunnable implements Runnable {

        final Audioplayer_1585533087_b1d7e31dec outer;
        private final AudioItem item;

        AudioItemInfoRunnable (Audioplayer_1585533087_b1d7e31dec outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run () {
            // Used when there is no fetched result. It opens the same dialog as onResult, but only
            // the title and description come from the item.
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

    static final class TrackInfoErrorRunnable implements Runnable {

        final Audioplayer_1585533087_b1d7e31dec outer;

        TrackInfoErrorRunnable (Audioplayer_1585533087_b1d7e31dec outer) {
            this.outer = outer;
        }

        /**
         * Failure leaves the info fields, showTrackInfo and dialog 2 untouched.
         */
        @Override
        public final void run () {
            outer.removeDialog(3);
            // Dismisses dialog 3 and shows a toast.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
