/*
 * Shows a radio playlist and controls a bound AudioService through play, pause and stop buttons, a
 * time readout and toolbar actions. Expandable playlists are loaded from, or expanded into, a JSON
 * file by Radio218233_PlaylistManager. Its broadcasts reach PlaylistManagerReceiver and are synced
 * into the service; otherwise onCreate builds the list straight from resource arrays.
 * AudioServiceReceiver applies service events only while the service holds a matching playlist.
 * Row menus start a track info lookup behind a progress dialog and then show a details dialog, or
 * set a track as a system sound after permission steps. onStart binds and registers receivers, and
 * onStop undoes both.
 */
package com.mivorio.dev689882.app761068;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row click and row
 * context-menu listener. Tapping a row therefore ends in playTrack, and long-pressing a row ends
 * in onRowContextMenu.
 */
public class Radio218233 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	//=================================================================================
	// View and MenuItem IDs

	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Group ids tell context actions apart in onContextItemSelected, while each menu item's id
	 * carries the row position. onRowContextMenu adds only the track info, ringtone, notification,
	 * alarm and share groups. onContextItemSelected also accepts the cache, playback and reset
	 * groups.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_ONLY = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_REPLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * The first three codes double as the "type code" passed through requestSetSound and returned
	 * in onRequestPermissionsResult, so the value alone decides which sound type is set. The
	 * write-settings code is separate and is used only with startActivityForResult.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Ids for the managed dialogs. The load dialog is a spinner whose onPrepareDialog starts the
	 * lookup, and the info dialog shows the finished result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_LOAD_DIALOG = 3;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean verbose = true;

	/**
	 * Text shown by the details dialog. setTrackInfoText fills these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and setTrackInfoView hides a section whose text
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Item whose info is being looked up. It is set before the load dialog is shown and saved as
	 * the "GettingTrackInfo" parcelable. It is cleared when the lookup finishes, fails or is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * True from showTrackInfo until the user presses OK or cancels the details dialog.
	 * onPrepareDialog fills the dialog's views only while this is set, and onCreate restores it.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewHtml compares this with a live stream's uri. A match skips a fresh LoadListener fetch
	 * and posts Radio218233TrackInfoRunnable instead. The value is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Vertical scroll of the details dialog. It is read from the live view in onSaveInstanceState,
	 * reset to 0 for a newly filled dialog, and reapplied once the description text is set.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The running lookup. It is cancelled when the load dialog is cancelled or the activity is
	 * destroyed, and set to null once a result arrives.
	 */
	Cancelable trackInfoTask;

	/**
	 * LoadResult.empty() is compared by identity, so only that shared instance or null counts as
	 * "no result". Artist, album and year are always cleared, which hides those sections in the
	 * dialog.
	 */
	private void setTrackInfoText(AudioItem item, LoadResult result) {
		if (result == null || result == LoadResult.empty()) {
			// no LoadResult
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			// The title and description are separated by two platform line separators, so title
			// "Morning" with description "News" shows "Morning", a blank line, then "News".
			String nl = System.getProperty("line.separator");
			if (result.getDescription().length() > 0) {
				trackInfoTitle = item.title + nl + nl + result.getDescription();
			} else {
				trackInfoTitle = item.title;
			}

			// Any non-zero online value reads as online. The status then grows to five lines:
			// online state, current and unique listeners, peak, max, and bitrate.
			String status = result.online != 0 ?
					getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

			status += nl + getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners);
			status += nl + getString(R.string.metadata_peak_listeners, result.peakListeners);
			status += nl + getString(R.string.metadata_max_listeners, result.maxListeners);
			status += nl + getString(R.string.metadata_bitrate, result.bitrate);

			trackInfoShoutcast = status;
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item in both branches, so it shows even when no
		// LoadResult arrived.
		trackInfoDescription = item.description;
	}

	/**
	 * Starts null and gets its value from onCreate or from a manager broadcast. onServiceConnected
	 * may replace it with the service's own instance when the two match, so both sides then share
	 * one object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheListener cacheInfo;

	private CacheStatusTask cacheStatusTask;

	private int toolbarColor;

	// resource used for the app name in share texts
	int appNameResId = -1;

	/**
	 * Replaced with PodcastPreferences.getPlayMode in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Last title passed to setTrackTitle, kept even if no view was found. It is saved under
	 * "StatusText" and compared with the no_track string before a stop clears the title.
	 */
	private String statusText;

	/**
	 * These views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar
	 * so they are found again, and playTrack nulls trackTitleView so that updateNowPlayingUi
	 * rewrites the title from the service.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Shows the pause button instead of play only when the caller reports playing and the service
	 * holds this playlist. A missing button view is skipped.
	 */
	private void updateControlButtons(boolean playing) {
		// Example: the service plays another screen's playlist, so playing is true but
		// isPlayingThisPlaylist is false, and the play button stays visible.
		boolean playerIsPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * Flipped on each tick of blinkHandler, so the time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Each run toggles the current-time view's visibility. Nothing happens until startBlinking
	 * calls start, which is done on pause or when reconnecting to a paused service.
	 */
	private RepeatingTask blinkHandler = new RepeatingTask(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			}
	);

	/**
	 * Forces the time text visible after stopping, so a blink that ended on an invisible tick does
	 * not leave the time hidden. It does nothing while currentTimeView has not been found.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With these defaults the row menu offers only track info and share. onContextItemSelected
	 * checks each flag again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * onCreateOptionsMenu keeps the share item as an always-shown action when this is true and
	 * removes it otherwise.
	 */
	private boolean shareVisible = true;

	private Toast toast = null;

	/**
	 * ARGB ints: alpha 0xDF over white. applyToolbarColor replaces both from the toolbar theme or
	 * from the swatch colour.
	 */
	private int playerColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy. It may be null at any
	 * time, so every use in this class checks it first.
	 */
	private AudioService audioService;

	/**
	 * serviceBindRequested is set as soon as bindService is called, so onStart does not bind again
	 * while a connection is pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference rather than the service itself, so audioService can
			// still be null here; the steps below check it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			// onStop stops the blinking, so reconnecting to a service that is paused on this
			// playlist starts it again.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// look for existing list in service
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives this screen's list with
				// autoplay disabled and the same player type 3 used by the other calls in this
				// class.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service does not yet have a list
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent list, the activity adopts the
					// service's instance and points the adapter at it, so the current index and
					// state are shared. If the service holds a different non-empty list, nothing
					// changes here.
					if (playlist.matches(servicePlaylist)) {
						// use service list if it matches
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// =================================================================================
	// Following is for cache service:
	//
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects; the connection callbacks are the only code here
	 * that set it.
	 */
	private boolean cacheServiceBound;
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Points the cache service at this screen's own cache file each time it connects.
			audioCacheService.switchCache("Radio218233_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The cache listener is dropped with the connection.
			cacheInfo = null;
		}
	};

	/**
	 * Refreshes the seek bar and time text from the service position. It reposts itself after 1000
	 * ms only while the service reports playing, so the chain stops on its own after a pause or
	 * stop. updateNowPlayingUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// seekbar & time
					int trackPosition = audioService.getPosition();
					// A position of -1 is passed to the seek bar as it is, while the time text
					// falls back to "0:00".
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setTimeText(TimeFormat.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setTimeText("0:00");
					}

					// The repost goes onto the seek bar when one exists and onto the time view in
					// the other branch.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// just time
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						setTimeText(TimeFormat.format(trackPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is decided by the shared checker for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.canReach(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio218233_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-casing "Radio" and appending the suffix gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Marks the row as current in the playlist first, so the list shows the selection even if the
	 * service is missing. Playback starts only when the adapter has an item at that position and
	 * the service is bound. The service then gets the list and a play action carrying TRACK_INDEX.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", position);
			startService(startIntent);

			// updateNowPlayingUi rewrites the title only while this field is null, so clearing it
			// makes the next update read the new track's title from the service.
			trackTitleView = null;

			// If not yet bound, binding with the same start intent lets onServiceConnected refresh
			// the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// ensure now playing visible
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Finds the seek bar if needed, then zeroes it and the time text. Stopped broadcasts use this.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * statusText is stored before the view lookup, so the title survives in the bundle even when
	 * the view is absent.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Reconciles cache entries for every playlist row with the files on disk and with the service,
	 * and returns whether any entry changed. The loop checks isCancelled between rows, so
	 * cancel(true) in onStop ends it early. onPostExecute redraws the list only when something
	 * changed and the task was not cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
		Radio218233 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The value is the boxed boolean returned by doInBackground.
			Boolean playlistChanged = (Boolean) result;
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] nothing) {
			// Nothing is done without a playlist and a bound cache service, and the result is then
			// false.
			boolean playlistChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepDownloadedMusic = CachePreferences.isEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// With no audio service only stale download flags are cleared. The other branch
				// also handles auto-download and mirrors the service's playback state.
				if (activity.audioService == null) {
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Only downloaded entries are reset. They count as not downloaded
								// when downloads aren't kept, the uri is empty, or the cached file
								// no longer exists.
								if (cacheItem.downloaded) {
									// Example: when keeping downloads is turned off, every
									// downloaded entry is reset to not downloaded and the list is
									// marked changed, even if its file still exists.
									if (!keepDownloadedMusic || activity.audioCacheService == null || uri == null
											|| uri.length() == 0
											|| !new File(activity.audioCacheService.getPath(uri)).exists()) {
										activity.audioCacheService.setDownloaded(uri, false);
										playlistChanged = true;
									}
								}
							}
						}
					}
				} else {
					// activeItem is the service's current item only when the service plays an
					// equivalent list. Otherwise it is AudioItem.empty(), which no row is expected
					// to match, so every PLAYING or STREAMING entry is stopped.
					boolean isTrackMedia = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem activeItem = isTrackMedia ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isActiveItem = item.matches(activeItem);
							if (activity.audioCacheService.contains(uri)) {
								// set not downloaded if the file is gone or downloads are not kept
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (!keepDownloadedMusic || activity.audioCacheService == null || uri == null
											|| uri.length() == 0
											|| !new File(activity.audioCacheService.getPath(uri)).exists()) {
										activity.audioCacheService.setDownloaded(uri, false);
										playlistChanged = true;
									}
								}

								CacheItem.Status cacheState = cacheItem.status;
								// Auto-download picks up queued entries that are downloadable and
								// not live streams. It uses the same download arguments as the
								// cache-only menu action.
								if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING)
										&& (!isTrackMedia || !isActiveItem)) {
									// A PLAYING or STREAMING status left on a row that is not the
									// service's active item is reset to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									playlistChanged = true;
								}
							}
							// For the active row the cache status follows the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. Any other state
							// leaves the status unchanged. Because these writes mark the list
							// changed on every pass, an active, playing row causes a redraw each
							// time the task runs.
							if (isTrackMedia && isActiveItem) {
								// mirror the service state for the active item
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										playlistChanged = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			return playlistChanged;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//
	// end outer cache service code
	// =================================================================================

	private final Handler handler = new Handler();

	/**
	 * Applies AudioService broadcasts to the player controls. Every action is ignored while the
	 * service holds another playlist or is not bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingThisPlaylist uses matches, so an equivalent list held by the service counts
			// as this one.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.STATE");
				intent.getIntExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the service's title and the pause button, stops blinking and
					// zeroes the progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On stop the title is cleared unless it already shows the no_track text, so
					// that placeholder stays.
					case Stopped:
						resetSeekBar();
						updateControlButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updateNowPlayingUi restarts the once-a-second progress updater for the new
					// playback.
					case Playing:
						updateNowPlayingUi();
						updateControlButtons(true);
						stopBlinking();
						break;
					// While paused the play button returns and the time text blinks.
					case Paused:
						updateControlButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so per-row play state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED".equals(action)) {
				// update time
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0 and shows "0:00".
					int seekPosition = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormat.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no_track string. While the service is
				// stopped, other text is replaced by an empty title unless the no_track text is
				// already showing.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// ignore it if stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Example: stopped with "Song A" showing; a broadcast of "Song B" clears
						// the title instead of showing "Song B".
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev689882.app761068.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any value other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Requires mounted external storage and a valid row. Live streams are refused, and the
	 * ringtone type is refused while hasTelephony is false. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int selection, int which) {
		boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (storageReady) {
			if (playlist != null) {
				// An out-of-range row, including the -1 of a cleared pending selection, yields
				// null and produces the error toast.
				AudioItem item = playlist.isValidIndex(selection) ? playlist.getItem(selection) : null;
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					// start intent service to set ringtone
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(which));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						// hasTelephony reports false only when a TelephonyManager exists and its
						// phone type is PHONE_TYPE_NONE.
						if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM", item);
							// The playlist folder goes with the item; onPrepareDialog uses the
							// same folder to build asset paths.
							String folder = playlist.folder;
							intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE", which);

							startService(intent);
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * False while unbound or before a playlist exists. It compares lists with matches rather than
	 * by identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the resource arrays pass Playlist.isExpandable; the list then goes through the
	 * manager's file instead of being built directly. It is saved in the bundle and gates the
	 * reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Creates the adapter once, with this activity as both row listeners, and later only swaps its
	 * playlist. It then scrolls to the row index saved by savePlaylistState, which defaults to 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio218233));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}

			}
			// getPreferences is private to this activity class, so these keys do not mix with
			// other screens' list positions.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsRefresh) {
				if (playlist != null && audioService != null) {
					boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
						playTrack(0);
					}
					needsRefresh = false;
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index when a playlist exists. It runs on pause and before a refresh, and commit writes
	 * synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean needsRefresh;

	/**
	 * Joins the present parts as "title (artist, album, year)" and wraps the result in the
	 * listening_to string. Example: title "Song", artist "Band", no album, year "1999" gives "Song
	 * (Band, 1999)". A null item gives empty text, which is still passed through listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty; otherwise the bare title remains.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// Items that show their uri get it appended after a space.
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// Without a title the uri stands in, or empty text if the uri is empty too.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back and
	 * outside touches reach the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * -1 means nothing is pending. Otherwise the fields hold the request type code (1 to 3) and
	 * the row, kept across the asynchronous permission steps. They are cleared on denial, cancel
	 * or completion.
	 */
	private int pendingPermissionType = -1;   // saves state for when user allows permission to write settings
	private int pendingPermissionSound = -1;

	/**
	 * Before Android M the settings check is skipped and reports true; from M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canSet;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canSet = Settings.System.canWrite(this);
		} else {
			canSet = true;
		}
		return canSet;
	}

	/**
	 * Runs on return from the system write-settings screen. The permission is checked directly
	 * instead of reading resultCode, and the pending sound request resumes only if it is still
	 * recorded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				// Resuming goes through requestSetSound again, so the storage permission is still
				// checked before the sound is set.
				if (pendingPermissionType != -1 && pendingPermissionSound != -1) {
					requestSetSound(pendingPermissionType, pendingPermissionSound);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionSound = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the type code recorded by requestSetSound. A grant in the first result
	 * sets the pending row as that sound type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every result, including unrelated codes passed to the
		// base class.
		pendingPermissionType = -1;
		pendingPermissionSound = -1;
	}

	/**
	 * Scroll position and playback state are saved before the screen can be killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Expandable playlists are refreshed on return to this screen. EXPANDED re-expands from
	 * resources, SAVED reloads the file, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio218233_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	// Called by the track info callbacks once a request has ended.
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// A newly filled dialog starts at its top.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// The dialog's views are filled from the fields by onPrepareDialog when it is shown.
	void updateControlsForTrackInfo() {
	}

	/**
	 * Clears the lookup state at once, so onSaveInstanceState does not keep a finished lookup. The
	 * dialog work is posted to the handler so it runs on the thread that created the handler, the
	 * UI thread for an activity.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the managed spinner entirely instead of just hiding
					// it.
					removeDialog(TRACK_INFO_LOAD_DIALOG);

					setTrackInfoText(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});

		}
	}

	/**
	 * Records the pending request, then asks for confirmation before sending the user to the
	 * system write-settings screen for this package. onActivityResult continues from there, while
	 * declining or cancelling clears the pending values.
	 */
	private void requestWriteSettings(int typeCode, int selection) {
		pendingPermissionType = typeCode;
		pendingPermissionSound = selection;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The request code 50 lets onActivityResult recognise the return from this
						// screen.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String uriString = "package:com.mivorio.dev689882.app761068";
						permissionIntent.setData(Uri.parse(uriString));

						startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionSound = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionSound = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * The pending values are recorded first because the permission dialog answers asynchronously.
	 * Once storage permission is granted, the matching sound is set at once and the pending values
	 * are cleared. An unknown type code sets nothing.
	 */
	private void requestSetSound(int typeCode, int selection) {
		pendingPermissionType = typeCode;
		pendingPermissionSound = selection;
		// Setting a sound first needs WRITE_EXTERNAL_STORAGE.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog explains before the system
			// request. The request code is pendingPermissionType read at click time.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio218233.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionSound = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionSound = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// The type code itself is the request code, so onRequestPermissionsResult knows
				// which sound to set.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
			}
		} else {
			switch (typeCode) {
				case SET_RINGTONE_PERMISSION_REQUEST:
					setItemAsSound(selection, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_PERMISSION_REQUEST:
					setItemAsSound(selection, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_PERMISSION_REQUEST:
					setItemAsSound(selection, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionSound = -1;
		}
	}

	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then starts the
	 * spinner. It is saved under "StartProgressWhenActionReady".
	 */
	private boolean startProgressWhenReady;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Fills the details dialog from the trackInfo fields. The title falls back to
	 * track_has_no_title. The artist, album, year, stream status and description sections each
	 * hide their heading, divider and text when the text is null or empty. It does nothing until
	 * onCreateDialog has inflated trackInfoView.
	 */
	private void setTrackInfoView() {
		TextView text;
		View heading;
		View line;

		if (trackInfoView == null) {
			return;
		}

		text = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (text != null) {
			// Only the title has fallback text; the other sections disappear when empty.
			if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
				text.setText(getString(R.string.track_has_no_title));
			} else {
				text.setText(trackInfoTitle);
			}
		}

		heading = trackInfoView.findViewById(R.id.artist_heading);
		line = trackInfoView.findViewById(R.id.artist_line);
		text = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoArtist);
				text.setVisibility(View.VISIBLE);
			}
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		text = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoAlbum);
				text.setVisibility(View.VISIBLE);
			}
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		text = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() <= 0) {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoYear);
				text.setVisibility(View.VISIBLE);
			}
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoShoutcast);
				text.setVisibility(View.VISIBLE);
			}
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		text = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoDescription);
				text.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the view has been laid out with the new
				// description. The saved offset is reapplied only when a description is shown.
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
	}

	/**
	 * Hands data to the service while keeping its playback position. A service without a list
	 * simply receives data. If the service list does not match data, the method returns without
	 * touching the service. Otherwise the current index is recovered and the service's playback
	 * state is copied onto data.
	 */
	private void syncServicePlaylist(Playlist data) {
		if (audioService != null && data != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Both callers assign data to playlist first, so this compares the service list
				// with data itself.
				boolean alreadyHasIt = servicePlaylist.equals(playlist);
				if (!alreadyHasIt) {
					boolean syncPlaylists = servicePlaylist.matches(data);
					if (!syncPlaylists) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service index is kept only if it still points at the service's current
					// item. Otherwise data is searched for that item, then for its uri. Example:
					// service index 2 points elsewhere, the current item sits at data index 5, so
					// 5 is used.
					if (currentIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = data.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = data.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// A -1 from a failed search is not a valid index, so data keeps its own
					// current index.
					if (data.isValidIndex(currentIndex)) {
						data.setCurrentIndex(currentIndex);
					}
				}
				data.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(data);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev689882.app761068.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * One Toast is reused so quick successive messages replace each other instead of queueing.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the shuffle mode on this list and on the service's list, which may be the same object
	 * after onServiceConnected. It stores the mode name under PLAYLIST_MODE, then shows the
	 * optional message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// The preferences file is named explicitly and is separate from this activity's
		// getPreferences store.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the repeat mode through its setter, and this list gets it directly. The
	 * name is stored under REPEAT_MODE. A later playlist load resets the list's repeat mode to
	 * OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is handed to the manager through its
	 * static current-playlist slot before the service starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.action.SAVE", null,
				this, Radio218233_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218233_playlist.json");
		Radio218233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved list, passing maxAgeMillis; onCreate passes 0 while track
	 * info is showing or loading.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.action.LOAD", null,
				this, Radio218233_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218233_playlist.json");
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets a playlist built by the expander as the manager's current list and asks the manager to
	 * expand the four resource arrays into the JSON file. The refresh spinner runs until an
	 * EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio218233_PlaylistManager.class);

		// Unlike onCreate's direct build, no withResources call is made; the arrays travel as
		// resource ids in the intent.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.id = "Radio218233/radio_playlist_761068_689882_218233";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.className = getClass().getName();

		Radio218233_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218233_track_files);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218233_track_titles);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218233_track_descriptions);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218233_track_types);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218233_playlist.json");
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner is shown after the request is sent; without a menu it is deferred through
		// startProgressWhenReady.
		showRefreshAction();
	}

	/**
	 * Turns the refresh item into a progress action view, or records that this should happen once
	 * the menu exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even without a menu item, so a later onCreateOptionsMenu does not
	 * start a stale spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Whether the refresh item stays in the menu. It is true for expandable playlists and saved
	 * under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Applies the playlist manager's results. LOADED adopts the manager's list, syncs the service,
	 * redraws, saves the list again and updates the player. NOT_LOADED falls back to expanding
	 * from resources. EXPANDED adopts and syncs without saving, then hides the spinner. Among
	 * error statuses, only ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean syncPlaylists;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist playlistFromFile;

			if ("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one. A service without a list also counts as a match.
				syncPlaylists = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// set other settings before loading (otherwise they'd be overridden by saved list)
				repeatMode = Playlist.RepeatMode.OFF;
				// Read before the assignment below, so the shuffle mode comes from the previous
				// list, then the service, then SEQUENTIAL. Example: old list SHUFFLE and file
				// saved SEQUENTIAL, so SHUFFLE is kept.
				shuffleMode = getPlaylistMode();

				playlistFromFile = Radio218233_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first carries the service's current index into the new list before
					// the view and the file see it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving again writes the forced repeat and shuffle modes back to the file.
					savePlaylistToFile();

					// When the service held no list or an equivalent one, it is pointed at the new
					// instance even if the sync above returned early.
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old file falls back to expanding the resource arrays.
				loadPlaylistFromResources();
			} else if ("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncPlaylists = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// set other settings before loading (otherwise they'd be overridden by saved list)
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();

				playlistFromFile = Radio218233_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager has no playlist to hand over.
				hideRefreshAction();
			} else if ("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
					// other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Play hands this list to the service and starts the current track, or track 0 without a list,
	 * whatever the service was playing. Pause and stop send their actions to the service directly.
	 * Previous and next go to the service while it plays this list; otherwise they only move the
	 * list's own cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index is the list's current index, which row taps, the previous and next
					// buttons and syncs keep up to date.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop do not check which playlist the service holds.
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				// While another list plays, stepping back only moves this list's cursor, so the
				// next play starts from the new row.
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					// step back in playlist
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					// advance playlist
					if (playlist != null) {
						// The step is marked MANUAL, so the playlist can treat it differently from
						// a step after a track ends.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. Without a list the mode reads as
				// OFF, so a tap sets ONE_TRACK on the service alone.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio218233_activity_title);

		// The player controls come from a ViewStub replaced by radio_controls. If the layout has
		// no stub, the controls are absent and each lookup below returns null.
		ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlViewStub != null) {
			controlViewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the inflated layout root declares itself.
			controlViewStub.setInflatedId(View.NO_ID);
			View controlView = controlViewStub.inflate();
			if (controlView == null) {
				controlViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// A fixed size tells the RecyclerView that adapter changes do not resize it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the app name resource is the fallback share text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean loading = false;

		// Restores the track info state first. loading then forces the playlist load to ignore the
		// saved file's age whenever a lookup was pending or the dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending item or an open dialog counts as loading.
			loading = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;

		// While the manager is already loading or expanding, no new request is made; the result
		// arrives through the receiver registered in onStart.
		boolean isExpandingOrLoading = Radio218233_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpandingOrLoading) {
			// check for resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio218233_track_types, R.array.Radio218233_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a file up to one day old may be used.
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				// With track info open or loading, the maximum age becomes 0 ms.
				if (showingTrackInfo || loading) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// The expander gets the same id, source and repeat mode that
				// loadPlaylistFromResources uses.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Radio218233/radio_playlist_761068_689882_218233";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio218233_track_files,
						R.array.Radio218233_track_titles, R.array.Radio218233_track_descriptions, R.array.Radio218233_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();

				refreshPlaylistView();
			}

		} else {
			// On a fresh start the expandable flags are computed here; after recreation they come
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio218233_track_types, R.array.Radio218233_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only expansion shows the refresh spinner, not plain loading.
			if (Radio218233_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, bannerLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded at creation.
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's colours until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	/**
	 * -1 for reducedColor means no swatch, so the controls' background is left unchanged.
	 * defaultColor goes on to applyToolbarColor, where -1 again selects the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int reducedColor, int defaultColor) {
		if (reducedColor != -1) {
			toolbarColor = reducedColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(defaultColor);
	}

	/**
	 * Picks the player colour from the argument or from the toolbar theme, derives the accent
	 * colour from it, then tints the play, pause and stop buttons and colours the title and time
	 * texts.
	 */
	private void applyToolbarColor(int defaultColor) {
		if (defaultColor == -1) {
			int themeResource = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
			// A theme resource of 0 means the attribute did not resolve, so the previous
			// playerColor stays.
			if (themeResource != 0) {
				playerColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.withTheme(this, themeResource));
			}
		} else {
			playerColor = defaultColor;
		}

		// set helper color for items on background
		accentColor = playerColor;
		// The accent falls back to playerColor when the theme gives none.
		int themeResource = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResource != 0) {
			accentColor = ThemeUtil.getAccentColor(ThemeUtil.withTheme(this, themeResource), playerColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(playerColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(playerColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Takes the mode from this list first, then from the service, and otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Builds the two track info dialogs. The details dialog keeps its inflated view in
	 * trackInfoView for filling and scroll saving, and OK or cancel both clear showingTrackInfo.
	 * Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflaterInfo = LayoutInflater.from(this);
				// The view is created with the dialog, so setTrackInfoView does nothing until this
				// dialog has been built once.
				trackInfoView = inflaterInfo.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case TRACK_INFO_LOAD_DIALOG:
				// An indeterminate spinner; the lookup itself starts in onPrepareDialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops the running task, forgets the item and removes
								// the dialog, so the next show builds a new one. With no task,
								// cancelling only closes the dialog.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(TRACK_INFO_LOAD_DIALOG);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * A null uri never counts as new. Any other value counts unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs go through here each time they are shown. For the load dialog that means
	 * every showing starts a fresh lookup for pendingTrackInfoItem, and with no pending item the
	 * dialog is dismissed with an error toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				setTrackInfoView();
			}
		} else if (id == TRACK_INFO_LOAD_DIALOG) {
			// The item is read here, so it must be set before showDialog, as onContextItemSelected
			// does.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams get a LoadListener fetch of their uri, and its callback later feeds
				// showTrackInfo through Radio218233LoadCallback.
				if (item.type.isLiveStream()) {
					// read stream metadata for live streams
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;

						LoadListener task = new LoadListener(new Radio218233LoadCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A uri equal to lastBadHtml is not fetched again; a runnable is posted
						// instead.
						handler.post(new Radio218233TrackInfoRunnable(this, item));
					}
				} else {
					pendingTrackInfoItem = item;

					TrackInfoCallback callback = new Radio218233TrackInfoCallback(this, item);

					// Bundled assets are read through a file descriptor, and other items go to
					// HttpTrackInfoTask with their uri.
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						trackInfoTask = task;
						try {
							String uri = item.uri;

							String folder = playlist != null ? playlist.folder : null;
							String name;
							// Example: folder "radio" and uri "a.mp3" open asset "radio/a.mp3". A
							// null or empty folder uses the uri alone.
							if (folder == null || "".equals(folder)) {
								name = uri;
							} else {
								name = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio218233ErrorRunnable(this));
							}
						}
					} else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio218233ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Flags that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// from interface OnRowClickListener
	@Override
	public final void onRowClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// from interface OnRowContextMenuListener
	@Override
	public final void onRowContextMenu(ContextMenu menu, int position) {
		// Builds the row menu only for a valid row. Each entry uses the row position as its item
		// id, so onContextItemSelected reads the row back from getItemId. Without a valid row the
		// menu stays empty.
		boolean hasPhone;
		// A null item at a valid row still gets the sound and share entries, under the generic
		// header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and telephony, matching the check in
			// setItemAsSound.
			if (ringtoneAllowed) {
				hasPhone = hasTelephony();
				if (hasPhone) {
					menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1, or a group outside this screen's set, goes to the base class. Otherwise the item
	 * id is the row position from onRowContextMenu, and the group chooses the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int selection = item.getItemId();
		if (selection != -1) {
			String msg = null;
			int groupId = item.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_GROUP_TRACK_INFO:
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
				case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
				case CONTEXT_MENU_GROUP_SHARE:
				case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
				case CONTEXT_MENU_GROUP_CACHE_ONLY:
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_REPLAY:
				case CONTEXT_MENU_GROUP_PAUSE:
				case CONTEXT_MENU_GROUP_STOP:
				case CONTEXT_MENU_GROUP_RESET:
				case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
					break;
				default:
					return super.onContextItemSelected(item);
			}

			AudioItem audioItem;
			boolean progressReset;
			// Sound actions check their flag again. With write-settings access they go straight to
			// the storage permission step; without it they first ask the user through the system
			// settings screen.
			switch (groupId) {
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					if (!ringtoneAllowed) {
						break;
					}
					if (canWriteSettings()) {
						requestSetSound(SET_RINGTONE_PERMISSION_REQUEST, selection);
						break;
					}
					requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, selection);
					break;
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (!notificationAllowed) {
						break;
					}
					if (canWriteSettings()) {
						requestSetSound(SET_NOTIFICATION_PERMISSION_REQUEST, selection);
						break;
					}
					requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, selection);
					break;
				case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
					if (!alarmAllowed) {
						break;
					}
					if (canWriteSettings()) {
						requestSetSound(SET_ALARM_PERMISSION_REQUEST, selection);
						break;
					}
					requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, selection);
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					// A row outside the list, or no list, does nothing.
					if (!(playlist != null && (audioItem = playlist.getItem(selection)) != null)) {
						break;
					}
					audioItem.type.isLiveStream();
					// The item is set before showDialog because onPrepareDialog reads it to start
					// the lookup.
					pendingTrackInfoItem = audioItem;
					showDialog(TRACK_INFO_LOAD_DIALOG);
					break;

				case CONTEXT_MENU_GROUP_SHARE:
					if (!shareAllowed) {
						break;
					}
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(selection);

						if (sharedItem != null) {
							msg = buildNowPlayingText(sharedItem);
							// Empty share text falls back to "listening to" the app name.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					break;

				case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
					if (playlist == null) {
						break;
					}
					AudioItem cacheAndPlayItem = playlist.getItem(selection);
					if (!(cacheAndPlayItem != null && cacheAndPlayItem.isDownloadable() && !cacheAndPlayItem.type.isLiveStream())) {
						break;
					}
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY true reaches the service. Cache-only does the same with false.
					if (audioCacheService != null) {
						audioCacheService.download(cacheAndPlayItem.uri, false, true);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", cacheAndPlayItem.uri);
						downloadIntent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;
				case CONTEXT_MENU_GROUP_CACHE_ONLY:
					if (playlist == null) {
						break;
					}
					AudioItem cacheOnlyItem = playlist.getItem(selection);
					if (cacheOnlyItem != null && cacheOnlyItem.isDownloadable() && !cacheOnlyItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheOnlyItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", cacheOnlyItem.uri);
							downloadIntent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist == null) {
						break;
					}

					// Cancelling needs a bound cache service; without one nothing is sent.
					if (audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(selection);
						if (cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
					if (playlist == null) {
						break;
					}

					// Delete uses the bound service or, failing that, a DELETE intent for the
					// item's uri.
					AudioItem deleteItem = playlist.getItem(selection);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(deleteItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY:
					playTrack(selection);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;
				case CONTEXT_MENU_GROUP_REPLAY:
					playTrack(selection);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause, stop and reset act on the service only when it plays an equivalent
					// list and the selected row is its current index.
					if (audioService != null && playlist != null) {
						boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selection);
						if (playingTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean playingTrack2 = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selection);
						if (playingTrack2) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_RESET:
					// Reset on the playing row clears the service's current track and zeroes the
					// row's saved progress. On another row it only zeroes progress, and only while
					// the cache service is bound.
					if (audioService != null && playlist != null) {
						boolean playingTrack3 = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selection);
						progressReset = false;
						if (playingTrack3) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.clearCurrentTrack();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(selection), 0);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							// Reading the uri by index with uriAt avoids fetching the whole item.
							audioCacheService.setProgress(playlist.uriAt(selection), 0);
							progressReset = true;
						}

						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private int lastRotation = -1;

	/**
	 * Keys must match the reads in onCreate. The scroll offset is written only while the details
	 * dialog is showing, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving a pending item makes onCreate treat the screen as loading.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is read from the live view because the field is updated only here and when a
		// new result arrives.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is kept as an always-visible action with an icon, or removed.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping the item reference lets showRefreshAction and hideRefreshAction change its
		// action view, and a deferred spinner starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			// Without the refresh item, both helpers only change the deferred flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share builds text from the service when it has a track: "listening to" its title, unless
	 * empty or no_track, plus the uri when the item shows it. Otherwise the list's current item is
	 * used, and the app name is the final fallback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getTrackTitle();
					// The service's no_track title is not shared, so the text falls back to the
					// uri or the app name.
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						// use same format as now playing text
						title = getString(R.string.listening_to, currentTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.showsUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += trackItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText adds artist, album and year, which the service branch
					// does not.
					AudioItem audioItem = playlist.getCurrentItem();
					title = buildNowPlayingText(audioItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The shuffle items leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Saving first keeps the scroll position for refreshPlaylistView after the list is
			// rebuilt.
			case R.id.refresh:
				savePlaylistState();
				loadPlaylistFromResources();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				// Scrolls to the current row, or explains that there is none.
				if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the lookup keeps its callback from posting to a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		// The bound reference is dropped; the unbinding happens in onStop.
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds to the audio service once and registers the three receivers, each only while its field
	 * is null so none is registered twice. It then updates the player UI, which does nothing until
	 * the service is bound and holds this playlist.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		// A pending bind from playTrack also counts, so a second bind is not requested.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// bind to Service
			Intent startIntent = new Intent("com.mivorio.dev689882.app761068.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register our service message receiver
		if (audioServiceReceiver == null) {
			// Receivers are registered at runtime with these actions and the default category,
			// matching what AudioServiceReceiver checks.
			IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev689882.app761068.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev689882.app761068.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev689882.app761068.Radio218233.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// When already bound, this shows the service's current state at once.
		updateNowPlayingUi();
	}

	/**
	 * Updates the title, time, progress and buttons, but only while the service holds this
	 * playlist.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// title
				if (trackTitleView == null) {
					// The title is rewritten only while trackTitleView is null, which is the case
					// after onStop, after playTrack, or before the first lookup.
					String nowPlaying = audioService.getTrackTitle();
					setTrackTitle(nowPlaying);
				}
				// current time
				int trackPosition = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (trackPosition != -1) {
					setTimeText(TimeFormat.format(trackPosition));
				} else {
					setTimeText("0:00");
				}
				// Starts the progressUpdater chain, which continues once a second while playing.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}

			} else {
				// no track, clear time
				setTimeText("0:00");
			}
			// The buttons follow the service's playing flag even when it has no track.
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the list to its file, stops the cache task, unbinds the service, stops blinking,
	 * unregisters the receivers and drops the cached views. onStart reverses the binding and the
	 * registrations.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio218233_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// A bind that is still pending also counts, so a requested connection is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onServiceConnected starts the paused time blinking again
		stopBlinking();

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so the next start finds them again and rewrites the title.
		trackTitleView = null;
		seekBar = null;
		// The spinner is removed, and the deferred flag is cleared so it does not return when the
		// menu is created again.
		hideRefreshAction();
	}
}
