/*
 * Background service that loads a saved cache file into a fresh AudioCacheMap and, unless stopped
 * meanwhile, registers it under its file name with AudioCacheService. handle returns the result
 * name that CacheFileService reports.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that reads the cache file FILENAME into a map and registers it with
 * AudioCacheService.registerCache. It reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent request) throws IOException {
        String filename = request.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // The loaded map gets the default size and no delete listener. Entries past that size are
        // evicted as the file is read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.read(getFileStreamPath(filename));
        } catch (FileNotFoundException e) {
            // A missing file is its own result rather than an ERROR, so callers can tell "never
            // saved" from "unreadable".
            return "FILE_NOT_FOUND";
        }
        // Checked after the read, so a stop that arrives while reading keeps the map from being
        // registered.
        if (isStopped())
            return "CANCELLED";
        AudioCacheService.registerCache(filename, map);
        return "LOADED";
    }
}
