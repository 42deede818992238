/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. Each phase is recorded as a
 * PlaylistStatus in private SharedPreferences, so other components can query progress through the
 * static readStatus helpers without binding. A load reads a file with Playlist.PlaylistLoader,
 * rejects it when older than the allowed age, and publishes it as the static currentPlaylist. An
 * expand builds a new playlist from currentPlaylist plus four string-array resources, and may then
 * save it. Cancel requests are caught in onStartCommand on the main thread, so they can flag the
 * loader or expander while a worker request is still running.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620565_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced for every load or save so that onStartCommand and onDestroy, on the main thread,
     * can mark the running operation cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; load and expand check it after their work
     * returns.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.";
    private static final String KEY_PREFIX_PM = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.";
    private static final String PREFS_NAME = "com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Extras use a different prefix from actions and broadcasts, so receivers must read them
     * through these same constants.
     */
    private static final String EXTRA_STATUS = KEY_PREFIX_PM + "extra.STATUS";
    private static final String EXTRA_FILENAME = KEY_PREFIX_PM + "extra.FILENAME";
    private static final String EXTRA_ID = KEY_PREFIX_PM + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = KEY_PREFIX_PM + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_ID = KEY_PREFIX_PM + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ID = KEY_PREFIX_PM + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESC_ID = KEY_PREFIX_PM + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_ID = KEY_PREFIX_PM + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = KEY_PREFIX_PM + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Spelled out in full, but equal to ACTION_PREFIX followed by "action.LOAD".
     */
    private static final String ACTION_LOAD =
            "com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; set by a successful load or expand, and read
     * as the input of save and expand.
     */
    private static Playlist currentPlaylist;

    public Audio620565_PlaylistManager() {
        super("Audio620565_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio620565_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE, 0L);

        return i;
    }

    /**
     * Returns a playlist only when loading finished and the file is fresh enough. Example: maxAge
     * is 86,400,000 ms and the file's timestamp is 90,000,000 ms before now, so age exceeds
     * maxAge, the status becomes STALE and null is returned. A negative age, meaning a timestamp
     * in the future, is also stale. A cancelled or failed load returns null and leaves the status
     * at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts so that a cancel arriving meanwhile can reach it.
        loader = new Playlist.PlaylistLoader();

        if ( loader != null ) {
            try {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( ! loader.isCancelled() && ! loader.isFailed() ) {
                    // we only want to return a valid playlist
                    long age = now - loader.timestamp;
                    if ( maxAge > 0 && (age < 0 || age > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported to receivers as a PLAYLIST_NOT_LOADED broadcast
                // carrying this status, not as an error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Static methods
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN when nothing was ever stored; Enum.valueOf throws IllegalArgumentException
        // if the stored text is not a status name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE );
        if ( preferences != null ) {
            if ( preferences.contains(KEY_STATUS) ) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as both loading and saving in the checks below, because an expand may end
     * in a save.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during writing all end in
     * ERROR_SAVING and an error broadcast; only a completed write gives SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Saves the playlist into a file and persists the status.
        if ( playlist != null && filename != null && ! "".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader == null ) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name, so receivers can tell which phase failed from a single error
     * action.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if ( id != null ) {
            broadcast.putExtra(EXTRA_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every change is written with commit, which finishes synchronously, so a readStatus call in
     * another component sees it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, this.status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE );

        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // Service methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled; the broadcast helpers depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load as cancelled when the service goes away, but leaves the loader
        // alone while the status is SAVING.
        if ( status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null && (expander.isExpanding() || expander.isStarted()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a starting status first, then a final status, and ends with exactly one
     * success or error broadcast, except that a save after an expand sends a second one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);

                // A missing max-age extra gives a limit of one day.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist thePlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so a cancel overrides even a
                    // playlist that was read successfully; the expander test refers to the one
                    // left by an earlier expand request.
                    if (    cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if ( thePlaylist != null) {
                            if (thePlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers can fetch it through
                                // getCurrentPlaylist.
                                currentPlaylist = thePlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_ID, thePlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND and ERROR_LOADING, or with LOADING
                            // still set when the loader itself failed; the status extra tells
                            // these apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again itself, then replaces it with SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion needs a playlist from an earlier load or expand; without one it fails
                // at once.
                Playlist playlistToExpand = currentPlaylist;
                if ( playlistToExpand == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlistToExpand.id;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                int saveAfterExpanding = 0;
                // Each id defaults to 0 when its extra is absent; the caller must supply all four
                // array resources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESC_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TYPES_ID, 0);

                // Saving needs both the save flag and a filename; a null filename passes this
                // check and is then refused by savePlaylist with ERROR_SAVING.
                if ( ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false) ) {
                    saveAfterExpanding = 1;
                }

                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if ( playlistToExpand != null ) {
                    final Resources resources = getResources();
                    if ( resources != null ) {
                        // The new playlist keeps the id, title, description, image, creator and
                        // category of the base, and takes its tracks from four parallel string
                        // arrays.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if ( expander != null ) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            expander.description = playlistToExpand.description;
                            expander.image = playlistToExpand.image;
                            expander.creator = playlistToExpand.creator ;
                            expander.category = playlistToExpand.category;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }

                // A cancel during track building wins over any playlist that was built.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and receivers
                        // are notified.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding == 1) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if ( ACTION_CANCEL.equals(action) ) {

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can interrupt the request
     * now running on the worker. The cancel intent is still passed to super and queued, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Asks the system to stop the service, whose onDestroy repeats the cancellation of
                // the loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
