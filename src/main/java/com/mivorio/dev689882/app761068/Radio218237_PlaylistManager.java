/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each status change goes through setStatus, which stores
 * the status both in a volatile field and in a private SharedPreferences file, so other components
 * can read it through getStatus and the is... helpers. A successful load or expand replaces the
 * static current playlist, which expand then uses as its input and save writes out, so expand and
 * save need an earlier load or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, outside the queue, by setting a flag, cancelling the active
 * loader or expander and stopping the service.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * load, expand and save playlist requests and request cancellations.
 */
public class Radio218237_PlaylistManager extends IntentService {

	/**
	 * The last status is kept in this private preferences file, so it outlives the service
	 * instance and any component with a context can read it.
	 */
	final public static String	STATUS_PREFS_FILENAME		 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager";

	final public static String	STATUS_PREF_KEY_STATUS		 = "STATUS";

	/**
	 * LOAD, EXPAND and SAVE are matched in onHandleIntent; CANCEL is matched only in
	 * onStartCommand.
	 */
	final public static String	ACTION_LOAD					 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.action.LOAD";
	final public static String	ACTION_EXPAND				 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.action.EXPAND";
	final public static String	ACTION_SAVE					 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.action.SAVE";
	final public static String	ACTION_CANCEL				 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.action.CANCEL";

	final public static String	EXTRA_FILENAME				 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, a load uses one day as the maximum age.
	 */
	final public static String	EXTRA_MAX_AGE_MILLISECS		 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final public static String	EXTRA_STATUS				 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS";
	final public static String	EXTRA_PLAYLIST_ID			 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID";
	final public static String	EXTRA_FILES_RES_ID			 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID";
	final public static String	EXTRA_TITLES_RES_ID			 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID";
	final public static String	EXTRA_DESCRIPTIONS_RES_ID	 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final public static String	EXTRA_TRACK_TYPES_RES_ID	 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	final public static String	EXTRA_SAVE_AFTER_EXPANDING	 = "com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * All of these are sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status name in
	 * EXTRA_STATUS.
	 */
	final public static String	BROADCAST_PLAYLIST_LOADED	 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final public static String	BROADCAST_PLAYLIST_NOT_LOADED	 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final public static String	BROADCAST_PLAYLIST_EXPANDED	 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final public static String	BROADCAST_PLAYLIST_SAVED	 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final public static String	BROADCAST_ERROR				 = "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so the playlist can be read through getCurrentPlaylist after the service is gone; it
	 * is replaced only by a successful load or expand.
	 */
	private static Playlist		currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus	status	 = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Set by a cancel request and checked after a load and before and after an expand.
	 */
	private volatile boolean	cancelled;

	public Radio218237_PlaylistManager() {
		super("Radio218237_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; setStatus stores name(), so the stored
	 * string converts back through valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				STATUS_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop any loading or expanding that is still in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file is fresh. For example, with maxAge one day
	 * (86,400,000 ms) and a file changed two days ago, age is 172,800,000 > maxAge, so the status
	 * becomes STALE and null is returned. A maxAge of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so the time spent loading does not add to the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled load returns null and leaves the status at LOADING; onHandleIntent then
			// reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			long age = now - loader.lastModified;
			// A negative age, a modification time later than now, also counts as stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; a successful save returns before that tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts the current status as an error.
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the stored status is updated before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel that arrives after a
					// successful load still reports CANCELLED_LOADING and leaves currentPlaylist
					// unchanged.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast that the playlist load has returned
							// successfully.
							final Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						}
					} else {
						// Broadcast that the playlist load has failed.
						final Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bIntent);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on the playlist left by an earlier load or expand; with none, it
				// reports ERROR_EXPANDING with no id.
				final Playlist original = currentPlaylist;
				if (original != null) {
					final String playlistId = original.id;
					Playlist expandedPlaylist = null;
					// Missing resource ids default to 0 and are passed to getStringArray
					// unchanged.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename does not equal "", so the flag alone decides; savePlaylist
					// then rejects the null filename with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(original.id,
									original.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Metadata that the expander is not built from is copied across
								// from the original.
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								expander.author = original.author;
								expander.created = original.created;

								// Expand the playlist.
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// The !cancelled test on the last branch stops a second error broadcast when
					// the early cancel branch has already reported.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast that the playlist expansion has returned
							// successfully.
							final Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original before the broadcast,
							// and a save afterwards writes this new playlist.
							currentPlaylist = expandedPlaylist;
							bIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(bIntent);
						}

						// Saving follows the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the service stops, onDestroy cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
