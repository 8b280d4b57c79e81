package com.torvevio.masnawa;

import java.io.Serializable;

/**
 * One track of a playlist. The location is the track's file path or URL.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    final String location;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
