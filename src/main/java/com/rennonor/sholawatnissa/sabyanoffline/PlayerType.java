/*
 * isLiveStream is true only for STREAM, so every FILE is treated as having an end.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

/**
 * How a track is played: a FILE has an end and can be cached, a STREAM is a live stream.
 */
public enum PlayerType {
    FILE,
    STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
