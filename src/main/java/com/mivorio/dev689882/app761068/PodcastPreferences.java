/*
 * Activity that hosts PodcastPreferencesFragment below a toolbar and lets other code read the
 * stored default play mode. getPlayMode reads the DEFAULT_PLAY_MODE key from the default shared
 * preferences, which is the key of the fragment's play mode list, and falls back to STREAM.
 * onCreate inflates the layout, swaps in the fragment and sets up an action bar whose up arrow
 * finishes the activity.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Implements the Podcast preferences activity to let users set preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;
    public static PlayerType getPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        //  set up play mode from shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf needs the stored text to match a PlayerType constant name exactly. The STREAM
        // default applies only when the key is absent.
        if (prefs != null) playMode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        return playMode;
    }

    /**
     * Called when the activity is created.
     * @param savedInstanceState Saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // parent implementation
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        //  load fragment with preferences layout
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        //  add toolbar
        if (toolbar != null)
            setSupportActionBar(toolbar);
        // getSupportActionBar can return null when no toolbar was found and the theme supplies no
        // bar, so the setup is guarded.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item finishes the activity, and the event still goes on to the superclass.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // AdManager is told about every stop of this activity.
        AdManager.onActivityStopped(this);

    }

}
