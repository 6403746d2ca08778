/*
 * Holds one parsed status line in final fields. Only code in this package can create one, so the
 * values can't change after LoadListener.parse builds it.
 */
package com.mivorio.dev689882.app761068;

/**
 * A live stream's status as its SHOUTcast v1 server reports it on /7.html: the seven fields of the
 * line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * empty() is the one result that stands for "no status"; callers compare with it by identity.
 */
public final class LoadResult {

    /**
     * Shared and built once: every count is zero and the title is empty, so read as data it
     * describes an offline stream with no listeners.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: 0 when the source is offline. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song title now playing; empty, never null, when there is none. */
    public String getDescription() {
        return description;
    }
}
