/*
 * Sends LOAD, SAVE, EXPAND and CANCEL intents to Audio620561_PlaylistManager and
 * Audio620565_PlaylistManager and checks the STATUS extra of the broadcasts they send back. Each
 * manager's actions start with its own prefix (M1, M5), while both use the extra names under
 * EXTRA. startHost registers one Broadcasts collector for all five results of both managers. The
 * cases are saving with no playlist, loading a broken file, a stale file and no file name, and
 * cancelling a load that blocks on a named pipe along with the expansion queued behind it.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String M1 = "com.rennonor.sholawatnissa.sabyanoffline.Audio620561.PlaylistManager.";
    private static final String M5 = "com.rennonor.sholawatnissa.sabyanoffline.Audio620565.PlaylistManager.";
    private static final String EXTRA = "com.rennonor.sholawatnissa.sabyanoffline.PlaylistManager.extra.";
    private static final String FILE1 = "Audio620561_playlist.json";
    private static final String FILE5 = "Audio620565_playlist.json";

    private AndroidHost host;
    private Broadcasts events;

    @Before
    public void startHost() {
        host = new AndroidHost();
        String[] results = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        // Ten actions, alternating between managers: index 2i is M1's result i and index 2i + 1 is
        // M5's, for example 0 is M1 PLAYLIST_LOADED and 1 is M5 PLAYLIST_LOADED.
        String[] actions = new String[2 * results.length];
        for (int i = 0; i < results.length; i++) {
            actions[2 * i] = M1 + "broadcast." + results[i];
            actions[2 * i + 1] = M5 + "broadcast." + results[i];
        }
        events = new Broadcasts(host.app, actions);
    }

    private Playlist.Builder builder(String id) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = id;
        return builder;
    }

    private void send(String action, Class<?> manager, String filename) {
        Intent intent = new Intent(action, null, host.app, manager);
        // A null filename sends the intent with no FILENAME extra, which unusableFilesAreNotLoaded
        // uses to test a LOAD without a name.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        host.app.startService(intent);
    }

    private void awaitStatus(String broadcast, PlaylistStatus status) {
        // The STATUS extra is compared with the enum's name string.
        events.next(host, broadcast, EXTRA + "STATUS", status.name());
    }

    private Intent expandIntent(String prefix, Class<?> manager, int files, int titles, int descriptions, int types) {
        return new Intent(prefix + "action.EXPAND", null, host.app, manager)
            .putExtra(EXTRA + "FILES_RES_ID", files)
            .putExtra(EXTRA + "TITLES_RES_ID", titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    @Test
    public void savingWithNoPlaylistIsAnError() {
        // With no loaded playlist, SAVE must answer ERROR with ERROR_SAVING.
        Audio620561_PlaylistManager.setLoadedPlaylist(null);
        send(M1 + "action.SAVE", Audio620561_PlaylistManager.class, FILE1);
        awaitStatus(M1 + "broadcast.ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void unusableFilesAreNotLoaded() throws IOException {
        File file = new File(host.app.getFilesDir(), FILE5);
        // The JSON is cut short and cannot be parsed, so the LOAD must answer PLAYLIST_NOT_LOADED
        // with ERROR_LOADING.
        Files.write(file.toPath(), "{\"tracks\": [".getBytes("UTF-8"));
        send(M5 + "action.LOAD", Audio620565_PlaylistManager.class, FILE5);
        awaitStatus(M5 + "broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // Saved two days ago: older than the day a LOAD accepts by default.
        new Playlist.PlaylistLoader(builder("Audio620565/playlist_0").build()).save(host.app, FILE5);
        // Reads the saved file back so its timestamp field can be rewritten.
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // 2 * 86400000 ms = 172800000 ms, which is two days.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // The pattern expects the form "timestamp":digits with no space after the colon, and every
        // match is replaced.
        Files.write(file.toPath(), text.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes("UTF-8"));
        send(M5 + "action.LOAD", Audio620565_PlaylistManager.class, FILE5);
        awaitStatus(M5 + "broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        send(M5 + "action.LOAD", Audio620565_PlaylistManager.class, null);
        // A LOAD without a file name is answered on the ERROR action, not on PLAYLIST_NOT_LOADED.
        awaitStatus(M5 + "broadcast.ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelStopsTheLoadAndTheQueuedExpansion() throws Exception {
        // The saved file is a pipe, so the load waits until the test writes to it.
        File pipe = new File(host.app.getFilesDir(), FILE1);
        // Any earlier file is removed first, so mkfifo can create the pipe, and the command must
        // exit with 0.
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Gives the manager a playlist with the shipped id before the EXPAND is queued.
        Audio620561_PlaylistManager.setLoadedPlaylist(builder("Audio620561/playlist_0").build());
        send(M1 + "action.LOAD", Audio620561_PlaylistManager.class, FILE1);
        host.app.startService(expandIntent(M1, Audio620561_PlaylistManager.class,
            R.array.Audio620561_track_files, R.array.Audio620561_track_titles,
            R.array.Audio620561_track_descriptions, R.array.Audio620561_track_types));
        // Opening a FIFO for reading blocks until a writer opens it, so LOADING holds until the
        // writer thread below runs.
        host.runUntil(() -> Audio620561_PlaylistManager.getStatus(host.app) == PlaylistStatus.LOADING, 5000);

        send(M1 + "action.CANCEL", Audio620561_PlaylistManager.class, null);
        // The CANCEL is handled while the load is still blocked.
        host.step();
        // Opening and writing the pipe releases the blocked read, so the cancelled load can finish
        // and report.
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write("{}".getBytes());
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if its open never returns.
        writer.setDaemon(true);
        writer.start();
        // Both cancellations are reported on ERROR, the load first and then the expansion; because
        // next consumes the list, the second wait only sees later broadcasts.
        awaitStatus(M1 + "broadcast.ERROR", PlaylistStatus.CANCELLED_LOADING);
        awaitStatus(M1 + "broadcast.ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }
}
