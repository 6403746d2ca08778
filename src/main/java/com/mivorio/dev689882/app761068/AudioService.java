package com.mivorio.dev689882.app761068;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
