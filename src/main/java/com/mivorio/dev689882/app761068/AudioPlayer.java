/*
 * Wraps one MediaPlayer per track and sends all its callbacks to the owning AudioService. The
 * service drives the order: construct, open (which starts asynchronous preparation), start only
 * after onPrepared, then pause, seek or release. A released player is never reused; the service
 * makes a new one for each track.
 */
package com.mivorio.dev689882.app761068;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer of one track. It prepares asynchronously and reports to the service: prepared,
 * completed, failed and seek done.
 */
public class AudioPlayer {

    /** What a player can do beyond start and pause, depending on its source. */
    public enum Action { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean seekable;

    AudioPlayer(AudioService service, boolean seekable) {
        this.seekable = seekable;
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
    }

    /** Prepares an asset; the player holds its own copy of the descriptor. */
    void open(AssetFileDescriptor fd) throws IOException {
        // The finally closes the descriptor even when setDataSource throws, and in that case
        // prepareAsync is never reached.
        try {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
        mediaPlayer.prepareAsync();
    }

    /** Prepares a remote file or a live stream. */
    void open(String url) throws IOException {
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
    }

    /** A live stream can't seek. */
    public boolean supports(Action action) {
        return seekable;
    }

    public void seekTo(int ms) {
        // The end of the seek arrives through the service's onSeekComplete.
        mediaPlayer.seekTo(ms);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void release() {
        mediaPlayer.release();
    }
}
