/*
 * The cache's operations, keyed by track URI. Reads never create an entry, every setter does, and
 * only status changes reach the listener, as AudioCacheMap implements it.
 */
package com.mivorio.dev689882.app761068;

/**
 * The audio cache: an entry per track URI with its status, download flag and local file path.
 */
public interface CacheManager {

    /**
     * True for any entry, including one not yet downloaded, unlike isCached.
     */
    boolean contains(String key);

    /**
     * True if the entry's file was downloaded.
     */
    boolean isCached(String key);

    /**
     * The entry, or a blank one when there is none.
     */
    CacheItem getItem(String key);

    /**
     * NONE when there is no entry.
     */
    CacheItem.Status getStatus(String key);

    /**
     * The local file path, "" when there is none.
     */
    String getPath(String key);

    /**
     * The file name part of getPath, or "" when there is no entry.
     */
    String getName(String key);

    /**
     * The folder that holds the downloaded files.
     */
    String getCachePath();

    /**
     * A file path inside getCachePath(), the same for the same URI and distinct for others.
     */
    String generatePath(String fromURI);

    /**
     * The listener hears every status change.
     */
    void setListener(CacheListener listener);

    // The setters create the entry when it is missing.

    void setProgress(String key, int progress);

    /**
     * Sets progress before status, so the listener sees both.
     */
    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean value);
}
