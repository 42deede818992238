/*
 * Serves a status page without a status line from a local HttpServer, then runs
 * ShoutcastMetadataTask on a stream url with the same host and port. Only /7.html is served, so
 * the task must fetch that path for the stream. The listener puts errors, as "url code" strings,
 * and metadata into one list. The test expects two entries in order: first the error with code -3,
 * then the StreamMetadata.empty() instance.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** A stream's status page, served on 127.0.0.1, read as Audio620565 asks for it. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {

    @Test
    public void pageWithNoStatusLineIsReportedThenEmpty() throws IOException {
        AndroidHost host = new AndroidHost();
        // Port 0 lets the system pick a free port, which is read back to build streamUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        List<Object> heard = new ArrayList<>();
        // As Audio620565 listens: errors are heard as "url code".
        new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
            @Override
            public void onMetadata(StreamMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        }).execute(streamUrl);
        try {
            // Waits for both callbacks, and the finally block stops the server even if the wait
            // fails.
            host.runUntil(() -> heard.size() == 2, 10000);
        }
        finally {
            server.stop(0);
        }
        assertEquals(streamUrl + " -3", heard.get(0));
        // assertSame requires the one shared empty instance, not merely an equal object.
        assertSame(StreamMetadata.empty(), heard.get(1));
    }
}
