/*
 * Plays a playlist as both a started and a bound service. Intents with the START, PAUSE, STOP,
 * SKIP and REWIND actions drive it, and bound screens call its methods through ServiceBinder.
 * prepare() gives each track a fresh AudioPlayer, and MediaPlayer's callbacks then move
 * playbackState from Preparing to Playing and on to the next track or to Stopped. Every state
 * change is broadcast with the current item. Audio focus from AudioFocusManager pauses and resumes
 * playback through setEnabled and reset, and subclasses hook in through the empty onPlayback and
 * onStream methods.
 */
package com.mivorio.dev689882.app761068;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Plays a playlist in the background.
 */
public class AudioService extends Service implements PlaybackControl, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { Focused, Unfocused }

    private static final String PREFIX = "com.mivorio.dev689882.app761068.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String CHANNEL_ID = "playback";

    /** Sent back in the PLAYER_TYPE extra; the screens set 3. */
    public int playerType;
    /**
     * setPlaybackState copies this to the playlist and broadcasts it, so assign it only there.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null whenever the state is Stopped, because every path to Stopped releases it first. Reads
     * of the position and the pause and resume paths touch it only in the other states.
     */
    AudioPlayer player;
    AudioFocusManager focus;
    FocusState focusState = FocusState.Unfocused;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The list the current track was taken from; the stations' bundled tracks share names. */
    private Playlist currentList;
    private boolean autoPlay;
    /** Paused by a loss of focus, so regaining it plays on. */
    private boolean pausedForFocus;
    /**
     * Taken when preparing starts and passed to onStreamLoaded, so a subclass can measure how long
     * a stream took to prepare.
     */
    private long loadStartTime;

    @Override
    public void onCreate() {
        super.onCreate();
        focus = new AudioFocusManager(this, this);
        // Notification channels exist only from Android O, and the channel must exist before
        // updateNotification posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The service is not restarted after its process is killed, so playback does not come back
        // by itself.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "START";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** Request code of the notification's pending intent. */
    int getServiceId() {
        return 0;
    }

    int getNotificationId() {
        return 1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the list; playback starts with the next play intent. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title (its uri when it has none), or the no-track text. */
    public String getTrackTitle() {
        if (currentItem == null) return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the APK. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Position in ms, -1 while nothing is prepared. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getPosition() : -1;
    }

    /** Drops the current track so it starts again from 0; with auto-play it is prepared again at once. */
    public void clearCurrentTrack() {
        AudioItem item = currentItem;
        // stop() broadcasts Stopped while currentItem still names the old track; it is cleared
        // only afterwards.
        stop();
        currentItem = null;
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        if (autoPlay) prepare(item);
    }

    /**
     * Plays the TRACK_INDEX track (else the playlist's current one, else the first). The track
     * already loaded is not prepared again: paused it resumes, playing it plays on.
     */
    void handlePlayIntent(Intent intent) {
        // The extra is optional; without it the last player type is kept.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (playlist == null) return;
        // Without TRACK_INDEX the playlist's current index is used, and any index that
        // isValidIndex rejects becomes 0.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) index = 0;
        // The player is reused only when all three hold: a player exists, the playlist is the one
        // the track came from (bundled tracks in different lists can share a uri), and the uri
        // matches. While Preparing or Playing nothing happens, so repeated play intents do not
        // restart the track.
        if (player != null && playlist.matches(currentList) && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (isPaused()) resume();
        } else {
            playlist.setCurrentIndex(index);
            prepare(playlist.getCurrentItem());
        }
    }

    /** Plays the intent's data URL as a one-off track. */
    void handleUrlIntent(Intent intent) {
        // onCompletion stops after this track rather than advancing, unless its URL equals the
        // playlist's current track.
        prepare(new AudioItem(intent.getDataString(), null, null, AudioItem.Type.FILE));
    }

    /** Pauses a playing track. A pause the user asks for is not undone when focus comes back. */
    void pause(boolean byUser) {
        if (isPlaying()) {
            player.pause();
            // A user pause clears the flag, so regaining focus in reset() leaves the track paused.
            pausedForFocus = !byUser;
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPlaybackPaused();
        }
    }

    /**
     * This counts as a user pause, so regaining focus does not resume the track.
     */
    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        // Only a paused service reacts; when playing, preparing or stopped, the intent is ignored.
        if (isPaused()) handlePlayIntent(intent);
    }

    /** Next track. */
    void skip() {
        if (playlist == null) return;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // If the playlist reports no current item, prepare stops playback.
        prepare(playlist.getCurrentItem());
    }

    /** Previous track. */
    void rewind() {
        if (playlist == null) return;
        playlist.previous();
        prepare(playlist.getCurrentItem());
    }

    /** Releases the player; the current track stays for the next play. */
    void stop() {
        releaseMediaPlayer();
        // The state broadcast still carries currentItem, so screens know which track stopped.
        setPlaybackState(PlaybackState.Stopped);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        onPlaybackStopped();
    }

    /** Opens the item in a new player; onPrepared starts it. No item stops. */
    private void prepare(AudioItem item) {
        // The previous player is always released first, so at most one MediaPlayer exists at a
        // time.
        releaseMediaPlayer();
        if (item == null) {
            // Here stop() only sets Stopped, cancels the notification and runs onPlaybackStopped,
            // because the player is already released.
            stop();
            return;
        }
        currentItem = item;
        // Remembers which list the track came from, so handlePlayIntent and onCompletion can tell
        // whether setPlaylist has replaced the playlist since.
        currentList = playlist;
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        loadStartTime = SystemClock.elapsedRealtime();
        // A live stream gets a player that reports it cannot seek.
        player = new AudioPlayer(this, !item.type.isLiveStream());
        try {
            if (item.isAsset()) {
                // Assets open relative to the playlist's folder; for example, folder "tracks" and
                // uri "a.mp3" give "tracks/a.mp3".
                player.open(getAssets().openFd(playlist.folder + "/" + item.uri));
            } else {
                player.open(item.uri);
            }
        } catch (IOException e) {
            // A failure to open is reported the same way as a MediaPlayer error.
            fail();
        }
    }

    /** Stops, and reports that the current track can't be played (last, so the message stays shown). */
    private void fail() {
        // Only tracks from the network are reported to onStreamFailed, with their URL.
        if (!currentItem.isAsset()) onStreamFailed(currentItem.uri);
        String message = getString(R.string.audio_error, getTrackTitle());
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Passes the elapsedRealtime value taken in prepare, so the load time is the current
        // elapsedRealtime minus that value.
        if (!currentItem.isAsset()) onStreamLoaded(currentItem.uri, loadStartTime);
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    /** A finished track moves the playlist on by its shuffle and repeat modes; a one-off track stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances only when the finished track is still the current item of the same playlist.
        // After setPlaylist, or after a one-off URL track, playback stops instead.
        if (playlist != null && playlist.matches(currentList) && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // getPosition reads the position after the seek, or -1 if playback stopped in the
        // meantime.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }

    /** Focus lost: a playing track pauses until it comes back. Ducking keeps it playing. */
    @Override
    public void setEnabled(boolean enable) {
        // Enabling does nothing here; regained focus arrives through reset().
        if (!enable) {
            focusState = FocusState.Unfocused;
            // pause(false) marks the pause as caused by focus so that reset() can undo it; a track
            // that was not playing is left as it is.
            pause(false);
        }
    }

    /** Focus regained: a track paused by its loss plays on. */
    @Override
    public void reset() {
        focusState = FocusState.Focused;
        // For example, if the user pauses (flag false) and focus is then lost and regained, the
        // track stays paused.
        if (pausedForFocus && isPaused()) resume();
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    void startMediaPlayer() {
        // Every start clears the flag, so focus can undo only a pause made after this start.
        pausedForFocus = false;
        requestAudioFocus();
        player.start();
        onPlaybackStarted();
    }

    void requestAudioFocus() {
        // Focus is asked for only while Unfocused; a refused request leaves the state Unfocused,
        // so the next start asks again.
        if (focusState != FocusState.Focused && focus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Runs only when a player existed, so subclasses see one release per player.
            onPlaybackReleased();
        }
    }

    /** Sets the state (on the playlist too, for its rows) and broadcasts it with the current track. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist keeps its own copy of the state for its rows; a playlist set later receives
        // it only at the next change.
        if (playlist != null) playlist.playbackState = state;
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    /** Shows the text in the playback notification; dismissing it stops playback. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // An explicit intent with the STOP action to getClass(), so a subclass receives it, and
        // onStartCommand handles it.
        Intent stop = new Intent(getStopAction(), null, this, getClass());
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setDeleteIntent(PendingIntent.getService(this, getServiceId(), stop, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(getNotificationId(), builder.build());
    }

    private Intent broadcast(String name) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Called after every player start, whether from onPrepared or from resume.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackReleased() {
    }

    /**
     * Receives the URL of a network track that failed to open or to play.
     */
    protected void onStreamFailed(String urlString) {
    }

    protected void onStreamLoaded(String urlString, long loadStartTime) {
    }
}
