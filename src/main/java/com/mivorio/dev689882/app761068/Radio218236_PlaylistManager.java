package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand instead, on the main thread, so it can interrupt a request
 * that is already running.
 */
public class Radio218236_PlaylistManager extends IntentService {

	public Radio218236_PlaylistManager() {
		super("Radio218236_PlaylistManager");
	}
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and can be read through the package
	 * accessors after the service stops. It is replaced only by a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by CANCEL and read on the worker thread. Nothing shown resets it, so
	 * it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Package private accessors
	// for the loaded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio218236_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns the playlist only when it was read and is fresh. On any other outcome it returns
	 * null and the status tells why: STALE, NOT_FOUND or ERROR_LOADING (also for a loader that
	 * failed without an exception). If the loader was cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!(loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.lastModified;
					// A maxAge of 0 or less turns the age check off. A negative age means the
					// saved time is later than now, and it counts as stale. With the default of
					// 86,400,000 ms, a file saved 25 hours ago is stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast. A
	 * null filename is left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see this save. The SAVING status then keeps it
			// from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop loading/expanding on service termination,
		// but let a running save finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but
	 * the processing happens on a worker thread that runs independently from other application logic. So, if this code
	 * takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything
	 * else. When all requests have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			/* PlaylistManager.action.LOAD:
			 * Loads the specified playlist asynchronously
			 * 
			 * extra:
			 *   PlaylistManager.extra.FILENAME
			 *     [string] the filename of the playlist
			 *     
			 *   PlaylistManager.extra.MAX_AGE_MILLISECS
			 *     [long] the maximum age of saved playlists to load (in millisecs)
			 *     
			 * broadcast:
			 *   PLAYLIST_LOADED: a Playlist was successfully loaded
			 *     
			 *   PLAYLIST_NOT_LOADED: a Playlist was unable to be loaded
			 *   
			 *   ERROR: an error occurred while loading
			 */
			if ("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000. This fits in an int before being widened to
				// long.
				final long maxAge = intent.getLongExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 24 hours
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = null;
					
					playlist = loadPlaylist(filename, maxAge);
					
					// The request counts as cancelled if the flag is set, or if either the loader
					// or the expander held by this instance reports cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
		
								// Broadcasts the Intent.
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever status loadPlaylist left behind, so receivers can
							// tell a stale file from a missing or unreadable one.
							broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
	
							// Broadcasts the Intent.
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			/* PlaylistManager.action.EXPAND:
			 * Expands the loaded playlist asynchronously
			 * 
			 * extra:
			 *   PlaylistManager.extra.FILES_RES_ID
			 *     [int] the resource ID of the string-array of filenames
			 *     
			 *   PlaylistManager.extra.TITLES_RES_ID
			 *     [int] the resource ID of the string-array of titles
			 *     
			 *   PlaylistManager.extra.DESCRIPTIONS_RES_ID
			 *     [int] the resource ID of the string-array of descriptions
			 *     
			 *   PlaylistManager.extra.TRACK_TYPES_RES_ID
			 *     [int] the resource ID of the string-array of track types
			 *     
			 *   PlaylistManager.extra.SAVE_AFTER_EXPANDING
			 *     [boolean] true to save the expanded playlist
			 *     
			 *   PlaylistManager.extra.FILENAME
			 *     [string] the filename to save the playlist to
			 *     
			 * broadcast:
			 *   PLAYLIST_EXPANDED: the Playlist was successfully expanded
			 *     
			 *   ERROR: an error occurred while expanding
			 */
			else if ("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Take the loaded playlist
				Playlist playlist = currentPlaylist;
				// Kept because playlist is swapped for the expanded one or for null. The error
				// broadcasts need the original id.
				String oldId = null;
				
				if (playlist != null) {
					oldId = playlist.id;
					
					final int filesResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename =
							intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. If saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							(!"".equals(filename)) &&
							intent.getBooleanExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Expand playlist
					if (!cancelled && playlist != null) {
						Resources res = this.getResources(); // get resources of package
	
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.annotation = playlist.annotation;
								expander.imageUrl = playlist.imageUrl;

								// The expanded playlist keeps the loaded playlist's id, title,
								// creator, info, annotation and image.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						// playlist is non-null here, so this branch is reached only when cancelled
						// is set.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
	
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
							// Broadcasts the Intent.
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast. The status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			}
			/* PlaylistManager.action.SAVE:
			 * Saves the playlist asynchronously.
			 *   PlaylistManager.extra.FILENAME
			 *     [string] the filename to save the playlist to
			 *     
			 * broadcast:
			 *   PLAYLIST_SAVED: the Playlist was successfully saved
			 *     
			 *   ERROR: an error occurred while saving
			 */
			else if ("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Take the loaded playlist
				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			// Cancelling is handled in onStartCommand
			else if ("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * The status is written with commit, not apply, so the value is stored before the next step.
	 * The static queries read this stored value, not the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager", MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each broadcast carries the current status so receivers can tell which operation failed. The
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Broadcasts the Intent.
		sendBroadcast(broadcastIntent);
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPrefs = 
				contextWrapper.getSharedPreferences("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager", MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = 
					PlaylistStatus.valueOf(
							playlistPrefs.getString("STATUS", 
									PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Whether the service is currently expanding the playlist.
	 * 
	 * @param contextWrapper
	 * @return true if the service is expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the service is currently loading the playlist.
	 * 
	 * @param contextWrapper
	 * @return true if the service is loading the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING also counts as loading.
		return 
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the service is currently saving the playlist.
	 * 
	 * @param contextWrapper
	 * @return true if the service is saving the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return 
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
	 * expander while onHandleIntent is still busy. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if ("com.mivorio.dev689882.app761068.Radio218236.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Cancels the load/expansion
				// and quits immediately
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
