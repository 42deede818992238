/*
 * A mutable record: key and path are fixed when the item is made, while status, progress, pinned
 * and tempPath are changed in place by whoever holds it.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

/**
 * One address in the audio cache: its status, its saved progress, whether its file is downloaded
 * and kept (pinned, the cached flag), and the paths of that file and of a download in progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * One shared instance stands for "no item", so callers all get the same object, and a change
     * to its mutable fields is seen by every one of them.
     */
    private static final CacheItem EMPTY = new CacheItem("", "");

    /** The address. */
    public final String key;
    /** Where the address's file is kept. */
    public final String path;
    public String tempPath = "";
    public CacheState status = CacheState.NONE;
    public int progress;
    public boolean pinned;

    CacheItem(String key, String path) {
        this.key = key;
        this.path = path;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
