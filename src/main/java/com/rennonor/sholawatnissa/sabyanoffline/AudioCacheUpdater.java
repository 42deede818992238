/*
 * Foreground service that records a finished download in a cache file other than the current one.
 * It uses the map registered under that file name when there is one, and otherwise reads the file
 * into a fresh map. It then pins the KEY address, marks it DOWNLOADED and writes the whole map
 * back.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that marks the address KEY downloaded in the cache AUDIO_CACHE_FILENAME,
 * which is not the current one, and saves that cache file: the registered map if there is one,
 * else the file's items. It reports SAVED, CANCELLED or ERROR, echoing KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends CacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent request) throws IOException {
        String filename = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            // Without a registered map, the file's items are read into a fresh map. Writing it
            // back therefore keeps those items, plus this key.
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.read(file);
            } catch (FileNotFoundException e) {
                // the cache has no file yet: this item starts it
            }
        }
        if (isStopped())
            return "CANCELLED";
        // setFlag and setStatus both create the item when the address is not tracked yet. Its path
        // comes from this map's directory and the address.
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        map.write(file);
        return "SAVED";
    }
}
