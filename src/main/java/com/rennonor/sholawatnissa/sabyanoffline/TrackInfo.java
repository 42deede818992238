/*
 * Carries the three tag values that a file metadata task hands to a TrackInfoListener, unchanged
 * and without defaults.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

/**
 * A file's artist, album and year as its tags give them; a tag the file lacks is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
