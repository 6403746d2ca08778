package com.mivorio.dev689882.app761068;

/**
 * Receives the tags of one track from MetadataLoader (an asset) or HttpTrackInfoTask (a remote
 * file), on the main thread.
 */
public interface TrackInfoCallback {

    /** trackInfo may be null; TrackInfo.empty() when the file's tags could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
