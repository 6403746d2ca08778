/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from four string-array resources, and saving the current playlist to a
 * file. Each outcome is sent as a broadcast. Each step is also stored as a PlaylistStatus name in
 * private shared preferences, so other components can poll progress through the static helpers.
 * Loaded or expanded results go into the static currentPlaylist, which EXPAND and SAVE then read,
 * so a load or setCurrentPlaylist must come before them. A cancel request is handled on the main
 * thread in onStartCommand, which flags the loader and expander that the worker thread is using.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio218234_PlaylistManager extends IntentService {

    /**
     * Broadcast actions for outcomes; every broadcast sent here also carries CATEGORY_DEFAULT, so
     * receivers can filter on action plus that category.
     */
    public final static String BROADCAST_BASE = "com.mivorio.dev689882.app761068.Radio218234.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extra keys shared by incoming command intents and outgoing broadcasts.
     */
    public static final String EXTRA_BASE = "com.mivorio.dev689882.app761068.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Actions accepted by onHandleIntent and onStartCommand.
     */
    public static final String PLAYLIST_MANAGER_ACTION_BASE = "com.mivorio.dev689882.app761068.Radio218234.PlaylistManager.action.";
    public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_BASE + "LOAD";
    public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_BASE + "SAVE";
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_BASE + "CANCEL";
    public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_BASE + "EXPAND";
    /**
     * Preferences file and key where setStatus stores the status name that getStatus reads back.
     */
    public static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev689882.app761068.Radio218234.PlaylistManager";
    public static final String PLAYLIST_PREFS_STATUS = "STATUS";
    /**
     * These three fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist loaded by one service run is still there for a later EXPAND or SAVE
     * intent in the same process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails or is too old, or when the file is missing or
     * unreadable. A maxAgeInMillis of zero or less disables the age check. A cancelled load leaves
     * the status as the caller set it; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // request. For example, with the default maxAge of 86,400,000 and a file modified
                // 25 hours earlier, age is 90,000,000, which is more than maxAge, so the status
                // becomes STALE and null is returned. A lastModified in the future gives a
                // negative age, which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAgeInMillis > 0
                            && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // This is the only path that returns a non-null playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need only a context
     * and no service instance. A missing key gives UNKNOWN; the stored text goes through valueOf,
     * so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(
                    PLAYLIST_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input, or an IOException while writing, ends in ERROR_SAVING plus an error
     * broadcast. Success ends in SAVED plus a SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;
        if (playlistToSave == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one that wraps the playlist to write. onDestroy checks
            // for the SAVING status and leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (saved) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
            else {
                // The status is set before broadcastError, so the error broadcast carries
                // ERROR_SAVING.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns; the wait falls on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers call setStatus first. Null
     * filename or id values are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Like getStatus, these read the persisted value, not the field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Radio218234_PlaylistManager() {
        // The string names the worker thread.
        super("Radio218234_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled; outside a save, a pending or running
        // loader or expander is cancelled as the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The result counts as incomplete if the cancel flag is set, if the loader
                    // reports cancellation, or if an expander from an earlier EXPAND request was
                    // cancelled.
                    boolean gotTheWholePlaylist = !cancelled;
                    if (loader != null && loader.isCancelled()) {
                        gotTheWholePlaylist = false;
                    }
                    if (expander != null && expander.isCancelled()) {
                        gotTheWholePlaylist = false;
                    }
                    Intent broadcastIntent;
                    // If nothing was cancelled but the playlist is null, the status left by
                    // loadPlaylist goes out in NOT_LOADED, for example STALE or NOT_FOUND.
                    if (gotTheWholePlaylist) {
                        if (playlist != null) {
                            // Broadcast that we loaded the playlist
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Broadcast that we didn't load the playlist
                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works from the playlist held in currentPlaylist; no file is
                // read here.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistToExpandId = playlistToExpand.id;
                    // The four resource ids default to 0 when the intent lacks them; each one is
                    // passed to getStringArray.
                    final int expandedPlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expandedPlaylistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expandedPlaylistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expandedPlaylistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra set to true and a filename that is not empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filenameToSave ))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // When the cancel flag is already set, no expander is built. The error is
                    // broadcast here, and the branch at the later !cancelled check skips a second
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before expand runs, so a
                            // cancel arriving on the main thread can reach it. Metadata is copied
                            // from the source playlist so the expanded result keeps it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] expandedPlaylistFiles = resources.getStringArray(expandedPlaylistFilesResId);
                                String[] expandedPlaylistTitles = resources.getStringArray(expandedPlaylistTitlesResId);
                                String[] expandedPlaylistDescriptions = resources.getStringArray(expandedPlaylistDescriptionsResId);
                                String[] expandedPlaylistTrackTypes = resources.getStringArray(expandedPlaylistTrackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expandedPlaylist =
                                        expander.expand(expandedPlaylistFiles,
                                                expandedPlaylistTitles,
                                                expandedPlaylistDescriptions,
                                                expandedPlaylistTrackTypes)
                                                .build();
                            }
                        }
                    }
                    Intent broadcastIntent;
                    // Only the expander's own cancelled state is checked here; a cancel flag with
                    // no expander was already handled above.
                    boolean gotTheWholePlaylist = !(expander != null && expander.isCancelled());
                    if (gotTheWholePlaylist) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Broadcast that we expanded the playlist
                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so a later SAVE
                                // writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filenameToSave);
                            }
                        }
                        else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }
                else {
                    // There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Ignore - handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel reaches the work
        // already running on the worker thread. stopSelf then ends the service, and onDestroy
        // repeats its own cancellation check.
        if (intent != null
                && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still queued here and later reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
