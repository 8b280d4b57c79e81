package com.torvevio.masnawa;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen that lists the playlist of its own PlaylistManager and shows a track's title,
 * file, name, URI and description.
 */
public class Audioplayer_1585533087_d361b7f38f extends PlayerScreen {

    /** Set by the track info callback to the track that could not be found or read. */
    String activeUrl;

    String trackInfoTitle;
    String trackInfoFile;
    String trackInfoName;
    String trackInfoUri;
    String trackInfoDescription;
    String trackInfoComment;
    boolean trackInfoLoaded;

    public Audioplayer_1585533087_d361b7f38f() {
        super(Audioplayer_1585533087_d361b7f38f_PlaylistManager.getActionPrefix(), Audioplayer_1585533087_d361b7f38f_PlaylistManager.class,
                "Audioplayer_1585533087_d361b7f38f.playlist",
                R.array.player_d361b7f38f_files, R.array.player_d361b7f38f_titles,
                R.array.player_d361b7f38f_descriptions, R.array.player_d361b7f38f_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1585533087_d361b7f38f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1585533087_d361b7f38f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585533087_d361b7f38f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    DialogHost.Callback createTrackInfoCallback(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    void onTrackInfoDownloaded(AudioItem item, TrackInfo trackInfo) {
        showTrackInfoResult(item, trackInfo, new AudioItemTrackInfoListener(this, item),
                new AudioItemInfoRunnable(this, item), new TrackInfoErrorRunnable(this));
    }

    /** Ends both steps of fetching the track info. */
    void cancelTrackInfoTask() {
        endFileInfo();
        endTrackInfo();
    }

    void fillTrackInfoFields() {
        setInfoText(new int[] {R.string.label_title, R.string.label_location, R.string.label_name,
                        R.string.label_uri, R.string.label_description, R.string.label_comment},
                trackInfoTitle, trackInfoFile, trackInfoName, trackInfoUri, trackInfoDescription, trackInfoComment);
    }

    /** Lists the playlist again. */
    void updateViews() {
        showPlaylist();
    }

    /**
     * Receives the result of a track info download for an AudioItem.
     */
    static final class AudioItemCallback implements DialogHost.Callback
    {
        final Audioplayer_1585533087_d361b7f38f owner;
        final AudioItem item;

        AudioItemCallback(final Audioplayer_1585533087_d361b7f38f ownerIn, final AudioItem itemIn) {
            this.owner = ownerIn;
            this.item = itemIn;
        }

        /**
         * Remembers the URL when the download reports a read error or a missing track.
         */
        @Override
        public final void onStatus(final String activeURL, final int code)
        {
            // Only these two codes record the URL on the owner. Every other code is ignored.
            if (code == DialogHost.STATUS_READ_ERROR || code == DialogHost.STATUS_NOT_FOUND) {
                owner.activeUrl = activeURL;
            }
        }

        /**
         * Called with the downloaded TrackInfo.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            // The item given at construction ties this info to its AudioItem.
            owner.onTrackInfoDownloaded(this.item, trackInfo);
        }
    }

    /**
     * Callback for displaying TrackInfoResult results.
     */
    static final class AudioItemTrackInfoListener implements TrackInfoListener
    {
        final Audioplayer_1585533087_d361b7f38f owner;
        final AudioItem item;

        AudioItemTrackInfoListener(final Audioplayer_1585533087_d361b7f38f ownerIn, final AudioItem itemIn) {
            this.owner = ownerIn;
            this.item = itemIn;
        }

        @Override
        public final void onResult(final TrackInfoResult trackInfoResults)
        {
            // 3: track info progress dialog
            owner.removeDialog(3);
            owner.cancelTrackInfoTask();
            owner.trackInfoFile = this.item.location;
            // A null result blanks the URI, name and description, so nothing from an earlier item is
            // shown.
            if (trackInfoResults != null) {
                owner.trackInfoUri = trackInfoResults.uri;
                owner.trackInfoName = trackInfoResults.displayName;
                owner.trackInfoDescription = trackInfoResults.description;
            } else {
                owner.trackInfoUri = "";
                owner.trackInfoName = "";
                owner.trackInfoDescription = "";
            }
            owner.trackInfoComment = "";
            owner.trackInfoTitle = this.item.title;
            owner.fillTrackInfoFields();
            // The item is marked loaded only after the fields are filled, and the dialog is shown
            // last.
            owner.trackInfoLoaded = true;
            owner.updateViews();
            // 2: track info dialog
            owner.showDialog(2);
        }

    }

    /**
     * Runnable for displaying track info of an AudioItem without downloaded details.
     */
    static final class AudioItemInfoRunnable implements Runnable
    {
        final Audioplayer_1585533087_d361b7f38f owner;
        final AudioItem item;

        AudioItemInfoRunnable(final Audioplayer_1585533087_d361b7f38f ownerIn, final AudioItem itemIn) {
            this.owner = ownerIn;
            this.item = itemIn;
        }

        @Override
        public final void run()
        {
            // 3: track info progress dialog
            owner.removeDialog(3);
            owner.cancelTrackInfoTask();

            owner.trackInfoFile = this.item.location;

            // With no downloaded details, all info fields are blanked so nothing carries over from an
            // earlier item.
            owner.trackInfoUri = "";
            owner.trackInfoName = "";
            owner.trackInfoDescription = "";

            owner.trackInfoComment = "";
            owner.trackInfoTitle = this.item.title;

            owner.fillTrackInfoFields();
            owner.trackInfoLoaded = true;
            owner.updateViews();
            // 2: track info dialog
            owner.showDialog(2);
        }
    }

    /**
     * Runnable for handling TrackInfo errors.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audioplayer_1585533087_d361b7f38f owner;

        TrackInfoErrorRunnable(final Audioplayer_1585533087_d361b7f38f ownerIn) {
            this.owner = ownerIn;
        }

        @Override
        public final void run() {
            // 3: track info progress dialog
            owner.removeDialog(3);
            // Only the progress dialog is removed. The stored track info fields stay unchanged.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
