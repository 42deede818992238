/*
 * Binds AudioService as a screen does and starts playback with PLAY intents, following it through
 * the STATE_CHANGED and ERROR local broadcasts that Broadcasts collects. Tracks come from the
 * Audio620561 and Audio620565 resource arrays, from a playlist file saved by
 * Playlist.PlaylistLoader, or from a local HttpServer. host.advance moves the clock, so the ends
 * of tracks arrive without real waiting. The tests cover what follows the end of a track under
 * each repeat mode, how failing sources are reported, and a PLAY that names a playlist the service
 * does not yet hold, which it must wait for until a PlaylistManager loads or expands it.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.rennonor.sholawatnissa.sabyanoffline.";
    /**
     * Action of the state broadcasts; awaitState matches its STATE extra by enum name.
     */
    private static final String STATE = P + "broadcast.STATE_CHANGED";
    private static final String ERROR = P + "broadcast.ERROR";
    /**
     * Class name of the screen the playlist belongs to, which the foreground notification must
     * open.
     */
    private static final String OWNER = P + "Audio620561";

    private AndroidHost host;
    private Broadcasts events;
    private AudioService service;

    @Before
    public void bindService() {
        host = new AndroidHost();
        // Receivers are registered before the bind, so no state broadcast sent during startup is
        // missed.
        events = new Broadcasts(host.app, STATE, ERROR);
        // Bound as a screen binds it.
        host.app.bindService(new Intent(P + "audio.action.START", null, host.app, AudioService.class),
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        host.runUntil(() -> service != null, 5000);
    }

    private Playlist shippedPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // The same id is used by the load and expansion tests to match the playlist a PLAY asks
        // for.
        builder.id = "Audio620561/playlist_0";
        builder.ownerClassName = OWNER;
        // The four arrays give the files, titles, descriptions and types of three tracks, indexes
        // 0 to 2.
        return builder.setResources(host.app, R.array.Audio620561_track_files,
            R.array.Audio620561_track_titles, R.array.Audio620561_track_descriptions,
            R.array.Audio620561_track_types).build();
    }

    /**
     * The TRACK_INDEX extra picks the track, counted from 0.
     */
    private void send(String action, int trackIndex) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", trackIndex));
    }

    /**
     * Waits for a STATE_CHANGED whose STATE extra is the enum's name, for example "Playing", and
     * drops every earlier state broadcast.
     */
    private void awaitState(AudioService.PlaybackState state) {
        events.next(host, STATE, P + "extra.STATE", state.name());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist playlist = shippedPlaylist();
        service.setPlaylist(playlist);
        // OFF: the next track follows, and after the last one playback ends.
        send(service.getPlayAction(), 1);
        awaitState(AudioService.PlaybackState.Playing);
        // The foreground notification opens the playlist's screen.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(OWNER, tap.getComponent().getClassName());
        // A cache save, as each finished download starts one, leaves the now-playing notification.
        Broadcasts saved = new Broadcasts(host.app, P + "AudioCache.broadcast.SAVED");
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(P + "extra.FILENAME", "cache"));
        saved.next(host, P + "AudioCache.broadcast.SAVED", null, null);
        // Reads the notification shown under id 1 after the save; it must still carry the playing
        // track's title.
        Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(1);
        assertEquals(service.getTrackTitle(), shown.extras.getString(Notification.EXTRA_TITLE));
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        // The test tracks last 2000 ms, as failingSourcesReportErrors asserts, so after 2100 ms
        // track 1 has ended and track 2 is playing.
        host.advance(2100);
        assertEquals("Night Prayer", service.getTrackTitle());
        assertTrue(service.isPlaying());
        // Another 2000 ms passes the end of track 2, the last one, and with repeat OFF the service
        // stops.
        host.advance(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK: the track plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        awaitState(AudioService.PlaybackState.Playing);
        host.advance(2100);
        // Under ONE_TRACK, track 2 starts again, so after 2100 ms the position is 2100 - 2000 =
        // 100 ms.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(100, service.getPosition());

        // ALL_TRACKS: after the last track comes the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The mode changes 100 ms into track 2, so 1900 ms more reaches its end at 2000, and
        // ALL_TRACKS wraps around to track 0.
        host.advance(1900);
        assertEquals("Morning Prayer", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourcesReportErrors() throws Exception {
        byte[] wav;
        // Reads the asset byte by byte, so the server can send it as the tone track.
        try (InputStream in = host.app.getAssets().open("audio620561_morning.wav")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            wav = out.toByteArray();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
            // Only /tone.wav is found; any other path gets 404 with length -1, which HttpServer
            // sends with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.length : -1);
            if (found) {
                exchange.getResponseBody().write(wav);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Three tracks: a stream that exists, a stream that answers 404, and a FILE track
            // named after an asset that does not exist; the descriptions array is empty.
            service.setPlaylist(new Playlist.PlaylistExpander("remote", "Remote").addTracks(
                new String[] {base + "tone.wav", base + "gone.wav", "gone.wav"},
                new String[] {"Tone", "Gone", "Lost"}, new String[0],
                new String[] {"STREAM", "STREAM", "FILE"}).build());
            send(service.getPlayAction(), 0);
            awaitState(AudioService.PlaybackState.Playing);
            assertTrue(service.isStreaming());
            // 2000 is the length in milliseconds of the asset served as tone.wav.
            assertEquals(2000, service.getDuration());

            // A url the server does not have fails while preparing; a missing asset at once.
            send(service.getPlayAction(), 1);
            // The 404 stream gets as far as Preparing before it stops.
            awaitState(AudioService.PlaybackState.Preparing);
            awaitState(AudioService.PlaybackState.Stopped);
            // The error message names the failing track by its title, "Gone".
            assertTrue(events.next(host, ERROR, null, null)
                .getStringExtra(P + "extra.ERROR_MESSAGE").contains("Gone"));
            send(service.getPlayAction(), 2);
            // The missing FILE track stops without a Preparing state being awaited, and its error
            // names "Lost".
            awaitState(AudioService.PlaybackState.Stopped);
            assertTrue(events.next(host, ERROR, null, null)
                .getStringExtra(P + "extra.ERROR_MESSAGE").contains("Lost"));
            // After the failure the service holds no track.
            assertFalse(service.hasTrack());
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() throws Exception {
        Playlist saved = shippedPlaylist();
        // Saves the shipped playlist to a file, so a manager can load it when the PLAY asks for
        // it.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio620561_playlist.json");
        Intent load = Audio620561_PlaylistManager.createLoadIntent(host.app, "Audio620561_playlist.json");
        // The PLAY names a playlist id the service does not hold and passes a PendingIntent that
        // starts the load; the service must play track 2 once the load ends.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 2)
            .putExtra(P + "extra.PLAYLIST_ID", saved.id)
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("Night Prayer", service.getTrackTitle());
        assertTrue(service.getPlaylist().isSameAs(saved));
        // The playing playlist is the copy loaded from the file: it is the same playlist by
        // isSameAs but a different object.
        assertNotSame(saved, service.getPlaylist());
    }

    @Test
    public void playOfAPlaylistBeingExpandedTakesTheExpansion() {
        // Each manager expands an empty playlist of the id the play waits for; no file is saved.
        Playlist.Builder empty = new Playlist.Builder(host.app);
        empty.id = "Audio620561/playlist_0";
        // The manager is given an empty playlist with the id the PLAY will ask for, so the play
        // can only be served by the expansion.
        Audio620561_PlaylistManager.setLoadedPlaylist(empty.build());
        playWhileExpanding(empty.id, Audio620561_PlaylistManager.createLoadIntent(host.app, "none.json"),
            Audio620561_PlaylistManager.getActionPrefix(), Audio620561_PlaylistManager.class,
            new int[] {R.array.Audio620561_track_files, R.array.Audio620561_track_titles,
                R.array.Audio620561_track_descriptions, R.array.Audio620561_track_types});
        assertEquals("Night Prayer", service.getTrackTitle());

        // The builder is reused with the second manager's id, giving a fresh empty playlist.
        empty.id = "Audio620565/playlist_1";
        Audio620565_PlaylistManager.setCurrentPlaylist(empty.build());
        playWhileExpanding(empty.id, Audio620565_PlaylistManager.newLoadIntent(host.app, "none.json"),
            Audio620565_PlaylistManager.getActionPrefix(), Audio620565_PlaylistManager.class,
            new int[] {R.array.Audio620565_track_files, R.array.Audio620565_track_titles,
                R.array.Audio620565_track_descriptions, R.array.Audio620565_track_types});
        assertEquals("Song of Peace", service.getTrackTitle());
        // Expanding from the Audio620565 arrays yields three tracks.
        assertEquals(3, service.getPlaylist().size());
    }

    /** Asks for track 2 of playlist id, then has the manager expand it from the four arrays. */
    private void playWhileExpanding(String id, Intent load, String prefix, Class<?> manager, int[] arrays) {
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 2)
            .putExtra(P + "extra.PLAYLIST_ID", id)
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Lets the PLAY be handled, leaving the service waiting, before the EXPAND arrives.
        host.step();
        // The extra names share a common "PlaylistManager.extra." prefix, while each manager's
        // actions start with its own prefix.
        String extra = P + "PlaylistManager.extra.";
        host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app, manager)
            .putExtra(extra + "FILES_RES_ID", arrays[0])
            .putExtra(extra + "TITLES_RES_ID", arrays[1])
            .putExtra(extra + "DESCRIPTIONS_RES_ID", arrays[2])
            .putExtra(extra + "TRACK_TYPES_RES_ID", arrays[3]));
        // Playback must run the expanded playlist, recognised by its id.
        host.runUntil(() -> service.isPlaying() && id.equals(service.getPlaylist().id), 5000);
    }
}
