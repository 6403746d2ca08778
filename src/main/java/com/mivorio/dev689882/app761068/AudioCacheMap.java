/*
 * Holds the cache entries in a LinkedHashMap keyed by track URI, so entries keep their insertion
 * order through save and load. Reads and setters are synchronized on this object. Setters go
 * through entry(), which creates a blank CacheItem on first use, and only setStatus notifies the
 * listener. The listener is not written to the parcel, so a copy received from AudioCacheLoader
 * has none until setListener is called.
 */
package com.mivorio.dev689882.app761068;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The cache entries in memory. It travels to the saver and from the loader as a Parcelable; the
 * listener stays behind.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    /**
     * Every holder of EMPTY shares this one map, so a setter called on it changes the entries for
     * all of them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final LinkedHashMap<String, CacheItem> items;

    private CacheListener listener;

    public AudioCacheMap() {
        this(new LinkedHashMap<String, CacheItem>());
    }

    AudioCacheMap(LinkedHashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * The entry for the key, created when missing.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a fresh blank item that is not stored, so writing to it leaves the
        // map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public synchronized String getName(String key) {
        // With no entry the path is "", and new File("").getName() returns "".
        return new File(getPath(key)).getName();
    }

    @Override
    public String getCachePath() {
        return CachePreferences.getCachePath();
    }

    @Override
    public String generatePath(String fromURI) {
        // A name-based UUID is the same for the same URI and safe as a file name.
        return new File(getCachePath(), UUID.nameUUIDFromBytes(fromURI.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // Progress is set before status, so a listener that reacts to the status change already
        // sees the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public synchronized void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean value) {
        entry(key).downloaded = value;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The whole map is written as one Serializable, so CacheItem must stay Serializable, and
        // the listener is left out.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((LinkedHashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
