package com.torvevio.masnawa;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * The values of a track's ID3v2 tag that the player screens show. A value the tag lacks is null.
 */
final class TrackInfoResult {

    String artist;
    String album;
    String genre;
    String comment;
    String uri;
    String displayName;
    String description;

    /**
     * Returns null when the track's leading bytes hold no readable ID3v2 tag.
     */
    static TrackInfoResult fromTags(TrackInfo trackInfo) {
        final ID3v2 tag;
        try {
            tag = ID3v2TagFactory.createTag(trackInfo.leadingBytes);
        } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
        TrackInfoResult result = new TrackInfoResult();
        result.artist = tag.getArtist();
        result.album = tag.getAlbum();
        result.genre = tag.getGenreDescription();
        result.comment = tag.getComment();
        result.uri = tag.getUrl();
        result.displayName = tag.getTitle();
        result.description = tag.getComment();
        return result;
    }
}
