package com.mivorio.dev375438.app350786;

/**
 * How a network track is played: streamed at once, or downloaded first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
