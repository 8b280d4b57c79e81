package com.torvevio.masnawa;

/**
 * Receives the info read from a track's tags.
 */
interface TrackInfoListener {
    void onResult(TrackInfoResult result);
}
