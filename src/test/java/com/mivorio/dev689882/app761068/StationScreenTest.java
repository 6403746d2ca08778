/*
 * Runs each test once for each of six station activities, each reached through the home screen by
 * the base class's open(). After every click or menu choice, host.run() lets the services the
 * screen started do their work, so the assertions see the resulting playback state and views. Rows
 * are numbered as the playlist builds them: 0 the asset, 1 the remote News Bulletin file, 2 the
 * Live stream, 3 and 4 the feed's episodes from StationServer. The tests cover playback controls,
 * shuffle and repeat, errors, saved and refreshed playlists, navigation up, track info and
 * sharing.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The jobs of a station screen, each run from the home screen through the screen's own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest extends StationScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name is both the test label and an activity class that the home screen's class list
        // must contain.
        return Arrays.asList(new Object[][] {{"Radio218232"}, {"Radio218233"}, {"Radio218235"}, {"Radio218237"}, {"Radio218239"}, {"Radio218240"}});
    }

    public StationScreenTest(String screen) {
        super(screen);
    }

    private void menu(int id) throws Exception {
        // clickMenuItem hands the item to the activity directly; host.run() then lets the services
        // it started do their work.
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    @Test
    public void showsItsTracksAndPlaysATappedRow() throws Exception {
        open();
        // the asset, the remote file, the stream and the feed's two episodes
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("News Bulletin", rowTitle(1));
        assertEquals(screen + " episode 1", rowTitle(3));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("News Bulletin", audio().getCurrentItem().title);
        assertEquals("News Bulletin", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Moving the main looper's clock two seconds ahead lets the screen's time text catch up
        // with the player and read 0:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void playPauseStopNextAndPrevious() throws Exception {
        open();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        AudioItem first = audio().getCurrentItem();
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        // matches compares items, so the test holds whatever item play started with rather than a
        // fixed row.
        assertTrue(!first.matches(audio().getCurrentItem()));
        click(R.id.prev);
        assertTrue(first.matches(audio().getCurrentItem()));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // leaving while paused stops the blinking time and unbinds the service, even one that
        // went away; coming back starts both again
        View time = activity.findViewById(R.id.time_current);
        stopAfterTheServiceWentAway();
        // Two half-second ticks with the time always visible show that the blink no longer runs
        // once the screen is stopped.
        for (int tick = 0; tick < 2; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.start().resume();
        // The earlier stop left no connection bound, so exactly one here shows a fresh bind on
        // resume.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        boolean blinked = false;
        // Within one second the time must go invisible at least once, so the blink restarted with
        // the resume.
        for (int tick = 0; tick < 2; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            blinked |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());

        // every control fits on a 360dp-wide phone
        View controls = activity.findViewById(R.id.music_controls);
        // 360dp in pixels at the test display's density: the exact width the controls row gets.
        int width = (int) (360 * activity.getResources().getDisplayMetrics().density);
        controls.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        controls.layout(0, 0, width, controls.getMeasuredHeight());
        for (int id : new int[] {R.id.prev, R.id.play, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = activity.findViewById(id);
            // The layout pass above gave this width; measuring unconstrained then gives the width
            // the control wants, which must not exceed it, so no control is squeezed.
            int shown = control.getWidth();
            control.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The resource entry name is the failure message, naming the control that does not
            // fit.
            assertTrue(activity.getResources().getResourceEntryName(id), control.getMeasuredWidth() <= shown);
        }
    }

    @Test
    public void shuffleRepeatAndGoToCurrentTrack() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // Before anything plays, going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        // The shuffle indicator toggles between the two modes and announces the new one in a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        // The repeat indicator cycles ALL_TRACKS, OFF, ONE_TRACK and back to ALL_TRACKS, each step
        // with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // the last row plays, and the list (two rows high) is brought to it
        list().findViewHolderForAdapterPosition(4).itemView.performClick();
        host.run();
        menu(R.id.goto_current_track);
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Position 4 being the last visible row shows the list scrolled to the playing row.
        assertEquals(4, ((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void aTrackThatFailsShowsTheError() throws Exception {
        open();
        // Registering an IOException for row 1's URL makes the media player fail when that source
        // is set, so the title bar shows the audio_error text with the track's title.
        org.robolectric.shadows.ShadowMediaPlayer.addException(
                org.robolectric.shadows.util.DataSource.toDataSource("http://127.0.0.1:18232/files/" + screen + "-news.wav"),
                new java.io.IOException());
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(activity.getString(R.string.audio_error, "News Bulletin"), text(R.id.track_title));
    }

    @Test
    public void thePlaylistIsKeptAcrossARestartAndRefreshed() throws Exception {
        open();
        // The first screen is destroyed and its remaining service work run, so what it saved
        // exists when the second screen opens.
        controller.pause().stop().destroy();
        host.run();
        shadowOf(activity.getApplication()).clearStartedServices();

        // Clearing the list leaves only what the second open adds.
        host.actions.clear();
        open();
        assertEquals(5, list().getAdapter().getItemCount());
        // read back from the saved file, not expanded again
        assertTrue(host.actions.toString(), host.actions.get(0).endsWith(".action.LOAD"));
        for (String action : host.actions) assertTrue(action, !action.endsWith(".action.EXPAND"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view; it is removed once
        // host.run() finishes the expand.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        Intent expand = shadowOf(activity.getApplication()).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(5, list().getAdapter().getItemCount());

        // a refresh while a track plays, after the feed gained an episode: it plays on at its row
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        // StationServer reads this property on each feed request, so the refreshed feed lists
        // three episodes and the playlist grows from five rows to six.
        System.setProperty("stationserver.episodes", "3");
        try {
            menu(R.id.refresh);
        } finally {
            System.clearProperty("stationserver.episodes");
        }
        assertEquals(6, list().getAdapter().getItemCount());
        // The playing item keeps index 1 after the rebuild, and next still moves to row 2, the
        // Live stream.
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals("Live", audio().getCurrentItem().title);
    }

    @Test
    public void upGoesBackToTheHomeScreen() throws Exception {
        open();
        menu(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsAssetTagsRemoteTagsAndStreamStatus() throws Exception {
        open();
        AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/ident.wav");
        // Keys asset descriptors by their start offset, so the metadata registered below for this
        // newly opened descriptor is found when the screen opens its own descriptor for the same
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Artist");
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Station Artist", text(dialog, R.id.artist_text));
        closeTrackInfo();

        String file = "http://127.0.0.1:18232/files/" + screen + "-news.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bulletins");
        contextMenu(1, R.string.audio_context_menu_track_info);
        dialog = trackInfo();
        assertEquals("Bulletins", text(dialog, R.id.album_text));
        closeTrackInfo();

        contextMenu(2, R.string.audio_context_menu_track_info);
        dialog = trackInfo();
        String status = text(dialog, R.id.shoutcast_text);
        // The first and fifth fields of StationServer.STATUS_LINE, 3 and 7, fill the listeners
        // text, and the sixth, 128, fills the bitrate.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 3, 7)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aStreamWithABadStatusPageShowsItsTitleOnly() throws Exception {
        open();
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(2)).uri = "http://127.0.0.1:18233/stream";
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Live", text(dialog, R.id.title_text));
        // text(Dialog, int) gives an empty string for a hidden view, so this passes whether the
        // status view is hidden or empty.
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception {
        open();
        menu(R.id.share);
        // With nothing playing, the share text names the app instead of a track.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // While a track plays, the text is the listening_to phrase with its title, then a space
        // and its URL.
        assertEquals(activity.getString(R.string.listening_to, "News Bulletin") + " http://127.0.0.1:18232/files/" + screen
                + "-news.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // A row's context menu shares that row, here episode 1, whatever is playing.
        contextMenu(3, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, screen + " episode 1") + " http://127.0.0.1:18232/files/"
                + screen + "-1.wav", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
