/*
 * Reads the stored playback mode from a private SharedPreferences file and falls back to STREAM
 * when none is stored.
 */
package com.mivorio.dev375438.app350786;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    static final String PREFERENCES_NAME = "com.mivorio.dev375438.app350786.PodcastPreferences";
    static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /** The chosen playback mode; STREAM unless another one was stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored string is not the name of a
        // PlaybackMode constant, so only name() values should be written under this key.
        return PlaybackMode.valueOf(
                preferences.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
