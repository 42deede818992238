/*
 * A started and bound Service that owns one MediaPlayer and one Playlist. onStartCommand
 * dispatches the action intents. play either starts a track of the held playlist or, for a
 * different playlist id, fires the load PendingIntent and waits. The playlist managers then call
 * onPlaylistLoaded or onPlaylistExpanded from worker threads, those calls post to the main
 * handler, and playlistArrived starts the awaited track while ready still holds. playTrack builds
 * a fresh player per track and prepares it asynchronously, and setState is the one place that
 * updates the playlist's playerState, the foreground notification and the STATE_CHANGED broadcast.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. It plays the tracks of one playlist with a MediaPlayer (an asset track
 * through its file descriptor, any other by its url), moves on at a track's end by the playlist's
 * repeat and shuffle modes, and reports its state, track and errors as local broadcasts. Screens
 * bind it through ServiceBinder and send it the PLAY, PAUSE, STOP, NEXT and PREV actions; while
 * it plays it stays in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service {

    /**
     * States travel in STATE_CHANGED by name(), so renaming one changes what receivers read.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * All action, extra and broadcast names start with the app's package name, which keeps them
     * apart from other apps' names.
     */
    private static final String PREFIX = "com.rennonor.sholawatnissa.sabyanoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id every time, so each startForeground replaces the one notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, which the playlist managers reach from their worker threads.
    private static volatile AudioService instance;

    /** The track that a delayed start plays once the playlist it waits for arrives. */
    public int trackIndex;
    // Whether that start is still wanted; a screen that hands over its playlist drops it.
    private boolean ready;
    /**
     * The id play() asked for. It is cleared when that playlist arrives.
     */
    private String awaitedPlaylistId;
    /**
     * Kept so requestPlaylist can fire it after play() returns.
     */
    private PendingIntent loadIntent;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper, so playlists delivered from worker threads are handled on the thread
        // where the player's listeners run.
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on. IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Published last, once handler is set, so deliver never posts through a service whose
        // handler is still null.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points at this service, so a newer instance is not dropped.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Pause works only from Playing. While Preparing, Paused or Stopped the action is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // A false from advance leaves the current track as it is.
            if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // After being killed, the service is not restarted with its last intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist held here. A PLAYLIST_ID of another playlist sends its
     * PLAYLIST_LOAD_INTENT instead, and the track plays once the manager brings that playlist.
     */
    private void play(Intent intent) {
        // The default -1 is never a valid index, so startAt falls back to the current or the first
        // track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // No playlist id, or the id of the playlist already held, plays within the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            awaitedPlaylistId = playlistId;
            loadIntent = load;
            trackIndex = index;
            // ready marks the wait as live. setReady(false) or a cancelled load intent drops it.
            ready = true;
            requestPlaylist();
        }
        else if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
        }
        else {
            startAt(index);
        }
    }

    // Resumes the paused track when it is the one asked for, else plays that track from the
    // start. An index outside the playlist means its current track, or else the first.
    private void startAt(int index) {
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with a current index of 3 plays track 3. With no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Paused on the asked-for track resumes it. areEqual compares url, title and type.
        if (state == PlaybackState.Paused && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            playTrack(index);
        }
    }

    private void requestPlaylist() {
        try {
            // send throws CanceledException once the PendingIntent has been cancelled.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            ready = false;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playTrack(int index) {
        // The old player is released before anything else, so two tracks never play at once, even
        // when the new track then fails.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // A null item or an item with no url stops playback and reports no track.
        if (item == null || !item.isPlayable()) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.no_track));
            return;
        }
        // The playlist's current index moves only for a playable track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));

        // A fresh player for every track. All listeners are set before prepareAsync, so none of
        // its callbacks can be missed.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs once preparation ends, taking the state from Preparing to Playing.
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At a track's end the playlist picks the next track by its repeat and shuffle
                // modes. A false from advance stops playback.
                if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.TRACK_END)) {
                    playTrack(playlist.getCurrentIndex());
                }
                else {
                    stop();
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                        .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion, and stop() has already run through failed.
                failed("error " + what + "/" + extra);
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String path = item.url;
                // For example, folder "music" and url "a.mp3" open "music/a.mp3". A null or empty
                // folder opens "a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // The asset is a byte range inside the package file. The descriptor is closed
                    // once the player has its source.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
            // Preparing is announced right after the call returns. Playing follows from
            // onPrepared.
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            // openFd and setDataSource throw IOException for a missing asset or an unusable
            // source.
            failed(e.getMessage());
        }
    }

    // The track's source failed: the player stops and the screens are told why.
    private void failed(String reason) {
        // The title is read before stop() clears currentItem.
        String title = (currentItem != null) ? currentItem.title : null;
        stop();
        broadcastError(getString(R.string.error_unable_to_play, title, reason));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The state is mirrored into the held playlist, so holders of the playlist see it too.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing puts the service in the foreground, and repeating the call with the same id
            // updates the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else {
            // Paused leaves the foreground but keeps the notification; Stopped also removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, (currentItem != null) ? currentItem.type.ordinal() : 0));
    }

    // Its tap opens the screen that owns the playlist, or the app's first screen.
    private Notification buildNotification() {
        // Reached only from setState(Playing), which playTrack or a resume reaches with playlist
        // and currentItem set.
        Intent open = (playlist.ownerClassName != null)
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(currentItem.title)
                .setContentText(playlist.title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
            // FLAG_IMMUTABLE is added from Android M on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // An intent matches an IntentFilter only if the filter lists all of the intent's
        // categories, so receivers must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called by a playlist manager's worker thread with the playlist it has expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // The instance is read once. With no running service, the playlist is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    private void playlistArrived(Playlist arrived) {
        // Ignores any playlist that is not the awaited one, or that arrives after the wait was
        // dropped.
        if (!ready || awaitedPlaylistId == null || !awaitedPlaylistId.equals(arrived.id)) {
            return;
        }
        // The wait is cleared before startAt, so a second delivery of the same playlist does not
        // restart the track.
        ready = false;
        awaitedPlaylistId = null;
        playlist = arrived;
        startAt(trackIndex);
    }

    /**
     * Passing false cancels a start that is still waiting for its playlist.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the held playlist without touching the player or the current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getTrackTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    /**
     * True while the service is neither playing nor paused on a track: Stopped (a fresh service
     * holds none) or Preparing. The screens auto-play only then.
     */
    public boolean isPreparing() {
        // A fresh service is Stopped, so it counts here too.
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is in the player, from preparing until it stops. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** True when the track is played from its url rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The position in the track in milliseconds; -1 when unknown. */
    public int getPosition() {
        // A prepared player exists only in Playing or Paused, so the player is asked only then.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds; -1 when unknown. */
    public int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getDuration() : -1;
    }

    /** Seeks in the playing or paused track; POSITION_CHANGED follows. */
    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            // Once the seek finishes, onSeekComplete broadcasts POSITION_CHANGED with the new
            // position.
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults are OFF and SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Screens read the action names here to build the intents they send to onStartCommand.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
