package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The tags of an asset track and a URL track, read as both screens ask for them. */
@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {

    private static final String URL = "http://127.0.0.1:9/mercy.mp3";

    private final List<Object> heard = new ArrayList<>();

    /** What the device reports for the asset; the screens hand its descriptor to the task. */
    private static AssetFileDescriptor taggedAsset(AndroidHost host, int key, String value) throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio620565_praise.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
            afd.getStartOffset(), afd.getLength()), key, value);
        return afd;
    }

    @Test
    public void assetAndUrlTracksGiveArtistAlbumAndYear() throws IOException {
        AndroidHost host = new AndroidHost();
        AssetFileDescriptor afd = taggedAsset(host, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        DataSource url = DataSource.toDataSource(URL, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mercy");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        new AssetMetadataTask((TrackInfo info) -> heard.add(info)).execute(afd);
        host.runUntil(() -> heard.size() == 1, 10000);
        new UrlMetadataTask((TrackInfo info) -> heard.add(info)).execute(URL);
        host.runUntil(() -> heard.size() == 2, 10000);

        TrackInfo asset = (TrackInfo) heard.get(0);
        TrackInfo remote = (TrackInfo) heard.get(1);
        assertEquals(Arrays.asList("Choir", null, null), Arrays.asList(asset.artist, asset.album, asset.year));
        assertEquals(Arrays.asList("Band", "Mercy", "2019"), Arrays.asList(remote.artist, remote.album, remote.year));
    }

    @Test
    public void metadataListenerGetsTitleAndBitrateOrEmptyWhenUnreadable() throws IOException {
        AndroidHost host = new AndroidHost();
        AssetFileDescriptor afd = taggedAsset(host, MediaMetadataRetriever.METADATA_KEY_TITLE, "Praise");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
            afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL, new HashMap<String, String>()),
            new IllegalArgumentException("no such file"));

        new AssetMetadataTask((url, metadata) -> heard.add(Arrays.asList(url, metadata))).execute(afd);
        host.runUntil(() -> heard.size() == 1, 10000);
        new UrlMetadataTask((url, metadata) -> heard.add(Arrays.asList(url, metadata))).execute(URL);
        host.runUntil(() -> heard.size() == 2, 10000);

        StreamMetadata asset = (StreamMetadata) ((List<?>) heard.get(0)).get(1);
        assertNull(((List<?>) heard.get(0)).get(0));
        assertEquals("Praise", asset.getSongTitle());
        assertEquals(64, asset.bitrate);
        assertEquals(Arrays.asList(URL, StreamMetadata.empty()), heard.get(1));
    }
}
