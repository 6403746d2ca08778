/*
 * Runs one metadata read for the url in params[0] on a worker thread. Every failure path yields
 * TrackInfo.empty() rather than null, so a callback that is still set always receives a value.
 * Each failure's stack trace is logged.
 */
package com.mivorio.dev689882.app761068;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its url, off the main thread as MetadataLoader does
 * for an asset, and hands them to the callback unless the task was cancelled.
 */
public final class HttpTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancelableTask {

    private TrackInfoCallback callback;

    public HttpTrackInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The empty header map picks the overload for remote sources, and no extra request
            // headers are sent.
            mmr.setDataSource(params[0], new HashMap<String, String>());
            return MetadataLoader.readTags(mmr);
        } catch (RuntimeException e) {
            // The url is unreachable or not audio
            e.printStackTrace();
        } finally {
            // Runs on every path, after the tags are read or after the exception is logged, so the
            // retriever always goes to MetadataLoader.release.
            MetadataLoader.release(mmr);
        }
        return TrackInfo.empty();
    }

    @Override
    protected void onCancelled() {
        // Dropped so that a cancelled task keeps no reference to its caller.
        callback = null;
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(trackInfo);
        }
    }
}
