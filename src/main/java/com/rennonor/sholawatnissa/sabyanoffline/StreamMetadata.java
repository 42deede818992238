/*
 * Holds one reading of a stream's status as unchangeable fields; the single EMPTY instance stands
 * for a reading where nothing was found.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

/**
 * What a live stream's status page tells about it: status (0 means offline), current, unique,
 * peak and max listeners, bitrate in kbps and the song playing. A file's tags fill only the song
 * title and bitrate. empty() is the one "nothing known" value, compared by reference.
 */
public class StreamMetadata {

    /**
     * Callers test for this value with ==, so empty() must keep returning this one object.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
                   int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is what keeps getSongTitle from ever returning null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song playing, or "" when none is known; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
