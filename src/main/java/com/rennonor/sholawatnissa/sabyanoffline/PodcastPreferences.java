/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type stored under "player_type" by its PlayerType name; STREAM when none is. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name());
        // valueOf needs the exact constant name, so a stored string that matches no PlayerType
        // throws IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
