/*
 * Shows a list of audio tracks with bottom-bar playback controls, and drives a bound playback
 * service and a bound cache service from it. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by a playlist manager service, whose replies arrive as
 * local broadcasts in PlaylistManagerReceiver. A long-press on a row offers actions that set the
 * track as a ringtone, notification or alarm sound, share it, show its metadata, or download,
 * delete, pause, stop or reset it. Setting a sound passes through a write-settings step and then a
 * storage permission step; pendingRequestCode and pendingTrackIndex carry the choice across
 * dialogs and system callbacks. The fields playlist, audioService and audioCacheService are shared
 * by every handler. onStart binds the services and registers the receivers, the connection
 * callbacks hand the playlist to the player and run any auto-play, and onStop undoes the bindings
 * and registrations.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the bottom bar buttons, and as the row click and context-menu
 * listener passed to PlaylistAdapter in refreshList. Taps on rows arrive in onRowClick and
 * long-presses in onRowContextMenu.
 */
public class Audio620561 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.RowClickListener,
        PlaylistAdapter.RowContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppLabels.getLabelId. The share paths pass it to
     * AppLabels.getLabel to name the app when a track gives no text of its own.
     */
    int labelId = -1;
    /**
     * Sound type the user asked to set while a permission step is under way: 1 ringtone, 2
     * notification, 3 alarm, or -1 when nothing is pending. The same numbers are the context-menu
     * group ids and the permission request codes, so onRequestPermissionsResult can switch on them
     * directly. It is not saved across recreation.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track to use, or -1. It is always set and cleared together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text last written to the track title view by setTrackTitle. It is saved and restored across
     * recreation, and compared with the no_track string to decide whether the title may be
     * replaced or cleared.
     */
    private String statusText;
    /**
     * Reused by showToast, so rapid shuffle or repeat taps replace one message instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons, the title and time text, and the shuffle
     * and repeat indicators when their mode is on. applyThemeColors sets it from the toolbar theme
     * or from a swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from activeColor through the toolbar theme, or copies activeColor when no theme resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * Last swatch background applied to the bottom bar in onToolbarSwatchReady.
     */
    private int barColor;
    /**
     * Playback service taken from the binder in audioServiceConnection. It is null until the first
     * connection and again after onDestroy, so every use is checked for null first.
     */
    private AudioService audioService;
    /**
     * Cache service taken from cacheServiceConnection. While it is null, download and delete
     * requests are sent to the service as start intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True once a bind to the playback service has been asked for, so onStart does not bind twice
     * and onStop knows an unbind is owed.
     */
    private boolean serviceStartRequested = false;
    /**
     * These menu flags gate both which context-menu items onRowContextMenu adds and whether
     * onContextItemSelected acts on a chosen item. They start true and no method in this class
     * changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * True while the track info dialog is meant to be open. showTrackInfo sets it, the dialog's OK
     * and cancel clear it, it is saved across recreation, and onPrepareDialog fills the dialog
     * only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when Playlist.hasResources finds the track type and file arrays. The playlist then
     * comes from the playlist manager service (load, falling back to expand) rather than being
     * built in onCreate, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the player are ready; refreshList
     * and the service connection clear it after one attempt.
     */
    private boolean autoPlayFirstPending;
    private boolean retainingInstance;
    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a load or an
     * expansion, and swapped for the service's own instance when the service already holds the
     * same playlist, so changes to order and modes made here reach the player.
     */
    private Playlist playlist;
    /**
     * Each receiver is created and registered with localBroadcastManager in onStart only while its
     * field is null, and unregistered and set to null in onStop, so registrations never stack.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it without a check, so it must exist before the
     * first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Found again by each updateSeekBar call and set to null in onStop; progressRunnable and the
     * position broadcast skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Visibility the blinker's next tick gives the current time view; every tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to move dialog removal and dialog display out of onPrepareDialog
     * and out of the metadata task callbacks.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The service connection
     * or refreshList consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns audio_event: the word Audio in lower case followed by _event.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Set in onCreate and assumed non-null after that; several handlers call getAdapter on it
     * without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when
     * needRefreshAction is false. Expanding its action view is how loading progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgressUpdates call made before refreshItem existed, so that
     * onCreateOptionsMenu can replay it. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the toolbar swatch colors. foregroundColor is passed on even when the background is
     * -1, so the control tints follow it either way; if it is -1 too, applyThemeColors falls back
     * to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch background, so the bottom bar keeps its layout color. Theme colors
        // are still applied below.
        if (backgroundColor != -1) {
            // Apply the swatch color to the bottom bar.
            barColor = backgroundColor;
            LinearLayout bottomBar = findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * URL of the last live stream whose metadata fetch returned nothing. isDifferentFromLastBadUrl
     * compares against it, and it is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadUrl;

    // Track whose info is being fetched, and the task fetching it.
    AudioItem pendingTrackInfoItem;
    /**
     * Non-null while a metadata fetch runs. The listeners ignore results once it is null, which is
     * how cancelling the progress dialog, showTrackInfo and onDestroy discard late callbacks.
     */
    MetadataTask trackInfoTask;

    /**
     * Text for the track info dialog sections. showTrackInfo fills these fields,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
     * after rotation; empty or null sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured on save, applied again after
     * layout in onPrepareDialog, and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;

    /**
     * Negative positions are ignored. Any other tapped row is played through playTrack, which also
     * binds the playback service when no binding is active.
     */
    @Override
    public final void onRowClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The row position becomes each item's id and the
     * group id names the action, which is how onContextItemSelected gets both back. Track info
     * (group 6) appears only for a real item, and the ringtone item also needs telephony.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an invalid position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasTelephony treats a missing TelephonyManager as telephony present, so the ringtone
        // item still shows in that case.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Item ids carry the row position, so an id of -1 marks an item that onRowContextMenu did not
     * build, and it goes to the base class. Any handled group returns true, even when its guard
     * breaks out early; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            // Write-settings access is checked first, and setRingtoneOrSound then checks storage
            // permission, so the user may see two prompts in turn.
            case 1:  // ringtone
                if (!ringtoneMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setRingtoneOrSound(1, position);
                }
                else {
                    // The sound type and row are stored so that onActivityResult can resume once
                    // the system settings screen returns.
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:  // notification
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setRingtoneOrSound(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:  // alarm
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setRingtoneOrSound(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            // Sharing sends plain text through ACTION_SEND. When the playlist or the item is
            // missing, only a toast is shown and no activity is started.
            case 4: {  // Share
                if (!shareMenuEnabled)
                    break;

                Intent emailIntent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else {
                        String msg = getListeningText(audioItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                        }
                        emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    }
                }
                if (emailIntent != null) {
                    startActivity(emailIntent);
                }
            }
                break;
            // Track info is fetched before it is shown. Dialog 3 is the progress dialog, and its
            // onPrepareDialog starts the metadata task for pendingTrackInfoItem; the info dialog 2
            // follows when the result arrives.
            case 6:  // Track info
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play. Live streams and unplayable items are skipped. Two pending
            // intents are built: one that loads the playlist through the playlist manager, and one
            // that plays this position, which the cache service receives as its ready callback.
            case 11: {  // download and play
                    if (playlist == null)
                        break;

                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null
                        || !trackItem.isPlayable()
                        || trackItem.type.isLiveStream())
                    {
                        break;
                    }

                    // A fresh request code keeps this PendingIntent separate from earlier ones,
                    // because the platform matches pending intents by action, target and request
                    // code while ignoring extras, so an equal intent would reuse an old token with
                    // old extras.
                    int autoPlayRequestCode = RequestCodes.next();
                    Playlist playlistToCache = playlist;
                    final String trackTitleToCache = trackItem.title;

                    // Plays the track once it is downloaded.
                    Intent playIntent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.audio.action.PLAY", null,
                        this, AudioService.class);
                    playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
                    if (playlistToCache != null)
                        playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYLIST_ID",
                            playlistToCache.id);
                    playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio620561_PlaylistManager.getActionPrefix());
                    if (trackTitleToCache != null && !trackTitleToCache.isEmpty())
                        playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TITLE", trackTitleToCache);

                    // Lets the playlist manager load the playlist if it is not loaded yet.
                    Intent loadIntent =
                        Audio620561_PlaylistManager.createLoadIntent(this, "Audio620561_playlist.json");
                    PendingIntent loadPending =
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYLIST_LOAD_INTENT",
                        loadPending);

                    PendingIntent onReadyIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                    if (onReadyIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(trackItem.url, false, true, onReadyIntent);
                        }
                        else {
                            // Cache service not bound; start it with the request.
                            Intent downloadIntent = new Intent(
                                "com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI",
                                trackItem.url);
                            downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY_INTENT",
                                onReadyIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Applies the same eligibility checks as download-and-play; the start intent sets
            // AUTOPLAY to false and carries no ready intent.
            case 12: {
                    if (playlist == null)
                        break;
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null
                        || !trackItem.isPlayable()
                        || trackItem.type.isLiveStream())
                    {
                        break;
                    }
                    // Download only, without playing.
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent(
                            "com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI",
                            trackItem.url);
                        downloadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    else {
                        audioCacheService.download(trackItem.url);
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no binding the request is dropped
            // without any message.
            case 13:
                if (playlist == null)
                    break;
                if (audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both start playback of the row, the same way a row tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the list shown here is the one the player holds and the
            // playlist allows the position. They then reset the service's track index and ready
            // flag before sending the action as a start intent.
            case 16: {  // pause
                    if (audioService == null || playlist == null)
                        break;

                    if (!playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.canOperateOn(position))
                    {
                        break;
                    }

                    audioService.trackIndex = 0;
                    audioService.setReady(false);
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: {  // stop
                    if (audioService == null || playlist == null)
                        break;

                    if (!playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.canOperateOn(position))
                    {
                        break;
                    }

                    audioService.trackIndex = 0;
                    audioService.setReady(false);
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets a track's saved progress to 0. For the playing playlist the player also seeks
            // to 0; for any other playlist only the cache record changes, and only when the cache
            // service is bound. The list is redrawn only when something changed.
            case 18: {  // reset position
                    if (audioService == null || playlist == null)
                        break;

                    boolean modified = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.canOperateOn(position))
                    {
                        // Current playlist
                        audioService.trackIndex = 0;
                        audioService.setReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        modified = true;
                    }
                    else {
                        // Not the current playlist
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            modified = true;
                        }
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file directly when the cache service is bound; otherwise it sends
            // the DELETE action, which starts the cache service with the request.
            case 19: {  // delete from cache
                    if (playlist == null)
                        break;

                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null)
                        break;

                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(trackItem.url);
                    }
                    else {
                        Intent deleteIntent = new Intent(
                            "com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI",
                            trackItem.url);
                        startService(deleteIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses, joined by commas
     * and skipping empty ones, then the URL when the item's showsUrl allows it. With no title,
     * only the URL is used. Example: title Song, no album, artist A, year Y gives Song (A, Y). The
     * result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                msg = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    msg += " (";
                    if (hasAlbum) {
                        msg += itemAlbum;
                        if (hasArtist) {
                            msg += ", " + itemArtist;
                        }
                        if (hasYear) {
                            msg += ", " + itemYear;
                        }
                    }
                    else {
                        if (hasArtist) {
                            msg += itemArtist;
                            if (hasYear) {
                                msg += ", " + itemYear;
                            }
                        }
                        else if (hasYear) {
                            msg += itemYear;
                        }
                    }
                    msg += ")";
                }
                if (item.showsUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.url;
                }
            }
            else {
                String ref = item.url;
                if (ref != null && ref.length() > 0) {
                    msg = item.url;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Storage permission step, since writing the sound file needs WRITE_EXTERNAL_STORAGE. The type
     * and row are stored first so the dialog listeners and onRequestPermissionsResult can finish
     * the job. Each exit path either hands them to a permission request or clears them back to -1.
     */
    private void setRingtoneOrSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Check permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first, and only OK goes on to the system prompt. Cancel, back or any other
            // button clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRequestCode is read here rather than requestCode, so
                                    // the code sent is whatever is stored at the moment OK is
                                    // pressed.
                                    ActivityCompat.requestPermissions(
                                        Audio620561.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;

                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // Without a rationale the system prompt is shown at once; its answer arrives in
                // onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Permission is already granted, so the stored row is used now and the pending state
            // is cleared at once, because no callback will follow.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, an item at a valid index, not a
     * live stream, and telephony when the type is ringtone. The first failure shows a toast,
     * naming the sound type where the message needs it. Only then are the item, the playlist
     * folder and the type handed to SetRingtoneService.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // isValidIndex guards the row index, which may be -1 after the activity is recreated,
        // because the pending fields are not saved.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
            return;
        }

        else if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
        else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
        }
        else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            setRingtoneIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(setRingtoneIntent);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(resId);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while
     * metadata is fetched. Each is created here once, and onPrepareDialog refreshes it every time
     * it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {  // track info
                    LayoutInflater factory = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so that onPrepareDialog and
                    // onSaveInstanceState can reach its text fields and its scroll view.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;
            case 3: {   // getting track info in a task
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the running task and clears the pending item, so no
                    // listener acts afterwards; removeDialog then drops the dialog instance rather
                    // than just dismissing it.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * view, hiding the heading, divider line and text of empty sections. For id 3 it starts the
     * metadata fetch, choosing a live-stream task, an asset task or a URL task by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info
                    // Filling is skipped when the dialog was not requested through showTrackInfo
                    // or the view is missing.
                    if (!showingTrackInfo || trackInfoView == null) {
                        return;
                    }

                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        String titleText =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3: { // getting track info in a task
                    // The pending item is copied into a final local so the listeners created below
                    // refer to this item even if the field changes later.
                    final AudioItem pendingItem = pendingTrackInfoItem;
                    if (pendingItem == null) {
                        // The failure is posted rather than run here, so removeDialog(3) and the
                        // toast run after showDialog has returned.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Audio620561.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else if (pendingItem.type.isLiveStream()) {
                        // A live stream whose URL last returned no metadata skips the network
                        // fetch and shows the info dialog at once with empty metadata.
                        if (isDifferentFromLastBadUrl(pendingItem.url)) {
                            pendingTrackInfoItem = pendingItem;
                            ShoutcastMetadataTask shoutcastTask =
                                new ShoutcastMetadataTask(
                                    new MetadataTask.Listener() {
                                        @Override
                                        public void onMetadataReady(String url, StreamMetadata metadata)
                                        {
                                            // A null task or null item means the fetch was
                                            // cancelled or has already finished, so the late
                                            // result is dropped.
                                            if ((trackInfoTask == null)
                                                || (pendingTrackInfoItem == null))
                                            {
                                                return;
                                            }
                                            // StreamMetadata.empty() is compared with ==, so only
                                            // null or the exact instance that empty() returns
                                            // counts as no data.
                                            if ((metadata == null
                                                || metadata == StreamMetadata.empty()))
                                            {
                                                // The URL is remembered as giving no metadata, so
                                                // isDifferentFromLastBadUrl blocks the next fetch for it.
                                                lastBadUrl = pendingItem.url;
                                                showTrackInfo(pendingItem, StreamMetadata.empty());
                                            }
                                            else {
                                                showTrackInfo(pendingItem, metadata);
                                            }
                                        }
                                    });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(pendingItem.url);
                        }
                        else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = pendingItem;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(String url, StreamMetadata metadata)
                            {
                                if ((trackInfoTask == null
                                        || pendingTrackInfoItem == null))
                                {
                                    return;
                                }
                                if ((metadata == null
                                     || metadata == StreamMetadata.empty()))
                                {
                                    showTrackInfo(pendingItem, StreamMetadata.empty());
                                }
                                else {
                                    showTrackInfo(pendingItem, metadata);
                                }
                            }
                        };
                        // Asset tracks are opened from the app's assets, with the playlist folder
                        // put in front when it is set: folder audio and URL a.mp3 open
                        // audio/a.mp3.
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetUrl = pendingItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetUrl = folder + "/" + assetUrl;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, which lands in the catch below.
                                assetTask.execute(getAssets().openFd(assetUrl));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio620561.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // All other items go through UrlMetadataTask with the item's URL.
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(pendingItem.url);
                        }
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadUrl. A null URL counts as not different, so
     * no fetch is started for it.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Ends a fetch and shows its result. The task and pending item are cleared at once, so further
     * listener calls are ignored, and the dialog swap runs on the main handler. When the metadata
     * has a song title it follows the track title after two line breaks, and the status block
     * lists state, current listeners, peak, maximum and bitrate one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Release the resources.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                + separator + separator
                                + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline string; any other value selects
                        // online.
                        trackInfoShoutcast =
                            getString((metadata.status == 0) ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online)
                                + separator +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                                + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    }
                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only then.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Sets up the bottom controls and the list, restores dialog and status state, then gets a
     * playlist: an expandable one is loaded through the playlist manager service, and a fixed one
     * is built here from resource arrays. If a load is already running, only the progress display
     * is resumed. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620561_activity_title);

        // The bottom bar is a ViewStub inflated with the music_controls layout; if inflation gives
        // no view, the stub is hidden.
        final ViewStub musicControlsStub =
            findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so later lookups of R.id.music_controls
            // find the bar.
            musicControlsStub.setInflatedId(View.NO_ID);
            View layoutView = musicControlsStub.inflate();
            if (layoutView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached, and every click goes to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton =
            findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton =
            findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AppLabels.getLabelId(this);
        }

        // checkAgain marks a track info fetch that was still running when the activity was saved.
        boolean checkAgain = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys match those written in onSaveInstanceState; a missing key gives null, false or
            // 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            checkAgain = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back on screen at once, so it survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, meaning no track is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstPending = false;

        // When no load is running, this branch decides how the playlist is built.
        if (!Audio620561_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.hasResources(this, R.array.Audio620561_track_types, R.array.Audio620561_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist file is accepted up to one day old. 0 forces a reload when track
                // info is showing or pending.
                long maxAge =
                    (showingTrackInfo || checkAgain) ? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            }
            else {
                // Fixed playlist: built from the four resource arrays under a fixed id, taking
                // shuffle and repeat modes from preferences, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio620561/playlist_0";
                Playlist.Builder resourceBuilder =
                    builder.setResources(
                        this,
                        R.array.Audio620561_track_files,
                        R.array.Audio620561_track_titles,
                        R.array.Audio620561_track_descriptions,
                        R.array.Audio620561_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // A load is already running. On first creation the expandable flags are worked out
            // again; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.hasResources(this, R.array.Audio620561_track_types, R.array.Audio620561_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress is shown only while the manager is expanding, not during a plain load.
            if (Audio620561_PlaylistManager.isExpanding(this)) {
                startProgressUpdates();
            }
        }

        // The hardware volume keys then adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this,
            findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tints from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this,
            findViewById(R.id.contentAdLayout));
    }

    /**
     * When the activity comes back from the background, an expandable playlist is refreshed
     * according to the manager's status: EXPANDED starts a new expansion and SAVED a load that
     * accepts a file up to a day old; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio620561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to the JSON
     * file afterwards. An empty playlist with the fixed id, the modes and the owner class is
     * placed in the manager first. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620561_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio620561/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio620561_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio620561_track_files);
        intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio620561_track_titles);
        intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio620561_track_descriptions);
        intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio620561_track_types);
        intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILENAME",
            "Audio620561_playlist.json");
        intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress on the refresh action, or parks the request until the menu exists.
        startProgressUpdates();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, then restores the saved
     * scroll row. With both a playlist and a player present it also handles auto-play: a requested
     * track plays only while the player is preparing or is paused on another playlist, and the
     * request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio620561));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isPreparing()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returns early unless the first track was asked for; autoPlayFirstPending keeps
                // its value in that case.
                if (!autoPlayFirstPending)
                    return;
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isPreparing()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirstPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes. The list scroll row uses this
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.rennonor.sholawatnissa.sabyanoffline.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Takes the saved preference first, then the playlist's mode, then the player's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key gives OFF. valueOf throws IllegalArgumentException if the stored name is not a
     * constant of the enum.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        return mode;
    }

    /**
     * A missing key gives SEQUENTIAL; as with repeat, an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored. The view is looked up again when needed, because onStop and playTrack drop the
     * cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True when the bound player holds a playlist that isSameAs the one shown. Most controls use
     * it to choose between commanding the service and editing only the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the shown playlist and to the player's, shuffling each one when shuffle
     * is turned on; the player's list is shuffled only if no list is shown or its order differs
     * from the shown one. The mode is then saved, the indicator updated and the optional toast
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist !=  null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList =
            (audioService != null) ?
                audioService.getPlaylist() : null;
        if (serviceList !=  null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrderAs(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on is tinted with activeColor; off and any other mode get the plain shuffle icon
     * tinted with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The player takes the mode through setRepeatMode and the playlist through its field, so both
     * hold the same mode; it is then saved and shown like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter
                        (ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * presses and taps outside go to the cancel listener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        alertDialog.show();
    }

    /**
     * -1 means use the toolbar theme's text color as the active tint; any other value is used
     * directly. The inactive tint is a tinted form of the active one from the same theme. If the
     * toolbar theme attribute does not resolve, the active color keeps its previous value and the
     * inactive color equals it.
     */
    private void applyThemeColors(int adjustedBaseColor) {
        if (adjustedBaseColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemeContext(this, themeId);
                adjustedBaseColor = ThemeUtils.getTextColor(themeContext);
                activeColor = adjustedBaseColor;
            }
        }
        else {
            activeColor = adjustedBaseColor;
        }
        inactiveColor = activeColor;  // initialize as default
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemeContext(this, themeId);
            inactiveColor = ThemeUtils.getTintedColor(themeContext, activeColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
     }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 write-settings access comes with installation, so true is returned; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettingsFlag = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettingsFlag = Settings.System.canWrite(this);
        }
        return canWriteSettingsFlag;
    }

    /**
     * Write-settings access cannot be asked for through a runtime prompt. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes with the stored
     * type and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.rennonor.sholawatnissa.sabyanoffline"));
                            Audio620561.this.startActivityForResult(
                                intent,
                                50);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;

                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Request 50 returns from the write-settings screen. If access was granted and a request is
     * still stored, the flow moves on to setRingtoneOrSound; otherwise the stored request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types from setRingtoneOrSound. An empty grant array, which the
     * platform sends when the prompt is interrupted, counts as denied. The pending state is
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE means the device can make calls.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Moves the seek bar and the current time once a second. It posts itself again only while the
     * player is playing, so a pause ends the loop without any cancel call. A position of -1 shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Shows loading progress by expanding the refresh action view. If the menu is not built yet,
     * the request is parked in startProgressPending.
     */
    private void startProgressUpdates() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }
    /**
     * Collapses the refresh action view if it exists and drops any parked request.
     */
    private void stopProgressUpdates() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent =
            new Intent("com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.action.LOAD", null, this,
                Audio620561_PlaylistManager.class);
        String filename = "Audio620561_playlist.json";
        loadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Syncs the whole bottom bar with the player. When the player holds the shown playlist and has
     * a track, the bar's maximum becomes the duration, the position, times and title are filled
     * in, and the progress loop starts if it is playing. Otherwise the bar is disabled, the times
     * reset to 0:00, the title shows no_track, blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's title replaces the shown one only when nothing is shown yet or
                    // the no_track text is shown, so an error or status message is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only drags by the user move the player, and
                // only while it plays the shown playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only while playing on the
     * shown playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying =
            (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the visibility of the current time view while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The time view is made visible after the blinker stops, so a pause blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cached state of each playlist item with the cache and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute; the task reads the activity's fields
         * directly from its background thread.
         */
        Audio620561 activity;

        /**
         * Walks every playlist item the cache tracks. A pinned item has its flag cleared unless
         * Wi-Fi is on and its file exists; a downloaded item has the flag set in that case and
         * otherwise goes back to NONE. With a player bound it also starts queued downloads when
         * cell use is allowed, marks playing or streaming items STOPPED unless they are current,
         * and sets the current item's state from the player.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean statusChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean onWifi = ConnectivityUtil.isWifiConnected();
                boolean isAllowedOnCell = ConnectivityUtil.isAllowedOnCell();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item.
                    AudioItem currentItem =
                        playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the walk
                    // between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean itemIsCurrent = item.matches(currentItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean clear = false;
                                if (onWifi) {
                                    clear = (activity.audioCacheService == null) ? false :
                                        (cacheItem.key == null || cacheItem.key.length() <= 0) ? false :
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists());
                                }
                                if (!clear) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    statusChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean clear = false;
                                if (onWifi) {
                                    clear = (activity.audioCacheService == null) ? false :
                                        (cacheItem.key == null || cacheItem.key.length() <= 0) ? false :
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists());
                                }
                                if (clear) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.NONE);
                                }
                                statusChanged = true;
                            }
                            CacheItem.CacheState status = cacheItem.status;
                            if (isAllowedOnCell && status == CacheItem.CacheState.QUEUED) {
                                if (item.isPlayable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING
                                || status == CacheItem.CacheState.STREAMING)
                            {
                                if (!playingThisPlaylist || !itemIsCurrent) {
                                    // Show that the track is not playing.
                                    activity.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }
                        }
                        // The current item of the playing list is marked STREAMING or PLAYING
                        // according to the player, or PAUSED when it is paused.
                        if (playingThisPlaylist && itemIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.STREAMING);
                                    statusChanged = true;
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.PLAYING);
                                    statusChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                    url, CacheItem.CacheState.PAUSED);
                                statusChanged = true;
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the pinned and downloaded states are brought in
                    // line.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem =
                                activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean clear = false;
                                if (onWifi) {
                                    clear = (activity.audioCacheService == null) ? false :
                                        (cacheItem.key == null || cacheItem.key.length() <= 0) ? false :
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists());
                                }
                                if (!clear) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    statusChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean clear = false;
                                if (onWifi) {
                                    clear = (activity.audioCacheService == null) ? false :
                                        (cacheItem.key == null || cacheItem.key.length() <= 0) ? false :
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.key)).exists());
                                }
                                if (clear) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(
                                        url, CacheItem.CacheState.NONE);
                                }
                                statusChanged = true;
                            }
                        }
                    }
                }
            }
            return statusChanged;
        }

        /**
         * Runs on the main thread and redraws the list only when the walk changed a state and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean statusChanged = (Boolean)result;
            if (!isCancelled() && statusChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Mirrors player broadcasts in the bottom bar, ignoring every broadcast unless the player
     * holds the playlist shown here. STATE_CHANGED updates the buttons, seek bar and blinker for
     * each state and redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionType = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Update messages only from the current playlist.
                return;
            }
            if ("com.rennonor.sholawatnissa.sabyanoffline.broadcast.STATE_CHANGED".equals(actionType)) {
                String intentStateName =
                    intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.STATE");
                intent.getIntExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name, and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(intentStateName);
                switch (state) {
                    case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");  // clear status text
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blink of the time view; Stopped, Preparing and Playing
                    // stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.broadcast.POSITION_CHANGED".equals(actionType)) {
                if (seekBar != null) {
                    int newPosition =
                        intent.getIntExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionType)) {
                String metadata =
                    intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, non-empty text blanks
                // the title instead, unless the title already shows no_track.
                if (metadata == null || metadata.length() == 0) {
                    metadata = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            metadata = "";  // clear status text
                        }
                    }
                }
                setTrackTitle(metadata);
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.broadcast.ERROR".equals(actionType)) {
                String errorMessage =
                    intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionType = intent.getAction();
            if (!"com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_SET".equals(actionType)) {
                "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.ERROR".equals(actionType);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED swap in the manager's playlist with the
     * current modes, hand it to the player and rebuild the list and indicators; LOADED also saves
     * it and refreshes the bar. NOT_LOADED falls back to expanding, and an ERROR with
     * ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionType = intent.getAction();
            if ("com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(actionType)) {
                // viewIsCurrent is worked out before playlist is replaced, so it tells whether the
                // player held the old list or none at all.
                boolean viewIsCurrent =
                    (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the swap, so the new playlist takes the preference, or
                // else the old playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio620561_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the player on its current track within the new
                    // list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    setActionButtonsFromState();
                    savePlaylist();
                    if (viewIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionType)) {
                expandPlaylist();
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionType)) {
                final boolean viewIsCurrent =
                    (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio620561_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setActionButtonsFromState();
                    if (viewIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopProgressUpdates();
            }
            else if ("com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.ERROR"
                    .equals(actionType)) {
                String intentStatusName =
                    intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.STATUS");
                if (intentStatusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(intentStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            // do nothing
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Saves the track info dialog state, the status text and the playlist flags. The pending fetch
     * item is saved only when present, and on restore its presence makes onCreate force a fresh
     * playlist load. The scroll offset is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * The scroll row is saved on every pause so restoreScrollPosition finds it after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each time the menu opens, checks the submenu items that match the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                MenuItem mi = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }
                MenuItem mi = subMenu.findItem(menuId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items act only when there is a playlist. The shuffle items leave wasConsumed false,
     * so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean wasConsumed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasConsumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasConsumed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Prefers the player's current title and URL; otherwise uses the playlist's current
            // item through getListeningText; an empty result falls back to the app label.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem =
                        audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem =
                        playlist.getCurrentItem();
                    msg = getListeningText(playlistItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                }
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(emailIntent);
                wasConsumed = true;
            }
                break;
            // Saves the scroll row, then rebuilds the playlist through the manager, which also
            // shows progress.
            case R.id.refresh: {
                    saveScrollPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                wasConsumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                wasConsumed = true;
                break;
        }
        return wasConsumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a progress request parked
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareOptionEnabled) {
            // Show the share item on the toolbar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startProgressUpdates();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in this activity's preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1)
                scrollIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                   editor.putInt("listIndex", scrollIndex);
                   if (playlist != null) {
                       editor.putString("playerState", playlist.playerState.name());
                       editor.putInt("currentTrack", playlist.getCurrentIndex());
                   }
                   editor.commit();
               }
            }
        }
    }

    /**
     * The manager saves the playlist it holds as loaded, so the shown playlist is placed there
     * first; the SAVE action then names the file.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.action.SAVE", null, this,
                Audio620561_PlaylistManager.class);
        String playlistFilename =
            "Audio620561_playlist.json";
        intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio620561_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the player, keeping the track it is on.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a player or a new list.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // When the player holds a different instance, the new list is accepted only if it
                // isSameAs the player's. Its current index is then taken from the player's list,
                // or, when that index no longer matches the playing item, found again by item and
                // then by URL.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so the list shows the same playing or paused state.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Marks the position as current, then asks the player to play it with the whole playlist.
     * Nothing is sent if the adapter has no item at that position or the player is not bound. When
     * no binding is active a bind is requested here too; otherwise the bar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setReady(false);
            Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setActionButtonsFromState() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Bottom bar buttons. Play hands the whole playlist to the player at its current index. Next
     * and previous command the player when it plays this list, or else only move the list's
     * current track. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                        new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Binds the playback service unless it is already bound or a bind was already requested, binds
     * the cache service every time, and registers the three local receivers. updateSeekBar then
     * redraws the bar from whatever player is currently held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested){
            serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service for the binding, but bindService sends no start
            // command, so the START action is not delivered as one.
            Intent playIntent =
                new Intent("com.rennonor.sholawatnissa.sabyanoffline.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
            // Bind to the service.
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it, every time, as onStop unbinds it every time; its
        // connection runs the cache sync.
        Intent cacheIntent =
            new Intent("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.START", null, this,
                AudioCacheService.class);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.rennonor.sholawatnissa.sabyanoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateSeekBar();
    }

     /**
      * On connect it stores the player, refreshes the bar and starts the blink if the player is
      * paused on this list. It then reconciles playlists: a player with no list or an empty one
      * takes the shown list, while a player already holding the same list lends its instance to
      * the view and the adapter. Finally any pending auto-play runs once.
      */
     private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the binder's serviceRef, so this works only when
            // the service runs in the same process.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Update control indicators.
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Give the service this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setReady(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance means later shuffle and index changes made
                    // here act on the list the player uses.
                    playlist = serviceList;
                    audioService.trackIndex = 0;
                    audioService.setReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                }
                else if (autoPlayFirstPending) {
                    playTrack(0);
                    autoPlayFirstPending = false;
                }
            }
            setActionButtonsFromState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges in this screen's own cache file, then
     * starts a new CacheSyncTask for this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService =
                (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio620561_cache.dat");
            // Brings the list's cache states in line with the cache and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio620561.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheItemPending = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
     * and hides progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio620561_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested binding is undone even if it has not connected yet or was disconnected.
        // serviceStartRequested is reset with the binding, so the next onStart binds again.
        if (serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // onStart binds the cache service every time, so its binding is undone every time.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopProgressUpdates();
    }

    /**
     * Cancels any running metadata fetch so its listener finds trackInfoTask null and does
     * nothing, then drops the player reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private CacheStateHolder cacheItemPending;
}
