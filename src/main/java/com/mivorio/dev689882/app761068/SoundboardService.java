/*
 * Audio service for a soundboard that routes start commands to the playback methods of
 * AudioService, keyed by action strings under the soundboard namespace. onStartCommand compares
 * the intent action with each action getter and three extra literal actions and calls the handler
 * that matches. A play request while already playing seeks the player back to 0 before the shared
 * play handling, and audio focus is requested as transient with ducking. The playback lifecycle
 * callbacks are empty, and onPrepared marks the state as Playing, refreshes the notification and
 * starts the player.
 */
package com.mivorio.dev689882.app761068;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    protected final void onStreamFailed(String urlString) {
    }

    @Override
    protected final void onStreamLoaded(String urlString, long loadStartTime) {
    }

    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the player starts, and the notification shows the
        // track title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev689882.app761068.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev689882.app761068.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev689882.app761068.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev689882.app761068.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev689882.app761068.soundboard.action.REWIND";
    }

    @Override
    final void handlePlayIntent(Intent intent) {
        // Restart the sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing) {
            // Seeking is tried only when the player reports SEEK_TO support; otherwise the call
            // goes straight to the base handler.
            if (player != null && player.supports(AudioPlayer.Action.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.handlePlayIntent(intent);
    }

    @Override
    final void requestAudioFocus() {
        // Skipped when already focused or when there is no focus helper; focusState changes only
        // when the request is granted, so a refused request is tried again on the next call.
        if (focusState != FocusState.Focused && focus != null) {
            if (focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final int getServiceId() {
        // Fixed id for this service; the notification uses 2.
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the branches, does nothing; calling
        // equals on the constant means a null action matches nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev689882.app761068.soundboard.action.URL".equals(action)) {
                handleUrlIntent(intent);
            } else if ("com.mivorio.dev689882.app761068.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev689882.app761068.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new start
        // command arrives.
        return Service.START_NOT_STICKY;
    }
}
