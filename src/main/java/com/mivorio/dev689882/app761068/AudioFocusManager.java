/*
 * Requests audio focus on the music stream with itself as listener and turns focus changes into
 * calls on a PlaybackControl. Full or transient loss disables it, a duckable transient loss
 * enables it, and a gain resets it.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    
    PlaybackControl control;
    
    AudioManager audioManager;
    
    public AudioFocusManager(final Context context, final PlaybackControl playbackControl) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.control = playbackControl;
    }
    
    /**
     * Returns true only when the request is granted. A delayed or failed request gives false.
     */
    public boolean requestFocus(final int durationHint) {
        // The duration hint is, for example, AUDIOFOCUS_GAIN. The stream type is always STREAM_MUSIC.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // With no control, every change is ignored. Focus values other than the four handled below
        // also fall through with no effect.
        if (control != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS: {
                    control.setEnabled(false);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    control.setEnabled(false);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    control.setEnabled(true);
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN: {
                    control.reset();
                    break;
                }
            }
        }
    }
    
}
