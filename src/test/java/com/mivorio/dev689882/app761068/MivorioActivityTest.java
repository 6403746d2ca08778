package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen as the stations are: its ad slot attached in onCreate. */
    public static class Screen extends MivorioActivity {
        LinearLayout adLayout;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AdManager.attach(this, adLayout);
        }

        @Override protected void setContentView() { setContentView(adLayout = new LinearLayout(this)); }
        @Override protected boolean isToolbarEnabled() { return false; }
        @Override protected boolean isParentReachable() { return false; }
        @Override public String[] getParentClassNamesArray() { return new String[0]; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    }

    /** The session and the audio receiver are process-wide: clear what earlier tests' screens left. */
    @Before
    public void clearProcessState() {
        AnalyticsTracker.endSession();
        InterstitialHelperBase.unregisterAudioReceiver(RuntimeEnvironment.getApplication());
    }

    private static String analyticsLog() {
        return ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void pageViewIsLoggedInASessionThatEndsOnStop() {
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        assertTrue(AnalyticsTracker.isEnabled());
        assertTrue(analyticsLog(), analyticsLog().contains("app_launch"));
        assertTrue(analyticsLog(), analyticsLog().matches("(?s).*page_view \\{[^}]*activity_type=Radio.*"));

        screen.get().finish();
        screen.pause().stop();
        assertFalse(AnalyticsTracker.isEnabled());
    }

    @Test
    public void adSlotIsHiddenAndTheAudioReceiverLivesUntilTheScreenFinishes() {
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        assertEquals(View.GONE, screen.get().adLayout.getVisibility());
        AudioItem playing = new AudioItem("a.mp3", "A", null, AudioItem.Type.ASSET);
        InterstitialHelperBase.awaitingItem = true;
        screen.get().sendBroadcast(new Intent("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev689882.app761068.extra.STATE", "Paused")
                .putExtra("com.mivorio.dev689882.app761068.extra.CURRENT_ITEM", playing));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playing, InterstitialHelperBase.currentItem);

        screen.pause().stop();
        assertEquals(1, shadowOf(screen.get().getApplication()).getRegisteredReceivers().size());
        screen.get().finish();
        screen.restart().start().stop();
        assertTrue(shadowOf(screen.get().getApplication()).getRegisteredReceivers().isEmpty());
    }
}
