/*
 * Drives AudioCacheService the way the app's screens do, through its binder and through
 * startService intents, with every download served by a local HttpServer on a free port of
 * 127.0.0.1. setUp starts that server and registers two receivers. A LocalBroadcastManager
 * receiver turns each cache broadcast into a short string in events, and an app-level receiver
 * counts test.PLAY broadcasts in played. setUp then binds the service, and each test waits on
 * those lists and counters through host.runUntil. The server counts its requests in hits, so a
 * test can tell whether a download really went to the network. tearDown stops the server, drops
 * the local receiver and stops the service, so the next test starts without them.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.rennonor.sholawatnissa.sabyanoffline.CacheItem.CacheState;

/**
 * AudioCacheService driven as the screens drive it (its binder, DOWNLOAD/DELETE/SAVE_CACHE/
 * LOAD_CACHE intents), with downloads served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name starts with this package prefix; the receiver cuts it off to
     * build the short event strings.
     */
    private static final String P = "com.rennonor.sholawatnissa.sabyanoffline.";
    /**
     * Byte length of an ordinary audio response, sent as sixteen 1024-byte chunks, so a finished
     * download's file must be exactly 16384 bytes.
     */
    private static final int SIZE = 16 * 1024;

    private AndroidHost host;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Counts every HTTP request the server answers, whatever the path; it is incremented on the
     * server's thread, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Counts test.PLAY broadcasts, which arrive only when the service fires the PendingIntent from
     * playIntent().
     */
    private final AtomicInteger played = new AtomicInteger();
    /** "EVENT address or filename[ message]" per broadcast; the loader's read "AudioCacheLoader LOADED f". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so tearDown can unregister this exact instance.
     */
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        // "/slow..." trickles for two seconds; "...html" is a web page; anything else is audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // A slow body is 100 chunks with a 20 ms sleep after each, about two seconds for
            // 102400 bytes; any other path gets SIZE / 1024 = 16 chunks.
            int chunks = slow ? 100 : SIZE / 1024;
            // The type depends only on the path suffix; aWebPageIsRefused relies on "/page.html"
            // coming back as text/html.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("html") ? "text/html" : "audio/wav");
            // The length is declared before the body, for example 16 * 1024 = 16384 for audio and
            // 100 * 1024 = 102400 for "/slow...".
            exchange.sendResponseHeaders(200, chunks * 1024L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1024]);
                    if (slow) {
                        // Flushing each chunk lets the client write bytes to its temp file while
                        // the body is still running, which
                        // cancelStopsARunningDownloadAndLeavesNoFile waits for.
                        out.flush();
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // The filter starts with the loader's LOADED action, whose prefix is AudioCacheLoader
        // rather than AudioCache, and then takes the six AudioCache events.
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.LOADED");
        // An intent that carries categories matches only if the filter holds all of them, so
        // DEFAULT is added for broadcasts tagged with it; intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + event);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Download and delete events carry the address in FROM_URI, while save and load
                // events carry a filename, so the three extras are tried in turn and the first one
                // present is used.
                String name = intent.getStringExtra(P + "extra.FROM_URI");
                if (name == null)
                    name = intent.getStringExtra(P + "extra.FILENAME");
                if (name == null)
                    name = intent.getStringExtra(P + "extra.FILE");
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // For example, P + "AudioCache.broadcast.DOWNLOADED" with FROM_URI u becomes
                // "DOWNLOADED u", and P + "AudioCacheLoader.broadcast.LOADED" with FILE f becomes
                // "AudioCacheLoader LOADED f"; an ERROR_MESSAGE is appended after a space.
                events.add(intent.getAction().substring(P.length()).replace("AudioCache.broadcast.", "")
                        .replace(".broadcast.", " ") + " " + name + (message != null ? " " + message : ""));
            }
        }, filter);
        // A PendingIntent from getBroadcast sends an ordinary app broadcast, not a local one, so
        // this receiver is registered on the app context, unexported, for the package-bound intent
        // from playIntent().
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.incrementAndGet();
            }
        }, new IntentFilter("test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
        // Every test starts with the service already bound and held in cache.
        cache = bind();
    }

    // LocalBroadcastManager is a static that outlives the test: its receivers go, the service's too.
    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for exchanges that are still
        // sending.
        server.stop(0);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        host.step();
    }

    /** Binds the service as a screen does and takes it from the binder. */
    private AudioCacheService bind() {
        // A one-element array lets the anonymous callback hand the service back to this method.
        AudioCacheService[] bound = new AudioCacheService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef leads to the service object
                // itself, so tests call its methods directly.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // The bind intent carries the START action, as a screen's bind intent does.
        host.app.bindService(new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class),
                connection, Context.BIND_AUTO_CREATE);
        // Waits up to 5000 ms for onServiceConnected to fill bound[0].
        host.runUntil(() -> bound[0] != null, 5000);
        return bound[0];
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds the action P + "AudioCache.action." + action with one string extra P + "extra." +
     * extra, for example start("DELETE", "FROM_URI", a).
     */
    private void start(String action, String extra, String value) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /**
     * Matches only a whole event string, for example "DOWNLOADED " + address, and waits up to
     * 10000 ms.
     */
    private void await(String event) {
        host.runUntil(() -> events.contains(event), 10000);
    }

    /**
     * setPackage sends the broadcast only to this app, where the unexported test.PLAY receiver
     * counts it in played.
     */
    private PendingIntent playIntent() {
        return PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY").setPackage(host.app.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The download call must be accepted, and the helper then waits for the DOWNLOADED event for
     * that address.
     */
    private void download(String addr) {
        assertTrue(cache.download(addr));
        await("DOWNLOADED " + addr);
    }

    /** Saves the current cache, holding one downloaded address. */
    private void saveCacheWith(String addr, int progress, String filename) {
        // Marks the address DOWNLOADED with the given progress and sets its flag, so the saved
        // file holds one cached entry, as savedItemsComeBackInANewInstance checks after reloading.
        cache.setItemState(addr, progress, CacheState.DOWNLOADED);
        cache.setItemFlag(addr, true);
        start("SAVE_CACHE", "FILENAME", filename);
        await("SAVED " + filename);
    }

    @Test
    public void downloadIntentAndRequestWithAutoplayLandTheFiles() {
        String a = url("/a.wav");
        String b = url("/b.wav");
        start("DOWNLOAD", "FROM_URI", a);
        // Lets the DOWNLOAD intent be handled before the binder request, so both paths take part
        // in the same run.
        host.step();
        assertTrue(cache.requestDownload(b, false, true, playIntent()));
        // Only b asked for autoplay, so played must reach exactly 1 once both downloads are done.
        host.runUntil(() -> events.contains("DOWNLOADED " + a) && events.contains("DOWNLOADED " + b) && played.get() == 1, 10000);
        for (String addr : new String[] {a, b}) {
            assertEquals(SIZE, new File(cache.getFilePath(addr)).length());
            assertEquals(CacheState.DOWNLOADED, cache.getItem(addr).status);
            assertTrue(cache.isCached(addr));
        }
        // A finished download leaves nothing at its temp path.
        assertFalse(new File(cache.getTempPath(b)).exists());
    }

    @Test
    public void aCachedAddressIsNotDownloadedAgainUnlessOverwritten() {
        String a = url("/a.wav");
        download(a);
        // The second call for a cached address is still accepted, but it answers ALREADY_IN_CACHE
        // instead of fetching.
        assertTrue(cache.download(a));
        await("ALREADY_IN_CACHE " + a);
        host.runUntilQuiet();
        // Only the first download reached the server.
        assertEquals(1, hits.get());
        assertEquals(CacheState.READY, cache.getItem(a).status);
        // Nothing is fetched, so the download notification stays gone.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Clears the old events so the await below must see a new DOWNLOADED, not the first one.
        events.clear();
        // With true as the second argument the cached address is fetched again, which raises hits
        // to 2.
        assertTrue(cache.requestDownload(a, true, false, null));
        await("DOWNLOADED " + a);
        assertEquals(2, hits.get());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        String slow = url("/slow.wav");
        assertTrue(cache.download(slow));
        // Waits for the first bytes in the temp file, so the cancel lands in the middle of the
        // two-second slow body.
        host.runUntil(() -> new File(cache.getTempPath(slow)).length() > 0, 10000);
        cache.cancelDownload(slow);
        host.runUntil(() -> cache.getItem(slow).status == CacheState.CANCELLED, 5000);
        assertFalse(new File(cache.getTempPath(slow)).exists());
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(cache.isCached(slow));
    }

    @Test
    public void aWebPageIsRefused() {
        String page = url("/page.html");
        assertTrue(cache.download(page));
        // The HTML response is expected to end in ERROR, with the content type named in the error
        // message and no file kept at either path.
        host.runUntil(() -> cache.getItem(page).status == CacheState.ERROR, 10000);
        assertTrue(events.contains("ERROR " + page + " Unacceptable content type text/html"));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getTempPath(page)).exists());
    }

    @Test
    public void deleteIntentAndDeleteCacheRemoveTheFilesOffline() {
        String a = url("/a.wav");
        String b = url("/b.wav");
        String c = url("/c.wav");
        download(a);
        download(b);
        download(c);
        // With no active network the device looks offline; the deletes below must still run.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // One address is deleted by intent and one through the binder, and both must broadcast
        // DELETED.
        start("DELETE", "FROM_URI", a);
        assertTrue(cache.deleteCache(b));
        host.runUntil(() -> events.contains("DELETED " + a) && events.contains("DELETED " + b), 10000);
        for (String addr : new String[] {a, b}) {
            assertFalse(new File(cache.getFilePath(addr)).exists());
            assertFalse(cache.isCached(addr));
        }

        // The service ends before the delete does.
        String path = cache.getFilePath(c);
        assertTrue(cache.deleteCache(c));
        // The service is stopped right after the request, and the delete must still finish and
        // broadcast.
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        await("DELETED " + c);
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedItemsComeBackInANewInstance() {
        String a = url("/a.wav");
        // Progress 1234 is an arbitrary value that must come back unchanged after the reload.
        saveCacheWith(a, 1234, "saved.dat");
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        host.runUntilQuiet();
        // A new process starts with an empty registry.
        AudioCacheService.registerCache("saved.dat", null);
        host.service(AudioCacheService.class);
        AudioCacheService fresh = bind();
        // A different instance proves that the values below come from saved.dat, not from the old
        // service's memory.
        assertFalse(fresh == cache);
        start("LOAD_CACHE", "FILENAME", "saved.dat");
        // The loader announces the load with its own action, which the receiver records as
        // "AudioCacheLoader LOADED saved.dat".
        await("AudioCacheLoader LOADED saved.dat");
        // Selecting the loaded cache makes its entries the ones that isCached and getItem report.
        fresh.selectCache("saved.dat");
        assertTrue(fresh.isCached(a));
        assertEquals(1234, fresh.getItem(a).progress);
        assertEquals(CacheState.DOWNLOADED, fresh.getItem(a).status);
    }

    @Test
    public void aMergedCacheIsAbsorbedDeletedAndNotLoadedAgain() {
        String a = url("/a.wav");
        saveCacheWith(a, 0, "own.dat");
        // After switching to another cache, the address saved in own.dat is no longer tracked.
        cache.selectCache("shared.dat");
        assertFalse(cache.isTracked(a));
        cache.mergeCache("own.dat");
        // Merging must bring in own.dat's entries, announce LOADED and then delete own.dat from
        // app storage.
        host.runUntil(() -> events.contains("LOADED own.dat") && !host.app.getFileStreamPath("own.dat").exists(), 10000);
        assertTrue(cache.isCached(a));
        // own.dat is gone now, so a second merge must start no service.
        cache.mergeCache("own.dat");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsMarkedInItsOwnCache() {
        String slow = url("/slow.wav");
        // The download starts while x.dat is the selected cache.
        cache.selectCache("x.dat");
        assertTrue(cache.requestDownload(slow, false, true, playIntent()));
        host.runUntil(() -> cache.getItem(slow).status == CacheState.DOWNLOADING, 10000);
        // Switches caches while the slow body is still arriving.
        cache.selectCache("y.dat");
        host.runUntil(() -> events.contains("DOWNLOADED " + slow) && played.get() == 1, 15000);
        // The finished download must not appear in y.dat, but autoplay still fires once.
        assertFalse(cache.isTracked(slow));
        cache.selectCache("x.dat");
        // Switching back shows the download was recorded in x.dat, the cache it started in.
        assertTrue(cache.isCached(slow));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(slow).status);
    }

    @Test
    public void theItemPastTheBoundLosesItsFile() {
        String a = url("/a.wav");
        download(a);
        String path = cache.getFilePath(a);
        // Adds getDefaultCacheSize() new QUEUED addresses after a, so the cache holds one item
        // past its bound and a, the oldest, must be dropped and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            cache.setItemStatus(url("/other" + i + ".wav"), CacheState.QUEUED);
        await("DELETED " + a);
        assertFalse(cache.isTracked(a));
        assertFalse(new File(path).exists());
    }
}
