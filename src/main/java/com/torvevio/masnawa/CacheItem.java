package com.torvevio.masnawa;

import java.io.Serializable;

/**
 * One entry of the audio cache: a source URI and the local file it downloads to.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String uri;
    String path = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** The item for a URI the cache lacks. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
