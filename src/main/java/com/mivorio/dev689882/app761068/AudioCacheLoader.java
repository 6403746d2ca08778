/*
 * Runs on IntentService's worker thread. It deserializes the LinkedHashMap that AudioCacheSaver
 * wrote to the EXTRA_FILENAME file, wraps it in an AudioCacheMap and broadcasts it in
 * EXTRA_AUDIO_CACHE under the LOADED action. A file not written yet gives an empty map. A read
 * error or a class error switches the action to ERROR and sends no map. Either way the broadcast
 * carries the file name, so receivers can match it to their request.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

/**
 * Reads the cache map from the named file in the app's private storage and broadcasts LOADED with
 * the file name and the map, or ERROR with the file name. A file not written yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Intent broadcast = new Intent("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.LOADED");
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readObject()));
        } catch (FileNotFoundException e) {
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev689882.app761068.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
