/*
 * Runs the same three tests once for each station screen name, handing the name to
 * StationScreenTestBase, which supplies open, list, host, controller, audio and the dialog
 * helpers. The tests cover the PlaylistManager actions sent on a first start and on a later one,
 * playback control through the on-screen buttons, and the track info dialog for an asset, a remote
 * file and a stream. ShadowMediaMetadataRetriever supplies the tags, so it has to be seeded, under
 * a data source equal to the one the app will set, before the menu item is chosen.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The jobs of Radio218234, 236 and 238 (one StationScreen base): list, playback and track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AddedStationScreenTest extends StationScreenTestBase {

    /**
     * With name {0}, each run is labelled with its screen name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Radio218234"}, {"Radio218236"}, {"Radio218238"}});
    }

    public AddedStationScreenTest(String screen) {
        super(screen);
    }

    @Test
    public void showsItsTracksAfterExpandingAndLoadsThemOnTheNextStart() throws Exception {
        // Action strings carry the screen's class name, so filtering by this prefix keeps only
        // this screen's manager actions.
        String manager = "com.mivorio.dev689882.app761068." + screen + ".PlaylistManager.action.";
        open();
        // On a first start both LOAD and EXPAND are sent, in that order.
        assertEquals(Arrays.asList(manager + "LOAD", manager + "EXPAND"), managerActions(manager));
        // the asset, the remote file, the stream and the feed's two episodes
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("News Bulletin", rowTitle(1));
        assertEquals(screen + " episode 1", rowTitle(3));

        // The full teardown and the flush of the host's queued work come before the recorded
        // actions are cleared, so the second start's actions stay apart from the first start's.
        controller.pause().stop().destroy();
        host.run();
        host.actions.clear();
        open();
        // Only LOAD is sent this time, yet the row count is the same, so the expanded list
        // outlived the restart.
        assertEquals(Arrays.asList(manager + "LOAD"), managerActions(manager));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    private List<String> managerActions(String manager) {
        return host.actions.stream().filter(action -> action.startsWith(manager)).collect(Collectors.toList());
    }

    @Test
    public void playsATappedTrackWithPauseStopNextAndPrevious() throws Exception {
        open();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        // Running the host's queued work is what lets the service reach Playing.
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        assertEquals("News Bulletin", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.time_current).isShown());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Next from row 1 lands on the stream titled Live; prev then returns to the bulletin and
        // starts it playing, though it had been paused.
        click(R.id.next);
        assertEquals("Live", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("News Bulletin", audio().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audio().getPlaybackState());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getPlaybackState());
        stopAfterTheServiceWentAway();
    }

    @Test
    public void trackInfoShowsAssetTagsRemoteTagsAndStreamStatus() throws Exception {
        open();
        AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/ident.wav");
        // The transform keys asset descriptors by their offset, so the key built here from the
        // same asset can match the one the app produces.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Artist");
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Station Artist", text(trackInfo(), R.id.artist_text));
        closeTrackInfo();

        // A remote file is keyed by its address together with a header map, which here is empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:18232/files/" + screen + "-news.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bulletins");
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Bulletins", text(trackInfo(), R.id.album_text));
        closeTrackInfo();

        // Row 2 is the stream, so its dialog shows status text rather than file tags.
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        String status = text(dialog, R.id.shoutcast_text);
        // Passing status as the message prints the whole text when the check fails.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 3, 7)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
    }
}
