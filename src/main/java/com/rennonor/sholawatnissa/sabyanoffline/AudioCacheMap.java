/*
 * An access-ordered LinkedHashMap of CacheItem by address, capped at maxSize. Every get or put
 * moves an entry to the end, and an insert that takes the size past the cap evicts the eldest
 * entry and deletes its file off the main thread. item() creates entries on demand, so every
 * setter also starts tracking an unknown address, while the getters return defaults without adding
 * anything. read and write move the items to and from a JSON array held in an AtomicFile, and the
 * public methods synchronize on the map itself.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by address, bounded at the size it is given: past it, the item used
 * least recently is dropped and its file deleted, the outcome told to the delete listener. Status
 * changes are told to the status listener. A cache file holds the items as JSON.
 */
public class AudioCacheMap {

    /** Told when the file of a dropped item is deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String addr, String filePath, boolean success);
    }

    /**
     * With a cap of 0, every insert evicts at once. A setter's item() puts the new item and
     * removeEldestEntry removes that same item, so nothing stays tracked.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * These fields are volatile so that a listener set on one thread is seen by callbacks on
     * another. Each callback reads its field once into a local.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, so getters such as isCached and getItem
        // also count as use. 16 and 0.75 are the usual HashMap defaults.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insert. For example, with maxSize 2 and a third address added,
                // the size becomes 3 and the entry touched least recently is removed and its file
                // deleted.
                if (size() <= maxSize)
                    return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        // No file on disk means nothing to delete and no listener call.
        if (!new File(item.path).exists())
            return;
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean succeeded) {
                // The callback runs on the main thread after the deletion. Reading the field once
                // means a change to null between the check and the call cannot throw.
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(item.key, item.path, succeeded);
            }
        }).execute(item.path);
    }

    /** The address's item, added when the map does not track it yet. */
    private CacheItem item(String addr) {
        CacheItem item = items.get(addr);
        if (item == null) {
            // The file path is fixed when the item is first created, inside getDirectory().
            item = new CacheItem(addr, new File(getDirectory(), fileName(addr)).getPath());
            items.put(addr, item);
        }
        return item;
    }

    // The last segment of the address, after a hash of the whole address that tells apart equal
    // names from different places.
    private static String fileName(String addr) {
        String name = Uri.parse(addr).getLastPathSegment();
        return Integer.toHexString(addr.hashCode()) + "_" + (name != null ? name : "audio");
    }

    /** Takes the other map's items, which replace this map's items of the same address. */
    public void absorb(AudioCacheMap other) {
        List<CacheItem> theirs;
        // The other map's items are copied under its own lock, and that lock is released before
        // this one is taken. The two locks are never held together, so two maps absorbing each
        // other cannot deadlock.
        synchronized (other) {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            // These puts are inserts, so they can evict this map's own eldest items once the cap
            // is passed.
            for (CacheItem item : theirs)
                items.put(item.key, item);
        }
    }

    public synchronized boolean isTracked(String addr) {
        return items.containsKey(addr);
    }

    public synchronized boolean isCached(String addr) {
        CacheItem item = items.get(addr);
        // A tracked address that is not pinned is not cached.
        return item != null && item.pinned;
    }

    public synchronized void setFlag(String addr, boolean cached) {
        item(addr).pinned = cached;
    }

    public synchronized void setStatus(String addr, CacheItem.CacheState status) {
        CacheItem item = item(addr);
        // Setting the same status again changes nothing and tells no one.
        if (item.status == status)
            return;
        item.status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(addr, status);
    }

    public synchronized void setState(String addr, int progress, CacheItem.CacheState status) {
        // Progress is stored even when the status does not change, in which case no listener is
        // told.
        item(addr).progress = progress;
        setStatus(addr, status);
    }

    public synchronized CacheItem.CacheState getState(String addr) {
        CacheItem item = items.get(addr);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public String getDirectory() {
        // Needs AudioApp to have run onCreate, since it reads the files directory through
        // AudioApp.context().
        return new File(AudioApp.context().getFilesDir(), "audio").getPath();
    }

    public synchronized String getFilePath(String addr) {
        CacheItem item = items.get(addr);
        // An unknown address gives "" rather than null.
        return item != null ? item.path : "";
    }

    public synchronized String getTempPath(String addr) {
        CacheItem item = items.get(addr);
        return item != null ? item.tempPath : "";
    }

    /** The temporary file FileDownloader writes the address's file to. */
    public synchronized String createTempPath(String addr) {
        // item() adds the address when it is not yet tracked.
        return FileDownloader.tempPath(item(addr).path);
    }

    public synchronized void setTempPath(String addr, String tempPath) {
        item(addr).tempPath = tempPath;
    }

    public synchronized CacheItem getItem(String addr) {
        CacheItem item = items.get(addr);
        // An unknown address gets CacheItem.empty() and is not added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setProgress(String addr, int progress) {
        item(addr).progress = progress;
    }

    /** Adds the items of a cache file; a missing file throws FileNotFoundException. */
    synchronized void read(File file) throws IOException {
        try {
            // The whole file is read and decoded as UTF-8 text holding one JSON array of item
            // objects.
            JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("key"), o.getString("path"));
                item.tempPath = o.getString("tempPath");
                // valueOf throws IllegalArgumentException for an unknown status name, and
                // getString, getInt or getBoolean throw JSONException for a missing key. Both
                // become the IOException below.
                item.status = CacheItem.CacheState.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.pinned = o.getBoolean("pinned");
                // Items are put one by one, so a failure partway leaves the earlier ones in the
                // map. Inserts past the cap evict as usual.
                items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
    }

    /**
     * Writes the items to a cache file, whole or not at all. The lock keeps two services from
     * writing the same map's file at once.
     */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating values() does not count as access, so writing leaves the eviction order
            // unchanged.
            for (CacheItem item : items.values())
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("tempPath", item.tempPath)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("pinned", item.pinned));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        // startWrite keeps the previous file as a backup. finishWrite commits the new contents and
        // failWrite restores the old ones, so a failed write never leaves a partial file.
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(array.toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }
}
