package com.torvevio.masnawa;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a track's info for a player screen's track info dialog: reads the leading bytes of the
 * track at a location (a local file or an http URL) on a thread of its own and hands them to its
 * Callback, or null when the track could not be read.
 */
final class DialogHost {

    interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onStatus(String location, int status);
    }

    /** onStatus codes: the track is not there, or it could not be read. */
    static final int STATUS_NOT_FOUND = -1;
    static final int STATUS_READ_ERROR = -3;

    /** As much of a track as is read: room for its ID3v2 tag. */
    private static final int LEADING_BYTES = 256 * 1024;

    private final Callback callback;
    private volatile boolean cancelled;

    DialogHost(Callback callback) {
        this.callback = callback;
    }

    void fetch(final String location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfo trackInfo = null;
                try {
                    trackInfo = new TrackInfo(read(location));
                } catch (FileNotFoundException e) {
                    callback.onStatus(location, STATUS_NOT_FOUND);
                } catch (IOException e) {
                    callback.onStatus(location, STATUS_READ_ERROR);
                }
                if (!cancelled) {
                    callback.onTrackInfo(trackInfo);
                }
            }
        }, "DialogHost").start();
    }

    void cancel() {
        cancelled = true;
    }

    private byte[] read(String location) throws IOException {
        boolean http = location.startsWith("http://") || location.startsWith("https://");
        try (InputStream in = http ? new URL(location).openStream() : new FileInputStream(location)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && out.size() < LEADING_BYTES && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
