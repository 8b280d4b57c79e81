package com.torvevio.masnawa;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one audio cache file, keyed by source URI. Past its capacity the least recently
 * used entry goes, and its downloaded file is deleted and reported to the deleteListener.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheProvider.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;

    // In access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getValue());
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file from the app's private files. Throws FileNotFoundException when there is
     * none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            for (Object entry : (List<?>) in.readObject()) {
                CacheItem item = (CacheItem) entry;
                map.items.put(item.uri, item);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(new ArrayList<>(items.values()));
        }
    }

    private void deleteFile(final CacheItem item) {
        if (item.downloaded && item.path.length() > 0) {
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onComplete(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(item.uri, item.path, success);
                    }
                }
            }).execute(item.path);
        }
    }

    /** The entry for the URI, created when missing. */
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        AudioCacheProvider.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    void setProgressAndStatus(String fromUri, int percent, CacheItem.Status status) {
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    /** The local path once downloaded, else the URI itself. */
    String getUri(String fromUri) {
        CacheItem item = getItem(fromUri);
        return item.downloaded ? item.path : fromUri;
    }

    /** The folder downloads go to: "audio" in the app's cache folder. */
    String getCachePath() {
        return new File(NetworkState.appContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /** A file under getCachePath for the URI, named after its hash and its last path segment. */
    String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + (name != null ? "_" + name : "")).getAbsolutePath();
    }

    /** Takes the other map's entries that this one lacks. */
    void merge(AudioCacheMap other) {
        List<CacheItem> theirs;
        synchronized (other) {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                if (!items.containsKey(item.uri)) {
                    items.put(item.uri, item);
                }
            }
        }
    }
}
