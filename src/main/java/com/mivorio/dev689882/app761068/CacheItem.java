/*
 * A plain mutable record: AudioCacheMap's setters write its public fields directly, and every
 * field is part of the saved form.
 */
package com.mivorio.dev689882.app761068;

import java.io.Serializable;

/**
 * One entry of the audio cache, keyed by the URI of its track. Serializable, because the saved
 * cache file and the parcelled cache map carry the entries as they are.
 */
public class CacheItem implements Serializable {

    /**
     * Kept fixed so saved cache files still read back after compatible field changes. Changing it
     * makes older files fail to read, and AudioCacheLoader then reports ERROR.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The download states, followed by the playback states the screens set on a cached track.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The kinds of value CacheListener's put overloads name.
     */
    public enum Type {
        STRING, INT, BOOLEAN
    }

    public Status status = Status.NONE;

    /**
     * True once the file at path holds the whole download.
     */
    public boolean downloaded;

    /**
     * Starts as "" rather than null, so getName can build a File from it without a check.
     */
    public String path = "";

    /**
     * A per-entry progress value; the screens reset it to 0.
     */
    public int progress;

    /**
     * A blank entry that belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
