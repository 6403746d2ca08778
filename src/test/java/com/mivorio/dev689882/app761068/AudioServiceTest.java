/*
 * Drives the audio player service and its soundboard subclass by calling onStartCommand directly,
 * then reads back the broadcasts they send. Each test builds a fresh service whose playlist holds
 * two tracks, the bundled asset at index 0 and the remote file at index 1. send idles the main
 * looper after every action, so posted work and broadcasts have finished before anything is
 * checked. sent() clears what it reads, so each assertion covers only what happened since the
 * previous call, and a bare sent() discards earlier output. setUp makes every source last 1000 ms,
 * which the end-of-track test relies on when it advances the clock.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService and SoundboardService driven through their intents, with 1 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcast names; sent() strips it again
     * to get the short broadcast name.
     */
    private static final String P = "com.mivorio.dev689882.app761068.";
    private static final String ASSET = "ident.wav";
    private static final String FILE = "http://127.0.0.1:18232/files/a-1.wav";
    /**
     * Soundboard actions are this prefix plus the action name, as in SOUNDBOARD + "PLAY".
     */
    private static final String SOUNDBOARD = P + "soundboard.action.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 1000 ms duration and no preparation delay, so a track
        // completes exactly when the looper has been idled for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Generic so that one setup yields either AudioService or SoundboardService. The expander
     * takes parallel arrays of files, titles, descriptions and types; the descriptions array is
     * two nulls.
     */
    private <T extends AudioService> T service(Class<T> type) {
        T service = Robolectric.setupService(type);
        service.setPlaylist(new Playlist.PlaylistExpander("Radio218232/x", "t").expand(new String[] {ASSET, FILE},
                new String[] {"Ident", "File"}, new String[2], new String[] {"asset", "file"}).build());
        return service;
    }

    private void send(AudioService service, String action, int index) {
        // The intent is addressed to the service's own class and always carries the index extra,
        // even for actions that ignore it. Idling afterwards runs what the service posted to the
        // main thread.
        service.onStartCommand(new Intent(action, null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, as "action extra": STATE with the current item's uri, or the text. */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only STATE_CHANGED, ERROR and POSITION_CHANGED are recorded; every other broadcast
            // name is dropped from the list.
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (name.equals("STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                sent.add(intent.getStringExtra(P + "extra.STATE") + " " + item.uri);
            } else if (name.equals("ERROR") || name.equals("POSITION_CHANGED")) {
                // ERROR contributes its message text and POSITION_CHANGED its seek position, both
                // read through the extras bundle.
                sent.add(name + " " + intent.getExtras().get(P + (name.equals("ERROR") ? "extra.ERROR_MESSAGE" : "extra.SEEK_POSITION")));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playsTheChosenTrackThenNextAndPrevious() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing " + ASSET, "Playing " + ASSET), sent());
        // While playing, the service has posted a notification under id 1.
        assertNotNull(shadowOf(notifications()).getNotification(1));

        // Skip moves from index 0 to index 1 although index 0 is passed, so the index extra does
        // not choose the track here; rewind then goes back to the asset.
        send(service, service.getSkipAction(), 0);
        assertEquals(Arrays.asList("Preparing " + FILE, "Playing " + FILE), sent());
        send(service, service.getRewindAction(), 0);
        assertEquals(Arrays.asList("Preparing " + ASSET, "Playing " + ASSET), sent());
    }

    @Test
    public void pausePlayAndStop() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 1);
        // Discards the Preparing and Playing of the initial start.
        sent();
        send(service, service.getPauseAction(), 0);
        assertEquals(Arrays.asList("Paused " + FILE), sent());
        // play on the loaded track resumes it rather than preparing it again
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing " + FILE), sent());
        send(service, service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped " + FILE), sent());
        // Stopping removes the notification that playing posted.
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void anotherStationsTrackOfTheSameNameIsPreparedAnew() {
        // Same index and same asset name, but the playlist's folder differs. The test expects a
        // new prepare instead of a resume, so the loaded track is told apart by more than its file
        // name, and the title then comes from the new playlist.
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), 0);
        sent();
        // the same asset name in another station's folder
        service.setPlaylist(new Playlist.PlaylistExpander("Radio218233/x", "t").expand(new String[] {ASSET},
                new String[] {"Other"}, new String[1], new String[] {"asset"}).build());
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing " + ASSET, "Playing " + ASSET), sent());
        assertEquals("Other", service.getTrackTitle());
    }

    @Test
    public void aSourceThatFailsToOpenBroadcastsAnError() {
        // Opening the file source throws IOException. The expected order is Preparing, then
        // Stopped, then an ERROR whose message names the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException());
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing " + FILE, "Stopped " + FILE, "ERROR Can't play File"), sent());
    }

    @Test
    public void theEndOfATrackPlaysTheNextAndTheEndOfTheListStops() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        sent();
        // One second is the asset's full length, so completion moves on to the file. The next
        // second ends the last track, and the service stops rather than wrapping to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Preparing " + FILE, "Playing " + FILE), sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Stopped " + FILE), sent());
    }

    @Test
    public void focusLossPausesAndItsReturnResumesUnlessTheUserPaused() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        sent();
        // The listener the service registered when it requested focus at play.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A focus loss pauses, and regaining focus resumes, because the pause came from the loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Arrays.asList("Paused " + ASSET), sent());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Arrays.asList("Playing " + ASSET), sent());

        // After a user pause, regaining focus broadcasts nothing and playback stays paused.
        send(service, service.getPauseAction(), 0);
        sent();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Arrays.asList(), sent());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsFromTheStart() {
        AudioService service = service(SoundboardService.class);
        send(service, SOUNDBOARD + "PLAY", 0);
        // Half of the 1 s track has played. A second PLAY then seeks to 0 without preparing again:
        // only POSITION_CHANGED 0 is broadcast and playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sent();
        send(service, SOUNDBOARD + "PLAY", 0);
        assertEquals(Arrays.asList("POSITION_CHANGED 0"), sent());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPauseIfPlayingPlayIfPausedAndStop() {
        AudioService service = service(SoundboardService.class);
        send(service, SOUNDBOARD + "PLAY", 0);
        sent();
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", 0);
        assertEquals(Arrays.asList("Paused " + ASSET), sent());
        // PLAY_IF_PAUSED resumes only from the paused state reached through PAUSE_IF_PLAYING.
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        assertEquals(Arrays.asList("Playing " + ASSET), sent());
        send(service, SOUNDBOARD + "STOP", 0);
        assertEquals(Arrays.asList("Stopped " + ASSET), sent());
        // stopped is not paused
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        assertEquals(Arrays.asList(), sent());
    }
}
