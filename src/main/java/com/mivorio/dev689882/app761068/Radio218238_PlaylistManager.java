/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a named file and keeps it only
 * if it is recent enough. EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist connects
 * the steps: this service sets it only after a successful load or expansion, and EXPAND and SAVE
 * read it, so they rely on an earlier success. CANCEL is handled in onStartCommand on the main
 * thread, where it sets volatile fields that the worker thread checks between steps.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step's status is written to SharedPreferences so other components can poll it through
 * getStatus, and each outcome is announced by a broadcast.
 */
public class Radio218238_PlaylistManager extends IntentService {

    /**
     * Status lives in this preferences file rather than only in the field, so it outlives this
     * service instance and can be read from any component through getStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager";
    /**
     * The value stored under this key is always a PlaylistStatus name() written by setStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions dispatched in onHandleIntent. CANCEL is acted on in onStartCommand instead, because
     * queued intents would otherwise make it wait until earlier work finished.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast adds CATEGORY_DEFAULT. LOADED and EXPANDED also replace currentPlaylist
     * before sending, so receivers can fetch the new playlist with getCurrentPlaylist.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev689882.app761068.Radio218238.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME";
    /**
     * LOAD defaults this to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). A value of 0 or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The last status passed to setStatus. The broadcasts copy it into EXTRA_STATUS, and onDestroy
     * reads it to leave a running save alone. It is volatile because the main thread reads it
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The newest loader, replaced by every load and save, and the newest expander. They are kept
     * in fields so onStartCommand and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL. Nothing in this class clears it, so once it is set it stays set for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;

    public Radio218238_PlaylistManager() {
        super("Radio218238_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The SAVING test matters because savePlaylist stores its loader in the same field. Without
     * the test, a loader that is writing a file would be marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop any load or expansion that is still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty name ends as ERROR_LOADING. When the name is null,
                // broadcastError leaves out EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel wins over any playlist that was read. In that case
                    // broadcastPlaylistLoaded is not reached, so currentPlaylist keeps its earlier
                    // value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND reads the shared currentPlaylist and takes no playlist from the intent.
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the flag is true,
                    // savePlaylist then gets null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips expansion, which leaves
                    // expandedPlaylist null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                        }
                    }

                    // Checked after expansion, so a cancel that lands while expand runs overrides
                    // any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast, and currentPlaylist updated, before the optional
                        // save. A failed save therefore does not undo the expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds. A null playlist or filename is
                // reported as ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename;
                final Playlist playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches the loader and
        // expander while the worker thread is still busy. stopSelf() without a start id stops the
        // service even if other intents are queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the status becomes FRESH. Otherwise it returns null and has
     * already set STALE, NOT_FOUND or ERROR_LOADING, or left LOADING if the read was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null and leaves status at LOADING for the caller; a
                // failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillisecs = now - loader.lastModified;

                    // Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
                    // now, the age exceeds the limit, so the status is STALE and null is returned.
                    // A negative age, from a modification time in the future, is also STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new playlist with the source's id and title. Author, source, category and version
     * are copied onto the expander, and entries come from the four arrays. Returns null if
     * resources are unavailable.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        final Resources resources = getResources();

        if (resources == null) {
            return null;
        } else {
            // The expander is stored in the field before expand runs, so a cancel arriving
            // meanwhile can reach it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.author = playlist.author;
                expander.source = playlist.source;
                expander.category = playlist.category;
                expander.version = playlist.version;
                return expander.expand(files, titles, descriptions, trackTypes).build();
            } else {
                return null;
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
        	setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist. The SAVING status set
            // just before keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller moves on or
     * broadcasts.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been written. After that it returns the last stored
     * value, which stays in place until the next setStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored text always comes from name() in setStatus, so valueOf maps it back to
            // the same constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status rather than the field, so callers outside the service
     * see the same value.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Stores the playlist as current before sending. Only the filename travels in the intent.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries why loading gave nothing: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Only the playlist id is sent. Receivers read the expanded playlist through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The status extra tells which step failed. The filename and id extras are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
