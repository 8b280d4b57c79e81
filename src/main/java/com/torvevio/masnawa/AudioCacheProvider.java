/*
 * Declares the audio cache operations that clients call, each keyed by the track's source URI.
 * Status changes are reported through StatusListener.
 */
package com.torvevio.masnawa;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients; AudioCacheService provides it through its
 * ServiceBinder.
 */
public interface AudioCacheProvider {

    /**
     * AudioCacheMap.setStatus calls this on the caller's thread, after the entry's new status is
     * stored, so the listener can read it back.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setCurrent(String filename);

    CacheItem getItem(String fromUri);

    String getCachePath();

    boolean download(String fromUri, boolean replace, boolean autoplay, PendingIntent autoplayIntent);

    boolean add(String fromUri);

    void cancel(String fromUri);

    boolean delete(String fromUri);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    String getPath(String fromUri);

    String getUri(String fromUri);

    void setProgress(String fromUri, int percent);

    void setProgressAndStatus(String fromUri, int percent, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);
}
