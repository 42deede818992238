package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A stream's status page, served on 127.0.0.1, read as both screens ask for it. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {

    private HttpServer server;
    private volatile String page;
    private volatile int status = 200;
    private String streamUrl;
    private final List<Object> heard = new ArrayList<>();
    // As Audio620565 listens: errors are heard as "url code".
    private final ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
        @Override
        public void onMetadata(StreamMetadata metadata) {
            heard.add(metadata);
        }

        @Override
        public void onError(String html, int code) {
            heard.add(html + " " + code);
        }
    };

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private StreamMetadata heardMetadata(AndroidHost host) {
        host.runUntil(() -> heard.size() > 0 && heard.get(heard.size() - 1) instanceof StreamMetadata, 10000);
        return (StreamMetadata) heard.get(heard.size() - 1);
    }

    @Test
    public void onlineAndOfflinePagesGiveTheirNumbersAndSong() {
        AndroidHost host = new AndroidHost();
        page = "<html><body>12,1,40,100,9,128,Singer - A Song, live</body></html>";
        // As Audio620561 listens: the metadata with the stream's URL.
        new ShoutcastMetadataTask((url, metadata) -> heard.add(Arrays.asList(url, metadata)))
            .execute(streamUrl);
        host.runUntil(() -> heard.size() == 1, 10000);
        assertEquals(streamUrl, ((List<?>) heard.get(0)).get(0));
        StreamMetadata online = (StreamMetadata) ((List<?>) heard.get(0)).get(1);
        assertEquals(Arrays.asList(1, 12, 9, 40, 100, 128), Arrays.asList(online.status,
            online.currentListeners, online.uniqueListeners, online.peakListeners,
            online.maxListeners, online.bitrate));
        assertEquals("Singer - A Song, live", online.getSongTitle());

        heard.clear();
        page = "<html><body>0,0,40,100,0,0,</body></html>";
        new ShoutcastMetadataTask(listener).execute(streamUrl);
        StreamMetadata offline = heardMetadata(host);
        assertEquals(1, heard.size());
        assertEquals(Arrays.asList(0, 0, 40, 100, 0), Arrays.asList(offline.status,
            offline.currentListeners, offline.peakListeners, offline.maxListeners, offline.bitrate));
        assertEquals("", offline.getSongTitle());
    }

    @Test
    public void pageThatSaysNothingOrFailsIsReportedThenEmpty() {
        AndroidHost host = new AndroidHost();
        page = "<html><body>Server busy</body></html>";
        new ShoutcastMetadataTask(listener).execute(streamUrl);
        assertSame(StreamMetadata.empty(), heardMetadata(host));
        assertEquals(streamUrl + " -3", heard.get(0));

        heard.clear();
        status = 404;
        new ShoutcastMetadataTask(listener).execute(streamUrl);
        assertSame(StreamMetadata.empty(), heardMetadata(host));
        assertEquals(streamUrl + " -1", heard.get(0));
    }

    @Test
    public void cancelledTaskCallsNothing() {
        AndroidHost host = new AndroidHost();
        page = "<html><body>12,1,40,100,9,128,A Song</body></html>";
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
        task.execute(streamUrl);
        task.cancel(true);
        host.runUntilQuiet();
        assertTrue(heard.isEmpty());
    }
}
