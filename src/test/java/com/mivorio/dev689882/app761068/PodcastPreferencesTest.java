/*
 * Opens the podcast preferences screen and checks its play-mode list preference against the
 * default shared preferences, the same store PodcastPreferences.getPlayMode reads. The
 * preference's summary shows the readable label of the stored value. Robolectric resets shared
 * preferences between tests, so the second test starts with nothing stored.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private ListPreference playModeOf(PodcastPreferences activity) {
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void storedPlayModeIsTheSummaryAndAChangeUpdatesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously before the activity exists, so the fragment finds DOWNLOAD
        // when it is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ListPreference playMode = playModeOf(activity);
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());

        // setValue stores the new value, the summary follows it, and getPlayMode then returns
        // STREAM.
        playMode.setValue("STREAM");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(context));
    }

    @Test
    public void withNothingStoredThePlayModeIsStream() {
        Context context = RuntimeEnvironment.getApplication();
        // With no stored value, both getPlayMode and the summary fall back to STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(context));
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals("Stream", playModeOf(activity).getSummary().toString());
    }
}
