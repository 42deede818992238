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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * results as local broadcasts. The status is also written to shared preferences so the static
 * queries below work from any context. The loaded playlist is static so it outlives each service
 * instance.
 */
public class Audio620561_PlaylistManager extends IntentService
{
	// Actions

	public static final String ACTION_LOAD = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.action.CANCEL";

	// Extras

	public static final String EXTRA_FILENAME = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.STATUS";

	// Default value for the EXTRA_MAX_AGE_MILLISECS extra

	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// Broadcast constants

	private static final String BROADCAST_PREFIX = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Local broadcast

	private LocalBroadcastManager localBroadcastManager;

	// Status

	private volatile PlaylistStatus status;

	// Playlist loaded

	private static Playlist loadedPlaylist;

	// Playlist loader

	private volatile Playlist.PlaylistLoader loader;
	
	// Playlist expander

	private volatile Playlist.PlaylistExpander expander;

	// Cancelled?

	private volatile boolean cancelled;

	/**
	 * ACTION_ constants are this prefix plus "action."; the EXTRA_ constants use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.";
	}

	public Audio620561_PlaylistManager()
	{
		super("Audio620561_PlaylistManager");

		// Only the in-memory value; preferences keep their last stored status until setStatus
		// runs.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy with an
	 * earlier intent. The cancel intent is still queued by super and ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Volatile because it is set here on the main thread and read on the worker
				// thread.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();
				
				// stopSelf with no start id stops the service even with work queued; onDestroy
				// then cancels whatever is running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is left alone while SAVING so an in-progress save is not cut short.
	 */
	@Override
	public void onDestroy()
	{
		// If playlist is being saved or is null, no need to cancel loader if present

		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel the expander if it's still running

		if (expander != null)
		{
			if (expander.isStarted() || expander.isExpanding())
				expander.cancel();
		}
		
		// Continue with remaining tasks

		super.onDestroy();
	}

	/**
	 * Creates an intent that makes this service load the playlist from the given file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// Create intent for loading
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio620561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check in loadPlaylist, which treats any non-positive value as no
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Entered the LOADING state

				setStatus(PlaylistStatus.LOADING);

				// Get extras and load using the PlaylistLoader member variable, broadcast result unless cancelled

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A filename is required
				if ((fileName == null) || "".equals(fileName))
				{
					// The error broadcast then carries only the status, because a null file name
					// is not added.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// Attempt to load the playlist with the given filename
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

					// Was the service, the loader or the expander cancelled?

					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
					{
						// Cancelled while loading the playlist

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast the cancelled status

						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						// Broadcast the loaded playlist

						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced only on an uncancelled, successful load.
							// The cancel check runs first, so a playlist finished just before
							// cancelling is dropped.
							loadedPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, fileName);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						// Unable to load playlist

						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the loader reported failure.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(resultIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Create playlist that's the expansion of the stored one

				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist and resource IDs to expand, plus save filename

				Playlist playlistToExpand = loadedPlaylist;

				// Expanding requires an earlier load. The static field is read once so the rest of
				// this branch uses one playlist.
				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;
					// All four ids must be passed. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the playlist unless the service was cancelled

					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null)
							{
								// Copy the playlist's properties to the expander

								expander.type = playlistToExpand.type;
								expander.source = playlistToExpand.source;
								expander.description = playlistToExpand.description;
								expander.tracks = playlistToExpand.tracks;

								// Playlist is getting expanded

								expandedPlaylist = expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypeResId)).build();
							}
						}
					}
					else
					{
						// Bad argument

						expandedPlaylist = null;
					}

					// Was the expander cancelled?

					if ((expander != null) && expander.isCancelled())
					{
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast the cancelled status
						broadcastError(null, playlistId);
					}
					else
					{
						// Was the expansion successful?

						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// Notify the audio service and broadcast the expanded playlist

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if ((expandedPlaylist != null) && (expandedPlaylist != null))
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Later EXPAND and SAVE intents now work on the expanded playlist.
								loadedPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(resultIntent);
							}

							// savePlaylist moves status through SAVING to SAVED or ERROR_SAVING,
							// so the final status reflects the save, not EXPANDED.
							if (saveAfterExpanding)
							{
								// Save the expanded playlist

								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// playlistToExpand is null

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Now saving the playlist

				setStatus(PlaylistStatus.SAVING);

				// Save the loaded playlist to the given file

				Playlist playlist = loadedPlaylist;
				// With no loaded playlist or no filename this ends in ERROR_SAVING and an error
				// broadcast.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand

			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Every path ends with a broadcast: saved
	 * on success, error otherwise.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Check for valid playlist and filename to then save it on disk

		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// Now saving the playlist

			setStatus(PlaylistStatus.SAVING);

			// Create a loader for the playlist to save

			loader = new Playlist.PlaylistLoader(playlist);

			// Save playlist using the PlaylistLoader member variable, broadcast result if playlist saved successfully

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

					// Skips the error status and broadcast below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Invalid arguments or threw IOException

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param fileName the file to load the saved playlist from
	 * @param maxAgeMilliSecs file time stamp must be within this window to pass, no limit if not positive
	 * @return the loaded playlist or null if the playlist can't be loaded
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
	{
		// If playlist can be loaded, check for the time stamp and if it's within expiration time load it and return it

		Playlist playlist = null;

		// Create the loader

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// Status stays at the caller's LOADING and null is returned.
				if (loader.isCancelled() || loader.isFailed())
				{
					// Cancelled or failed while loading
				}
				else
				{
					// If elapsed time is positive and doesn't exceed the window, the playlist is fresh otherwise it's stale

					long ageOfPlaylist = now - loader.timestamp;
					// With the default window and a timestamp two hours old, age is 7,200,000 ms,
					// so the playlist is fresh. A timestamp in the future gives a negative age,
					// which counts as stale unless the window is non-positive.
					if ((maxAgeMilliSecs <= 0) || ((ageOfPlaylist >= 0) && (ageOfPlaylist <= maxAgeMilliSecs)))
					{
						// Playlist is fresh and loaded

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified only for fresh loads.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Stale playlist

						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Playlist isn't on disk

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				// Error loading the playlist

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Static, so it is shared across service instances and survives onDestroy within the process.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it answers even when the service is not running. It can still
	 * read LOADING or SAVING if the process ended mid-task. valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Restore status value

		String preferencesName = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager";
		SharedPreferences preferences = contextWrapper.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// Store status value

		String preferencesName = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager";
		SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is never null, because the constructor sets UNKNOWN.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			resultIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(resultIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(resultIntent);
	}
}
