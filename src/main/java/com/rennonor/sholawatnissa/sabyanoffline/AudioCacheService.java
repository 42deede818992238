/*
 * Tracks which audio addresses are queued, downloading or downloaded in a per-filename
 * AudioCacheMap, and drives separate helper services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) that report back through local broadcasts. Clients reach it
 * through the bound AudioCacheApi methods or through onStartCommand actions. requestDownload
 * starts FileDownloader, records the address as pending and raises activeDownloads under a
 * foreground notification. FileDownloaderReceiver then updates the map, rebroadcasts under
 * AudioCache actions, and once the count reaches zero saves the map if it changed and leaves the
 * foreground. Maps are shared with the loader and saver through a static registry keyed by
 * filename, and loadingFilename and savingFilename stop a second load or save of the same name
 * from starting while one is in flight.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started and a bound service. Its instance fields are read and written by the
 * four receiver inner classes, whose onReceive runs on the main thread because they are registered
 * with LocalBroadcastManager.
 */
@SuppressWarnings({"WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheApi {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this instance.
        return new ServiceBinder<>(this);
    }

    // ---- AudioCacheApi Implementation ----

    private AudioCacheApi.StatusListener listener ;
    // Addresses whose download this service counts as in flight, filled by requestDownload and by
    // DOWNLOADING reports. It is set back to null whenever the last entry is removed, so every
    // reader checks for null first.
    private Set<String> pendingDownloads;
    // Built once by getNotificationBuilder and reused, so each progress update changes only the
    // text and progress bar.
    private NotificationCompat.Builder notificationBuilder;
    // Assigned in onCreate; used to post progress notifications and, on O and later, to create the
    // channel.
    private NotificationManager notificationManager;
    // Number of downloads started through startForegroundNotification and not yet finished. Each
    // DOWNLOADED, CANCELLED or ERROR for a pending address lowers it; on reaching zero it is
    // clamped to 0, the map is saved if changed and the foreground notification is removed.
    private int activeDownloads;

    // saving cache options
    private long lastSaveTime; // time this cache was last saved
    // Compared with lastSaveTime by hasChangedSinceSave.
    private long lastChangeTime; // time cache content was modified
    // Copied into lastSaveTime when the saver reports SAVED for savingFilename.
    private long savingTime; // time the save in flight started
    // Registry key of the map now held in cache. It stays empty until switchCache first runs, and
    // selectCache treats empty as "no file selected yet".
    private String currentFilename = "";
    // Name of the save in flight. While it is set, startSaver will not start another save of the
    // same name. It is cleared by every saver result for that name, and in onCreate and onDestroy.
    private String savingFilename;
    // Name of the load in flight. It is set by startLoader and cleared by the loader receiver on
    // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name, so the same file can be loaded
    // again later.
    private String loadingFilename;
    // When a saver result arrives and this is non-empty, that file is loaded and the field is
    // emptied; startLoader also empties it when it starts that very file.
    private String pendingFilename = "";

    // Given to every map this service creates or adopts. It turns the map's report of a file
    // deletion into a DELETED broadcast, or into an ERROR broadcast whose message names the file
    // path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String addr, String filePath, boolean success) {
            if (success)
                broadcastDeleted(addr, filePath);
            else
                broadcastErrorFor(addr, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    // Static, so registered maps outlive any one service instance. It is created as a
    // ConcurrentHashMap on the first registerCache call and is null until then.
    private static Map<String, AudioCacheMap> cacheMaps = null;
    // Value passed to every AudioCacheMap constructor in this class.
    static int getDefaultCacheSize() { return 1024; }
    // Current map. It is replaced by switchCache and by a merge, and it is set to null only in
    // onDestroy, which is why the AudioCacheApi methods check it for null.
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Installed on the current map. Stamping lastChangeTime here means any status change marks the
    // cache as unsaved for the next saveIfChanged. It then broadcasts STATUS_CHANGE and forwards
    // to listener when one is set.
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String addr, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(addr, status);
            if (listener != null)
                listener.onStatusChanged(addr, status);
        }
    };

    /**
     * Registers the specified {@link AudioCacheMap} in the global registry, for later retrieval
     * based on the specified filename.
     *
     * @param filename The filename (key) to associate the cache with.
     * @param cache The cache data to register.
     *              Specify null to <i>unregister</i> the specified cache.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored for both registering and unregistering.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        // Passing null removes the entry, which lets an abandoned map be garbage collected.
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns the {@link AudioCacheMap} associated with the specified key from the global registry,
     * or null if not found.
     *
     * @param filename The filename (key) associated with the cache to retrieve.
     */
    public static AudioCacheMap getCache(String filename) {
        // Also returns null when no cache has been registered yet, since the registry is then
        // still null.
        if (filename == null || filename.length() <= 0) return null;
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Marks the specified cache file as <i>not found</i> in the preferences.
     *
     * @param context A {@link Context} for the current application.
     *                This is needed only for loading the {@link SharedPreferences}.
     *
     * @param filename The filename (key) to associate the cache with.
     */
    private static void markNotFound(Context context, String filename) {
        // Stored in the private preferences file "AudioCacheService" under "notfound_" plus the
        // filename. mergeCache reads the flag through isMarkedNotFound and skips such files, so a
        // merge of a missing or already merged file is not tried again. apply writes the value to
        // disk in the background.
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Returns <i>true</i> if the specified cache file is marked as <i>not found</i> in the
     * preferences.
     *
     * @param context A {@link Context} for the current application.
     *                This is needed only for loading the {@link SharedPreferences}.
     *
     * @param filename The filename (key) to associate the cache with.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        // Returns false for a null or empty name, and when the flag was never written.
        if (filename == null || filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }

    // handles results of AudioCacheLoader: switches to a loaded cache, or merges a loaded cache
    // into the current one and deletes its file
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Public no-argument constructor; onCreate creates the instance and registers it for the
         * four loader actions.
         */
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the actions registered in onCreate arrive here: LOADED, CANCELLED,
            // FILE_NOT_FOUND and ERROR from AudioCacheLoader.
            String action = intent.getAction();

            if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
                // A LOADED result without a filename cannot be matched to any load and is dropped.
                if (filename == null || filename.length() <= 0) return; // --->

                // A merge load folds the loaded map into the current one and deletes its file. A
                // plain load is acted on only when its filename is still the current one. A LOADED
                // result for any other name only ends that load: its map stays registered.
                if (intent.getBooleanExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.MERGE_AND_DELETE", false)) {

                    boolean merged = false;
                    // Merging the current file into itself is refused, so a merge request that
                    // names the current file changes nothing.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

                        AudioCacheMap otherCache = getCache(filename); // since this is the cache to be merged
                        if (otherCache != null) {
                            // re-register status/delete listeners in case they were lost:
                            if (otherCache != null) {
                                // The loaded map gets this service's listeners so its later status
                                // and delete events reach this instance.
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;
                                // The loaded map takes in the entries of the current map and then
                                // replaces it. For example, with current file "a" and a merge of
                                // "b", b's map absorbs a's map, becomes cache and is registered
                                // under "a", so the next save writes the combined entries to "a".
                                if (otherCache != cache && cache != null) {
                                    // merge two caches, but not into itself:
                                    otherCache.absorb(cache);
                                }
                                cache = otherCache;
                                registerCache(currentFilename, cache); // register merged cache under current filename
                            }
                            // delete cache file if needed:
                            File f = AudioCacheService.this.getFileStreamPath(filename);
                            final String fpath = f.getAbsolutePath();
                            if (f.exists()) {
                                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean succeeded) {
                                        // ignored
                                    }
                                });
                                // The delete result is not checked, because markNotFound below
                                // already stops any later merge of this name whether or not the
                                // file is removed.
                                deleter.execute(fpath);
                            }
                            // store not found status in preferences (ensuring it is not checked again):
                            markNotFound(AudioCacheService.this, filename);

                            // Dropping the registry entry under the merged name leaves the map
                            // registered only under currentFilename.
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                // un-register (enable gc):
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    // If no map was registered under the loaded name, nothing was merged and no
                    // LOADED broadcast is sent.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {
                    // switch to the specified AudioCacheMap:
                    switchCache(filename, true);
                    // The file just loaded no longer needs to wait for a save to finish.
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";
                    // Loaded or absorbed content counts as a change, so the next saveIfChanged
                    // writes the result back.
                    lastChangeTime = System.currentTimeMillis();

                    // send finish broadcast to inform clients:
                    broadcastLoaded(filename);

                    // Cleared so a later startLoader for this name is not refused as already
                    // loading.
                    loadingFilename = "";
                }
                else if (filename.equals(loadingFilename)) {
                    loadingFilename = "";
                }
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";

                }
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
                // A missing merge file is not an error for clients; it is only remembered so
                // mergeCache will not request it again.
                if (intent.getBooleanExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.MERGE_AND_DELETE", false)) {
                    // keep track of not found files outside of cache:
                    markNotFound(AudioCacheService.this, filename);
                    return; // --->
                }
                // A missing file for a load that is no longer in flight is dropped without any
                // broadcast.
                if (filename == null || !filename.equals(loadingFilename)) {
                    // ignore this (not-loading case):
                    return;
                }

                // Reported as the generic error whose FILE extra is empty.
                broadcastError();
                loadingFilename = "";
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // A failed merge load leaves the current map untouched and is not reported.
                if (intent.getBooleanExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.MERGE_AND_DELETE", false))
                    return; // not the current cache: ignore
                String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";

                }
            }
        }
    }

    // Makes the map registered under filename current. If none is registered, it starts a new
    // empty map, registers it and starts the loader to fill it, and absorb then has no effect. If
    // one is registered, it adopts it and, when absorb is set, folds the map used so far into it.
    // currentFilename is set last. The loader service is started asynchronously, so its LOADED
    // broadcast arrives after this assignment and meets the loader receiver's current-file branch.
    private void switchCache(String filename, boolean absorb) {
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            // initialize new cache:
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // load previous data from file:
            startLoader(filename);
        }
        else {
            // retrieve the specified cache:
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = statusListener;
            // The identity check stops a map from absorbing itself when the registered map is
            // already the current one.
            if (absorb && cache != null && otherCache != cache) {
                otherCache.absorb(cache);
            }
            cache = otherCache;
        }
        currentFilename = filename;
    }

    // Handles AudioCacheSaver results, but only for the save named by savingFilename. Every
    // outcome clears savingFilename and then starts the load waiting in pendingFilename, if there
    // is one.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only this outcome moves lastSaveTime; after CANCELLED or ERROR the changes still
            // count as unsaved.
            if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // The stamp is the time the save started. A change recorded after it counts
                    // as unsaved, so the next saveIfChanged writes it.
                    lastSaveTime = savingTime;

                    broadcastSaved(filename);
                    savingFilename = "";

                    // startLoader may refuse if that file is already loading; the field is emptied
                    // here either way.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Sent as the generic error with an empty FILE extra; the saver's own message
                    // is not forwarded.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The manager for broadcast events received from {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Public no-argument constructor; onCreate creates the instance and registers it for the
         * five FileDownloader actions.
         */
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // requestDownload and cancelDownload put the cache filename into the downloader
            // intent, and each result is checked against it. A result for another file is still
            // handled when the current map tracks the address.
            String downloaderCacheFilename =
                    intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUDIO_CACHE_FILENAME");
            boolean cacheIsCurrent;
            if (downloaderCacheFilename != null
                    && downloaderCacheFilename.equals(currentFilename))
                cacheIsCurrent = true;
            else
                cacheIsCurrent = false;

            // DOWNLOADING marks the address pending, but only requestDownload raises
            // activeDownloads.
            if ("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI");
                if (addr == null || addr.length() <= 0) return; // --->
                // Results for addresses that neither belong to the current file nor are tracked by
                // the current map are ignored by this branch.
                if (cacheIsCurrent || cache.isTracked(addr)) {
                    String filePath = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH");
                    cache.setStatus(addr, CacheItem.CacheState.DOWNLOADING);
                    markPending(addr);
                    broadcastDownloading(addr, filePath);
                }
            }
            if ("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI");
                if (addr != null && addr.length() > 0) {
                    if (cacheIsCurrent || cache.isTracked(addr)) {
                        String filePath = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH");
                        // The flag marks the item as having a cached file, which isCached and
                        // requestDownload's shortcut read.
                        cache.setFlag(addr, true); // is cached
                        cache.setStatus(addr, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent was handed to FileDownloader by requestDownload and
                        // comes back in the result; a cancelled PendingIntent is skipped silently.
                        if (intent.getBooleanExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", false)) {
                            // send intent for playback:
                            PendingIntent playbackIntent = intent.getParcelableExtra(
                                    "com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY_INTENT");
                            if (playbackIntent != null) {
                                try {
                                    playbackIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the address is removed from pendingDownloads below, since
                        // after removal isPending would always be false. A result for the current
                        // file counts as pending in any case.
                        boolean isPending = cacheIsCurrent || isPending(addr);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(addr);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(addr, filePath);
                        // Only a pending download lowers the count, so a download this service did
                        // not start cannot end the foreground state of the others.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // ensure
                                saveIfChanged();
                                // true removes the progress notification along with the foreground
                                // state.
                                stopForeground(true);
                            }
                        }
                    }
                    // For a file other than the current one, AudioCacheUpdater records the
                    // download in that file. When the current map also tracks the address, both
                    // the branch above and this hand-off run.
                    if (!cacheIsCurrent) {
                        String filePath = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH");
                        if (downloaderCacheFilename != null && !downloaderCacheFilename.isEmpty()
                                && addr != null && !addr.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            // set download state of cache file and broadcast (if needed):
                            Intent updaterIntent = new Intent(
                                    "com.rennonor.sholawatnissa.sabyanoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUDIO_CACHE_FILENAME",
                                    downloaderCacheFilename);
                            updaterIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.KEY", addr);
                            updaterIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PATH", filePath);
                            // do service asynchronously:
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI");
                // Progress without an address is dropped.
                if (addr == null || addr.length() <= 0) return; // --->
                if (cacheIsCurrent || cache.isTracked(addr)) {
                    long bytes = intent.getLongExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TOTAL_BYTES", 0);

                    // display download progress in a foreground notification:
                    String destFilename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH");
                    // Only the last path segment is shown, for example
                    // "/data/files/audio/track.mp3" becomes "track.mp3". If there is no forward
                    // slash a backslash is tried, and a name with neither is shown whole.
                    if (destFilename == null) destFilename = "";
                    else {
                        int p = destFilename.lastIndexOf('/');
                        if (p < 0) p = destFilename.lastIndexOf('\\');
                        if (p >= 0)
                            destFilename = destFilename.substring(p + 1);
                    }
                    // The byte counts are cast to int for setProgress, so they are shown as given
                    // only while they fit in an int.
                    Notification notification = getNotificationBuilder()
                            .setContentText(destFilename)
                            .setProgress((int) totalBytes, (int) bytes, false)
                            .build();
                    // The same id as startForeground, so each update replaces the foreground
                    // notification rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }

            } else if ("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI");
                if (addr == null || addr.length() <= 0) return; // --->
                if (cacheIsCurrent || cache.isTracked(addr)) {
                    // The status goes through the map, so statusListener stamps lastChangeTime and
                    // the next save stores CANCELLED.
                    cache.setStatus(addr, CacheItem.CacheState.CANCELLED);

                    // Settles the count the same way as DOWNLOADED, except that no DOWNLOADED
                    // broadcast is sent and the file flag is left alone.
                    if (cacheIsCurrent || isPending(addr)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(addr);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // ensure
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.ERROR".equals(action)) {

                String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI");
                if (addr == null || addr.length() <= 0) return; // --->
                if (cacheIsCurrent || cache.isTracked(addr)) {
                    // The status change marks the cache as changed, just as in the CANCELLED
                    // branch.
                    cache.setStatus(addr, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ERROR_MESSAGE");
                    // As in broadcastErrorFor, the message travels in ERROR_MESSAGE and the
                    // address in FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILE", addr);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastError();

                    // A failed pending download also counts as finished for the foreground and
                    // save logic.
                    if (cacheIsCurrent || isPending(addr)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(addr);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // ensure
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The manager for broadcast events received from {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // AudioCacheUpdater has recorded the download in a cache file that was not current
            // when the download finished.
            if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.KEY");
                if (addr == null || addr.length() <= 0) return; // --->
                String filePath = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PATH");

                // The autoplay extras come back on the updater's broadcast, having been copied
                // into the updater intent by FileDownloaderReceiver.
                if (intent.getBooleanExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", false)) {
                    // send intent for playback:
                    PendingIntent playbackIntent = intent.getParcelableExtra(
                            "com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY_INTENT");
                    if (playbackIntent != null) {
                        try {
                            playbackIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // ignore
                        }
                    }
                }
                // The address was counted by requestDownload while its file was current, so its
                // end here lowers activeDownloads.
                if (isPending(addr)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(addr);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(addr, filePath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0; // ensure
                        saveIfChanged();
                        stopForeground(true);
                    }
                    // Returning stops the DOWNLOADED broadcast below from being sent a second
                    // time.
                    return; // --->
                }
                // A download this service did not count is still announced to clients.
                broadcastDownloaded(addr, filePath);

            } else if ("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.rennonor.sholawatnissa.sabyanoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.KEY");
                if (addr != null && addr.length() > 0 && isPending(addr)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(addr);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0; // ensure
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    // The four receivers are created and registered in onCreate only when null, and unregistered
    // and set to null in onDestroy.
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // Like the other AudioCacheApi delegates below, this acts on the current map and does nothing
    // when cache is null, which only happens after onDestroy.
    @Override
    public final void setItemState(String addr, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setState(addr, progress, status);
    }

    @Override
    public final boolean isCached(String addr) {
        // With no map every address reads as not cached.
        if (cache != null)
            return cache.isCached(addr);
        else
            return false;
    }

    @Override
    public final boolean isTracked(String addr) {
        if (cache != null)
            return cache.isTracked(addr);
        else
            return false;
    }

    @Override
    public final String getCacheDirectory() {
        // An empty string stands for "no directory" once the service is destroyed; getFilePath and
        // getTempPath use the same fallback.
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    @Override
    public final String getFilePath(String addr) {
        if (cache != null)
            return cache.getFilePath(addr);
        else
            return "";
    }

    @Override
    public final String getTempPath(String addr) {
        if (cache != null)
            return cache.getTempPath(addr);
        else
            return "";
    }

    @Override
    public final CacheItem getItem(String addr) {
        // Returns CacheItem.empty() rather than null when there is no map.
        if (cache != null)
            return cache.getItem(addr);
        else
            return CacheItem.empty();
    }

    @Override
    public final void setItemProgress(String addr, int progress) {
        if (cache != null)
            cache.setProgress(addr, progress);
    }

    @Override
    public final void setItemStatus(String addr, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(addr, status);
    }

    @Override
    public final void setItemFlag(String addr, boolean value) {
        if (cache != null)
            cache.setFlag(addr, value);
    }

    @Override
    public final void selectCache(String filename) {
        // filename must not be null, since length() is called on it; an empty name is ignored.
        if (filename.length() > 0) {
            if (cache != null) {
                // Reselecting the current file does nothing, so no save is started and no map is
                // switched.
                if (filename.equals(currentFilename)) return; // --->
                // With no file selected yet, entries gathered before the first selection are
                // folded into the selected file's map when one is registered.
                if (currentFilename == null || currentFilename.length() <= 0)
                    switchCache(filename, true);
                else {
                    // save previous cache
                    saveCurrent();
                    // The old map is first registered and saved under its own name; absorb is
                    // false so the two files keep separate contents.
                    switchCache(filename, false);
                }
            }
            else
                switchCache(filename, false);
        }
    }

    @Override
    public final void mergeCache(String filename) {
        // Merging is skipped for an empty name, a file already flagged as not found, and the
        // current file. A null filename would throw here.
        if (filename.length() <= 0 || isMarkedNotFound(this, filename) || filename.equals(currentFilename))
            return; // --->

        // initiate load to "merge" this cache with current, and then delete:
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME", filename);
        loaderIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.MERGE_AND_DELETE", true );
        startService(loaderIntent);
    }

    @Override
    public final boolean download(String addr) {
        // A plain request: no overwrite, no autoplay, no PendingIntent.
        return requestDownload(addr, false, false, null);
    }

    @Override
    public final boolean requestDownload(String addr, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the address is already pending, already cached with its file present,
        // or a new download has started. Returns false when there is no map, the address is empty,
        // or there is no connection. The pending check comes first so a repeated request neither
        // starts a second download nor raises activeDownloads twice.
        if (isPending(addr)) return true; // --->

        if (cache == null || addr == null || addr.length() <= 0)
            return false; // --->
        // The cached flag alone is not enough: if the file is gone, the request falls through and
        // downloads it again.
        if (!overwrite && cache.isCached(addr)) {
            String filePath = cache.getFilePath(addr);
            File f = new File(filePath);
            if (f.exists()) {
                // The item is reset to READY, and ALREADY_IN_CACHE tells clients where the file
                // is.
                cache.setStatus(addr, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(addr, filePath);
                return true; // --->
            }
        }
        // Returns before startForegroundNotification, so a refused request leaves activeDownloads
        // unchanged.
        if (!ConnectivityUtil.isConnected())
            return false; // --->

        String initialContentText = "";
        // Only a request that starts a download raises activeDownloads, by one, through
        // startForegroundNotification. The download's end lowers it again.
        startForegroundNotification(
                getNotificationBuilder()
                        .setContentText(initialContentText)
                        .build());

        // Marked QUEUED before the service starts, so cancelDownload accepts it right away.
        cache.setStatus(addr, CacheItem.CacheState.QUEUED);
        // make sure path exists:
        new File(cache.getDirectory()).mkdirs();
        // The temp path is stored on the item, while TO_PATH below carries the final file path.
        String tempFilePath = cache.createTempPath(addr);
        cache.setTempPath(addr, tempFilePath); // set property and pass in temp path
        // start download service:
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", addr);
        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH", cache.getFilePath(addr));
        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", autoplay);
        // Lets every downloader result be matched against currentFilename, which decides between
        // updating the current map and handing off to AudioCacheUpdater.
        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.OVERWRITE", overwrite);

        // add list of 'unacceptable mime types':
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Sent to the downloader as a list of MIME types it should not accept for this download.
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloadIntent);

        // register pending:
        markPending(addr);

        return true;
    }

    @Override
    public final boolean deleteCache(final String uri) {
        // Returns false when there is no map, the address is empty or the item is not flagged as
        // cached. Otherwise it returns true, and any asynchronous delete reports its outcome
        // through a DELETED or ERROR broadcast.
        if (cache == null || uri == null || uri.length() <= 0
                || !cache.isCached(uri))
            return false; // --->
        final String path = cache.getFilePath(uri);

        // An empty stored path is treated as nothing to delete and leaves the item unchanged.
        if (path == null || path.length() <= 0)
            return true; // assumed to be non-cached
        // The file is already gone, so only the flag and status are reset and no broadcast is
        // sent.
        if (!new File(path).exists()) {
            // just clear cache flag & status
            cache.setFlag(uri, false); // is not loaded
            cache.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }

        // try to delete file
        // The map is held here, since onDestroy clears the field before the result may arrive.
        final AudioCacheMap map = cache;
        // The callback updates the map held in map, not the cache field, and reports the result to
        // clients.
        AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean succeeded) {
                if (succeeded) {
                    // set cache flag & notify:
                    map.setFlag(uri, false); // is not loaded
                    map.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastDeleted(uri, path);
                }
                else {
                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleter.execute(path);

        return true;
    }

    /**
     * @param addr The URI to cancel downloads for.
     */
    @Override
    public final void cancelDownload(String addr) {
        // Only QUEUED and DOWNLOADING items can be cancelled; any other state returns without
        // contacting the downloader.
        if (cache == null || addr == null || addr.length() <= 0) return; // --->
        CacheItem.CacheState state = cache.getState(addr);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return; // --->
        // The downloader receives the CANCEL action with the address and the current cache
        // filename. Its CANCELLED broadcast then settles pendingDownloads and activeDownloads in
        // FileDownloaderReceiver.
        Intent i = new Intent("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
        i.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", addr);
        i.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(i);
    }

    // ---- end interface Implementation ----

    private void startForegroundNotification(Notification notification) {
        // Each call adds one active download. startForeground with the same id replaces the
        // notification shown, so there is only ever one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Starts a save of the current map under currentFilename only when something changed since the
    // last completed save. startSaver still drops it if the name is empty, the map is null, or a
    // save of that name is already in flight.
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }
    /**
     * Returns <i>true</i> if the cache has changed since last save.
     */
    private boolean hasChangedSinceSave() {
        // Strictly greater, so a change stamped at the same millisecond as the save start counts
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    // The channel id "audio_cache" must match the channel that onCreate creates on O and later.
    // The builder is ongoing and alerts only once, so progress updates do not keep alerting.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // The set is created on first use because removals set it back to null when it empties.
    private void markPending(String addr) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(addr);
    }

    // Refuses an empty name and the file already loading; a different name replaces
    // loadingFilename, so a later result for the earlier load only clears its guard. The guard is
    // set before startService so a repeat call is refused right away.
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return; // already loading
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    // Registering under currentFilename lets the saver and a later selectCache find this map by
    // name with getCache.
    private void saveCurrent() {
        // register and start a save of "current cache":
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    // The map is registered under filename before the saver starts so it can be found by name.
    // savingTime is stamped now so that changes made during the save stay newer than lastSaveTime
    // once SAVED arrives.
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFilename)) // already saving
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME", filename);
        savingFilename = filename;
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    // All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this
    // process get them, and they carry CATEGORY_DEFAULT.
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Also sent by the updater receiver for downloads recorded in a file that was not current.
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Sent after a plain load of the current file and after a completed merge, carrying the loaded
    // file's name.
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // Sent for a cancelled load or save, naming the file rather than an address.
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // The status travels as its enum name, so receivers rebuild it with CacheState.valueOf.
    private void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // The generic error: its FILE extra is empty and it has no ERROR_MESSAGE, so clients cannot
    // tell which item failed.
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // Same action as broadcastError, but it carries a message and the address it concerns.
    final void broadcastErrorFor(String fromUri, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    // False for a null address and whenever no download is pending.
    final boolean isPending(String addr) {
        return pendingDownloads != null &&
                addr != null && pendingDownloads.contains(addr);
    }

    // Set in onCreate; every broadcast method uses it, so none may run before onCreate.
    LocalBroadcastManager localBroadcastManager;

    // ---- Service Implementation ----
    @Override
    public void onCreate() {
        // The order matters: localBroadcastManager and notificationManager are set before the
        // receivers are registered and before any notification is posted.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from O on; older versions use the builder without one. The channel
        // has low importance, is hidden on the lock screen and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // reset:
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Reinstalled on each create so status changes on the map reach this instance.
        cache.statusListener = statusListener;

        // Each receiver is registered only once per instance; onDestroy sets the fields back to
        // null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonor.sholawatnissa.sabyanoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight guard is reset on registration, so a save name left over from an
                // earlier instance does not block startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The same reset for loads, so startLoader is not refused for a name from an
                // earlier instance.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonor.sholawatnissa.sabyanoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result changes the state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard before saveIfChanged below means a save still running for this
            // name does not block the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache is still set, because startSaver needs a non-null map and registers it
        // so the saver can still find it after the field is cleared.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners lets the registered map, which may outlive this service,
            // stop calling into a destroyed instance.
            cache.statusListener = null; // dereference listeners
            cache.deleteListener = null;
        }
        // After this every AudioCacheApi delegate returns its default and requestDownload returns
        // false until switchCache makes a map current again.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since getAction() is compared without a null
        // check.
        String action = intent.getAction();
        if (action.equals("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.START")) {

            // requests start of this audio cache service: do nothing, this is just to ensure
            // the service is started
        }
        else if (action.equals("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.LOAD_CACHE")) {

            // LOAD_CACHE falls back to the current file when no name is given; with neither,
            // startLoader ignores the empty name.
            String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);

        }
        else if (action.equals("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
            // without it the save is always requested, subject to startSaver's own checks.
            if (!intent.getBooleanExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(filename);

        }
        else if (action.equals("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.SET_ITEM")) {

            // not handled

        }
        else if (action.equals("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DOWNLOAD")) {
            // requests start of download for cache item:

            String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.rennonor.sholawatnissa.sabyanoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY_INTENT");
            // The boolean result is not passed back; clients learn the outcome from the
            // broadcasts.
            requestDownload(addr, overwrite, autoplay, autoplayIntent);

        }
        else if (action.equals("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DELETE")) {

            String addr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI");
            deleteCache(addr);

        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    // ---- end Service Implementation ----

}
