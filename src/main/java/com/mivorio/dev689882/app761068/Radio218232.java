/*
 * Shows a fixed radio or track list in a RecyclerView and drives playback through a bound
 * AudioService. It uses AudioCacheService for downloads and a playlist manager service that loads,
 * expands and saves the list as JSON. onStart binds the audio service and registers three
 * broadcast receivers, and onStop unbinds and unregisters them, so the two callbacks must stay
 * paired. Service broadcasts update the title, time text, seek bar and play/pause buttons, while
 * row clicks and context-menu items send play, pause, stop, download and ringtone requests. Track
 * info moves from a progress dialog (id 3) through a background fetch to the info dialog (id 2),
 * with its fields kept in the instance-state bundle across rotation.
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
import android.text.format.DateUtils;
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

public class Radio218232 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	/**
	 * Request codes for the three "set as" actions. Each value is used as pendingType, as the
	 * permission request code, and as the case label in setRingtoneWithPermission and
	 * onRequestPermissionsResult, so all three places must agree.
	 */
	private final static int REQUEST_SAVE_RINGTONE = 1;
	private final static int REQUEST_SAVE_NOTIFICATION = 2;
	private final static int REQUEST_SAVE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before it
	 * retries the ringtone action stored in pendingType and pendingIndex.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Track info dialog text. setTrackInfo fills these fields, onPrepareDialog copies them into
	 * dialog 2 when it is shown, and onSaveInstanceState and onCreate carry them across rotation
	 * under the "TrackInfo..." keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog
	 * is showing, and onPrepareDialog reapplies it through a posted runnable so it runs after the
	 * new text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a fetch has been asked for. It is saved as
	 * "GettingTrackInfo", so a recreated activity sees it in onCreate and treats track info as
	 * needed.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo and resetTrackInfoState once a result arrives.
	 */
	Cancelable trackInfoTask;
	/**
	 * Uri of a live stream whose page is not fetched again. shouldFetchHtml compares each live uri
	 * against it, and the value is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle and reapplied on recreate, and
	 * the Stopped and now-playing handlers compare it with the no_track placeholder.
	 */
	private String statusText;
	/**
	 * When true, onServiceConnected and refreshTrackList play track 0 and then clear it; onCreate
	 * always starts it false.
	 */
	private boolean playFirstPending;

	/**
	 * Resource id of the app name, -1 until onCreate looks it up. The share actions use it to
	 * build the fallback "listening to" text.
	 */
	int appNameResId = -1;
	private int swatchColor;

	private static boolean firstRun = true;

	/**
	 * Ringtone action waiting for a permission: one of the REQUEST_SAVE_* codes and the row
	 * position, with -1 meaning none. Every path that finishes or abandons the request sets both
	 * back to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Reread from PodcastPreferences in every onStart, so a change made elsewhere is picked up
	 * when the screen returns.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Static, so one checker is shared by all instances; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static final String EVENT_PREFIX = "Radio";
	private Toast toast = null;

	/**
	 * Lowercases the prefix and appends a suffix: "Radio" gives "radio_event".
	 */
	private static String getEventName()
	{
		return EVENT_PREFIX.toLowerCase() + "_event";
	}

    /**
     * Tint for the control icons and texts. applyToolbarTheme replaces it with the toolbar theme's
     * primary text color or with the color passed from onToolbarSwatchReady.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Set together with themeColor by applyToolbarTheme; it equals themeColor unless the toolbar
     * theme attribute resolves, in which case it holds that theme's accent color.
     */
    private int adjustedThemeColor = themeColor;

	/**
	 * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, and updateNowPlaying
	 * writes the service's title only while it is null, so the title is refreshed just after those
	 * points.
	 */
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Used to restore the scroll position from "listIndex" and to read the first fully visible row
	 * when saving it.
	 */
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	/* Music Controls */

	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText; the blink timer hides and shows it while playback is
	 * paused.
	 */
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/* Service Binding */

	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set by cacheServiceConnection.
	 */
	private boolean cacheBound;

	/**
	 * Service taken from the binder on connect. It may still be null, so every use checks it;
	 * onDestroy clears it.
	 */
	private AudioService audioService;

	/**
	 * Null until cacheServiceConnection connects. The download and delete actions fall back to
	 * sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The ringtone, notification and alarm flags start false, so onRowContextMenu adds none of
	 * those items and groups 1 to 3 do nothing; share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Chooses whether the toolbar share item is pinned as an action or removed from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Refresh menu item, held only when needRefresh kept it in the menu. The spinner helpers swap
	 * its action view and do nothing while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner when it sees it. It is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the menu; onCreate sets it for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True when the list comes from the playlist manager's load or expand instead of being built
	 * straight from resources. onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True while dialog 2 is meant to be open. The OK and cancel handlers clear it, so a rotation
	 * after the dialog closes does not reopen it.
	 */
	boolean showingTrackInfo;

	/**
	 * Flipped on each tick of blinkTimer, which alternates the time text between visible and
	 * invisible. Every stop of the timer is followed by forcing the text visible, so it is never
	 * left hidden.
	 */
	private boolean blinkVisible = false;
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created in a field initializer, so it uses the looper of the thread that constructs the
	 * activity, which is the main thread. Runnables posted to it may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * List shown by the adapter. It is replaced by loaded or expanded lists, and by the service's
	 * own instance when the two match.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener playlistLoader;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in each onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Display rotation read in onCreate; it stays -1 when there is no default display.
	 */
	private int lastRotation = -1;

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * playback state. doInBackground returns true when any flag or status changed, so
	 * onPostExecute refreshes the rows. owner must be set before execute, since doInBackground
	 * dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio218232 owner;

		@Override
		protected Boolean doInBackground(final Void... params)
		{
			// Becomes true as soon as any cache entry is changed.
			boolean result = false;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
                // Read once per run, so a preference change takes effect on the next pass.
                boolean cacheEnabled = CachePreferences.isEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// When another list is playing, playingTrack is the empty item and
					// playingSameList is false; the checks below always test both values together.
					final boolean playingSameList = owner.playlist.matches(owner.audioService.getPlaylist());
					final AudioItem playingTrack = playingSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = owner.playlist.size(); i < count; i++)
					{
						// Checked on each item, so cancel(true) from onStop ends the loop early.
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isPlayingTrack = item.matches(playingTrack);
							if (owner.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// A download whose file is gone is no longer downloaded
								if (cacheItem.downloaded && !(cacheEnabled && owner.isCachedFileExisting(uri)))
								{
									owner.audioCacheService.setDownloaded(uri, false);
									result = true;
								}

								final CacheItem.Status status = cacheItem.status;
								if (autoDownload && status == CacheItem.Status.QUEUED)
								{
									// Restart queued items that aren't actually in the download queue
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									// An entry marked PLAYING or STREAMING that is not the
									// service's current track in this list is reset to STOPPED,
									// which clears a status left behind by an earlier session.
									if (!playingSameList || !isPlayingTrack)
									{
										// Not playing, reset status
										owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}

							// Only the service's current track is updated here. A stopped service
							// leaves its status as set above; paused gives PAUSED, and playing
							// gives STREAMING or PLAYING.
							if (playingSameList && isPlayingTrack)
							{
								// Update play status for this track
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										result = true;
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										result = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// No playing tracks, just check for existing downloads
					for (int i = 0, count = owner.playlist.size(); i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).downloaded
									&& !(cacheEnabled && owner.isCachedFileExisting(uri)))
							{
								owner.audioCacheService.setDownloaded(uri, false);
								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			// A cancelled task leaves the rows alone, and only a run that changed something
			// triggers notifyDataSetChanged.
			if (!isCancelled())
			{
				if (result && owner.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	/* Service Connection */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Marks the service bound and refreshes the now-playing views before reconciling
			// playlists, so the title and time text show at once.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// Restarts the blinking that onStop stopped when the service is paused on this list.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// If the service already holds a non-empty list that matches, the activity adopts the
			// service's instance so both share one current index and state. If the service has no
			// list or an empty one, it receives this one. A non-empty list that does not match is
			// left playing untouched.
			if (playlist != null)
			{
				if (audioService != null)
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;

							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Relies on onCreate having set recyclerView before onStart binds the
							// service.
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}

					if (playFirstPending)
					{
						playTrack(0);

						playFirstPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Each connect switches the cache service to this screen's own file,
			// "Radio218232_cache.dat".
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("Radio218232_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Dispatch on the view id; a null view is ignored.
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Hands this list to the service and plays from the list's current index, or
					// from index 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this list, rewind goes to the service. Otherwise
				// only the list's current index moves back and the rows repaint, which highlights
				// the new row without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: skip goes to the service, otherwise the list advances
				// with reason MANUAL.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// SEQUENTIAL switches to SHUFFLE, and any other order switches back to SEQUENTIAL;
				// the toast text states the new setting.
				final Playlist.ShuffleMode order = getPlaylistOrder();
				if (order == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With no list the mode counts as OFF, so
				// the first tap gives ONE_TRACK, and setRepeatMode still updates the service and
				// the preferences.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the seek bar and time text from the service position, then re-posts itself every 1000
	 * ms while the service reports playing, so it stops by itself on pause or stop. A position of
	 * -1 shows "0:00". It posts on the seek bar when there is one, otherwise on the time view.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean consumed;

		// The item id carries the row position and the group id the action, as added in
		// onRowContextMenu. The group numbers there and here must stay in step.
		int position = item.getItemId();
		// Items whose id is NO_POSITION are passed to super unchanged.
		if (position != RecyclerView.NO_POSITION)
		{
			switch (item.getGroupId())
			{
				// With write-settings access the action goes on to the storage permission check.
				// Otherwise the type and row are stored and the user is asked to open the system
				// settings screen first.
				case 1:
				{
					// Ringtone
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_SAVE_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, position);
						}
					}

					break;
				}
				case 2:
				{
					// Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_SAVE_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, position);
						}
					}

					break;
				}
				case 3:
				{
					// Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_SAVE_ALARM, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SAVE_ALARM, position);
						}
					}

					break;
				}
				// Builds a plain-text ACTION_SEND from describeTrack; with no list or no item at
				// that row a toast is shown and nothing is sent.
				case 4:
				{
					// Share
					Intent share;
					if (shareAllowed)
					{
						if (playlist != null)
						{
							final AudioItem track = playlist.getItem(position);
							if (track != null)
							{
								String subject = describeTrack(track);

								if (subject.length() == 0)
								{
									subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}

								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, subject);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								share = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							share = null;
						}

						if (share != null)
						{
							startActivity(share);
						}
					}

					break;
				}
				// Remembers the item and shows progress dialog 3; onPrepareDialog starts the
				// actual fetch, so the fetch also restarts whenever that dialog is shown again.
				case 6:
				{
					// Track info
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							if (!track.type.isLiveStream())
							{
								this.pendingTrackInfoItem = track;
								showDialog(3);
							}
							else
							{
								this.pendingTrackInfoItem = track;
								showDialog(3);
							}
						}
					}

					break;
				}
				// Live streams and items that are not downloadable are skipped. With the cache
				// service bound the download is requested directly; otherwise a DOWNLOAD intent
				// carries the uri with AUTOPLAY true.
				case 11:
				{
					// Download and play
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}
				// Same as download-and-play but with AUTOPLAY false, so the file is only stored.
				case 12:
				{
					// Download
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}
				case 13:
				{
					// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}

					break;
				}
				// Both groups start the track at this row.
				case 14:
				case 15:
				{
					// Play
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Acts only when the service holds this list and the row is its current track;
				// pause on any other row does nothing.
				case 16:
				{
					// Pause
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case 17:
				{
					// Stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				// For the row the service is on, the service's current track is cleared first and
				// then the cached progress is zeroed. Other rows need the cache service to zero
				// their progress. Rows repaint only when something was reset.
				case 18:
				{
					// Reset progress
					if (audioService != null && playlist != null)
					{
						boolean progressReset;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.clearCurrentTrack();

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.uriAt(position), 0);
							}

							progressReset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.uriAt(position), 0);
							progressReset = true;
						}
						else
						{
							progressReset = false;
						}

						if (progressReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}

					break;
				}
				// Deletes through the bound cache service, or sends a DELETE intent with the uri
				// while it is not bound.
				case 19:
				{
					// Remove download
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFromCache(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}

					break;
				}
				default:
				{
					// Unknown groups go to super and return its answer directly.
					return super.onContextItemSelected(item);
				}
			}

			// Every handled group counts as consumed, even when its allow flag was false and
			// nothing happened.
			consumed = true;
		}
		else
		{
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio218232_activity_title);

		// Inflates radio_controls into the music_controls slot. NO_ID lets the inflated root keep
		// the id from its own layout; if inflation returns null the stub is hidden.
		final ViewStub contentStub = (ViewStub)findViewById(R.id.music_controls);
		if (contentStub != null)
		{
			contentStub.setLayoutResource(R.layout.radio_controls);
			contentStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = contentStub.inflate();
			if (inflatedView == null) contentStub.setVisibility(View.GONE);
		}

		// The buttons are looked up only after the stub is inflated, since they live in the
		// inflated layout.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Later code uses recyclerView without null checks, so the content layout must provide
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

		boolean needTrackInfo = false;

		// needTrackInfo becomes true when dialog 2 was showing or a fetch was pending; it forces
		// the playlist load below to use a max age of 0.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (this.showingTrackInfo)
			{
				needTrackInfo = true;
			}

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is reapplied at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playFirstPending = false;

		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list. A fresh start only recomputes the expandable flags, and a running
		// expand restores the spinner.
		final boolean isLoadingOrExpanding = Radio218232_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio218232_track_types, R.array.Radio218232_track_files);
			if (playlistExpandable)
			{
				this.needRefresh = true;

				// A one-day maximum age. It is 0 when a track info dialog is being restored.
				long maxAgeMillis = !showingTrackInfo && !needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A fixed list is built straight from the resource arrays. At this point playlist
				// and audioService are both null, so getPlaylistOrder gives SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio218232/radio_playlist_761068_689882_218232";
				expander = expander.withResources(this, R.array.Radio218232_track_files, R.array.Radio218232_track_titles, R.array.Radio218232_track_descriptions, R.array.Radio218232_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();

				this.playlist = expander.build();

				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio218232_track_types, R.array.Radio218232_track_files);
				this.needRefresh = playlistExpandable;
			}

			boolean expanding = Radio218232_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				// The menu does not exist yet, so this only sets startProgressWhenReady for
				// onCreateOptionsMenu.
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);

		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the tint from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		final Dialog dialog;

		switch (id)
		{
			case 2:
			{
				// The view is kept so onPrepareDialog can fill it each time the dialog is shown;
				// the framework reuses the dialog until removeDialog.
				trackInfoView = LayoutInflater.from(Radio218232.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Radio218232.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(final DialogInterface dialog, final int which)
							  {
								  showingTrackInfo = false;
							  }
						  }
				).setOnCancelListener(new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(final DialogInterface dialog)
							  {
								  showingTrackInfo = false;
							  }
						  }
				).create();
				break;
			}

			case 3:
			{
				// Indeterminate progress dialog. Cancelling it cancels the running fetch and
				// clears pendingTrackInfoItem, so a rotation does not restart it. removeDialog
				// then drops the dialog and the next show builds a new one; with no task running
				// none of this happens.
				final ProgressDialog progressDialog = new ProgressDialog(Radio218232.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(onCancelListener);
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either pinned with its icon or removed from the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh stays only when needRefresh; a spinner request recorded before the menu existed
		// is honoured here.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// When the activity is recreated, onSaveInstanceState has already stored
		// pendingTrackInfoItem, so clearing it here does not lose the fetch for the next instance.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			// The shuffle items leave consumed false, so they are also passed to super.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;
			}
			case R.id.goto_current_track:
			{
				// Scrolls to the current track; -1 means no current track and gives a toast.
				if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;

				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll position and state first, then rebuilds the list from resources
				// through the manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;

				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				consumed = true;
				break;
			}

			// Prefers the service's track title, unless it is the no_track placeholder, and
			// appends the uri when the item shows it. With no service track it describes the
			// list's current item, and it falls back to the app name.
			case R.id.share:
			{
				String subject = "";
				if (audioService != null && audioService.hasTrack())
				{
					final String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						subject = getString(R.string.listening_to, title);
					}

					final AudioItem ac = audioService.getCurrentItem();
					if (ac != null && ac.showsUri())
					{
						if (subject.length() > 0)
						{
							subject += " ";
						}

						subject += ac.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						final AudioItem track = playlist.getCurrentItem();
						subject = describeTrack(track);
					}
				}

				if (subject.length() == 0)
				{
					subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(share);

				consumed = true;

				break;
			}
		}

		return consumed ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause, so the scroll position and current track are stored before the
		// activity can be killed.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * This runs on every showDialog call. For id 3 it starts a new info fetch each time the
	 * progress dialog is shown, including after a rotation that restored pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// An empty or missing title shows the track_has_no_title string.
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each optional section has a heading, a divider line and a text. All three
					// are shown when the value is non-empty and set to GONE otherwise; the same
					// pattern repeats for album, year, stream status and description.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling at once could be limited by the old content height.
								scrollView.post(new Runnable() {
													@Override
													public void run()
													{
														scrollView.scrollTo(0, trackInfoScrollY);
													}
												}
								);
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem ac = pendingTrackInfoItem;
			if (ac != null)
			{
				// Files from the assets are read through an AssetFileDescriptor by MetadataLoader;
				// any other uri is fetched by HttpTrackInfoTask. Both report to the same callback.
				if (!ac.type.isLiveStream())
				{
					this.pendingTrackInfoItem = ac;
					final TrackInfoCallback listener = new RadioTrackInfoCallback(this, ac);

					if (ac.isAsset())
					{
						final MetadataLoader assetInfoTask = new MetadataLoader(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							final String uri = ac.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Example: folder "radio" and uri "a.mp3" give "radio/a.mp3". A null
							// or empty folder (or no list yet) leaves the uri unchanged.
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							// openFd throws for missing or compressed assets; the catch then posts
							// RadioTrackInfoRunnable for the item.
							AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
							assetInfoTask.execute(assetDescriptor);
						}
						catch (final IOException e)
						{
							e.printStackTrace();

							if (handler != null)
							{
								handler.post(new RadioTrackInfoRunnable(this, ac));
							}
						}
					}
					else
					{
						final HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
						trackInfoTask = httpTask;

						httpTask.execute(ac.uri);
					}
				}
				else
				{
					// A live stream's page is fetched unless its uri equals lastBadHtml. In that
					// case the info is shown at once with an empty result, which leaves the stream
					// status section empty.
					if (shouldFetchHtml(ac.uri))
					{
						this.pendingTrackInfoItem = ac;

						LoadListener parser = new LoadListener(new RadioLoadCallback(this, ac));
						trackInfoTask = parser;
						parser.execute(ac.uri);
					}
					else
					{
						showTrackInfo(ac, LoadResult.empty());
					}
				}
			}
			else
			{
				// With no item to fetch, the progress dialog is closed with an error toast.
				if (handler != null)
				{
					handler.post(new RadioTrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRowContextMenu(final ContextMenu menu, int position)
	{
		// The item id is the row position and the group is the action, matching
		// onContextItemSelected. The info item is added only when the row has an item; the other
		// items depend only on the allow flags.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem ac = playlist.getItem(position);

			if (ac != null)
			{
				menu.setHeaderTitle(ac.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on a device with a phone radio.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are reloaded. EXPANDED expands again, SAVED loads the saved file,
		// and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Radio218232_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// One day, the same age limit onCreate uses.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when a fetch is waiting, so onCreate can tell the two
		// cases apart by null.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise the key is absent
		// and onCreate's default of 0 applies.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read the playback mode every time the activity is started
		playMode = PodcastPreferences.getPlayMode(this);

		// Binds only when no bind is active or in progress. The intent carries the START action
		// and player type 3, and BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev689882.app761068.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, which keeps registrations paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filterAudio = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
			filterAudio.addAction("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterAudio.addAction("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED");
			filterAudio.addAction("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED");
			filterAudio.addAction("com.mivorio.dev689882.app761068.broadcast.ERROR");
			filterAudio.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filterAudio);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filterRingtone = new IntentFilter("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET");
			filterRingtone.addAction("com.mivorio.dev689882.app761068.SetRingtoneService.ERROR");
			filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filterRingtone);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filterPlaylist = new IntentFilter("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylist.addAction("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylist.addAction("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylist.addAction("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterPlaylist.addAction("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.ERROR");
			filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filterPlaylist);
			}
		}

		// If the service is not connected yet this does nothing, and onServiceConnected calls it
		// again.
		updateNowPlaying();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the list unless the manager is already saving or expanding, since that work ends
		// in a save of its own.
		if (playlistExpandable)
		{
			if (!Radio218232_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancels the cache sync, whose loop checks isCancelled on each item.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The paused time stops blinking while the screen is hidden; onServiceConnected starts it
		// again.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Dropping the cached views makes the next setTrackTitle and the Stopped handler look them
		// up again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int newSwatch, int toolbarColor)
	{
		// -1 means no swatch; otherwise the swatch colors the music controls' root layout.
		if (newSwatch != -1)
		{
			swatchColor = newSwatch;

			LinearLayout musicRoot = (LinearLayout)findViewById(R.id.music_controls);
			if (musicRoot != null)
			{
				musicRoot.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(toolbarColor);
	}

    /**
     * With -1 the tint comes from the toolbar theme's primary text color; if the theme attribute
     * does not resolve, the previous themeColor stays. The play, pause and stop icons are tinted
     * with SRC_IN, and the title and time texts take the same color.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.themeColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.withTheme(this, themeAttr));
            }
        }
        else
        {
            this.themeColor = themeColor;
        }

        adjustedThemeColor = this.themeColor;

        int themeAttr = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            adjustedThemeColor = ThemeUtil.getAccentColor(ThemeUtil.withTheme(this, themeAttr), this.themeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null)
        {
            trackText.setTextColor(this.themeColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Needs mounted external storage, a valid row and an item that is not a live stream. A
	 * ringtone is refused on a device without a phone radio, while notification and alarm are not.
	 * Otherwise SetRingtoneService gets the item, the list folder and the RingtoneManager type.
	 */
	private void setTrackAsRingtone(int index, int ringtoneType)
	{
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			if (playlist != null)
			{
				AudioItem ac = null;
				if (playlist.isValidIndex(index))
				{
					ac = playlist.getItem(index);
				}

				if (ac != null)
				{
					if (!ac.type.isLiveStream())
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM", ac);
							intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored before the view lookup, so the text is kept for saving even when the view is
		// missing.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}


	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void updatePlaybackControls(boolean playing)
	{
		// Pause shows only when playing is true and the service holds this list. For example, if
		// the service plays another screen's list, this screen still shows play.
		final boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The uri is
	 * appended when the item shows it, and a missing title falls back to the uri or "". The result
	 * is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String text;
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}

					text = details + ")";
				}

				if (item.showsUri())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}

					text = text + item.uri;
				}
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	// Called by the track info callbacks once a request has ended.
	void resetTrackInfoState()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// A newly filled dialog starts at its top.
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	// The dialog's views are filled from the fields by onPrepareDialog when it is shown.
	void updateControlsForTrackInfo()
	{
	}

	void showTrackInfo(final AudioItem item, final LoadResult info)
	{
		// Clears the task state at once; the dialog work is posted to the main-thread handler, so
		// it runs there whatever thread the callback uses.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
							 @Override
							 public void run()
							 {
								 // The order matters: the progress dialog is removed, the fields
								 // are filled, the scroll is reset and the flag is set before
								 // showDialog(2), so onPrepareDialog sees showingTrackInfo true
								 // and fills the view.
								 removeDialog(3);
								 setTrackInfo(item, info);
								 trackInfoScrollY = 0;
								 showingTrackInfo = true;
								 showDialog(2);
							 }
						 }
			);
		}
	}

	// Fills the track info dialog fields from the item and its stream status
	private void setTrackInfo(AudioItem item, LoadResult info)
	{
		// An empty or null result keeps only the title and leaves the stream section empty, so
		// onPrepareDialog hides it.
		if (info != null && info != LoadResult.empty())
		{
			final String eol = System.getProperty("line.separator");
			if (info.getDescription().length() > 0)
			{
				// A non-empty stream description follows the title after a blank line, using the
				// platform line separator.
				trackInfoTitle = item.title + eol + eol + info.getDescription();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Stream status: online or offline, then current and unique listeners, peak, maximum
			// and bitrate, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(eol)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(eol)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(eol)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(eol)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always empty here, so those dialog sections are always hidden
		// on this screen.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isCachedFileExisting(String uri)
	{
		// True only when the cache service is bound, the uri is non-empty and the cache file for
		// that uri exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track
	private void attachServicePlaylist(Playlist loaded)
	{
		// If the service holds a different list that does not match the loaded one, it returns
		// without touching the service. A matching but separate instance has its current track
		// carried over: the service's index is kept when it still points at the service's current
		// item, otherwise the item is looked up in the loaded list by item and then by uri, and it
		// is applied only if valid.
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(loaded))
					{
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							currentIndex = loaded.indexOf(current);
							if (currentIndex == -1) currentIndex = loaded.indexOf(current.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (loaded.isValidIndex(currentIndex))
					{
						loaded.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's playback state so the loaded list starts in step with it;
				// with no service list the loaded list is handed over as is.
				loaded.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	private boolean shouldFetchHtml(final String uri)
	{
		// A null uri is never fetched.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// On grant, the action runs for the stored row. Denial does nothing, and the pending
			// values are cleared below in every case, including the default.
			case REQUEST_SAVE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case REQUEST_SAVE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_SAVE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/* Utility Methods */

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android M write-settings access needs no runtime grant, so the check is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Sets the order on the activity list and on the service's list, then stores its name under
	 * PLAYLIST_MODE; commit writes synchronously. A null or empty message, as the menu path
	 * passes, shows no toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode order, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = order;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = order;
		}

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the mode goes to the service through setRepeatMode and
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio218232_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_PREFIX;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not checked; access is read again from the system, and only a granted
		// state with a stored action retries it.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		boolean result;

		// A missing TelephonyManager counts as having telephony, so the ringtone is still offered
		// in that case.
		final TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (mgr != null)
		{
			final int phoneType = mgr.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			result = true;
		}

		return result;
	}

	private static Playlist.RepeatMode defaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getPlaylistOrder()
	{
		// The order is taken from the activity list first, then from the service, and otherwise
		// defaults to SEQUENTIAL.
		Playlist.ShuffleMode result = null;

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once with this activity as row-click and context-menu
			// listener; later calls only swap its playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio218232));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position that savePlaybackState stored under "listIndex",
			// defaulting to row 0.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int positionIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(positionIndex);
				}
			}

			if (playFirstPending && playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean isSameList = playlist.matches(servicePlaylist);

				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !isSameList). A stopped service always gets track 0.
				if (audioService.isStopped() || audioService.isPaused() && !isSameList)
				{
					playTrack(0);
				}

				playFirstPending = false;
			}
		}
	}

	private void startRefreshSpinner()
	{
		// With no menu item yet the request is remembered in startProgressWhenReady instead.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	private void updateNowPlaying()
	{
		// Does nothing unless the service holds this list. The title is written only while
		// trackTitleView is null, the time text uses the service position or "0:00", and the
		// progress updater starts when playing.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getTrackTitle());
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
                    setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlaybackControls(audioService.isPlaying());
		}
	}

	private void savePlaybackState()
	{
		// Stores the first fully visible row, using 0 for NO_POSITION, plus the list's playback
		// state name and current index. Nothing is saved when there is no layout manager.
		int firstIndex = 0;
		if (layoutManager != null)
		{
			firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
			{
				firstIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = null;
			if (prefs != null)
			{
				prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstIndex);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String result;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		// Only the three RingtoneManager types are valid; any other value throws.
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	private void playTrack(int position)
	{
		// The list index is set before the service gets the list, so the service starts from the
		// tapped row. The item is read from the adapter at the same position only to check that
		// the row exists.
		if (playlist != null) playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ac = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (ac != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;

			// When the service is not bound yet, it binds with the same play intent and the
			// connection refreshes the views; otherwise the views refresh now.
			if (!serviceBound)
			{
				serviceBinding = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager reads "Radio218232_playlist.json" and rejects a file older than
		// maxAgeMillis; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.action.LOAD", null, this, Radio218232_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218232_playlist.json");
		loadIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.action.SAVE", null, this, Radio218232_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218232_playlist.json");
		// The list is handed over through the manager's static holder, because the intent carries
		// only the file name.
		Radio218232_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio218232_PlaylistManager.class);

		// The seed list carries the id and modes. The resource arrays travel as ids in the intent,
		// and SAVE_AFTER_EXPANDING makes the manager store the result. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio218232/radio_playlist_761068_689882_218232";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();

		Radio218232_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218232_track_files);
		expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218232_track_titles);
		expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218232_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218232_track_types);
		expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218232_playlist.json");
		expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshSpinner();
	}

	@Override
	public void onRowClick(int position)
	{
		// Negative positions such as NO_POSITION are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * saveRequest here is one of the REQUEST_SAVE_* codes, not a RingtoneManager type. It is also
	 * the permission request code, so the result arrives in onRequestPermissionsResult under the
	 * same value.
	 */
	private void setRingtoneWithPermission(final int saveRequest, final int index)
	{
		pendingType = saveRequest;
		pendingIndex = index;

		// Without storage permission, a confirm dialog explains the request first when the system
		// says to; otherwise permission is requested directly. With permission, the action runs
		// now and the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads pendingType at click time rather than capturing
								// saveRequest. Anything that clears pendingType before the click
								// sends -1 as the request code.
								int requestCode = pendingType;

								ActivityCompat.requestPermissions(Radio218232.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancel, and any other button, abandons the stored action.
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(msg, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio218232.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, saveRequest);
			}
		}
		else
		{
			switch (saveRequest)
			{
				case REQUEST_SAVE_RINGTONE:
				{
					setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_SAVE_NOTIFICATION:
				{
					setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_SAVE_ALARM:
				{
					setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int saveRequest, final int index)
	{
		// Stores the action, then offers the system write-settings screen for this package;
		// returning from it reaches onActivityResult with REQUEST_WRITE_SETTINGS.
		pendingType = saveRequest;
		pendingIndex = index;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev689882.app761068"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, which is why the listeners switch on which; back or an
		// outside touch goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.canReach(this, "material");
	}

	private void showToast(final String message)
	{
		// One Toast is reused, so quick repeated taps replace its text instead of queueing several
		// toasts.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/* AudioService control */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this list, so another screen's
			// playback does not change these controls.
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.STATE");
					// The STATE extra must be the exact name of a PlaybackState constant; valueOf
					// throws for null or unknown names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlaybackControls(true);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							break;
						}
						// Paused keeps the time text and starts blinking it.
						case Paused:
						{
							updatePlaybackControls(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}

							break;
						}
						case Playing:
						{
							updateNowPlaying();

							updatePlaybackControls(true);

							// When it's playing make sure we show solid text
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}
						case Stopped:
						{
							// Looks the seek bar up again, since onStop cleared it.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlaybackControls(false);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						}
						default:
							break;
					}

					// Every state change repaints the rows so the current row's status is shown.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek bar and time text follow the SEEK_POSITION extra, which defaults to
					// 0.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. Text that arrives while the
					// service is stopped and the title is not the placeholder is blanked.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						// The text is empty, set a placeholder
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
				else if (!"com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev689882.app761068.broadcast.ERROR".equals(action))
				{
					// Error messages replace the title; a missing message leaves it as it is.
					String msg = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE");
					if (msg != null)
					{
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Results of setting a ringtone need no handling here
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced. It is true when the service exists and
				// either has no list or its list matches the old activity list; for example, a
				// null service gives false.
				boolean useService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat = defaultRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistOrder();
				Playlist loaded = Radio218232_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					attachServicePlaylist(playlist);

					refreshTrackList();

					// A loaded list is saved again right away.
					savePlaylist();

					if (useService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// Restarts blinking when the service is paused on the newly loaded list.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, but not saved here, since the expand request already
				// asked the manager to save.
				boolean useService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeat = defaultRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistOrder();
				Playlist loaded = Radio218232_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					attachServicePlaylist(playlist);

					refreshTrackList();

					if (useService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if (!"com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev689882.app761068.Radio218232.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING stops the spinner. A non-null STATUS must be the exact name
				// of a PlaylistStatus constant.
				final String statusName = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();

							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache broadcasts need no handling here
		}
	}
}
