package com.mivorio.dev689882.app761068;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 *	Fragment containing the user preference settings.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Installs the preference screen and keeps the DEFAULT_PLAY_MODE list, which onResume relies
     * on.
     */
    @Override
    public final void a() {
        // This must be called after super.onCreate, otherwise a RuntimeException is thrown.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen xmlRoot = this.a_4.a(d_3, b());

        PreferenceManager preferenceManager = this.a_4;
        // The root is swapped only when it differs from the current one. The same root leaves
        // result false, so nothing below runs.
        boolean result = xmlRoot != preferenceManager.c;
        if (result) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = xmlRoot;
        } else {
            result = false;
        }

        if (result && xmlRoot != null) {
            b = true;
            // Message 1 is queued at most once; if one is already pending, no second is sent.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The key must map to a ListPreference, or the cast throws ClassCastException. onResume
        // needs this to be non-null.
        playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop listening for preference changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pairs with the registration in onResume, so changes are only heard while the fragment is
        // resumed.
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //  show the current entry as the summary
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        // update summary on preference change
        Preference preference = a(key);
        // Only list preferences get their summary updated. Unknown keys give null, which fails
        // instanceof and is ignored.
        if (preference instanceof ListPreference)
            preference.a(((ListPreference) preference).f());
    }

}
