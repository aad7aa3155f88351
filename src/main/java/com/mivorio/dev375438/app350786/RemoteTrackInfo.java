package com.mivorio.dev375438.app350786;

/**
 * The result of a live-stream status lookup: the SHOUTcast v1 status line of the stream's server.
 */
public class RemoteTrackInfo extends TrackInfo {
}
