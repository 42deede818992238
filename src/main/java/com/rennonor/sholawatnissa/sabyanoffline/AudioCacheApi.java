/*
 * Contract between the audio cache service and its bound clients. It covers per-address queries
 * and setters for progress, status, temporary path and the pinned flag, and the cache directory
 * and file paths. It also covers choosing or merging cache files by name and starting, requesting,
 * deleting or cancelling downloads, with StatusListener for status changes.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.PendingIntent;

/**
 * What the audio cache service offers its bound clients: the state of each address in the current
 * cache, the selection and merging of cache files, and downloads and deletes of cached audio.
 */
public interface AudioCacheApi {

    /** Told each time the status of an address changes. */
    interface StatusListener {
        void onStatusChanged(String addr, CacheItem.CacheState status);
    }

    void setItemState(String addr, int progress, CacheItem.CacheState status);

    boolean isCached(String addr);

    boolean isTracked(String addr);

    String getCacheDirectory();

    String getFilePath(String addr);

    String getTempPath(String addr);

    CacheItem getItem(String addr);

    void setItemProgress(String addr, int progress);

    void setItemStatus(String addr, CacheItem.CacheState status);

    void setItemFlag(String addr, boolean value);

    void selectCache(String filename);

    void mergeCache(String filename);

    boolean download(String addr);

    boolean requestDownload(String addr, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String addr);

    void cancelDownload(String addr);
}
