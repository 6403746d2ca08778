/*
 * Preference screen for podcast settings that keeps each list preference's summary showing its
 * chosen entry. Its items come from R.xml.podcast_preferences, and the play mode list is found by
 * its DEFAULT_PLAY_MODE key. The fragment listens to the default shared preferences only between
 * onResume and onPause, so summaries are refreshed only while it is in the foreground.
 */
package com.mivorio.dev689882.app761068;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 *	Fragment containing the user preference settings.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop listening for preference changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //  show the current entry as the summary
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        // update summary on preference change
        Preference preference = findPreference(key);
        // findPreference gives null for keys that are not on this screen, and null fails the
        // instanceof test. Non-list preferences keep their summary.
        if (preference instanceof ListPreference)
            preference.setSummary(((ListPreference) preference).getEntry());
    }

}
