package com.torvevio.masnawa;

/**
 * The leading bytes of a track, where its ID3v2 tag is, as DialogHost read them.
 */
final class TrackInfo {

    final byte[] leadingBytes;

    TrackInfo(byte[] leadingBytes) {
        this.leadingBytes = leadingBytes;
    }
}
