/*
 * Subclasses only say how to open the source. doInBackground then reads five tags from one
 * MediaMetadataRetriever on the worker thread, keeps artist, album and year in the trackInfo
 * field, and returns title and bitrate. trackInfo is a field because doInBackground can return
 * only one value. onPostExecute, on the main thread, gives trackInfo to the TrackInfoListener
 * first and then passes the metadata on to MetadataTask; with the TrackInfoListener constructor,
 * MetadataTask's listener is null.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * The part AssetMetadataTask and UrlMetadataTask share: reads a file's tags through
 * MediaMetadataRetriever, handing artist, album and year to a TrackInfoListener, or the song title
 * and bitrate as a StreamMetadata to a MetadataTask.Listener. A file that cannot be read gives a
 * null TrackInfo and StreamMetadata.empty().
 */
abstract class FileMetadataTask<Params> extends MetadataTask<Params> {

    private static final String TAG = "FileMetadataTask";

    private final TrackInfoListener trackInfoListener;
    private TrackInfo trackInfo;

    FileMetadataTask(MetadataTask.Listener listener) {
        super(listener);
        trackInfoListener = null;
    }

    FileMetadataTask(TrackInfoListener listener) {
        super(null);
        trackInfoListener = listener;
    }

    /** Points the retriever at the file. */
    abstract void open(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected StreamMetadata doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read; any further arguments to execute are ignored.
            open(retriever, sources[0]);
            trackInfo = new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // A file with neither a title nor a bitrate gets the shared empty metadata instead of
            // one with a zero bitrate and a null title.
            if (title == null && bitrate == null)
                return StreamMetadata.empty();
            // The retriever gives bits per second; the stream pages give kbps.
            return new StreamMetadata(0, 0, 0, 0, 0,
                bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, title);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + url, e);
            trackInfo = null;
            return StreamMetadata.empty();
        } finally {
            try {
                // release runs on every path, so the retriever is freed even after a failure.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (trackInfoListener != null)
            trackInfoListener.onTrackInfo(trackInfo);
        super.onPostExecute(metadata);
    }
}
