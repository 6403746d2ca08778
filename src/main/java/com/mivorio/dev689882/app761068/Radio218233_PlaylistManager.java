package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio218233_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.dev689882.app761068.Radio218233.PlaylistManager";
	private static final String PREFERENCES_KEY_PLAYLIST_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand() and onDestroy() read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// Playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance; other components read it through
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	public Radio218233_PlaylistManager() {
		super("Radio218233_PlaylistManager");
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(android.content.Intent)}
	 *            .
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Loading playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get input extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a value of 0 or
				// less accepts a cache of any age.
				final long max_age = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// Error loading if no file
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					final Playlist loaded_playlist = loadPlaylist(filename,
							max_age);

					// Checked after the load returns, so a cancel that arrives mid-load discards
					// whatever was read.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Nothing loaded
						broadcastError(filename, null);
					} else if (loaded_playlist != null) {
						if (loaded_playlist != null) {
							// Broadcast the loaded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Set static before broadcast
							Radio218233_PlaylistManager
									.setCurrentPlaylist(loaded_playlist);

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Receivers get only the filename, so they must find the playlist
							// already in currentPlaylist.
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Error loading
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND, as set by loadPlaylist().
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding playlist

				setStatus(PlaylistStatus.EXPANDING);

				// Using the static playlist
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// Store the playlist id for the error broadcasts
					final String playlist_id = playlist.id;

					// Get extras
					final int files_res_id = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the flag; savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					boolean save_after_expanding = false;
					if (!"".equals(filename)) {
						save_after_expanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					// Expand here
					Playlist expanded_playlist = null;

					// Check cancelled before start
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
					} else {
						// Make sure playlist exists
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Make new expander object
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title);
								if (expander != null) {
									// All four array extras must be given; an absent one defaults
									// to 0, which is not a valid resource, so getStringArray()
									// throws.
									final String[] files = res
											.getStringArray(files_res_id);
									final String[] titles = res
											.getStringArray(titles_res_id);
									final String[] descriptions = res
											.getStringArray(descriptions_res_id);
									final String[] track_type_names = res
											.getStringArray(track_types_res_id);

									// Set values from original
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;

									expanded_playlist = expander.expand(files,
											titles, descriptions,
											track_type_names).build();
								}
							}
						}
					}

					// Checked after expand() returns, so a cancel during expansion discards a
					// playlist that was already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist_id);
					} else {
						// Finished expanding, broadcast error or success
						if (expanded_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (expanded_playlist != null) {
								// Broadcast the expanded playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Set static before broadcast
								Radio218233_PlaylistManager
										.setCurrentPlaylist(expanded_playlist);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										expanded_playlist.id);
								sendBroadcast(broadcastIntent);
							}

							// Save if needed
							if (save_after_expanding) {
								// Runs after the EXPANDED broadcast, so listeners see the
								// expansion before the save moves status to SAVING.
								savePlaylist(expanded_playlist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// No filename since not connected with filename
							broadcastError(null, playlist_id);
						}
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// No filename since not connected with filename
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saving playlist

				setStatus(PlaylistStatus.SAVING);

				// Using the static playlist
				savePlaylist(Radio218233_PlaylistManager
						.getCurrentPlaylist(), intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling current operation

				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Save playlist synchronously. Does not expand.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
		// an IOException does the same.
		boolean success_saving = false;

		// Check input
		if (playlist == null || filename == null || "".equals(filename)) {
			success_saving = false;
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing storage lets onStartCommand() cancel this save, while onDestroy() leaves
			// it running because status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);

			if (storage != null) {
				try {
					storage.save(this, filename);
					success_saving = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (success_saving) {
			setStatus(PlaylistStatus.SAVED);

			// Broadcast saved
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}

	}

	private Playlist loadPlaylist(final String filename, long max_age) {
		// Attempt to load the playlist
		storage = new Playlist.PlaylistLoader();
		Playlist loaded_playlist = null;
		if (storage != null) {
			try {
				// Time is taken before loading, so the time spent reading is not counted in the
				// age.
				final long current_time = System.currentTimeMillis();

				storage.load(this, filename);

				// A cancelled or failed load returns null; only a failure sets the status here.
				if (storage.isCancelled() || storage.isFailed()) {
					loaded_playlist = null;
					if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long actual_age = current_time - storage.lastModified;
					// A timestamp later than now gives a negative age and is treated as stale.
					// Example: max_age 86,400,000, timestamp 1,000, now 50,000 gives age 49,000,
					// so the playlist is fresh.
					if (max_age <= 0L || (actual_age >= 0L && actual_age <= max_age)) {
						loaded_playlist = storage.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				loaded_playlist = null;

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

				loaded_playlist = null;
			}
		}
		return loaded_playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unlike onHandleIntent(), this runs on the main thread as soon as the intent arrives, so
		// a cancel can reach a request that is still being processed.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancel loading, expanding...
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy(), which repeats the cancel except for a save in
				// progress.
				stopSelf();
			}
		}

		// IntentService overrides onStartCommand() to send an Intent to onHandleIntent() to
		// be processed on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Persisted as well as kept in a field, so getStatus() can answer from any component without
	 * a service instance. commit() writes synchronously before the caller broadcasts.
	 */
	private void setStatus(PlaylistStatus current_status) {
		status = current_status;

		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_PLAYLIST_STATUS, current_status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the status first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
		if (preferences != null
				&& preferences.contains(PREFERENCES_KEY_PLAYLIST_STATUS)) {
			current_status = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCES_KEY_PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return current_status;
	}

	/**
	 * Reads the persisted status, so the result holds even while no instance of this service is
	 * running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus current_status = Radio218233_PlaylistManager
				.getStatus(context);

		return current_status == PlaylistStatus.LOADING
				|| current_status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Radio218233_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus current_status = Radio218233_PlaylistManager
				.getStatus(context);

		return current_status == PlaylistStatus.SAVING
				|| current_status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio218233_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the loader unless it is saving
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning())) {
			// Setting the state is what signals the loader; the worker sees it through
			// isCancelled() after load() returns.
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel expander if running
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

}
