/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist, and reports each outcome by broadcast.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a PlaylistLoader and
 * checks its age, EXPAND builds a playlist from the current one and four string-array resources
 * and may then save it, and SAVE writes the current playlist. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can read progress through
 * the static helpers without a service instance. A CANCEL intent is handled in onStartCommand on
 * the main thread, which flags the loader and expander the worker is using.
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
 * <p>
 */
public class Radio218235_PlaylistManager extends IntentService {

	/**
	 * Name of the private SharedPreferences file that holds the persisted status; setStatus writes
	 * to it and getStatus reads from it, so both must use the same name.
	 */
	static private final String PREFERENCES_NAME = "com.mivorio.dev689882.app761068.Radio218235.PlaylistManager";

	/**
	 * The status is stored under this key as its enum name() and read back with valueOf.
	 */
	static private final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives the service instance: LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing here clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the worker's current loader or expander; savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio218235_PlaylistManager() {
		// The string names the worker thread that IntentService creates.
		super("Radio218235_PlaylistManager");
	}

	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or failed. A cancel leaves the status as the caller left it, a failure is ERROR_LOADING. A
	 * gracePeriod of zero or less turns off the age check. A negative age, meaning the file was
	 * modified after loadedTime, counts as stale. Example: a gracePeriod of 86400000 and a file
	 * 90000000 ms old gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long gracePeriod) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the file's age is measured from the moment
				// loading began.
				long loadedTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageOfFile = loadedTime - loader.lastModified;
					if (gracePeriod > 0 && (ageOfFile < 0 || ageOfFile > gracePeriod)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; with the order reversed this catch would be unreachable and would not
				// compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context without a running service. It
	 * returns UNKNOWN when nothing has been stored yet, and valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE start from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a new PlaylistLoader that wraps the playlist. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is stored before writing so that onDestroy leaves this loader running instead
			// of cancelling it mid-save.
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field makes this loader the one that CANCEL and onDestroy act on.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here keeps the error path below for failures only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together; commit writes synchronously, so the stored
	 * value has changed before this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses the current status name as the reason, so callers set the status first; filename and
	 * playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the service.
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

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while the
	 * worker is still busy with an earlier request. The intent is still passed to super, which
	 * queues it for onHandleIntent, where the CANCEL branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
	 * Cancels any pending or running loader or expander, except the loader while status is SAVING,
	 * so a save in progress is not cut short.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread one intent at a time; requests queued after a CANCEL still
	 * run, but they see the cancelled flag.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports it while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
				// With no extra, the age limit defaults to one day; a value of zero or less turns
				// the age check off in loadPlaylist.
				final long gracePeriod = intent.getLongExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, gracePeriod);
					// Any of three signals turns the result into CANCELLED_LOADING: the service
					// flag, a cancelled loader, or a cancelled expander left from an earlier
					// EXPAND. The check runs after loadPlaylist returns, so a cancel during the
					// load discards even a playlist that loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist becomes current before the broadcast is sent,
								// so receivers that call getCurrentPlaylist see it; the status
								// stays FRESH.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					// Callers must pass all four array ids; a missing extra leaves 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesRes = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String destinationFilename = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME");
					// Saving follows only when the SAVE_AFTER_EXPANDING extra is true and the
					// filename is not empty.
					final boolean saveAfterExpanding = !"".equals(destinationFilename) && intent.getBooleanExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A CANCEL received earlier in this service instance skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// Stored in the field before expanding, so a CANCEL on the main
								// thread can reach it through expander.cancel().
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesRes);
									String[] titles = resources.getStringArray(titlesRes);
									String[] descriptions = resources.getStringArray(descriptionsRes);
									String[] trackTypes = resources.getStringArray(trackTypesRes);
									Playlist.PlaylistExpander activeExpander = expander;
									activeExpander.description = sourcePlaylist.description;
									activeExpander.shoutcast = sourcePlaylist.shoutcast;
									activeExpander.trackType = sourcePlaylist.trackType;
									activeExpander.flag = sourcePlaylist.flag;
									expandedPlaylist = activeExpander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// The expander's own cancel flag is checked after the build, so a cancel
					// during expansion reports CANCELLED_EXPANDING instead of EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with LOAD, the expanded playlist replaces the current one
								// before the broadcast is sent.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the PLAYLIST_EXPANDED broadcast and moves the
							// status on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, destinationFilename);
							}
						} else if (!cancelled) {
							// A null result without a cancel is reported as ERROR_EXPANDING; after
							// a cancel, nothing more is sent from here.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.CANCEL".equals(action)) {
				// no op -- see onStartCommand()
			}
		}
	}
}
