/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome to the app through broadcasts
 * carrying the filename, playlist ID or status as extras. The most recently loaded or expanded
 * playlist lives in a static field that the expand and save requests read, and the app can get or
 * set it through static accessors. Each step records its PlaylistStatus both in a field and in
 * private SharedPreferences, so the static queries can check progress from any context.
 * Cancellation arrives through onStartCommand on the main thread, which flags the request and
 * cancels the active loader or expander so the worker's checks after each step see it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio218239_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name, so
	 * it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander for the request in progress; volatile because onStartCommand and
	 * onDestroy cancel them from the main thread while onHandleIntent uses them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set once a CANCEL intent arrives; the load and expand branches check it after their work
	 * returns.
	 */
	private volatile boolean cancelRequested;
    /**
     * Shared across service instances: set by a successful load or expansion, read by the EXPAND
     * and SAVE actions, and exposed to the app through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Radio218239_PlaylistManager() {
        super("Radio218239_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null with the reason left in the status (ERROR_LOADING,
     * STALE or NOT_FOUND). A cancelled load returns null without touching the status, so LOADING
     * stays until the caller replaces it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading so the age compares the file's timestamp with the moment
                // the request began.
                long now = System.currentTimeMillis();
            	
                loader.load(this, filename);
                
                if (loader.isCancelled() || loader.isFailed()) {
                	playlist = null;
                	if (loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                	// Example: with the default maxAgeMillis of one day (86,400,000 ms), a file
                	// last modified 25 hours earlier has an age of 90,000,000 ms and is STALE; a
                	// timestamp later than now gives a negative age, also STALE; a maxAgeMillis of
                	// 0 or less skips the check.
                	long age = now - loader.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // if maxAgeMillis = 0 then age is disregarded
                        playlist = null;

                        // Playlist exists but is stale - need to reload it.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is not stale.
                        playlist = loader.getPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context can query progress without a
     * reference to the service; UNKNOWN when nothing has been stored yet. A stored string that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            status = prefs.contains(STATE) ?
            		PlaylistStatus.valueOf(prefs.getString(STATE, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
        }
        
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The SAVE action lands here with a null playlist when currentPlaylist was never set.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	
        	return;
        }
        
    	// Save the playlist, then broadcast a message to let the app know
    	// that the playlist has been saved.
    	this.setStatus(PlaylistStatus.SAVING);

    	// Replaces the loader field, and the SAVING status set just above keeps onDestroy from
    	// cancelling this loader.
    	loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
            	loader.save(this, filename);

            	this.setStatus(PlaylistStatus.SAVED);

            	Intent messageIntent = new Intent();
                messageIntent.setAction(ACTION_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                
                sendBroadcast(messageIntent);                        
            } catch (IOException e) {
            	e.printStackTrace();

            	setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Sets the field and persists the name synchronously with commit, so getStatus sees the new
     * value as soon as this returns; callers therefore call it before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
	    SharedPreferences prefs = getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(STATE, status.name());
	        	editor.commit();
	        }
	    }
    }
    
    /**
     * Sends an ERROR broadcast carrying the current status name; the filename and playlist ID
     * extras are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
        	messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        	    	    	
        sendBroadcast(messageIntent);                        	
    }

    /**
     * These queries read only the persisted status, so they report whatever the last request left,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * SharedPreferences file and key that hold the status name.
	 */
	private static final String STATE_PREFS = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager";
    private static final String STATE = "STATUS";
    
    /**
     * LOAD and SAVE, with CANCEL and EXPAND below, are request actions; the ERROR and PLAYLIST_*
     * strings are the actions of broadcasts this service sends.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.action.SAVE";
    private static final String ACTION_ERROR = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String ACTION_CANCEL = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * FILENAME is read from requests and echoed in broadcasts, PLAYLIST_ID and STATUS are only
     * written to broadcasts, and MAX_AGE_MILLISECS and SAVE_AFTER_EXPANDING are only read.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS";

    /**
     * Resource IDs of the four string arrays the EXPAND action hands to the expander.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Stops any unfinished loader or expander when the service goes away; the loader is cancelled
	 * by setting its state directly, the expander through cancel().
	 */
	@Override
	public void onDestroy() {
		// A playlist that is being saved is not cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; each branch sets its in-progress status
	 * first so getStatus reflects it while the work runs.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist file older than one day counts as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            	if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Checked after loadPlaylist returns, because a CANCEL intent may have arrived
                    // on the main thread while the load was running.
                    if (this.cancelRequested ||
                        ((this.loader != null && this.loader.isCancelled()) ||
                         (this.expander != null && this.expander.isCancelled()))) {
                        // Loading cancelled
                    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	this.broadcastError(filename, null);
                    } else if (playlist != null) {
                    	// Successfully loaded a playlist
                		if (playlist != null) {
                			// Let the app know the playlist has been loaded
                			Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Published before the broadcast is sent so receivers calling
                            // getCurrentPlaylist get the new playlist; the status stays FRESH as
                            // loadPlaylist left it.
                            Radio218239_PlaylistManager.currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            	    	    	
                            sendBroadcast(messageIntent);                        	
                		}
                    } else {
                    	// Let the app know the playlist was not loaded
                    	Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        messageIntent.putExtra(EXTRA_STATUS, this.status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        	    	    	
                        sendBroadcast(messageIntent);                        	
                    }
                } else {
            	    this.setStatus(PlaylistStatus.ERROR_LOADING);
            	    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Expand the current playlist and then, if the flag says so,
                // save the expanded playlist.
            	Playlist playlist = Radio218239_PlaylistManager.currentPlaylist;
                if (playlist != null) {
            	    // Captured before expansion so error broadcasts can still name the source
            	    // playlist.
            	    String playlistId = playlist.id;

            	    // Each ID defaults to 0, which is not a valid resource ID, so an EXPAND
            	    // request must supply all four arrays.
            	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // An empty filename disables saving; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ?
                    		false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		Playlist expandedPlaylist = null;
            		
                    if (this.cancelRequested) {
                        // Expansion cancelled
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                    	final Resources res = this.getResources();
                    	if (res != null) {
                    		// Expand the playlist
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        	if (expander != null) {
                            	final String[] files = res.getStringArray(filesResId);
                            	final String[] titles = res.getStringArray(titlesResId);
                            	final String[] descriptions = res.getStringArray(descriptionResId);
                            	final String[] trackTypes = res.getStringArray(trackTypesResId);

                            	expander.author = playlist.author;
                        	    expander.description = playlist.description;
                        	    expander.category = playlist.category;
                        	    expander.trackType = playlist.trackType;

                            	expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                        	}
                    	}
                    }
                    
                    // A cancelled expander takes precedence over any result it returned; the
                    // expanded playlist is then discarded and currentPlaylist keeps the unexpanded
                    // one.
                    if (expander != null && expander.isCancelled()) {
                        // Expansion cancelled
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                    	// Successfully expanded a playlist
                	    this.setStatus(PlaylistStatus.EXPANDED);
                		if (expandedPlaylist != null) {
                			// Let the app know the playlist has been expanded
                			Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers and any later SAVE see
                            // the expanded version.
                            Radio218239_PlaylistManager.currentPlaylist = expandedPlaylist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            	    	    	
                            sendBroadcast(messageIntent);                        	
                		}
                        
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and a second broadcast follows.
                        if (saveAfterExpanding) {
                        	this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelRequested) {
                    	// Expansion failed
                	    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	    this.broadcastError(null, playlistId);
                    }
                } else {
            	    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always uses the static currentPlaylist, since the intent carries only a
                // filename.
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// Save the current playlist, then broadcast a message to let the app
            	// know that the playlist has been saved.
                this.savePlaylist(Radio218239_PlaylistManager.currentPlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // NB: do nothing here.  This is handled in onStartCommand()
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued for the worker, which lets CANCEL reach
	 * a request already in progress; other actions pass straight through to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
		    if (ACTION_CANCEL.equals(action)) {
				// Set first so the worker sees the cancellation even when no loader or expander
				// has been created yet.
				this.cancelRequested = true;

		        if (this.loader != null) {
		            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		    
		        if (this.expander != null) {
		            this.expander.cancel();
		        }
		        
		        // Stopping the service leads to onDestroy, which cancels the loader and expander
		        // again if they are still pending or running.
		        this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
