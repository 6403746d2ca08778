/*
 * Background intent service that loads, expands and saves playlists and reports each outcome by
 * broadcast. onHandleIntent takes intents one at a time on the worker thread. LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * The static currentPlaylist carries results between these actions and to other code. Every status
 * change is also written to a private shared preferences file, so static helpers can read it from
 * any context. CANCEL takes effect in onStartCommand, which flags the loader or expander in use
 * and stops the service.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio218232_PlaylistManager extends IntentService {

    /* class variables */
    // unique identifiers for all broadcast intents sent by this service
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR_ACTION =
            "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.ERROR";

    // name of shared preferences file
    public static final String PREFS_NAME = "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager";

    // keys for shared preferences
    public static final String PREFS_ITEM_STATUS = "STATUS";

    // actions supported by this intent service
    public static final String ACTION_LOAD = "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.action.CANCEL";

    // extras retrieved by this intent service
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /* class variables */
    // currently available playlist, if any
    private static Playlist currentPlaylist = null;

    /* member variables */
    // status of most recent operation performed by service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // if cancel request has been made
    private volatile boolean cancelRequested;

    // loader object
    private volatile Playlist.PlaylistLoader playlistLoader;

    // expander object
    private volatile Playlist.PlaylistExpander playlistExpander;

    /* constructors */

    // constructor
    public Radio218232_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio218232_PlaylistManager");
    }

    /* class methods */
    // returns currently available playlist, or null if no playlist
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
     * young enough. Every other path returns null and leaves the reason in status, except a
     * cancel, which the caller detects and reports.
     */
    @SuppressWarnings("null")
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader!=null) {
            try {
                // now is taken before the load, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // a cancelled load is reported by the caller
                    if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistLoader.lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default, a file modified 25 hours before now is STALE. A negative age,
                    // meaning lastModified is later than now, is also STALE.
                    if (maxAgeMillis<=0 || (age >=0 && age<= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // stale data
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // returns status of most recent operation performed by service
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read shared preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the last value written by setStatus from any instance, or UNKNOWN before the
        // first write. The stored text must be a PlaylistStatus constant name.
        if (prefs!=null && prefs.contains(PREFS_ITEM_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_ITEM_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    // sets currently available playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
        // The field is static, so the playlist outlives each service instance. LOAD and EXPAND
        // replace it only on success.
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                result = true;
                setStatus(PlaylistStatus.SAVED);
                // send broadcast intent
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // result stays false on every failure path, so this one block reports both bad arguments
        // and a failed write.
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //	publishes current status of service
    private void setStatus(PlaylistStatus newStatus) {
        // store value in member variable
        this.status = newStatus;
        // write to shared preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_ITEM_STATUS, newStatus.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    // publishes broadcast error message
    private void broadcastError(String filename, String playlistId) {
        // send broadcast intent
        Intent broadcastIntent = new Intent();
        // The broadcast carries the current status, which is why callers call setStatus first. The
        // filename and playlist id are added only when they are non-null.
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    // if this service is expanding a playlist
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio218232_PlaylistManager.getStatus(context);
        return status==PlaylistStatus.EXPANDING ;
    }

    // if this service is loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio218232_PlaylistManager.getStatus(context);
        // These checks read the stored status rather than a live service. They stay true until a
        // later operation writes a different status.
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    // if this service is saving a playlist
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio218232_PlaylistManager.getStatus(context);
        //noinspection SimplifiableIfStatement
        if (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /* methods */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone. Otherwise a pending or running
        // loader is marked CANCELLED, the same change that a CANCEL makes in onStartCommand.
        if (status==PlaylistStatus.SAVING) {
            // nop
        } else if (playlistLoader!=null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander!=null) {
            // A running or pending expander is cancelled before the service is torn down.
            if (playlistExpander.isRunning() || playlistExpander.isPending()) playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // called when service started using an intent with startService()
    @SuppressWarnings("null")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this for each intent in turn on one worker thread. A null intent
        // does nothing.
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
                // from the start.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, data older than one day counts as stale.
                long maxAgeMillis = intent.getLongExtra(Radio218232_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename!=null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename,maxAgeMillis);

                    // A cancel from onStartCommand can arrive while loadPlaylist runs, so the
                    // flag, the loader state and the expander state are all checked. A cancel wins
                    // over any playlist that was returned.
                    if (cancelRequested || ((playlistLoader!=null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander!=null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist!=null) {
                        if (playlist!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename ends in ERROR_LOADING and an error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on whatever playlist an earlier LOAD or EXPAND left as current.
                // With none, it reports ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = Radio218232_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist!=null) {
                    String playlistId = sourcePlaylist.id;
                    // Each extra names a string-array resource. The arrays are passed to expand in
                    // the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag. An empty filename turns it off, while a missing
                    // filename leaves the flag in force, so savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    // A cancel flagged before expansion starts skips the work and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist!=null) {
                        Resources resources = getResources();
                        if (resources!=null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the source's id, title, description,
                                // image URL, author and link; only the tracks come from the
                                // resource arrays.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // An expander cancelled during expand wins over whatever playlist it produced.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // new playlist first and then get either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(playlist,filename);
                    } else if (!cancelRequested) {
                        // The cancelRequested test stops a cancel already reported above from also
                        // being reported here as an error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored first. savePlaylist then sets SAVED or ERROR_SAVING for the
                // current playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio218232_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  Do nothing, this is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as the intent arrives, not after the work
        // already queued. This lets a cancel reach a load or expansion running on the worker
        // thread, and the volatile fields make these writes visible there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            // Cancel if required.
            cancelRequested = true;
            if (playlistLoader!=null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander!=null) {
                playlistExpander.cancel();
            }
            // Stop the service.
            stopSelf();
        }
        // The CANCEL intent is still handed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }



}
