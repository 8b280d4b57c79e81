package com.torvevio.masnawa;

/**
 * The PlaylistManagers tell the audio service about each playlist they load or expand; it keeps
 * the last one it was given.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
