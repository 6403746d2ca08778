/*
 * Opens a station screen through StationScreenTestBase, which supplies open, controller and
 * activity, then checks the analytics log and the interstitials' audio receiver. The analytics
 * session and the receiver live in static state, so each test starts from a cleared state. The
 * receiver tests send a pause broadcast after driving the screen through its lifecycle with the
 * controller. The test then reads InterstitialHelperBase.currentItem to see whether the receiver
 * was still registered when the broadcast arrived.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

/** What the station screens' base does, on a station opened from the home screen: analytics and ads. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest extends StationScreenTestBase {

    public MivorioActivityTest() {
        // The station folder passed to the base, which opens that station's screen.
        super("Radio218232");
    }

    /** The session and the audio receiver are process-wide: clear what earlier tests' screens left. */
    @Before
    public void clearProcessState() {
        AnalyticsTracker.endSession();
        InterstitialHelperBase.unregisterAudioReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void pageViewIsLoggedInASessionThatEndsOnStop() throws Exception {
        open();
        assertTrue(AnalyticsTracker.isEnabled());
        // Joins every message logged under the Analytics tag into one string. The string also
        // serves as the assertion message, so a failure shows the whole log.
        String log = ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("app_launch"));
        // (?s) lets . match line breaks. The check needs a page_view entry whose braces contain
        // activity_type=Radio.
        assertTrue(log, log.matches("(?s).*page_view \\{[^}]*activity_type=Radio.*"));

        controller.pause().stop();
        assertFalse(AnalyticsTracker.isEnabled());
    }

    /** Sends a pause with its item, as the audio service does, to the interstitials' audio receiver. */
    private void pause(AudioItem item) {
        // Raised before every broadcast, so the receiver's handling of the item is the only thing
        // the assertions vary.
        InterstitialHelperBase.awaitingItem = true;
        activity.sendBroadcast(new Intent("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev689882.app761068.extra.STATE", "Paused")
                .putExtra("com.mivorio.dev689882.app761068.extra.CURRENT_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adSlotIsHiddenAndTheAudioReceiverLivesUntilTheScreenFinishes() throws Exception {
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        AudioItem playing = new AudioItem("a.mp3", "A", null, AudioItem.Type.ASSET);
        // The screen is stopped but not finished. The pause still reaches the receiver, which
        // stores the very same item object.
        controller.pause().stop();
        pause(playing);
        assertSame(playing, InterstitialHelperBase.currentItem);

        InterstitialHelperBase.currentItem = null;
        controller.restart().start();
        // After the screen finishes, stopping it removes the receiver, so the second pause leaves
        // currentItem null.
        activity.finish();
        controller.pause().stop();
        pause(playing);
        assertNull(InterstitialHelperBase.currentItem);
    }
}
