/*
 * Runs the radio screen: it shows a playlist in a RecyclerView, drives AudioService through
 * intents for play, pause, stop, skip and rewind, and updates the title, elapsed time and
 * play/pause buttons from the service's broadcasts. The playlist is either built at once from
 * resource arrays or loaded or expanded by Radio218239_PlaylistManager, which hands it back
 * through its static current playlist plus a broadcast. onCreate sets up views and requests the
 * playlist, onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them again. The playlist, audioService and the pending-track-info fields are shared
 * by callbacks, dialogs and receivers, and each reads whatever the others last stored. Further
 * paths cover a track info dialog, sharing, and setting a track as ringtone, notification or alarm
 * sound after the needed permissions are granted.
 */
package com.mivorio.dev689882.app761068;

import android.Manifest;
import android.app.Activity;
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
 * Acts as its own click listener for the transport buttons and as the row click and row
 * context-menu listener passed to PlaylistAdapter in refreshPlaylistView.
 */
public class Radio218239 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu choice (1 ringtone, 2 notification, 3 alarm) waiting on a settings screen or permission
	 * answer; -1 means nothing is pending. Each path that ends the request resets it and
	 * pendingTrackIndex together.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist row the pending sound request applies to; -1 when no request is waiting.
	 */
	private int pendingTrackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private CacheCheckTask cacheCheckTask;
	private Toast toast = null;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found. The value is saved across
	 * recreation.
	 */
	private boolean startProgressPending;
	/**
	 * When true, track 0 is started once the service connects or the playlist view is refreshed,
	 * and the flag is then cleared; onCreate sets it false.
	 */
	private boolean needsInitialPlay;
	/**
	 * Switches for the per-row context menu; only share is on, so the ringtone, notification and
	 * alarm entries are never added.
	 */
	private boolean allowRingtoneMenu = false;
	private boolean allowNotificationMenu = false;
	private boolean allowAlarmMenu = false;
	private boolean allowShareMenu = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareAction = true;
	private static boolean isFirstRun = true;
	/**
	 * Keeps the refresh item in the options menu; it follows playlistExpandable and is saved
	 * across recreation.
	 */
	private boolean refreshActionNeeded;
	private boolean blinkOn = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Background color taken from the toolbar swatch and applied to the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Replaced by applyToolbarColor, which onCreate calls with -1 so the toolbar theme supplies
	 * the color.
	 */
	private int accentColor = -536870913;
	private int tintedColor = -536870913;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Created while the activity is constructed on the main thread, so posted tasks run on the
	 * main thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text given to setTrackTitle; saved as "StatusText", shown again by onCreate, and
	 * compared against the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * True while the track info dialog is open; cleared when it is dismissed or cancelled and
	 * saved so a recreated screen fetches the info again.
	 */
	boolean showingTrackInfo;
	int appNameResId = -1;
	/**
	 * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill the sections of the info dialog; an empty or null value hides its
	 * section.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;
	/**
	 * Uri compared by hasNewHtml: a live stream whose uri equals it skips the Shoutcast metadata
	 * request. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared when the fetch ends,
	 * fails or is cancelled. It is saved so a recreated screen restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	Cancelable trackInfoTask;
	/**
	 * True when the resource arrays describe a playlist the manager has to expand; such a playlist
	 * is loaded from cache or expanded, and saved again on stop.
	 */
	private boolean playlistExpandable;
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection arrives; serviceBinding is set as soon as
	 * bindService is called. Either one being true stops onStart from binding again and makes
	 * onStop unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheListener cacheListener;

	/**
	 * Gives "radio_event", the lowercased screen type joined to "_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Fixed feature switches of this radio screen.
	private static boolean isLiveRadio() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static boolean hasSeekBar() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Starts the blink of the elapsed time while playback is paused.
	 */
	private void startRepeatingTask() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the blink and leaves the time view visible, whichever phase the blink was in.
	 */
	private void stopRepeatingTask() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible, so it blinks while
	 * paused.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the elapsed time and, when present, the seek bar from the service position, and
	 * posts itself again every 1000 ms only while the service is playing, so a pause or stop ends
	 * the loop with no explicit cancel. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 resets the bar to -1 and the text to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
                    if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					isLiveRadio();
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
				}
			}
		}
	};

	@Override
    protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayMode(this);
		// The same player type value 3 is passed in every play request and written to the
		// service's playerType throughout this screen.
		int playerType = 3;
		// serviceBinding is set before bindService, so a second onStart before onServiceConnected
		// does not bind twice. BIND_AUTO_CREATE creates the service if it is not
		// running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev689882.app761068.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", playerType);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start is paired with exactly one stop.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev689882.app761068.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// These actions carry this screen's own class in their names, so only this screen's
		// playlist manager results reach this receiver.
		if (playlistReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// On the first start the binding is still pending and audioService is null, so nothing
		// changes here; onServiceConnected calls updateProgress again once connected.
		updateProgress();
	}

	@Override
    protected void onStop() {
		super.onStop();
		// An expandable playlist is written out on every stop unless the manager is saving or expanding.
		if (playlistExpandable && !Radio218239_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling makes the cache check loop end early, since it tests isCancelled on every
		// row.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		// A binding still in progress is also unbound; both flags are cleared so the next onStart
		// binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onServiceConnected starts the paused time blinking again
		stopRepeatingTask();
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these references makes the next lookup find the views again; with
		// trackTitleView null, updateProgress also resets the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressPending, so a spinner requested before stopping is not started
		// by the next menu creation.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio218239_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
		return themeHelper.canReach(this, "material");
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio218239_activity_title);
		ViewStub transportViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (transportViewStub != null) {
			// The radio control layout replaces the stub; if inflating yields no view, the stub is
			// hidden.
			transportViewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking
			// one from the stub.
			transportViewStub.setInflatedId(ViewStub.NO_ID);
			if (transportViewStub.inflate() == null) {
                transportViewStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only when its field is still null, and gets a listener only
		// when the lookup succeeds.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the app name resource as not yet looked up.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		// True when a fetch was in progress or the dialog was open when state was saved; it picks
		// the cache age sent with the playlist load below.
		boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null saved item means a fetch was running; the restarted onPrepareDialog for
			// dialog 3 fetches it again.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			} else {
				gettingTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            // Puts back the saved title text before the service connects.
            if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Reset on every creation.
		needsInitialPlay = false;
		long maxCacheAgeMillis;
		// If the manager is already loading or expanding a playlist, no new request is sent; the
		// result comes later through PlaylistManagerReceiver.
		if (!Radio218239_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio218239_track_types, R.array.Radio218239_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// 86400000 ms is 24 hours; 0 is sent instead while the info dialog is showing or
				// being fetched.
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxCacheAgeMillis = 86400000L;
				} else {
					maxCacheAgeMillis = 0L;
				}
				loadPlaylistFromCache(maxCacheAgeMillis);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays. During a first onCreate both playlist and audioService are null, so
                // getPlaylistMode gives SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio218239/radio_playlist_761068_689882_218239";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio218239_track_files, R.array.Radio218239_track_titles, R.array.Radio218239_track_descriptions, R.array.Radio218239_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; a restored bundle keeps the saved values.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio218239_track_types, R.array.Radio218239_track_files);
            }
            // A running expansion restarts the spinner, or marks it pending until the menu exists.
            if (Radio218239_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window's display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the primary text color of the toolbar theme.
		applyToolbarColor(-1);
    }

	@Override
	protected void onRestart() {
		// Returning to a stopped screen follows the manager's latest state: an EXPANDED status
		// starts another expansion, and a SAVED one loads the saved file with the 24-hour age
		// limit.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio218239_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If the permission is
		// now held, the stored choice goes on to the storage permission step; otherwise the choice
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionFor(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int colorAccent) {
		// -1 means no swatch color; the accent color is applied to the controls either way.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout transportLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (transportLayout != null) {
				transportLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(colorAccent);
	}

	@Override
    protected void onResume() {
		super.onResume();
    }

	@Override
    protected void onPause() {
		// Saves the list scroll position, player state and current track each time the screen
		// leaves the foreground.
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Closing the dialog either way clears showingTrackInfo, so a recreated
						// screen does not show it again.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
				// showDialog(3) builds a fresh one and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// SHOW_AS_ACTION_ALWAYS keeps share in the toolbar; with showShareAction off
		// the item is removed from the menu.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping the refresh item also keeps a reference to it, so the spinner can be started and
		// stopped later.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title shows the track_has_no_title text rather than hiding
					// the title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
                    if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// description text; trackInfoScrollY holds the offset saved before
							// recreation.
							scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
						}
					}
				} else {
                    if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
        } else if (dialogId == 3) {
			// Dialog 3 starts the fetch for pendingTrackInfoItem, which the context menu sets
			// before calling showDialog(3). A null item closes it with the "no track" toasts.
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream is queried for Shoutcast metadata only when its uri differs
					// from lastBadHtml. Otherwise the dialog shows only the item's title and
					// description.
					if (hasNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						// The Shoutcast request reports back through TrackInfoLoadCallback, which
						// ends in showTrackInfo.
						TrackInfoLoadCallback listener = new TrackInfoLoadCallback(this, audioItem);
						LoadListener shoutcastTask = new LoadListener(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else {
						// Posted rather than run at once, so the info dialog opens after the
						// preparation of dialog 3 returns.
						handler.post(new ShowTrackInfoTask(this, audioItem));
					}
				} else {
					// Files are read for their tags, either from an asset or over HTTP; the
					// results reach TrackInfoResultHandler.
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback callback = new TrackInfoResultHandler(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoader assetTask = new MetadataLoader(callback);
						trackInfoTask = assetTask;
						try {
							String uri = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens the uri alone.
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, no fetch is left pending, and the
							// progress dialog is closed with the error toasts posted to run after
							// dialog preparation.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorTask(this));
								handler.post(new IoErrorRunnable(this, audioItem));
							}
						}
					} else {
						HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
						trackInfoTask = httpTask;
						httpTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
				handler.post(new NoTrackRunnable(this));
			}
		}
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is no playlist or no
                // current index.
                if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
			case R.id.refresh:
                // The scroll position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can restore it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
			case R.id.share:
                // The share text is built in steps. With a track in the service, it uses its
                // title, unless that is empty or the no_track text, and then appends the item's
                // uri when the item shows it. Without one, it uses the playlist's current item. If
                // the text is still empty, it falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // For example, a title "Morning" gives the listening_to text built with
                    // "Morning"; a uri shown by the item is appended after one space.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String radioName = AppInfo.getAppName(this, appNameResId);
                    shareText = getString(R.string.listening_to, radioName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
			// Sends the service its own stop action, the same as the stop button.
			case R.id.stop:
                AudioService svc = audioService;
                if (svc != null) {
                    Intent stopIntent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
			// The shuffle items are not marked handled, so the base class also receives them.
			case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
			case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
			default:
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise the key is absent
        // and onCreate reads 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void loadPlaylistFromCache(long maxAgeMillis) {
		// Asks the manager to read the saved playlist file if it is no older than maxAgeMillis.
		// The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.action.LOAD", null, this, Radio218239_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218239_playlist.json");
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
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
	 * Called once a Shoutcast fetch ends. It clears the fetch state at once and posts the dialog
	 * work to the main thread, where the progress dialog is removed and the info dialog is filled
	 * and shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final LoadResult requestStatus) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A result is used only when it is non-null and not the shared empty instance;
                    // otherwise only the item's title and an empty Shoutcast section are shown.
                    if (requestStatus != null && requestStatus != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty station description is placed after the item title,
                        // separated by a blank line.
                        if (requestStatus.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + requestStatus.getDescription();
                        } else {
							trackInfoTitle = audioItem.title;
						}
                        String status;
                        // A non-zero online value is shown as online, zero as offline.
                        if (requestStatus.online != 0)
							status = getString(R.string.metadata_status_online);
						else {
							status = getString(R.string.metadata_status_offline);
						}
                        // The Shoutcast section has five lines: status, current and unique
                        // listeners, peak listeners, max listeners and bitrate, each from a format
                        // string.
                        trackInfoShoutcast = (status + lineSeparator) + getString(R.string.metadata_current_listeners, requestStatus.currentListeners, requestStatus.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, requestStatus.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, requestStatus.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, requestStatus.bitrate);
                    } else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so only title, Shoutcast and description
					// sections can show for a live stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; for example, with lastBadHtml null
	 * any non-null uri gives true, and a null uri always gives false.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && (lastBadHtml == null || !lastBadHtml.equals(uri));
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * The pause button shows only while the service is playing this screen's playlist; in every
	 * other case the play button shows. For example, playing another list leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaybackOfPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty, then adds the uri when the item shows it. An item without a title uses its
	 * uri, or empty text. The result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingInfo;
		if (audioItem != null) {
			nowPlayingInfo = audioItem.title;
			if (nowPlayingInfo != null && nowPlayingInfo.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", no album and year "1999" give "Song (1999)"; adding
                // artist "A" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
					String details = nowPlayingInfo + " (";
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
					nowPlayingInfo = details + ")";
				}
				if (audioItem.showsUri()) {
					if (nowPlayingInfo.length() > 0) {
                        nowPlayingInfo = nowPlayingInfo + " ";
                    }
					nowPlayingInfo = nowPlayingInfo + audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
                if (url != null && url.length() > 0) {
					nowPlayingInfo = audioItem.uri;
				} else {
					nowPlayingInfo = "";
				}
			}
		} else {
			nowPlayingInfo = "";
		}
		return getString(R.string.listening_to, nowPlayingInfo);
	}

	/**
	 * Posted when dialog 3 is prepared with no item; shows the no-track error.
	 */
	public final class NoTrackRunnable implements Runnable {
		private Activity activity;

        public NoTrackRunnable(Activity activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			Toast.makeText(this.activity, R.string.error_no_track_for_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posted when an asset cannot be opened; the message names the item's uri.
	 */
	public final class IoErrorRunnable implements Runnable {
		private Activity activity;
		private AudioItem item;

        public IoErrorRunnable(Activity activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			Toast.makeText(this.activity, this.activity.getString(R.string.error_opening_asset, this.item.uri), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused with its text replaced on each call; null or empty messages show
	 * nothing.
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
	 * Sets the shuffle mode on the screen's playlist and on the service's, which may be a
	 * different instance, then stores its name under PLAYLIST_MODE with a synchronous commit. A
	 * toast shows only when a message is given, which the menu never does.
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
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat mode: the service, the screen's playlist, then
	 * the stored REPEAT_MODE name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				AudioService svc = audioService;
				if (svc != null) {
					int index;
					// Play hands this screen's playlist to the service and starts the current
					// index, or 0 when there is no playlist.
					svc.setPlaylist(playlist);
					svc.playerType = 3;
					intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
					Playlist plist = playlist;
					index = 0;
					if (plist != null) {
						index = plist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				AudioService svc = audioService;
				if (svc != null) {
					intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				AudioService svc = audioService;
				if (svc != null) {
					intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, the service rewinds; otherwise only the
				// screen's own current index moves back and the rows are redrawn.
				if (isPlaybackOfPlaylist()) {
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as prev: the service skips, or the screen's index advances with a
				// manual reason.
				if (isPlaybackOfPlaylist()) {
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the cycle starts as if OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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

    private ServiceConnection audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Takes the service from the binder and marks it bound; the title, time and
                // buttons are then updated for the first time.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                isLiveRadio();
                updateProgress();
                // A service paused on this list restarts the time blink that onStop stopped.
                if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startRepeatingTask();
				}
                if (playlist != null && audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// If the service already holds a non-empty list that matches this one, the
					// screen adopts the service's instance, so both share one current index and
					// player state. An absent or empty service list is replaced by this screen's
					// list instead.
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.matches(serviceList)) {
							playlist = serviceList;
							audioService.playerType = 3;
							audioService.setAutoPlay(isCachingEnabled());
							isCachingEnabled();
							PlaylistAdapter serviceAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (serviceAdapter != null) {
                                serviceAdapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
					}
					isCachingEnabled();
                    // Track 0 starts only once per request, after the service has its playlist.
                    if (needsInitialPlay) {
						playTrackAt(0);
						needsInitialPlay = false;
					}
				}
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // On connect the cache service switches to this screen's cache file.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("Radio218239_cache.dat");
                isCachingEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Losing the cache service clears the bound flag and the cache listener.
                cacheBound = false;
                cacheListener = null;
                isCachingEnabled();
            }
        };

    /**
     * True only when the service and playlist both exist and the service's playlist matches this
     * one.
     */
    private boolean isPlaybackOfPlaylist() {
		boolean isPlaybackOfPlaylist;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (playlist.matches(serviceList)) {
				isPlaybackOfPlaylist = true;
				return isPlaybackOfPlaylist;
			}
		}
		isPlaybackOfPlaylist = false;
		return isPlaybackOfPlaylist;
	}

	private void playTrackAt(int position) {
		// The index is set before the adapter is read, so the adapter returns the item at that
		// position.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent when there is no adapter, no item at the position, or no service.
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is turned off before the play request for the chosen index.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes the next updateProgress fetch the title from the service
			// again.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected does the update.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

    private void refreshPlaylistView() {
		// The adapter is created once with this screen as click and context-menu listener; later
		// calls only swap its playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio218239));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				// Restores the scroll position stored by savePlaylistPosition, or 0 when none was
				// stored.
				int savedIndex = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIndex);
				}
			}
			if (needsInitialPlay && playlist != null && audioService != null) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				// Reads as stopped, or paused on a different list: a service paused on this same
				// list is left alone, while a stopped service always starts track 0.
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(0);
				}
				needsInitialPlay = false;
			}
		}
	}

    /**
     * The template playlist is handed to the manager through its static setCurrentPlaylist before the
     * service starts, since the intent carries only resource ids and the file name. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio218239_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio218239/radio_playlist_761068_689882_218239";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio218239_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218239_track_files);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218239_track_titles);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218239_track_descriptions);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218239_track_types);
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218239_playlist.json");
		// The manager saves the expanded playlist to the same file the cache loads from.
		intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the expanded or expanding-error broadcast stops it.
		startRefreshAnimation();
	}

    private void setCurrentTimeText(String time) {
		// The view is looked up on first use and again after onStop clears it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		// Positive opens the system write-settings screen for this package with request code 50,
		// which onActivityResult handles; negative or cancel drops the pending choice.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev689882.app761068"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
	}

	private void requestStoragePermissionFor(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		// This branch runs only while storage write permission is
		// missing. The rationale dialog is shown only when the system asks for one; otherwise the
		// request goes out directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The menu choice doubles as the request code, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    ActivityCompat.requestPermissions(Radio218239.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
            // Storage permission is already held, so the sound is set at once. Menu choice 3
            // (alarm) becomes TYPE_ALARM. Any other value sets nothing but still clears the
            // pending choice.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view cannot be found, so it can still be saved and
		// compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the ringtone, notification and alarm types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
	 * and a ringtone (TYPE_RINGTONE) also needs telephony. The item, asset folder and type go to
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		Toast toast;
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// getRingtoneTypeName accepts only the three RingtoneManager types, which
						// is all that callers in this screen pass.
						toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service reports through the RINGTONE_SET or ERROR broadcasts
						// registered in onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private void applyToolbarColor(int color) {
		// -1 takes the primary text color of the toolbar theme, if the attribute resolves;
		// otherwise the previous color is kept.
		if (color == -1) {
			int toolbarStyleResId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyleResId != 0) {
				accentColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.withTheme(this, toolbarStyleResId));
			}
		} else {
			accentColor = color;
		}
		// tintedColor starts as the accent and, with a toolbar theme, is replaced by that theme's
		// accent color computed from it.
		tintedColor = accentColor;
		int toolbarStyleResId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarStyleResId != 0) {
			tintedColor = ThemeUtil.getAccentColor(ThemeUtil.withTheme(this, toolbarStyleResId), accentColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text use
		// the same color.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
		}
		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu choice given to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. It is mapped to the RingtoneManager type that setRingtone and
        // getRingtoneTypeName expect. grantResults can be empty when the request is interrupted,
        // so its length is checked before reading index 0.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every answer, granted or denied, and for unknown
        // codes too.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

	private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel; it tells them apart by the button value.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

	@Override
	public final void onRowClick(int selectedTrackIndex) {
        // Negative indexes are ignored; a valid row starts playing at once.
        if (selectedTrackIndex >= 0) {
            playTrackAt(selectedTrackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

	@Override
	public final void onRowContextMenu(ContextMenu menu, int selectedTrackIndex) {
		if (playlist != null && playlist.isValidIndex(selectedTrackIndex)) {
			AudioItem selectedTrack = playlist.getItem(selectedTrackIndex);
			if (selectedTrack != null) {
				menu.setHeaderTitle(selectedTrack.title);
				menu.add(6, selectedTrackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (allowRingtoneMenu && hasTelephony()) {
				menu.add(1, selectedTrackIndex, 0, R.string.audio_context_menu_ringtone);
			}
            if (allowNotificationMenu) {
				menu.add(2, selectedTrackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
            if (allowAlarmMenu) {
				menu.add(3, selectedTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (allowShareMenu) {
				menu.add(4, selectedTrackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int selectedTrackIndex = item.getItemId();
		if (selectedTrackIndex != -1) {
			Intent cacheServiceIntent;
			switch (item.getGroupId()) {
				case 1:
                    // Sound choices first need permission to write settings and then storage
                    // permission; each step stores the choice and the row as pending.
                    if (allowRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, selectedTrackIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedTrackIndex);
                        }
                    }
                    break;
				case 2:
                    if (allowNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, selectedTrackIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedTrackIndex);
                        }
                    }
                    break;
				case 3:
                    if (allowAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, selectedTrackIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedTrackIndex);
                        }
                    }
                    break;
				case 4:
                    // Sharing a row uses getNowPlayingText for that item, with the app name as a
                    // fallback.
                    if (allowShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(selectedTrackIndex);
                            if (selectedTrack != null) {
                                String nowPlayingText = getNowPlayingText(selectedTrack);
                                if (nowPlayingText.length() == 0) {
                                    String radioName = AppInfo.getAppName(this, appNameResId);
                                    nowPlayingText = getString(R.string.listening_to, radioName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedTrackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is stored before showDialog(3), because preparing that
							// dialog starts the fetch for it.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedTrackIndex);
						// Downloads only downloadable, non-live items; the bound cache service is
						// used directly, otherwise an intent starts it. Group 11 asks for
						// auto-play after download and group 12 does not.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								cacheServiceIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", true);
								startService(cacheServiceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedTrackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								cacheServiceIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(selectedTrackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(selectedTrackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(selectedTrackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop apply only when the service plays this list and the row is
					// its current track.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						cacheServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(cacheServiceIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						cacheServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(cacheServiceIntent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean cacheStateChanged;
						// For the current track, the service drops it and the cached progress is
						// reset to 0; for any other row only the progress is reset, and only when
						// the cache service is bound. The rows are redrawn when something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.clearCurrentTrack();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(selectedTrackIndex), 0);
                            }
							cacheStateChanged = true;
						} else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(selectedTrackIndex), 0);
                            cacheStateChanged = true;
                        } else {
                            cacheStateChanged = false;
                        }
						if (cacheStateChanged) {
							RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedTrackIndex);
						if (audioItem != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// when it is not bound.
							if (cacheService != null) {
								cacheService.deleteFromCache(audioItem.uri);
							} else {
								cacheServiceIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", audioItem.uri);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaybackOfPlaylist()) {
				if ("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.STATE");
					intent.getIntExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// for null or unknown names.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Playing restarts the time loop, shows pause and stops the blink.
						case Playing:
							hasSeekBar();
							isLiveRadio();
							updateProgress();
							updatePlayPauseButtons(true);
							stopRepeatingTask();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startRepeatingTask();
							break;
						// Stopped resets the bar and time to zero and clears the title unless it
						// already reads no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopRepeatingTask();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Preparing shows the new title and the pause button and resets the time.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopRepeatingTask();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so each row can show the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						isLiveRadio();
						int seekPosition = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				} else if ("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlayingText();
					String text = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; text that arrives while stopped blanks the title,
					// unless the title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if (!"com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED".equals(action)) {
					// TRACK_CHANGED causes no change here; an ERROR with a message shows it as the
					// title.
					if ("com.mivorio.dev689882.app761068.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its place. When the service holds another
	 * instance that matches, the current index is copied over, or found again in the new list by
	 * item and then by uri when the service's index no longer points at its current item. A
	 * non-matching service list causes an early return, and nothing is handed over.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// For example, if the service list's index 4 holds "b" but the service plays
					// "c", the new list's index of "c" is used; if "c" is absent from it, no index
					// is set.
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state whenever the service had a
				// list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Worked out before the playlist is replaced: false when there is no service or it
			// holds a different list; a service with no list counts as the same.
			boolean sameAsService = true;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			if ("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					sameAsService = false;
				}
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				// The manager returns the playlist through its static field; the broadcast carries
				// only the action.
				Playlist loadedPlaylist = Radio218239_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat mode is reset to OFF for a newly loaded list, while shuffle keeps the
					// current mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// Saving runs right after loading, so the file reflects the adjusted modes.
					savePlaylist();
					// sameAsService is only true with a non-null service, so this call is reached
					// only when one exists.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					hasSeekBar();
					isLiveRadio();
					updateProgress();
					if (audioService != null && isPlaybackOfPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startRepeatingTask();
					}
					isCachingEnabled();
				}
			} else if ("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved file falls back to a fresh expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					sameAsService = false;
				}
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio218239_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						// Only an expansion error stops the spinner; other error statuses are
						// ignored.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Takes the screen playlist's shuffle mode, then the service's, then SEQUENTIAL.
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
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and 0 is
	 * stored then. Player state and current track are stored alongside when a playlist exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItem = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", firstCompletelyVisibleItem);
					if (playlist != null) {
						// Current track is -1 when the playlist has no current index.
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// The refresh item's action view is swapped for a progress layout; without the item the
		// request is kept in startProgressPending.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	private void updateProgress() {
		// Acts only when the service plays this list. It restarts the one-second time loop while
		// playing, and shows "0:00" when there is no track or the position is -1.
		if (audioService != null && isPlaybackOfPlaylist()) {
			if (audioService.hasTrack()) {
				int seekPosition;
				// A null title view, after onStop or playTrackAt, means the title is fetched again
				// from the service.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through the manager's static setter, set before the service starts; the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev689882.app761068.Radio218239.PlaylistManager.action.SAVE", null, this, Radio218239_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218239_playlist.json");
		Radio218239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Checks the cache records of the playlist in the background. It marks entries undownloaded
	 * when caching is off or the file is gone, queues downloads when auto-download is on, and
	 * aligns playing, streaming and paused states with the service. It returns whether any record
	 * changed, and the rows are then redrawn.
	 */
	final class CacheCheckTask extends AsyncTask {
		Radio218239 activity;

        public CacheCheckTask(Radio218239 radio218239) {
			this.activity = radio218239;
		}

		@Override
		protected final Object doInBackground(Object[] nothing) {
			boolean anyChanges = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingTrack;
					if (isPlaylistPlaying) {
						playingTrack = activity.audioService.getCurrentItem();
					} else {
						// isCurrentTrack is only read together with isPlaylistPlaying, so this
						// placeholder never marks a row as current.
						playingTrack = AudioItem.empty();
					}
					int playlistSize = activity.playlist.size();
					// isCancelled is tested on every row, so a cancel from onStop ends the pass at
					// the next row.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheKey = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(playingTrack);
							boolean cacheExists = activity.cacheService.contains(cacheKey);
							if (cacheExists) {
								CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
								boolean isCacheLoaded = cacheItem.downloaded;
								if (isCacheLoaded) {
									boolean isCacheOk = false;
									// A downloaded entry stays valid only when caching is enabled
									// and its file exists; otherwise its downloaded flag is
									// cleared.
									if (cacheEnabled && activity.cacheService != null && cacheKey != null) {
										if (cacheKey.length() > 0) {
											File cacheFile = new File(activity.cacheService.getPath(cacheKey));
											if (cacheFile.exists()) {
												isCacheOk = true;
											}
										}
									}
									if (!isCacheOk) {
										activity.cacheService.setDownloaded(cacheKey, false);
										anyChanges = true;
									}
								}
								CacheItem.Status cacheState = cacheItem.status;
								if (queueEnabled && cacheState == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
									// A row still marked playing or streaming is reset to STOPPED
									// unless it is the service's current track on this list.
									boolean notPlayingTrack = !(isPlaylistPlaying && isCurrentTrack);
									if (notPlayingTrack) {
										activity.cacheService.setStatus(cacheKey, CacheItem.Status.STOPPED);
										anyChanges = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves its status unchanged.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(cacheKey, CacheItem.Status.STREAMING);
										anyChanges = true;
									} else {
										activity.cacheService.setStatus(cacheKey, CacheItem.Status.PLAYING);
										anyChanges = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(cacheKey, CacheItem.Status.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked; play states are
					// left as they are.
					int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheKey = audioItem.uri;
							boolean cacheExists = activity.cacheService.contains(cacheKey);
							if (cacheExists) {
								boolean isCacheLoaded = activity.cacheService.getItem(cacheKey).downloaded;
								if (isCacheLoaded) {
									boolean isCacheOk = false;
									if (cacheEnabled && activity.cacheService != null && cacheKey != null) {
										if (cacheKey.length() > 0) {
											File cacheFile = new File(activity.cacheService.getPath(cacheKey));
											if (cacheFile.exists()) {
												isCacheOk = true;
											}
										}
									}
									if (!isCacheOk) {
										activity.cacheService.setDownloaded(cacheKey, false);
										anyChanges = true;
									}
								}
							}
						}
					}
				}
			} else {
				anyChanges = false;
			}
			return anyChanges;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean anyChanges = (Boolean) result;
			// Redraws only when the pass was not cancelled and changed something.
			if (!isCancelled() && anyChanges && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
