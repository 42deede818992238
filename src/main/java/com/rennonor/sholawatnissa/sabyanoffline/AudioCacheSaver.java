/*
 * Foreground service that writes the map currently registered under FILENAME with
 * AudioCacheService to the cache file of that name in the app's files directory.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Intent;

import java.io.IOException;

/**
 * A foreground service that writes the map registered under FILENAME to that cache file. It
 * reports SAVED, CANCELLED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent request) throws IOException {
        String filename = request.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A name with no registered map is an ERROR, not a cancel.
        if (map == null)
            throw new IOException("No cache is registered as " + filename);
        // Checked before writing, so a stopped service leaves the file as it was.
        if (isStopped())
            return "CANCELLED";
        map.write(getFileStreamPath(filename));
        return "SAVED";
    }
}
