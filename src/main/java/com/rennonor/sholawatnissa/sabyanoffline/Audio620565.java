/*
 * Runs one audio playlist screen. It shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and drives downloads through a bound AudioCacheService. A playlist either
 * comes from resource arrays or is loaded and expanded by Audio620565_PlaylistManager: a LOAD or
 * EXPAND intent goes out, a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast comes back, and the
 * result is read from the manager's static current playlist. It is then passed to the service
 * through syncServicePlaylist and to the list through refreshPlaylistAdapter. onStart binds both
 * services and registers the local receivers; onStop saves, unbinds and unregisters them, so each
 * visible period pairs one bind with one unbind. Shuffle and repeat modes persist in a shared
 * preferences file and take priority over the modes held by the playlist or the service.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the transport buttons, and it serves as both
 * listeners PlaylistAdapter takes. A row tap therefore arrives in onRowClick and a long press
 * arrives in onRowContextMenu, each with the row position as its only locator.
 */
public class Audio620565 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener,
		PlaylistAdapter.RowContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the toolbar background from onToolbarSwatchReady; it is only written when that swatch
	 * is not -1.
	 */
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track info dialog. It is captured in onSaveInstanceState and
	 * applied in onPrepareDialog; postTrackInfo and refreshTrackInfo reset it to 0 for a new
	 * request.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are the content of dialog 2. postTrackInfo fills them and
	 * onPrepareDialog reads them, and they go into the saved state bundle, so a recreated activity
	 * shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) reads
	 * it to choose a metadata task, and a non-null value restored in onCreate marks the metadata
	 * dialog as showing.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task. It is cancelled with interruption when dialog 3 is cancelled or
	 * the activity is destroyed, and it is set to null as soon as a result is posted.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Marked volatile, so a write from one thread is seen by reads on another. onPrepareDialog
	 * compares a live stream's url against it, and it is kept across recreation under its own
	 * bundle key.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track type and file arrays exist (Playlist.hasResources). In that case the
	 * list comes from the manager's JSON file rather than from a directly built playlist, and
	 * onStop and onRestart save and reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are present.
	 * onServiceConnected and refreshPlaylistAdapter each check it, and whichever acts first clears
	 * it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 until onCreate looks up the label id; share texts use it when there is no track text.
	 */
	int appNameId = -1;
	/**
	 * The refresh menu item whose action view acts as a progress spinner. It is null before the
	 * menu exists and whenever the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu calls
	 * showRefreshAction once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * -1 means no sound request is waiting. Otherwise it holds 1, 2 or 3 (ringtone, notification,
	 * alarm), with pendingTrackIndex holding the row. Both must survive the gap between asking for
	 * a permission and its answer.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private AudioCacheApi cacheHolder;
	/**
	 * A single Toast, created on first use and reused for each message.
	 */
	private Toast toast = null;
	/**
	 * Starting colour for the icons and text until applyColorTheme sets the active and inactive
	 * colours from the theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private SeekBar seekBar;
	/**
	 * serviceBindRequested is set before bindService and serviceBound is set when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds whenever a bind was
	 * requested, even one that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches. onRowContextMenu reads them to decide which rows to add, and
	 * onContextItemSelected reads them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The blink phase of the current time label, flipped each time the blinker runnable runs.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the looper of the thread that built the activity;
	 * postTrackInfo and the dialog 3 error paths use it to run UI work there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
	 * once, by whichever of onServiceConnected and refreshPlaylistAdapter runs with both a
	 * playlist and a service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service. On connect it shares one playlist between the activity and
	 * the service, plays any requested auto-play track, and restores the blink and mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get an instance of the service
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Display any current metadata
			updateControls();

			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// If we're paused when we connect, commence blinking
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			// Reconciles the two playlists. If the service already holds a non-empty playlist that
			// isSameAs ours, the activity and its adapter adopt the service's object. If the
			// service holds nothing or an empty list, it receives ours. If it holds a different
			// non-empty playlist, both are left as they are.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist; // might not be same instance
						// trackIndex is reset to 0 and the service is marked not ready wherever
						// this file hands the service a playlist, and the same pair is kept here.
						audioService.trackIndex = 0;
						audioService.setReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setReady(false);
				}

				// An explicit track from the intent takes precedence over a pending play of track
				// 0. Both flags are cleared, so recreation or a second connection does not replay
				// the track.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons use the saved modes, so they match what the user chose last even when the
			// service reports something else.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the download cache service, points it at its cache files, and starts a
	 * CacheSyncTask that corrects the cached flags shown in the list.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get an instance of the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// selectCache names the shared cache file first, then mergeCache brings in this
			// screen's own file, so this order of the two calls is kept.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio620565_cache.dat");
			// Brings the list's cache states in line with the cache and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio620565.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheHolder is dropped together with the flag, so nothing keeps using a disconnected
			// service through it.
			cacheHolder = null;
		}
	};

	/**
	 * True when the service's playlist isSameAs ours, whatever the playback state, so a paused or
	 * stopped service on this playlist also counts. It gates the controls, the receivers and
	 * whether prev and next go to the service.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Resolution order: the saved preference, then the playlist's mode, then the service's, then
	 * SEQUENTIAL. loadShuffleMode returns null only when getAppPreferences does, so the later
	 * fallbacks apply only in that case.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			// A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException if the
			// stored name matches no ShuffleMode constant.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	/**
	 * Uses the same order as getShuffleMode: the saved preference, then the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			// A missing key yields OFF; a stored name that matches no constant makes valueOf
			// throw.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	/**
	 * Exactly one of play and pause ends up visible. A playing flag for another playlist is forced
	 * to false here, so this screen shows play while the service plays something else. Both
	 * buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastBadUrl(final String url)
	{
		// A null url returns false, which sends a live stream with no url straight to
		// postTrackInfo with empty metadata.
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Static and given the activity explicitly because CacheSyncTask calls it off the main thread.
	 * A null or empty key, or no connected cache service, counts as not cached.
	 */
	private static boolean isCachedFile(Audio620565 activity, String key)
	{
		// The path comes from the service's getFilePath for the key, and the file's existence is
		// then checked on disk.
		return activity.audioCacheService != null && key != null && key.length() > 0
				&& new File(activity.audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * Clears the request fields at once and then posts the UI work to the handler, because the
	 * dialogs must be changed on the handler's thread. There it removes progress dialog 3, fills
	 * the trackInfo fields and shows dialog 2.
	 */
	void postTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String shoutcast;
					// The value returned by StreamMetadata.empty() is compared by identity and
					// counts as no metadata, like null: only the item title is shown and the
					// shoutcast section stays empty.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String lineEol = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							// With a song title the title reads "title", a blank line, then the
							// song title. The statistics are five lines: status, current/unique
							// listeners, peak, max and bitrate.
							trackInfoTitle = item.title + lineEol + lineEol + metadata.getSongTitle();
						} else
						{
							trackInfoTitle = item.title;
						}
						StringBuilder msgBuilder = new StringBuilder();
						// Any non-zero status reads as online; 0 reads as offline.
						msgBuilder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						msgBuilder.append(lineEol);
						msgBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						msgBuilder.append(lineEol);
						msgBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						msgBuilder.append(lineEol);
						msgBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						msgBuilder.append(lineEol);
						msgBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						shoutcast = msgBuilder.toString();
					} else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Stream metadata has no artist, album or year, so these fields are cleared
					// and onPrepareDialog hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog(2), because onPrepareDialog fills the view only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBadUrl(item.url);
				}

			});
		}
	}

	/**
	 * Drops the finished track-info request: its task and its item, as postTrackInfo does.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A new request opens the info view at the top, as in postTrackInfo.
	 */
	void refreshTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops an info dialog built before, so the next showDialog(2) builds it around a new view and
	 * onPrepareDialog fills that view from the fields set for this request.
	 */
	void showTrackInfoView()
	{
		removeDialog(2);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		int color;
		// With a null view the method does nothing. SHUFFLE keeps whatever drawable is present and
		// tints it active, while SEQUENTIAL resets the drawable and tints it inactive.
		ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				default:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
	 * with an activeColor tint. OFF gets the plain drawable with the inactive tint. A null view
	 * does nothing.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		int color;
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// A colorPrimary filter is applied first; the SRC_IN filter at the end of the
					// method then replaces it with activeColor.
					color = ThemeUtils.getColor(this, R.attr.colorPrimary);
					iv.setColorFilter(color);
					color = activeColor;
					break;
				}
				case OFF:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				default:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's playlist and the service's may be separate instances, so both get the mode.
	 * When the service's playlist hasSameOrderAs ours, possibly this very object already shuffled
	 * above, it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			boolean initShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			if (initShuffle && playlist != null)
			{
				boolean sameTracks = servicePlaylist.hasSameOrderAs(playlist);
				initShuffle = !sameTracks;
			}
			if (initShuffle)
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Saved under PLAYLIST_MODE, which loadShuffleMode reads first, so the choice outlives the
		// playlist and the service. commit writes synchronously on the calling thread.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and change the mode silently; only the toolbar toggle passes a
		// message.
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * Applies the mode to the service, then the playlist, then the icon, then REPEAT_MODE in
	 * preferences. Each holder is updated independently, so a missing service or playlist does not
	 * stop the others.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	private void showToast(final String toastMsg)
	{
		if (toastMsg != null && toastMsg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no colour was supplied. The active colour is then taken as the text colour of the
	 * toolbar theme, and if that theme attribute resolves to 0 the previous activeColor is kept.
	 * The inactive colour is derived from the active one through getTintedColor. onCreate calls
	 * this with -1, and onToolbarSwatchReady calls it with the swatch foreground.
	 */
	private void applyColorTheme(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (currentTheme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, currentTheme));
				activeColor = primaryColor;
			}
		} else
		{
			activeColor = primaryColor;
		}
		inactiveColor = activeColor;
		int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (currentTheme != 0)
		{
			inactiveColor = ThemeUtils.getTintedColor(ThemeUtils.getThemeContext(this, currentTheme), activeColor);
		}
		ImageView iv = findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		iv = findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to active when a mode is on.
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// This named file holds the shuffle and repeat modes. The list position and player state
		// use getPreferences, a separate per-activity file.
		return getSharedPreferences("com.rennonor.sholawatnissa.sabyanoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/*
	 * Returns the user-friendly label for the specified RingtoneManager.TYPE_* constant
	 */
	private String getTypeLabel(final int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing. onSaveInstanceState saves it, and
		// updateControls and the receivers compare it with the no_track string.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/*
	 * Sets the ringtone, notification, or alarm sound to a local track in the playlist
	 */
	private void setAsSound(final int trackIndex, final int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds the playlist from its resource arrays in the manager service. A Playlist with only
	 * id, modes and owner is stored as the manager's current playlist before the EXPAND intent
	 * goes out; PlaylistManagerReceiver later reads that same static slot. SAVE_AFTER_EXPANDING
	 * asks the manager to write the JSON file afterwards. The spinner stays up until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist file
		Intent intent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio620565_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio620565/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio620565_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620565_track_files);
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620565_track_titles);
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620565_track_descriptions);
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620565_track_types);
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILENAME", "Audio620565_playlist.json");
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/*
	 * Refreshes the playlist adapter.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Audio620565.this, Audio620565.this, Audio620565.this, playlist, R.layout
					.audio_list_row_audio620565));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isPreparing() || (isPaused() &&
				// !samePlaylist). A service paused on this same playlist is not restarted.
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayPending)
				{
					// With nothing requested, it returns before autoPlayPending is cleared.
					return;
				}
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Asks the manager for the saved JSON playlist, passing a maximum age. The answer comes back
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		// Load the playlist file via the service
		Intent intent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.action.LOAD", null, this,
				Audio620565_PlaylistManager.class);
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILENAME", "Audio620565_playlist.json");
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing has been saved yet.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION saved as 0, and also the playlist's
	 * player state and current index. It is skipped entirely until onCreate has created
	 * layoutManager.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
			{
				firstVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static String getEventName()
	{
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no runtime write-settings check, so it returns true.
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu is not built yet, only startProgressWhenReady is set, and onCreateOptionsMenu
	 * expands the item once it finds it.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred request is cleared as well, so a menu built later does not show a stale
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * requestCode, the sound kind 1, 2 or 3, doubles as the permission request code, so
	 * onRequestPermissionsResult must keep the same three case numbers. The pending fields are set
	 * first because both the rationale dialog and the system prompt answer later, on a separate
	 * callback.
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex)
	{
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted yet. Show an explanation, if needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Provide an additional rationale to the user. This would happen if the user denied the
				// request previously.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request the permission
								ActivityCompat.requestPermissions(
										Audio620565.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// User cancelled the dialog
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}

				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
			{
				// Request the permission. The result will be received in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else
		{
			// The permission is already granted
			switch (requestCode)
			{
				case 1:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * Requests permission to modify system settings.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.rennonor.sholawatnissa.sabyanoffline"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// User cancelled the dialog
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}

		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One click listener serves both buttons and branches on the button value. The cancel listener
	 * covers a back press or a touch outside the dialog.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/*
	 * Toggles the shuffle mode
	 */
	private void toggleShuffleMode()
	{
		// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the toggle only ever
		// alternates between the two.
		final Playlist.ShuffleMode shuffleMode = getShuffleMode();
		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	}

	/*
	 * Toggles the repeat mode.
	 */
	private void toggleRepeatMode()
	{
		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
		// step.
		final Playlist.RepeatMode repeatMode = getRepeatMode();

		switch (repeatMode)
		{
			case OFF:
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK:
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS:
			{
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	private void updateControls()
	{
		final String unknownStr = "0:00";
		// The seek bar is looked up on every call because onStop sets the cached reference to
		// null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// If the service is on this playlist, the bar shows the service's position and
			// duration. Otherwise everything is reset to 0:00 and no_track, and the blinking
			// stops.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown or it reads no_track, so
					// now-playing text that arrived by broadcast is not overwritten. playTrack
					// sets the cached view to null to force a replacement.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String pos = unknownStr;
					// A position of -1 means the service has none; the bar goes to 0 and the label
					// reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						pos = TimeFormatter.format(position);
					} else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(pos);
					position = audioService.getDuration();
					pos = unknownStr;
					if (position != -1)
					{
						pos = TimeFormatter.format(position);
					}
					setTotalTime(pos);
					// If we're playing, start up our progress bar updates
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progress loop; progressUpdater re-posts itself
						// only while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				// The listener is set again on each call and stays on the bar afterwards. It
				// therefore checks again that the service is on this playlist before seeking, and
				// a drag made otherwise only moves the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());

			} else // Service is null or not playing this playlist
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				// Show the play button
				updatePlayPauseButtons(false);
				setCurrentTime(unknownStr);
				setTotalTime(unknownStr);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// recyclerView is assumed to be set, since onCreate assigns it before any later
				// call.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// Update the currently playing track highlighting in the playlist
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores our playlist in the manager's static slot before SAVE goes out; the manager answers
	 * with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		// Save the playlist using the playlist file
		Intent intent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.action.SAVE", null, this,
				Audio620565_PlaylistManager.class);
		intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILENAME", "Audio620565_playlist.json");
		Audio620565_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/*
	 * Hands a newly loaded playlist to the audio service, carrying over the current track when it is the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validateState();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// The service is playing a different playlist, so it is left alone and
						// keeps it.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								// Falls back to indexOfUrl, passing the item's source, when
								// indexOf finds no match.
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves newPlaylist's own cursor
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request code 50 is the write settings screen opened from requestWriteSettings.
			case 50:
			{
				if (canWriteSettings())
				{
					// Continue with the pending activity
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						requestSoundPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else
				{
					// Cancel pending activity
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The permission result does not carry the row, so the track comes from pendingTrackIndex,
	 * saved when the request was made. A denied or empty result does nothing. The pending fields
	 * are cleared in every case, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Empty and without a super call, so the base class's own onUserLeaveHint never runs for this
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager is taken first because onStart registers the receivers through it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the activity title
		setToolbarTitle(R.string.Audio620565_activity_title);
		ViewStub controls = findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id given in its own layout instead of taking
			// a replacement id from the stub.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
			{
				controls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Use this setting to improve performance if you know that changes in content do not change the layout size of
		// the RecyclerView
		recyclerView = findViewById(R.id.recycler);
		// Many methods use recyclerView without a null check, so this view must exist in the
		// content layout.
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppLabels.getLabelId(this);
		}
		boolean showingMetadataDialog = false;
		if (savedInstanceState != null)
		{
			// The metadata dialog counts as showing if the saved flag says so or a pending info
			// item was saved; either one forces the playlist reload below to use maximum age 0.
			showingMetadataDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingMetadataDialog;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				showingMetadataDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Handle any auto-play tracks via intents
		Intent intent = getIntent();
		if (intent != null)
		{
			// An AutoPlayTrack of -1 means no track is requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Load the most recent version of the playlist
		if (!Audio620565_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.hasResources(this, R.array.Audio620565_track_types, R.array.Audio620565_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A one-day maximum age; 0 is passed instead when track info was being shown.
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showingMetadataDialog)
				{
					maxAgeMillisecs = 0;
				}
				loadPlaylistFile(maxAgeMillisecs);
			} else
			{
				// Instantiate the playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio620565/playlist_1";
				// setResources returns the builder whose settings are used, so the modes and owner
				// are set on that returned object.
				Playlist.Builder resourceBuilder = builder.setResources(this, R.array.Audio620565_track_files,
						R.array.Audio620565_track_titles, R.array.Audio620565_track_descriptions, R.array.Audio620565_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasResources(this, R.array.Audio620565_track_types, R.array.Audio620565_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio620565_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Display the ad
		AdHelper.load(this, findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyColorTheme(-1);
	}

	/**
	 * Share is always placed on the bar when enabled and otherwise removed. The refresh item is
	 * kept only for file-based playlists, and it holds the spinner that showRefreshAction drives.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cases that do not set handled, including both shuffle items, also reach
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt, so
				// refreshPlaylistAdapter returns to it afterwards.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// Prefers the service's current track: the title unless it is no_track, then the url
			// when showsUrl allows it. Without a service track, the playlist's current item is
			// described instead. For example, title "Song" with a shown url U becomes the
			// listening_to text for "Song", then a space, then U. If the result is empty, the app
			// label is shared.
			case R.id.share:
			{
				String msgBody = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						msgBody = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl())
					{
						if (msgBody.length() > 0)
						{
							msgBody += " ";
						}
						msgBody += currentItem.url;
					}
				} else if (playlist != null)
				{
					final int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						msgBody = getListeningText(playlist.getCurrentItem());
					}
				}
				String textToShare = msgBody;
				if (textToShare.length() == 0)
				{
					textToShare = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
				}
				// Share the text
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				// Stop the audio player
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// handled is set even without a service, so the item never reaches super.
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position and the group id selects the action, as set in
		// onRowContextMenu; -1 goes to super.
		int trackIndex = item.getItemId();
		// Group ids select the action: 6 track info, 1 to 3 sound types, 4 share, 11 download then
		// play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset
		// progress, 19 delete the cached copy. Any other group falls through to super.
		if (trackIndex != -1)
		{
			final int groupId = item.getGroupId();
			switch (groupId)
			{
				case 6:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							// The item is stored before showDialog(3), because onPrepareDialog for
							// dialog 3 reads it to pick and start the metadata task.
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				}
				case 1:
				{
					if (ringtoneEnabled)
					{
						// The write settings check comes first; the storage permission step then
						// runs inside requestSoundPermission.
						if (canWriteSettings())
						{
							requestSoundPermission(1, trackIndex);
						} else
						{
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(2, trackIndex);
						} else
						{
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(3, trackIndex);
						} else
						{
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				}
				case 4:
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (this.playlist != null)
						{
							AudioItem track = this.playlist.getItem(trackIndex);
							if (track != null)
							{
								String msgBody = getListeningText(track);
								if (msgBody.length() == 0)
								{
									msgBody = getString(R.string.listening_to, AppLabels.getLabel(Audio620565.this, appNameId));
								}
								// Share the text
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msgBody);
							} else
							{
								Toast.makeText(Audio620565.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(Audio620565.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isPlayable() && !track.type.isLiveStream())
						{
							// Each PendingIntent gets its own code from RequestCodes.next().
							// PendingIntent matching ignores extras, so two play requests that
							// share a code and target would otherwise resolve to the first one's
							// extras.
							int autoPlayRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							final String title = track.title;
							// Intent sent to the audio service once the track is downloaded
							Intent playIntent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYLIST_MANAGER_PREFIX",
									Audio620565_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TITLE", title);
							}
							// When the download is ready, the play intent carries a second
							// PendingIntent that reloads the playlist file, along with the
							// playlist id and the manager's action prefix.
							Intent loadIntent = Audio620565_PlaylistManager.newLoadIntent(this, "Audio620565_playlist.json");
							playIntent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent onReadyIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
							if (onReadyIntent != null)
							{
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent carrying AUTOPLAY and the play PendingIntent starts the
								// service.
								if (audioCacheService != null)
								{
									audioCacheService.requestDownload(track.url, false, true, onReadyIntent);
								} else
								{
									Intent intent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", track.url);
									intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", true);
									intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY_INTENT", onReadyIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isPlayable() && !track.type.isLiveStream())
						{
							// Same routing as group 11, but without autoplay or a play intent.
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", track.url);
								intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.AUTOPLAY", false);
								startService(intent);
							} else
							{
								audioCacheService.download(track.url);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling works only through a bound cache service; without one the
					// selection does nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.url);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause and stop act only when the service is on this playlist and
					// canOperateOn accepts the row.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canOperateOn(trackIndex))
					{
						audioService.trackIndex = 0;
						audioService.setReady(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canOperateOn(trackIndex))
					{
						audioService.trackIndex = 0;
						audioService.setReady(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18:
				{
					// Resets a track's saved progress to 0. The service is also sought to 0 only
					// when it is on this playlist and may act on this row. Otherwise just the
					// cache entry is reset, if the cache service is bound. The list is redrawn
					// only when something was reset.
					if (audioService != null && playlist != null)
					{
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canOperateOn(trackIndex))
						{
							audioService.trackIndex = 0;
							audioService.setReady(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
							}
							reset = true;
						} else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
							reset = true;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							// An unbound cache service is reached with a DELETE intent carrying
							// the url; a bound one is called directly.
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.FROM_URI", track.url);
								startService(intent);
							} else
							{
								audioCacheService.deleteCache(track.url);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio620565_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means the swatch has no background; the foreground is still applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(foregroundColor);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingTrackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's live scroll position is captured only while it is showing; otherwise the
		// last stored value is saved unchanged.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reads the player type, binds the playback service (guarded so that repeated starts do not
	 * bind twice) and binds the cache service. Each receiver is registered only if its field is
	 * null, and onStop unregisters and nulls all three. The controls are then refreshed, which
	 * before the connection arrives means the reset branch.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
			// With BIND_AUTO_CREATE the service exists while bound; playTrack also calls
			// startService so playback keeps running after onStop unbinds.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside it, every time, as onStop unbinds it every time; its
		// connection runs the cache sync.
		Intent cacheIntent = new Intent("com.rennonor.sholawatnissa.sabyanoffline.AudioCache.action.START", null, this,
				AudioCacheService.class);
		bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Create a new activityReceiver if we don't already have one
		if (audioServiceReceiver == null)
		{
			// Create a new intent filter so we can specify which actions our activity will respond to
			IntentFilter filter = new IntentFilter("com.rennonor.sholawatnissa.sabyanoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Create a new intent filter so we can specify which actions our activity will respond to
			IntentFilter filter = new IntentFilter("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Create a new intent filter so we can specify which actions our activity will respond to
			IntentFilter filter = new IntentFilter("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * After a stop, a file-based playlist is refreshed according to the manager's stored status:
	 * EXPANDED is expanded again, while SAVED reloads the file with a one-day age. Any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio620565_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// The playlist was expanded, so expand it again
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				// A saved edition of the playlist exists, so load it again
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each
				// optional section (artist, album, year, shoutcast, description) has a heading, a
				// line and text, and all three are hidden when the value is null or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String newText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(newText);
					}
					View labelView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted to the view's queue rather than applied at
								// once, so it runs after the description text set above has been
								// laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					} else
					{
						if (labelView != null)
						{
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				// Chooses a task by item kind. A live stream gets ShoutcastMetadataTask, unless
				// its url equals lastBadUrl, in which case empty metadata is posted at once. An
				// asset gets AssetMetadataTask on an opened file descriptor, and anything else
				// gets UrlMetadataTask on the url. A missing item posts a toast task instead.
				final AudioItem pendingItem = pendingTrackInfoItem;
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						if (isDifferentFromLastBadUrl(pendingItem.url))
						{
							pendingTrackInfoItem = pendingItem;
							AudioDetailDownloadListener downloadCallback = new AudioDetailDownloadListener(Audio620565.this, pendingItem);
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(downloadCallback);
							trackInfoTask = task;
							task.execute(pendingItem.url);
						} else
						{
							postTrackInfo(pendingItem, StreamMetadata.empty());
						}
					} else
					{
						pendingTrackInfoItem = pendingItem;
						AudioDetailInfoCallback infoCallback = new AudioDetailInfoCallback(Audio620565.this, pendingItem);
						if (pendingItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(infoCallback);
							trackInfoTask = task;
							try
							{
								String srcFilename = pendingItem.url;
								// For example, folder "audio" and url "a.mp3" open "audio/a.mp3";
								// a null or empty folder opens the url as it stands.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									srcFilename = folder + "/" + srcFilename;
								}
								AssetFileDescriptor afd = getAssets().openFd(srcFilename);
								task.execute(afd);
							} catch (IOException e)
							{
								// If the asset cannot be opened, the request state is cleared and
								// a reset task is posted instead of starting the task.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new AudioDetailResetTask(Audio620565.this, pendingItem));
								}
							}
						} else
						{
							UrlMetadataTask task = new UrlMetadataTask(infoCallback);
							trackInfoTask = task;
							task.execute(pendingItem.url);
						}
					}
				} else
				{
					if (handler != null)
					{
						handler.post(new AudioDetailToastTask(Audio620565.this));
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// Dialog 2 is created once and its inflated view is kept in trackInfoView for
				// onPrepareDialog. OK and cancel clear showingTrackInfo, so a later save and
				// restore does not reopen it.
				LayoutInflater factory = LayoutInflater.from(Audio620565.this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio620565.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}

						});
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the running task and removes dialog 3,
				// so the next request builds a new one. With no task present it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onStop()
	{
		// Saves a file-based playlist unless the manager is already saving it. It then cancels the
		// cache sync, undoes both bindings, unregisters the three receivers, drops the cached
		// views that onStart rebuilds, and hides the spinner.
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio620565_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A requested binding is undone even if it has not connected yet or was disconnected. The
		// flags are reset so onStart binds again.
		if (serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onStart binds the cache service every time, so its binding is undone every time.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title and seek bar views are set to null, so updateControls looks them up
		// again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// A running metadata task is cancelled with interruption before the activity goes away,
		// and the service reference is dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and player state are written on every pause, so restoreListScroll has
		// a recent row.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu item that matches the resolved mode each time the menu opens; any
		// repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int newItemId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newItemId = R.id.shuffle_mode_off;
				}
				MenuItem newItem = subMenu.findItem(newItemId);
				if (newItem != null)
				{
					newItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int newItemId;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						newItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						newItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						newItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem newItem = subMenu.findItem(newItemId);
				if (newItem != null)
				{
					newItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each added item uses the row position as its item id and the action as its group id, which
	 * onContextItemSelected decodes. A position outside the playlist adds nothing. The ringtone
	 * entry also requires phone hardware.
	 */
	@Override
	public final void onRowContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Display the track info item
					menu.add(
							6,
							position,
							0,
							R.string.audio_context_menu_track_info);
				} else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						// Display the set ringtone option
						menu.add(
								1,
								position,
								0,
								R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationEnabled)
				{
					menu.add(
							2,
							position,
							0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(
							3,
							position,
							0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled)
				{
					menu.add(
							4,
							position,
							0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent intent;
			final int id = v.getId();
			switch (id)
			{
				case R.id.play:
				{
					// Hands our playlist to the service and sends PLAY for the playlist's current
					// index, or for index 0 when there is no playlist.
					if (audioService != null)
					{
						// Start to play the audio stream
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						// Pause the audio stream
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						// Stop the audio stream
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev:
				{
					// Prev and next go to the service only when it is on this playlist. Otherwise
					// only the playlist cursor moves, and the list is redrawn so the highlighted
					// row follows.
					if (isCurrentPlaylistPlaying())
					{
						// Goto the previous track
						intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isCurrentPlaylistPlaying())
					{
						// Skip to the next track
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null)
					{
						playlist.advance(Playlist.PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Set or unset shuffle mode
					toggleShuffleMode();
					break;
				}
				case R.id.indicator_repeat:
				{
					// Set repeating of current item or playlist
					toggleRepeatMode();
					break;
				}
			}
		}
	}

	@Override
	public final void onRowClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the cursor, takes the item from the adapter and, when the service exists, hands it the
	 * playlist and sends PLAY for that position. A missing item or service leaves only the moved
	 * cursor.
	 */
	private void playTrack(int position)
	{
		// Move the cursor to the current position
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// Get the current track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setReady(false);
			// Start service so it will remain running even if we unbind from it
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.TRACK_INDEX", position);
			startService(intent);
			// Force the title view to be looked up again
			trackTitleView = null;

			// Bind to service so we can communicate with it
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updateControls();
			}
		}
	}

	/*
	 * Returns the text describing the given item.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String albumStr = item.album;
				String artistStr = item.artist;
				String yearStr = item.year;
				boolean showAlbum = albumStr != null && albumStr.length() > 0;
				boolean showArtist = artistStr != null && artistStr.length() > 0;
				boolean showYear = yearStr != null && yearStr.length() > 0;
				if (showAlbum || showArtist || showYear)
				{
					text = name + " (";
					if (showAlbum)
					{
						text += albumStr;
						if (showArtist)
						{
							text += ", " + artistStr;
						}
						if (showYear)
						{
							text += ", " + yearStr;
						}
					} else if (showArtist)
					{
						text += artistStr;
						if (showYear)
						{
							text += ", " + yearStr;
						}
					} else if (showYear)
					{
						text = text + yearStr;
					}
					text += ")";
				} else
				{
					text = name;
				}
				if (item.showsUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.url;
				}
			} else
			{
				String source = item.url;
				if (source != null && source.length() > 0)
				{
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void stopBlinking()
	{
		// The label is set visible explicitly because the blinker may have stopped while it was
		// hidden.
		if (blinker != null && currentTimeView != null)
		{
			// Stop the blinking effect. We'll set visibility here in case the blink state is already hidden
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Blinker
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Each run shows or hides the current time label according to blinkVisible and then flips
		// it.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				int visibility;
				if (blinkVisible)
				{
					visibility = View.VISIBLE;
				} else
				{
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/*
	 * Progress Updater
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Update the seek bar
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String curTimeStr;
					// Set the elapsed time
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						curTimeStr = TimeFormatter.format(position);
					} else
					{
						seekBar.setProgress(position);
						curTimeStr = "0:00";
					}
					setCurrentTime(curTimeStr);
					// Requeue if still playing to keep the progress updated
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/*
	 * AudioService receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.rennonor.sholawatnissa.sabyanoffline.broadcast.STATE_CHANGED".equals(action))
			{
				// State changed
				String stateStr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.STATE");
				intent.getIntExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						// Show the pause button
						updatePlayPauseButtons(true);
						// Stop the blinking
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						updateControls();
						// Show the pause button
						updatePlayPauseButtons(true);
						// Stop the blinking
						stopBlinking();
						break;
					}
					case Paused:
					{
						// Show the play button
						updatePlayPauseButtons(false);
						// Set the blinking
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// Update the currently playing track highlighting in the playlist
					adapter.notifyDataSetChanged();
				}
			} else if ("com.rennonor.sholawatnissa.sabyanoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the location on the seek control
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.rennonor.sholawatnissa.sabyanoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// New now playing text
				String nowPlayingText = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked when the service is stopped
				// and a real title is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.rennonor.sholawatnissa.sabyanoffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.rennonor.sholawatnissa.sabyanoffline.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}

	}

	/*
	 * AudioCacheService receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/*
	 * SetRingtoneService receiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/*
	 * PlaylistManager receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A loaded playlist is synced to the service, shown, saved back through the manager,
			// given again to the service when samePlaylist holds, and then the controls and the
			// pause blink are refreshed.
			if ("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist loadedPlaylist;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio620565_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update the player to use the new playlist
					syncServicePlaylist(playlist);
					// Update the UI with the new playlist
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Save the updated playlist as well
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						// If we're paused, commence blinking
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			} else if ("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			} else if ("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist loadedPlaylist;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio620565_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update the player to use the new playlist
					syncServicePlaylist(playlist);
					// Update the UI with the new playlist
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	/*
	 * Reconciles the cache states of the playlist items in the background.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio620565 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// hasFile needs Wi-Fi as well as the file. Without Wi-Fi, each pinned tracked item
				// loses its flag and each downloaded one is set to NONE.
				boolean onWifi = ConnectivityUtil.isWifiConnected();
				boolean isAllowedOnCell = ConnectivityUtil.isAllowedOnCell();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Get the current playing track
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean itemIsCurrent = item.matches(currentItem);
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Pinned items without a file are unflagged. Unpinned DOWNLOADED
								// items are flagged when their file exists and reset to NONE when
								// it does not.
								if (cacheItem.pinned)
								{
									boolean hasFile = onWifi && Audio620565.isCachedFile(activity, cacheItem.key);
									if (!hasFile)
									{
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasFile = onWifi && Audio620565.isCachedFile(activity, cacheItem.key);
									if (hasFile)
									{
										activity.audioCacheService.setItemFlag(url, true);
									} else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.status;
								// Queued items download only when cellular use is allowed and they
								// are playable, non-live tracks. A PLAYING or STREAMING mark on an
								// item that is no longer current becomes STOPPED.
								if (isAllowedOnCell && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isPlayable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !itemIsCurrent))
								{
									// This item has completed or stopped playing, so clear the active status
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of this playlist is marked STREAMING or PLAYING
							// while playing and PAUSED while paused; a stopped service leaves its
							// status as it is.
							if (playingThisPlaylist && itemIsCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// With no playback service, only the pin and downloaded reconciliation runs.
					// changed is set for each tracked item that reaches the end of the loop body,
					// while pinned items with a file and items not DOWNLOADED skip it.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned)
								{
									boolean hasFile = onWifi && Audio620565.isCachedFile(activity, cacheItem.key);
									if (hasFile)
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else
								{
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									boolean hasFile = onWifi && Audio620565.isCachedFile(activity, cacheItem.key);
									if (hasFile)
									{
										activity.audioCacheService.setItemFlag(url, true);
									} else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread; a cancelled task or a false result leaves the list as
			// drawn.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
