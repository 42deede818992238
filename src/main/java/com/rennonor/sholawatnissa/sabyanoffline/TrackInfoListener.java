/*
 * A single callback for the outcome of reading a file's tags.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

/**
 * Hears the tags of a file track read by AssetMetadataTask or UrlMetadataTask. trackInfo is null
 * when the file could not be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
