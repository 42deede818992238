/*
 * Checks both callback forms of UrlMetadataTask against tags planted in Robolectric's
 * ShadowMediaMetadataRetriever for each URL. One form gets a TrackInfo with artist, album and
 * year. The other gets the URL together with a StreamMetadata, which is StreamMetadata.empty()
 * when the retriever throws for that source. Each test waits with host.runUntil until heard holds
 * the expected number of results, then asserts on them.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The tags of a URL track, read as both screens ask for them. */
@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {

    /**
     * These URLs serve only as keys for the tags and the exception planted in the shadow
     * retriever.
     */
    private static final String URL = "http://127.0.0.1:9/mercy.mp3";
    private static final String GONE = "http://127.0.0.1:9/gone.mp3";

    private final List<Object> heard = new ArrayList<>();

    /** What the device reports for the URL. */
    private static void tag(String url, int key, String value) {
        // Tags are keyed by the URL with an empty header map, so the key must match the data
        // source the task sets for that URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
            key, value);
    }

    @Test
    public void urlTrackGivesArtistAlbumAndYear() {
        AndroidHost host = new AndroidHost();
        tag(URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        tag(URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mercy");
        tag(URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Typing the lambda parameter as TrackInfo selects the callback form that receives a
        // TrackInfo.
        new UrlMetadataTask((TrackInfo info) -> heard.add(info)).execute(URL);
        host.runUntil(() -> heard.size() == 1, 10000);
        TrackInfo remote = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Band", "Mercy", "2019"), Arrays.asList(remote.artist, remote.album, remote.year));
    }

    @Test
    public void metadataListenerGetsTitleAndBitrateOrEmptyWhenUnreadable() {
        AndroidHost host = new AndroidHost();
        tag(URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Praise");
        tag(URL, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(GONE, new HashMap<String, String>()),
            new IllegalArgumentException("no such file"));

        // The two-argument lambda selects the form that receives the URL and a StreamMetadata,
        // stored together as one list.
        new UrlMetadataTask((url, metadata) -> heard.add(Arrays.asList(url, metadata))).execute(URL);
        host.runUntil(() -> heard.size() == 1, 10000);
        new UrlMetadataTask((url, metadata) -> heard.add(Arrays.asList(url, metadata))).execute(GONE);
        host.runUntil(() -> heard.size() == 2, 10000);

        StreamMetadata tagged = (StreamMetadata) ((List<?>) heard.get(0)).get(1);
        assertEquals("Praise", tagged.getSongTitle());
        // The bitrate tag "64000" is expected to come back as 64.
        assertEquals(64, tagged.bitrate);
        // GONE was planted with an exception, so its result must be its URL paired with
        // StreamMetadata.empty().
        assertEquals(Arrays.asList(GONE, StreamMetadata.empty()), heard.get(1));
    }
}
