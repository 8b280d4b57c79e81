package com.torvevio.masnawa;

import android.content.Intent;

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
}
