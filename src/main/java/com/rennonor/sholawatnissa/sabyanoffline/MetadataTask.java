/*
 * onPostExecute hands url and the StreamMetadata to the single listener given at construction, if
 * there is one. AsyncTask calls it on the main thread and skips it for a cancelled task.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.os.AsyncTask;

/**
 * A cancellable task that reads one track's metadata off the main thread: the type a screen keeps
 * while it shows "getting track info". The result reaches the listeners on the main thread; a
 * cancelled task hands nothing to any of them.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    /** Hears a track's metadata with the URL it was read for (null for an asset). */
    public interface Listener {
        void onMetadataReady(String url, StreamMetadata metadata);
    }

    /**
     * May be null, as FileMetadataTask passes in its TrackInfoListener form; then the result is
     * delivered by nothing here.
     */
    private final Listener listener;
    // The address being read; set by doInBackground, read by onPostExecute.
    protected String url;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null)
            listener.onMetadataReady(url, metadata);
    }
}
