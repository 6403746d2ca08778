/*
 * Runs on IntentService's worker thread. It takes the AudioCacheMap sent in EXTRA_AUDIO_CACHE and
 * writes its backing map with Java serialization to the EXTRA_FILENAME file, in the form
 * AudioCacheLoader reads back. The result is broadcast as SAVED, or as ERROR if writing failed,
 * always with the file name.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map it is sent to the named file in the app's private storage, then broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        final Intent broadcast = new Intent("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.SAVED");
        // MODE_PRIVATE replaces any earlier content rather than appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev689882.app761068.AudioCacheSaver.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
