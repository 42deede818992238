/*
 * Metadata task for tracks packed in the app's assets. It supplies open, which points a
 * MediaMetadataRetriever at the asset's byte range and always closes the descriptor afterwards.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets, given as the AssetFileDescriptor handed
 * to execute. The task closes the descriptor; its listeners get a null URL.
 */
public class AssetMetadataTask extends FileMetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void open(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // An asset is a slice of the package file, so the offset and length select just this
            // track. The finally closes the descriptor even when setDataSource throws.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
