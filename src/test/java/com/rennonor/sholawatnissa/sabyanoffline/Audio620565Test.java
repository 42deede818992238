/*
 * Robolectric tests that launch the Audio620565 activity through an ActivityController, let the
 * host run its pending work, and then act on the screen through clicks, menus, context menus,
 * dialogs and touch events. The order of playlist broadcasts is checked through events, the track
 * state is checked through the bound AudioService, and modes are checked in the stored
 * preferences. Tests that need a stream start a local HttpServer whose status-page handler can be
 * held by a latch and counts its requests. The handler runs on the server's thread and shares
 * statusPage, statusHeld and statusAsked with the test thread. startHost must run before launch,
 * and every helper that uses screen needs launch first.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The second screen, launched as Android launches it, with the real services behind it through
 * AndroidHost, and used as a person uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio620565Test
{

	/**
	 * Name of the playlist file in the app's private files. launchWithStream writes a playlist
	 * under this name before launching, so the screen loads that file instead of expanding the
	 * default playlist.
	 */
	private static final String FILE = "Audio620565_playlist.json";
	/**
	 * Prefix of the broadcast actions, completed with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED or PLAYLIST_SAVED.
	 */
	private static final String M5 = "com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.broadcast.";
	/**
	 * Prefix of the extra keys read from those broadcasts, completed with STATUS or FILENAME.
	 */
	private static final String PM_EXTRA = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.";

	private HttpServer server;
	/**
	 * Read by the server thread on each request, so it is volatile: a change made between two
	 * trackInfo calls is seen by the next request. Null makes the handler answer 404 with no body.
	 */
	private volatile String statusPage;
	/**
	 * Starts at count 0, so await returns at once. A test swaps in a latch of count 1 before
	 * launchWithStream to hold every answer until it calls countDown.
	 */
	private volatile CountDownLatch statusHeld = new CountDownLatch(0);
	/**
	 * Incremented on the server thread before the handler waits. A test can therefore see that a
	 * request has arrived while its answer is still held.
	 */
	private final AtomicInteger statusAsked = new AtomicInteger();

	private AndroidHost host;
	private Broadcasts events;
	private ActivityController<Audio620565> controller;
	private Audio620565 screen;

	@Before
	public void startHost()
	{
		// The host is built first because the Broadcasts recorder is given host.app. Both exist
		// before any launch, so the broadcasts sent by the first launch come after the recorder is
		// made.
		host = new AndroidHost();
		events = new Broadcasts(host.app, M5 + "PLAYLIST_LOADED", M5 + "PLAYLIST_NOT_LOADED",
				M5 + "PLAYLIST_EXPANDED", M5 + "PLAYLIST_SAVED");
		// A device with its shared storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A screen left running would go on hearing the app's local broadcasts in the next test. */
	@After
	public void closeScreen()
	{
		// Null when a test failed before launch. The screen is paused, stopped and destroyed in
		// that order, as Android would end it.
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		// Set only by launchWithStream. stop(0) closes the server without waiting for open
		// exchanges.
		if (server != null)
		{
			server.stop(0);
		}
	}

	private void launch(Intent intent)
	{
		// setup() drives the activity through create, start and resume. runUntilQuiet then lets
		// the work the screen started settle before screen is read and any assertion runs.
		controller = Robolectric.buildActivity(Audio620565.class, intent).setup();
		host.runUntilQuiet();
		screen = controller.get();
	}

	private void launch()
	{
		launch(new Intent(host.app, Audio620565.class));
	}

	private View row(int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The row must already be laid out. For a position without a bound view holder,
		// findViewHolderForAdapterPosition returns null and this line throws NullPointerException.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		// Searches the whole decor view, so views anywhere in the window are found, not only those
		// under the content view.
		return text(screen.getWindow().getDecorView(), id);
	}

	private boolean shown(View parent, int id)
	{
		// Only VISIBLE counts, so INVISIBLE and GONE both give false.
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioService service()
	{
		return host.service(AudioService.class);
	}

	private void click(int id)
	{
		// performClick returns true only when a click listener handled the click, so the assertion
		// also proves the button is wired.
		assertTrue(screen.findViewById(id).performClick());
		host.runUntilQuiet();
	}

	private void playRow(int position)
	{
		assertTrue(row(position).performClick());
		// Waits up to 5000 ms for the service to report playing. The quiet run after it lets the
		// screen's controls catch up with that state.
		host.runUntil(() -> service().isPlaying(), 5000);
		host.runUntilQuiet();
	}

	/** An item of the options menu, as the menu shows it when opened. */
	private MenuItem option(int id)
	{
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Called by hand so that checked states and visible items match the current modes, as they
		// would when the menu opens.
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private boolean checked(int menuId, int itemId)
	{
		return option(menuId).getSubMenu().findItem(itemId).isChecked();
	}

	private void select(int id)
	{
		// Goes through option(), so the item is prepared before it is selected.
		screen.onOptionsItemSelected(option(id));
		host.runUntilQuiet();
	}

	/** The entries of a row's context menu, opened by a long press and closed again. */
	private List<MenuItem> contextMenu(int position)
	{
		// A long press shows the row's context menu as an AlertDialog. The list adapter of that
		// dialog holds the MenuItems themselves.
		assertTrue(row(position).performLongClick());
		Dialog menu = ShadowDialog.getLatestDialog();
		ListAdapter entries = ((android.app.AlertDialog) menu).getListView().getAdapter();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++)
		{
			items.add((MenuItem) entries.getItem(i));
		}
		// Dismissed so the menu does not stay on screen over dialogs that later steps read with
		// getLatestDialog.
		menu.dismiss();
		return items;
	}

	private List<String> contextTitles(int position)
	{
		List<String> titles = new ArrayList<>();
		for (MenuItem item : contextMenu(position))
		{
			titles.add(item.getTitle().toString());
		}
		return titles;
	}

	private void choose(int position, int titleRes)
	{
		for (MenuItem item : contextMenu(position))
		{
			// Compared with the string resource as the screen resolves it, so the match follows
			// the screen's own text.
			if (item.getTitle().toString().equals(screen.getString(titleRes)))
			{
				screen.onContextItemSelected(item);
				return;
			}
		}
		// Reached when the row's menu has no such entry, for example the ringtone entry on a
		// device without telephony.
		throw new AssertionError("no " + screen.getString(titleRes) + " entry");
	}

	private Intent shared()
	{
		// getNextStartedActivity removes the intent it returns. Successive calls therefore take
		// the started intents in order.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/** Opens the track info of a row and returns the info dialog once the progress dialog ends. */
	private Dialog trackInfo(int position)
	{
		choose(position, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must be showing with its message before the task ends. The wait
		// below allows it up to 15000 ms to close, and the dialog that follows is the info dialog.
		assertTrue(progress.isShowing());
		assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
		host.runUntil(() -> !progress.isShowing(), 15000);
		host.runUntilQuiet();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private View infoView(Dialog info)
	{
		return info.findViewById(R.id.scrollview);
	}

	/**
	 * Launches the screen on a saved playlist file of a missing asset and a live stream, whose
	 * server answers its status page with statusPage (404 for null) once statusHeld opens.
	 */
	private void launchWithStream() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the stream address is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// Counted before the wait, so a held request is already visible to the test.
			statusAsked.incrementAndGet();
			try
			{
				statusHeld.await();
			} catch (InterruptedException e)
			{
				// Restores the interrupt flag. The answer is still sent afterwards.
				Thread.currentThread().interrupt();
			}
			byte[] body = statusPage != null ? statusPage.getBytes("UTF-8") : null;
			// A length of -1 means no body, which the 404 answer uses when statusPage is null.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// Four parallel arrays give each track's location, title, description and type. Track 0 is
		// a FILE asset that does not exist, and track 1 is a STREAM served by the local server.
		Playlist playlist = new Playlist.PlaylistExpander("Audio620565/playlist_1", "Saved").addTracks(
				new String[] {"gone.wav", stream}, new String[] {"Lost Song", "Live Choir"},
				new String[] {"Not in the assets", "A live stream"}, new String[] {"FILE", "STREAM"}).build();
		// Saved before launch, so the screen finds the file and reports PLAYLIST_LOADED instead of
		// expanding.
		new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
		launch();
		events.next(host, M5 + "PLAYLIST_LOADED", null, null);
	}

	/** A mode as the screens store it. */
	private String storedMode(String key)
	{
		// The preferences file where both modes are stored, under PLAYLIST_MODE and REPEAT_MODE.
		// The result is null when a key was never written.
		return host.app.getSharedPreferences("com.rennonor.sholawatnissa.sabyanoffline.AudioActivity",
				Context.MODE_PRIVATE).getString(key, null);
	}

	/** The person answers the system's permission dialog for the storage permission. */
	private void answerStoragePermission(int result)
	{
		// Robolectric shows the permission request as an activity started for a result. The answer
		// fed back carries one result, which matches the first requested permission.
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
	}

	/**
	 * Sets the app-op for writing system settings for this app's uid. MODE_ERRORED refuses it and
	 * MODE_ALLOWED grants it.
	 */
	private static void setWriteSettings(Context context, int mode)
	{
		((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
	}

	@Test
	public void firstLaunchExpandsAndSavesThenTheNextLaunchLoadsTheFile()
	{
		launch();
		// With no saved file, the first launch reports NOT_FOUND, then expands the default
		// playlist, then saves it under FILE, in that order.
		events.next(host, M5 + "PLAYLIST_NOT_LOADED", PM_EXTRA + "STATUS", PlaylistStatus.NOT_FOUND.name());
		events.next(host, M5 + "PLAYLIST_EXPANDED", null, null);
		events.next(host, M5 + "PLAYLIST_SAVED", PM_EXTRA + "FILENAME", FILE);
		assertEquals("Sholawat Collection", screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Song of Praise", text(row(0), android.R.id.text1));
		assertEquals("A middle tone of mercy", text(row(1), android.R.id.text2));
		assertEquals("Song of Peace", text(row(2), android.R.id.text1));
		assertEquals("No track", text(R.id.track_title));
		assertTrue(host.app.getFileStreamPath(FILE).exists());

		// The first screen is destroyed before the second launch, so only one screen is listening
		// when the file is loaded.
		controller.pause().stop().destroy();
		launch();
		events.next(host, M5 + "PLAYLIST_LOADED", PM_EXTRA + "FILENAME", FILE);
		assertEquals("Song of Peace", text(row(2), android.R.id.text1));
	}

	@Test
	public void rowTapPlaysAndTheControlsFollowTheService()
	{
		launch();
		playRow(1);
		assertEquals("Song of Mercy", text(R.id.track_title));
		// The played track lasts 2000 ms, which shows as 0:02 and sets the seek bar's maximum to
		// 2000.
		assertEquals("0:02", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		assertTrue(shown(seekBar.getRootView(), R.id.pause));
		assertFalse(shown(seekBar.getRootView(), R.id.play));
		host.advance(1000);
		assertEquals("0:01", text(R.id.time_current));
		// The seek bar follows the service's position to within 50 ms.
		assertEquals(service().getPosition(), seekBar.getProgress(), 50);

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(seekBar.getRootView(), R.id.play));
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertTrue(shown(seekBar.getRootView(), R.id.pause));
		click(R.id.next);
		host.runUntil(() -> service().isPlaying(), 5000);
		assertEquals("Song of Peace", text(R.id.track_title));
		click(R.id.prev);
		host.runUntil(() -> service().isPlaying(), 5000);
		assertEquals("Song of Mercy", text(R.id.track_title));

		// A drag to three quarters of the bar seeks there.
		int left = seekBar.getPaddingLeft();
		// x sits three quarters of the way across the track, between the two paddings. On the 2000
		// ms track that maps to 1500 ms, checked to within 100 ms.
		int x = left + 3 * (seekBar.getWidth() - left - seekBar.getPaddingRight()) / 4;
		long t = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 5, 0));
		host.runUntilQuiet();
		assertEquals(1500, service().getPosition(), 100);
		assertEquals(service().getPosition(), seekBar.getProgress(), 50);
	}

	@Test
	public void shuffleAndRepeatControlsAndSubmenusAgree()
	{
		launch();
		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		ImageButton play = screen.findViewById(R.id.play);
		// The shuffle indicator carries a different tint from the play button while it is off, and
		// the same tint once it is on.
		assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", storedMode("PLAYLIST_MODE"));
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
		select(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", storedMode("PLAYLIST_MODE"));
		assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));
		assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));

		// The repeat indicator steps from off to one track. Clicking it again from all tracks, set
		// through the submenu, turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", storedMode("REPEAT_MODE"));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
		select(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", storedMode("REPEAT_MODE"));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_off));
	}

	@Test
	public void shareFromTheOptionsMenuAndFromARow()
	{
		launch();
		// Before any track plays, the shared text names no song.
		select(R.id.share);
		assertEquals("Listening to Sholawat Audio", shared().getStringExtra(Intent.EXTRA_TEXT));
		playRow(1);
		select(R.id.share);
		Intent send = shared();
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Song of Mercy", send.getStringExtra(Intent.EXTRA_TEXT));
		choose(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Song of Peace", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgainWhileItsItemShowsProgress()
	{
		launch();
		// The first expansion is awaited here, so the next PLAYLIST_EXPANDED can only come from
		// the refresh.
		events.next(host, M5 + "PLAYLIST_EXPANDED", null, null);
		MenuItem refresh = option(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		screen.onOptionsItemSelected(refresh);
		// The refresh item shows its progress view while the EXPAND service action runs, and
		// collapses when the expansion is reported.
		assertTrue(refresh.isActionViewExpanded());
		assertEquals("com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.action.EXPAND",
				shadowOf(host.app).peekNextStartedService().getAction());
		events.next(host, M5 + "PLAYLIST_EXPANDED", null, null);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void goToCurrentTrackToastsAndStopStopsTheService()
	{
		launch();
		playRow(0);
		select(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		select(R.id.stop);
		// After stop, the play button is shown again and the current time reads 0:00.
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertTrue(shown(screen.getWindow().getDecorView(), R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnceTheServiceIsBound()
	{
		// The extra holds a row index: 2 picks the third track, played once the service is bound.
		launch(new Intent(host.app, Audio620565.class).putExtra("AutoPlayTrack", 2));
		host.runUntil(() -> service().isPlaying(), 5000);
		assertEquals("Song of Peace", service().getTrackTitle());
		host.runUntilQuiet();
		assertEquals("Song of Peace", text(R.id.track_title));
	}

	/** What the device reports for the tags of the praise asset, wherever the app opens it. */
	private void tagPraiseAsset(String artist, String album, String year) throws Exception
	{
		long at;
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("audio620565_praise.wav"))
		{
			// The asset's start offset is what identifies this asset's descriptor when the
			// transform below is called.
			at = afd.getStartOffset();
		}
		// The host names each descriptor source; the tags go with the name it gives this asset.
		Field field = DataSource.class.getDeclaredField("fdTransform");
		field.setAccessible(true);
		DataSource.FileDescriptorTransform hostNames = (DataSource.FileDescriptorTransform) field.get(null);
		DataSource.setFileDescriptorTransform((fd, offset) ->
		{
			String name = hostNames.toString(fd, offset);
			if (offset == at)
			{
				DataSource source = DataSource.toDataSource(name);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
			}
			return name;
		});
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleDescriptionAndTheTagsTheDeviceReports() throws Exception
	{
		// The tags are set before launch, so the transform is in place when the track info opens
		// the asset.
		tagPraiseAsset("Choir", "Praises", "2019");
		launch();
		Dialog info = trackInfo(0);
		View view = infoView(info);
		assertEquals("Song of Praise", text(view, R.id.title_text));
		assertEquals("A low tone of praise", text(view, R.id.description_text));
		assertEquals("Choir", text(view, R.id.artist_text));
		assertEquals("Praises", text(view, R.id.album_text));
		assertEquals("2019", text(view, R.id.year_text));
		// An asset has no stream status, so the shoutcast heading stays hidden.
		assertFalse(shown(view, R.id.shoutcast_heading));
	}

	@Test
	public void cancellingTheProgressDialogEndsTheTask() throws Exception
	{
		// The latch keeps the status request unanswered, so the cancel below arrives while the
		// task is still waiting on the server.
		statusHeld = new CountDownLatch(1);
		launchWithStream();
		choose(1, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		MetadataTask<?> task = screen.trackInfoTask;
		host.runUntil(() -> statusAsked.get() == 1, 5000);
		progress.cancel();
		host.runUntil(() -> screen.trackInfoTask == null, 5000);
		// Once the screen has cleared trackInfoTask, the saved task reports cancelled. Releasing
		// the server afterwards shows no new dialog, so the progress dialog stays the latest one.
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		statusHeld.countDown();
		host.runUntilQuiet();
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void streamTrackInfoShowsItsStatusPageOrJustItsTitle() throws Exception
	{
		// The assertions map the comma-separated fields: 3 current listeners, 40 peak, 100
		// maximum, 9 unique, 128 kbps bitrate, and the song title after the stream title.
		statusPage = "<html><body>3,1,40,100,9,128,Evening Hymn</body></html>";
		launchWithStream();
		Dialog info = trackInfo(1);
		assertEquals("Live Choir\n\nEvening Hymn", text(infoView(info), R.id.title_text));
		assertEquals("Stream is online\nListeners: 3 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps", text(infoView(info), R.id.shoutcast_text));
		((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.runUntilQuiet();

		// A status page that fails still ends in the info dialog, and is not asked for again.
		statusPage = null;
		info = trackInfo(1);
		assertEquals("Live Choir", text(infoView(info), R.id.title_text));
		assertEquals("A live stream", text(infoView(info), R.id.description_text));
		assertFalse(shown(infoView(info), R.id.shoutcast_text));
		info.dismiss();
		info = trackInfo(1);
		assertEquals("Live Choir", text(infoView(info), R.id.title_text));
		assertEquals(2, statusAsked.get());
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception
	{
		// statusPage is still null here. Row 0 names an asset that is not in the assets, so only
		// the playlist's title and description are shown and the artist line is hidden.
		launchWithStream();
		View view = infoView(trackInfo(0));
		assertEquals("Lost Song", text(view, R.id.title_text));
		assertEquals("Not in the assets", text(view, R.id.description_text));
		assertFalse(shown(view, R.id.artist_text));
	}

	/** Recreates the screen, which then shows the first track's info dialog again. */
	private void recreateAndSeeTheFirstTracksInfo()
	{
		// recreate destroys this screen and builds a new one. screen is read again because the old
		// instance is gone.
		controller.recreate();
		host.runUntilQuiet();
		screen = controller.get();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Song of Praise", text(infoView(info), R.id.title_text));
		assertEquals("A low tone of praise", text(infoView(info), R.id.description_text));
	}

	@Test
	public void recreatingKeepsTheTrackInfoTextAndTheStatusText()
	{
		launch();
		playRow(1);
		click(R.id.pause);
		// The info dialog is left showing, so the recreated screen must show it again. The paused
		// track's title must also survive the recreation.
		trackInfo(0);
		recreateAndSeeTheFirstTracksInfo();
		assertEquals("Song of Mercy", text(R.id.track_title));
	}

	@Test
	public void recreatingWhileTheTrackInfoIsReadReadsItAgain()
	{
		launch();
		// The screen is recreated while the track info is still being read.
		choose(0, R.string.audio_context_menu_track_info);
		// Turned before the tags arrive: the new screen has no playlist yet.
		recreateAndSeeTheFirstTracksInfo();
	}

	@Test
	public void ringtoneWithoutWriteSettingsGoesThroughTheSystemSettingsScreen()
	{
		// Storage is granted and writing settings is refused, so the confirmation leads to the
		// system settings screen with request code 50.
		setWriteSettings(host.app, AppOpsManager.MODE_ERRORED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		choose(0, R.string.audio_context_menu_ringtone);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.runUntilQuiet();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
		assertEquals(50, settings.requestCode);

		// The person allows it there and comes back.
		setWriteSettings(host.app, AppOpsManager.MODE_ALLOWED);
		// The result code is CANCELED, but the app-op is allowed by now, and the ringtone is then
		// set from the first row.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		host.runUntilQuiet();
		ContentValues sound = host.defaultSound(RingtoneManager.TYPE_RINGTONE);
		assertEquals("Song of Praise", sound.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(sound.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
	}

	@Test
	public void soundsNeedStoragePermissionAndTheRingtoneNeedsTelephony()
	{
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		choose(1, R.string.audio_context_menu_notification_sound);
		// Denying the permission starts no service.
		answerStoragePermission(PackageManager.PERMISSION_DENIED);
		assertNull(shadowOf(host.app).peekNextStartedService());

		choose(2, R.string.audio_context_menu_alarm_sound);
		// Granted before the answer comes back, so whatever the screen checks after the result
		// sees the permission held.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerStoragePermission(PackageManager.PERMISSION_GRANTED);
		host.runUntilQuiet();
		ContentValues sound = host.defaultSound(RingtoneManager.TYPE_ALARM);
		assertEquals("Song of Peace", sound.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(sound.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

		// A device without telephony: no such feature, and no phone.
		assertTrue(contextTitles(0).contains("Set as ringtone"));
		// Both the telephony feature and the phone type are removed. After that, only the ringtone
		// entry leaves the row's menu.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<String> titles = contextTitles(0);
		assertFalse(titles.contains("Set as ringtone"));
		assertTrue(titles.contains("Set as alarm sound"));
	}
}
