/*
 * Reads the cache switches from the default shared preferences through a static context. init must
 * therefore run before any getter, since the getters throw while the context is still null.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

/**
 * The cache settings, read from the default shared preferences. Callers pass no Context, so
 * AudioCacheService hands over the application context when it is created.
 */
public final class CachePreferences {

    private static Context context;

    private CachePreferences() {
    }

    static void init(Context context) {
        // The application context is kept, so holding it statically does not keep a screen alive.
        CachePreferences.context = context.getApplicationContext();
    }

    /**
     * Whether tracks may be downloaded to and deleted from the cache.
     */
    public static boolean isEnabled() {
        // A preference never set reads as true, so caching is on until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CACHE_ENABLED", true);
    }

    /**
     * Whether downloads left queued are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AUTO_DOWNLOAD", true);
    }

    /**
     * The folder for downloaded tracks, inside the app's cache folder.
     */
    static String getCachePath() {
        return new File(context.getCacheDir(), "audio").getPath();
    }
}
