/*
 * Supplies FileMetadataTask with a URL as the data source; the tag reading itself is inherited.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at the URL handed to execute (a remote or local file, not a live
 * stream).
 */
public class UrlMetadataTask extends FileMetadataTask<String> {

    public UrlMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    public UrlMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void open(MediaMetadataRetriever retriever, String source) {
        url = source;
        // The overload with a header map takes a URL, including http, which the plain string
        // overload would treat as a file path; the empty map adds no headers.
        retriever.setDataSource(source, new HashMap<String, String>());
    }
}
