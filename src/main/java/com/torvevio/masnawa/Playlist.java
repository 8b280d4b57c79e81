package com.torvevio.masnawa;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties, the player's place in it, and its tracks.
 */
public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String description;
    String author;
    String category;
    String imageUri;
    String baseUrl;
    int version;

    int currentIndex;
    boolean repeat;
    boolean shuffle;
    long currentPosition;

    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file from the app's private files, or writes one there, with the time it
     * was saved. The file holds that time followed by the serialized playlist. A PlaylistManager
     * cancels a load by setting the state to CANCELLED.
     */
    static class PlaylistLoader {

        enum PlaylistLoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;

        /** When the file was saved, read by load and set by save. */
        long timestampMillis;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for an unreadable one.
         * A file that holds no playlist ends in the FAILED state.
         */
        void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            playlist = null;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                timestampMillis = in.readLong();
                playlist = (Playlist) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            } finally {
                end();
            }
        }

        void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                timestampMillis = System.currentTimeMillis();
                out.writeLong(timestampMillis);
                out.writeObject(playlist);
            } finally {
                end();
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        private boolean start() {
            if (state == PlaylistLoaderState.CANCELLED) {
                return false;
            }
            state = PlaylistLoaderState.RUNNING;
            return true;
        }

        /** A cancel that came in while running is kept. */
        private void end() {
            if (state == PlaylistLoaderState.RUNNING) {
                state = (playlist != null) ? PlaylistLoaderState.FINISHED : PlaylistLoaderState.FAILED;
            }
        }

        boolean isPending() {
            return state == PlaylistLoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistLoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and title, the properties its caller copies into it,
     * and one track for each entry of the string arrays given to addTracks.
     */
    static class PlaylistExpander extends Playlist {

        private static final long serialVersionUID = 1L;

        private volatile PlaylistLoader.PlaylistLoaderState state = PlaylistLoader.PlaylistLoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.PlaylistLoaderState.PENDING) {
                state = PlaylistLoader.PlaylistLoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && isRunning(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.PlaylistLoaderState.FINISHED;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUri = imageUri;
            playlist.baseUrl = baseUrl;
            playlist.version = version;
            playlist.currentIndex = currentIndex;
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.currentPosition = currentPosition;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.PlaylistLoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.PlaylistLoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
    }
}
