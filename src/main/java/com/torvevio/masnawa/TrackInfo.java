package com.torvevio.masnawa;

/**
 * The leading bytes of a track, where its ID3v2 tag is, as DialogHost read them.
 */
final class TrackInfo {

    final String location;
    final byte[] leadingBytes;

    TrackInfo(String location, byte[] leadingBytes) {
        this.location = location;
        this.leadingBytes = leadingBytes;
    }
}
