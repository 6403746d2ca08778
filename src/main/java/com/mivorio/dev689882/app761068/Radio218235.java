/*
 * Shows one radio station's playlist as a scrolling list with play, pause and stop controls, and
 * leaves the actual playback to a bound AudioService. The playlist is either built at once from
 * resource arrays or requested from the playlist manager service, which loads a saved JSON file or
 * expands the resources and answers by broadcast to PlaylistManagerReceiver. Each new playlist is
 * handed to the service, keeping its current track where the lists match. AudioServiceReceiver
 * then keeps the title, time text and buttons in step with playback broadcasts, and blinkTimer
 * flashes the time while paused. Row context menus lead to ringtone, notification or alarm setting
 * through permission dialogs, to sharing, or to a track info dialog filled by a background load.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them.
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
import android.content.res.AssetManager;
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

/**
 * The activity is its own click listener for the control buttons and its own row click and row
 * context menu listener; refreshTrackList passes this instance for both adapter listener roles
 * when it creates the PlaylistAdapter.
 */
public class Radio218235 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowContextMenuListener, PlaylistAdapter.OnRowClickListener{
    // Controls for music player
    private ImageButton
            playButton,
            pauseButton,
            stopButton;

    // Show current track and allow seeking
    private SeekBar seekBar;
    /**
     * Both views are found lazily by setTimeText and setTrackTitle. titleText is set back to null
     * in playTrack and onStop, and updatePlaybackUi only copies the service's track title while it
     * is null, so clearing it forces the title to be read again on the next update.
     */
    private TextView
            timeText,
            titleText;
    /**
     * Row position waiting for a permission answer, kept together with pendingRingtoneType across
     * the dialogs and the settings screen; -1 means no request is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused by showToast, so a new message replaces the
     * text of the previous one instead of queueing another toast.
     */
    private Toast toast = null;
		/**
		 * Root of the inflated track info layout, created with dialog 2 in onCreateDialog;
		 * onPrepareDialog fills it and onSaveInstanceState reads its scroll view position.
		 */
		private View infoView;
		/**
		 * Vertical scroll offset of the track info dialog. It is saved and restored with the
		 * instance state, applied after layout by onPrepareDialog, and reset to 0 whenever new
		 * info is shown.
		 */
		int infoScrollY;
		/**
		 * Texts shown in the track info dialog, written by showTrackInfo and saved in the instance
		 * state; a null or empty value hides its whole section when the dialog is prepared.
		 */
		String
			infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
		/**
		 * Background load for the track info, cancelled when the progress dialog is cancelled and
		 * in onDestroy.
		 */
		Cancelable infoTask;
		/**
		 * Item whose info is being fetched. It is set before dialog 3 is shown and saved as a
		 * parcelable, so after a recreate onCreate knows a request was in flight and loads the
		 * playlist with a max age of 0.
		 */
		AudioItem pendingInfoItem;
		/**
		 * onPrepareDialog compares a live stream's uri with this value through isNewHtml and, on a
		 * match, shows an empty result without loading again. volatile makes a write on one thread
		 * visible to reads on others.
		 */
		volatile String lastBadHtml;
		/**
		 * Cleared when the cache service disconnects, so nothing keeps a reference into a cache
		 * service that is gone.
		 */
		private CacheListener cacheListener;
		/**
		 * Refresh entry of the options menu, set in onCreateOptionsMenu; it stays null before the
		 * menu exists and when the refresh item is removed.
		 */
		private MenuItem refreshItem;
		/**
		 * Puts the progress view into the refresh item. If the menu has not been created yet, the
		 * request is remembered in startProgressWhenReady and onCreateOptionsMenu applies it once
		 * refreshItem is found.
		 */
		private void expandRefreshAction() {
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
				startProgressWhenReady = false;
			}
			else {
				startProgressWhenReady = true;
			}
		}
		/**
		 * Restores the plain refresh item and clears the pending flag whether or not the menu
		 * exists, so a later menu creation does not show the progress view again.
		 */
		private void collapseRefreshAction() {
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			startProgressWhenReady = false;
		}
		/**
		 * Each receiver is created and registered in onStart only while its field is null, and
		 * unregistered and set back to null in onStop, so each one is registered at most once per
		 * started period.
		 */
		private AudioServiceReceiver audioReceiver;
		private SetRingtoneReceiver ringtoneReceiver;
		private PlaylistManagerReceiver playlistReceiver;

		
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    private int toolbarColor;
    /**
     * Start values used until applyThemeColor, called at the end of onCreate, replaces them with
     * colors from the toolbar theme.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private static boolean enableDefault = true;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share actions use it for the fallback text.
     */
    private int appNameResId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Used to scroll back to the list position stored under "listIndex" and to read the first
     * fully visible row when saving it.
     */
    private LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    /**
     * playlistExpandable selects the manager service path; pendingAutoplay asks for the first
     * track to play once playlist and service are both ready; startProgressWhenReady holds a
     * progress request until the menu exists; needRefreshAction keeps the refresh item in the
     * menu.
     */
    private boolean
            playlistExpandable,
            pendingAutoplay,
            startProgressWhenReady,
            needRefreshAction;
    /**
     * True while the track info dialog is open; saved in the instance state so a recreate requests
     * the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * 1, 2 and 3 stand for ringtone, notification and alarm, as in the context menu group ids, and
     * the same value is used as the storage permission request code; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Decide which context menu entries onRowContextMenu adds; onContextItemSelected checks the
     * same flags again before acting.
     */
    private boolean
            ringtoneMenuEnabled = false,
            notificationMenuEnabled = false,
            alarmMenuEnabled = false,
            shareMenuEnabled = true,
            shareActionEnabled = true;

    // Let an AudioService instance handle playback of our playlist
    private AudioService audioService;
		/**
		 * Filled by cacheConnection; the context menu actions fall back to intents to
		 * AudioCacheService while it is null.
		 */
		private AudioCacheService cacheService;
		private boolean cacheBound;
    /**
     * bindRequested is set before bindService is called, so a second onStart before the connection
     * arrives does not bind again; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false, bindRequested = false;

		/**
		 * Local playlist shown in the list. onServiceConnected may replace it with the service's
		 * own instance when the two match, after which changes made by the service show here
		 * directly.
		 */
		private Playlist playlist;
		private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity and used to post dialog changes from the
     * track info callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the time text between visible and invisible, so a repeating run makes it
     * blink. It is started when playback of this playlist is paused and stopped, with the text
     * left visible, on Preparing, Stopped, Playing and onStop.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                }
                else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Get a Playlist object describing the tracks and let the AudioService control them
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.LOAD", null, this, Radio218235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218235_playlist.json");
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * Registered in onStart for the five manager broadcasts and unregistered in onStop, so answers
     * that arrive while the activity is stopped are not seen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Make sure we are up-to-date
                boolean playlistReplaced = false;
                // This check must run before the playlist field is replaced: it is true when the
                // service has no playlist or holds one matching the old local list, which means
                // the service is on this station and should follow the new list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playlistReplaced = true;
                }
                // Repeat is set to OFF on each new playlist, while the shuffle mode is carried
                // over; getPlaylistMode reads the old playlist here because the field is only
                // reassigned afterwards.
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio218235_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // The service gets the new list first, keeping its current track, then the
                    // list view is redrawn and the manager is asked to save the loaded list.
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (playlistReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time when playback of this playlist is paused, since
                    // the new playlist was just handed to the service.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Get a Playlist object describing the tracks and let the AudioService control them
                expandPlaylist();
            }
            else if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Make sure we are up-to-date
                boolean playlistReplaced = false;
                // Same hand-over as for a loaded playlist, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playlistReplaced = true;
                }
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist expandedPlaylist = Radio218235_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    if (playlistReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the refresh progress even when the manager returned no playlist.
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh progress if expanding failed
                String statusString = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define. Only ERROR_EXPANDING stops the refresh
                    // progress; any other error leaves it showing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager's current playlist is set to this activity's list before the SAVE request
     * starts, so the service writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.SAVE", null, this, Radio218235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218235_playlist.json");
        Radio218235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand a new playlist to the service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, such as -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list so it reflects what the
                // service is doing before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Order of preference: the local playlist's mode, then the service's mode, then SEQUENTIAL
     * when neither exists. Callers rely on this reading the old playlist before a new one replaces
     * it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode currentShuffle = null;
        if (currentShuffle == null) {
            if (playlist != null) {
                currentShuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentShuffle = audioService.getShuffleMode();
            }
            else {
                currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffle;
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE in a private preferences file; commit writes
     * synchronously. A toast is shown only for a non-empty message, so the menu passes null and
     * the shuffle indicator passes its own text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tells the service first, then sets the local playlist, then stores the mode under
     * REPEAT_MODE in the same preferences file; the message works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter with the radio row layout on the first call and only swaps its playlist
     * later, then scrolls to the stored "listIndex", which is 0 when nothing was stored.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio218235);
                trackList.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore list position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = 0;
                listIndex = settings.getInt("listIndex", listIndex);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay starts the first track only when the service is stopped, or paused on a
            // different list; a service paused on this same list keeps its position. The flag is
            // cleared once this check runs, but stays set while the playlist or the service is
            // still missing.
            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean isSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSameList == false)) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    // Update view as necessary and send intent to perform playback
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX refers to
                // positions in this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Perform play in the background service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next updatePlaybackUi copies the new track's title from the
                // service.
                titleText = null;
                // When not yet bound, the play intent itself is used to bind, and
                // onServiceConnected updates the UI once the connection arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Update local UI from the service
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Show track name and position
                if (titleText == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Reset position
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * With a title, any of artist, album and year are added in brackets, joined by commas, and the
     * uri follows when the item shows it. For example title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". Without a title only the uri is used, or an empty string when
     * the uri is empty too. A null item gives empty text. The text is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
            else {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

		/**
		 * Compares by matches, not identity; false when either the service or the local playlist
		 * is missing. Most UI updates and the prev and next buttons depend on this result.
		 */
		private boolean isPlayingCurrentPlaylist() {
			boolean match = false;
			if (audioService != null && playlist != null) {
				match = playlist.matches(audioService.getPlaylist());
			}
			return match;
		}

    // Check process permissions for writing files.
    private void requestSoundSetting(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // External read and write
        if (ContextCompat.checkSelfPermission(Radio218235.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Do we need to show a rationale?
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(Radio218235.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale should be shown, the system request is made only after the user
            // confirms; negative, other buttons and cancelling clear the pending request so a
            // later result cannot replay it.
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is used as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio218235.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio218235.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.canReach(this, "material");
    }

    /**
     * Class names read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio218235_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    /**
     * Lowercases the activity type "Radio" and appends "_event", giving "radio_event".
     */
    private static String radioEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * super.onCreate runs first because the lookups that follow need the content view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up the standard app layout
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio218235_activity_title);

        // Inflate the radio controls into the stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only after the stub is inflated, and each null check leaves a
        // missing button without a listener instead of failing.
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
        // The layout must contain the recycler; the list gets a fixed size and a vertical linear
        // layout manager that is kept for saving and restoring the position.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a track info request was in flight at the time the state was saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
						showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
						lastBadHtml = savedInstanceState.getString("LastBad7Html");
						pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
						if (pendingInfoItem != null) {
							gettingTrackInfo = true;
						}
						infoTitle = savedInstanceState.getString("TrackInfoTitle");
						infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
						infoArtist = savedInstanceState.getString("TrackInfoArtist");
						infoYear = savedInstanceState.getString("TrackInfoYear");
						infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
						infoDescription = savedInstanceState.getString("TrackInfoDescription");
						infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
						// The last title shown is put back on screen straight away, before the
						// service connects.
						statusText = savedInstanceState.getString("StatusText");
						if (statusText != null) {
							setTrackTitle(statusText);
						}
						startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
						needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is never requested on creation.
        pendingAutoplay = false;
        // Get a Playlist object describing the tracks and let the AudioService control them
        if (!Radio218235_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio218235.this, R.array.Radio218235_track_types, R.array.Radio218235_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * DateUtils.HOUR_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio218235/radio_playlist_761068_689882_218235";
                expander = expander.withResources(this, R.array.Radio218235_track_files, R.array.Radio218235_track_titles,
                        R.array.Radio218235_track_descriptions, R.array.Radio218235_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the flags are worked out from the resource arrays; after a recreate
            // they were already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio218235_track_types, R.array.Radio218235_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress again for an expansion that is still running, or defers
            // it until the menu exists.
            if (Radio218235_PlaylistManager.isExpanding(Radio218235.this)) {
                expandRefreshAction();
            }
        }
        // Volume keys should manage music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);
        // Remember the current screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set the initial control colors from the theme
        applyThemeColor(-1);
    }

    private int lastRotation = -1;
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status expands again and a
     * SAVED status loads the file with a one day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio218235_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The manager is seeded with an empty playlist that carries the id, the current shuffle mode,
     * repeat OFF and this class name, then gets the four resource array ids, the file name and the
     * request to save after expanding. The answer is PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress shows until one of them arrives. The intent is built on the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio218235_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio218235/radio_playlist_761068_689882_218235";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio218235_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218235_track_files);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218235_track_titles);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218235_track_descriptions);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218235_track_types);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218235_playlist.json");
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * The dialog's scroll offset is read live, and only while the info dialog is showing and its
     * view exists; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
				// Stored only when set, so a missing key restores a null item and no pending
				// request.
				if (pendingInfoItem != null) {
					outState.putParcelable("GettingTrackInfo", pendingInfoItem);
				}
				outState.putString("LastBad7Html", lastBadHtml);
				outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
				if (showingTrackInfo && infoView != null) {
					View scrollView = infoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						infoScrollY = scrollView.getScrollY();
						outState.putInt("TrackInfoScrollY", infoScrollY);
					}
				}
				outState.putString("TrackInfoTitle", infoTitle);
				outState.putString("TrackInfoAlbum", infoAlbum);
				outState.putString("TrackInfoArtist", infoArtist);
				outState.putString("TrackInfoYear", infoYear);
				outState.putString("TrackInfoShoutcast", infoShoutcast);
				outState.putString("TrackInfoDescription", infoDescription);
				outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
				outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
				outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if it is not running, and bindRequested
     * blocks a second bind until onStop clears it.
     */
    @Override
    protected void onStart() {
        // Start up the service and bind if necessary
        super.onStart();
        streamType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev689882.app761068.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
				if (audioReceiver == null) {
					IntentFilter filters = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
					filters.addAction("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED");
					filters.addAction("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED");
					filters.addAction("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED");
					filters.addAction("com.mivorio.dev689882.app761068.broadcast.ERROR");
					filters.addCategory(Intent.CATEGORY_DEFAULT);
					audioReceiver = new AudioServiceReceiver();
					if (audioReceiver != null) {
						registerReceiver(audioReceiver, filters);
					}
				}
				if (ringtoneReceiver == null) {
					IntentFilter filters = new IntentFilter("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET");
					filters.addAction("com.mivorio.dev689882.app761068.SetRingtoneService.ERROR");
					filters.addCategory(Intent.CATEGORY_DEFAULT);
					ringtoneReceiver = new SetRingtoneReceiver();
					if (ringtoneReceiver != null) {
						registerReceiver(ringtoneReceiver, filters);
					}
				}
				if (playlistReceiver == null) {
					IntentFilter filters = new IntentFilter("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_LOADED");
					filters.addAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					filters.addAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_SAVED");
					filters.addAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					filters.addAction("com.mivorio.dev689882.app761068.Radio218235.PlaylistManager.broadcast.ERROR");
					filters.addCategory(Intent.CATEGORY_DEFAULT);
					playlistReceiver = new PlaylistManagerReceiver();
					if (playlistReceiver != null) {
						registerReceiver(playlistReceiver, filters);
					}
				}
        // On the first start audioService is still null and nothing changes here;
        // onServiceConnected calls this again once bound. After a restart the reference kept from
        // before is used, since only onDestroy clears it.
        updatePlaybackUi();
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist
     * also its playback state name and current index. Nothing is stored when layoutManager is
     * null.
     */
    private void savePlaybackState() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, which would
     * write the file anyway.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless the manager is busy
        if (playlistExpandable && !Radio218235_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Disconnect service
        if (serviceBound || bindRequested) {
            // Unbinds when a bind was only requested too, which keeps the bind done in onStart
            // matched by exactly one unbind.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts the paused time blinking again
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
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
        // Dropped so they are looked up again after the next start.
        titleText = null;
        seekBar = null;
		    // Clears the refresh progress and any pending progress request.
		    collapseRefreshAction();
    }

    /**
     * Cancels a running info load and forgets its item; audioService is cleared only here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Uses the seek bar when present and only the time text otherwise; a position of -1 is shown
     * as "0:00". It reposts itself one second ahead only while the service is playing, so the loop
     * ends on its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormat.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setTimeText(TimeFormat.format(trackPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Get and set volume, position, etc from service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder=(ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A non-empty service playlist that matches the local one replaces it, so the list
            // shows the service's own index and state. A missing or empty service playlist is
            // given the local one instead. A non-empty service playlist for another station is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay starts the first track as soon as both the playlist and the
                // service are available.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder=(ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Points the cache service at this activity's own cache file as soon as it is
            // connected.
            cacheService.switchCache("Radio218235_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheListener on disconnect means nothing keeps a reference into a cache
            // service that is gone.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service plays a playlist matching the local one, so
     * playback started elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrent = isPlayingCurrentPlaylist();

            if (playingCurrent == false) {
                return;
            }
            if ("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED".equals(action)) {
                // Change play/pause visibility, titles, etc
                String stateStr = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Paused shows the play button and starts blinking; Preparing shows the new
                    // title and the pause button and resets the time; Stopped resets the seek bar
                    // and time and clears the title; Playing runs a full UI update, which also
                    // restarts the progress loop.
                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Show the pause button
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Show the play button, reset seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // The "no track" message stays on screen when stopping; any other title is
                        // cleared.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Show the pause button
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Refresh in case of change
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED".equals(action)) {
                // Sync up the seekBar
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Change title
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" message. While stopped, other text
                // is blanked unless "no track" is already showing, in which case the new text is
                // shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Don't show the previous track name while stopped
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev689882.app761068.broadcast.ERROR".equals(action)) {
                // Service error messages replace the title line; a missing message leaves it
                // unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts of
     * SetRingtoneService.
     */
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
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the "no track" text.
     */
    private String statusText;
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }


		/**
		 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		 * false, which hides the ringtone entry and refuses setting a ringtone.
		 */
		private boolean hasTelephony() {
			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestSoundSetting. Nothing starts
     * unless the first result is granted, and the pending request is cleared for every code,
     * including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones a phone capability; the first failed check shows a long toast
     * and nothing starts. Otherwise the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Check stream, phone capability and start the service
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio218235.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Radio218235.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio218235.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio218235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio218235.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException, so callers pass only those types.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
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
		 * -1 takes the primary text color of the toolbar theme and keeps the previous themeColor
		 * when that theme cannot be resolved; any other value is used as the color itself. The
		 * accent is derived from the same theme with themeColor as fallback. The buttons are
		 * tinted with SRC_IN, which keeps their shapes and replaces their color, and the views are
		 * looked up again by id into locals that shadow the fields.
		 */
		private void applyThemeColor(int swatchColor) {
			if (swatchColor == -1) {
				int themeId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
				if (themeId != 0) {
					themeColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.withTheme(this, themeId));
				}
			}
			else {
				themeColor = swatchColor;
			}
			accentColor = themeColor;
			int themeId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtil.getAccentColor(ThemeUtil.withTheme(this, themeId), themeColor);
			}

			ImageView playButton = (ImageView) findViewById(R.id.play);
			if (playButton != null) {
				playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView pauseButton = (ImageView) findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}
			TextView titleText = (TextView) findViewById(R.id.track_title);
			if (titleText != null) {
				titleText.setTextColor(themeColor);
			}
			TextView timeText = (TextView) findViewById(R.id.time_current);
			if (timeText != null) {
				timeText.setTextColor(themeColor);
			}
			ImageView stopButton = (ImageView) findViewById(R.id.stop);
			if (stopButton != null) {
				stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		/**
		 * A swatch of -1 leaves the controls background unchanged. The accent color is then passed
		 * on, so an accent of -1 makes applyThemeColor read the colors from the theme again.
		 */
		@Override
		protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
			if (swatchColor != -1) {
				toolbarColor = swatchColor;
				LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
				if (controls != null) {
					controls.setBackgroundColor(toolbarColor);
				}
			}
			applyThemeColor(accentColor);
		}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when requested and the service
     * plays this playlist; for example showPause true while another station plays still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean show = false;
        if (showPause && isPlayingCurrentPlaylist()) {
            show = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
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
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onRowClick(int position) {
        if (position >= 0) {
            playTrack(position);
            radioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id carries the row position and the group id selects the action. The info entry
     * needs an item at that position, and the ringtone entry also needs telephony.
     */
    @Override
    public void onRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The context menu item id carries the track position and the group id selects the action,
        // matching what onRowContextMenu adds: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info. A position of -1 goes straight to super.
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Where writing system settings is not yet allowed, the request goes first to
                // requestWriteSettings, and onActivityResult returns to requestSoundSetting once
                // it is allowed; the inner break skips that detour when it is already allowed.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(1, position);
                            break;
                        }
                        requestWriteSettings(1, position);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(2, position);
                            break;
                        }
                        requestWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundSetting(3, position);
                            break;
                        }
                        requestWriteSettings(3, position);
                    }
                    break;
                // Share text comes from buildNowPlayingText for the row's item, with the app name
                // as fallback text; no chooser is wrapped around the send intent.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the
                // load for this item.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads only downloadable items that are not live streams, through the bound
                // cache service or else by intent to AudioCacheService; this case sets AUTOPLAY
                // true on that intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            radioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the previous case, but with AUTOPLAY false on the intent path.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    radioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    radioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the same playlist
                // the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track the service clears it and the stored progress is set to 0;
                // for other rows only the progress is reset, which needs the cache service. Rows
                // are redrawn only when a reset happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.clearCurrentTrack();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            progressReset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                            progressReset = true;
                        }
                        else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or by DELETE intent to
                // AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * The share item is always shown as an action with its icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is set, and a deferred progress request
     * is applied once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here return false and are passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when there is a current index; otherwise a toast says there is no
                // current track.
                if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again.
                savePlaybackState();
                expandPlaylist();
                radioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat item is handled only with a playlist present; without one it falls
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Uses the service's title and, where the item shows it, its uri while the service has
            // a track. Otherwise it uses the local current item, and otherwise the app name. The
            // "no track" title is not shared.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items set the mode and then also pass the item on to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Play gives the service this playlist and its current index, or 0 without a playlist. Prev
     * and next go to the service while it plays this playlist; otherwise they only move the local
     * current index and redraw the rows. The shuffle indicator toggles, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
                    startService(intent);
										radioEventName();
										getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio218235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio218235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                if (id == R.id.indicator_shuffle) {
                    boolean shuffled = getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL;
                    if (shuffled) {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    // Brings the cache state of the playlist items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        Radio218235 owner;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                final boolean keepDownloadedMusic = CachePreferences.isEnabled();
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    AudioService playerService = owner.audioService;
                    boolean playingPlaylist = owner.playlist.matches(playerService.getPlaylist());
                    // The current item counts only when the service plays this playlist.
                    // isActiveItem is used together with playingPlaylist, never alone.
                    AudioItem playing = playingPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    boolean changed = false;

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so a cancelled task stops
                        // partway and returns what had changed so far.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioPath = item.uri;
                        boolean isActiveItem = item.matches(playing);
                        // Do we have an entry in our cache?
                        if (owner.cacheService.contains(audioPath)) {
                            CacheItem cacheItem = owner.cacheService.getItem(audioPath);
                            // Does the file still exist?
                            if (cacheItem.downloaded) {
                                // exists is false whenever keeping downloaded music is turned off,
                                // so in that case every downloaded mark is cleared whether or not
                                // the file is there.
                                boolean exists = keepDownloadedMusic && owner.cacheService != null && audioPath != null
                                        && audioPath.length() > 0 && new File(owner.cacheService.getPath(audioPath)).exists();
                                if (!exists) {
                                    // File is missing, mark as removed
                                    owner.cacheService.setDownloaded(audioPath, false);
                                    changed = true;
                                }
                            }
                            // Resume queued downloads
                            CacheItem.Status downloadStatus = cacheItem.status;
                            if (downloadQueued && downloadStatus == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri, false, false);
                                }
                            }
                            // Reset any stuck status
                            else if (downloadStatus == CacheItem.Status.PLAYING || downloadStatus == CacheItem.Status.STREAMING) {
                                if (playingPlaylist == false || isActiveItem == false) {
                                    owner.cacheService.setStatus(audioPath, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // These statuses are written on each run even when they are unchanged, so
                        // changed is true whenever this playlist's active item is playing or
                        // paused.
                        if (playingPlaylist && isActiveItem) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    owner.cacheService.setStatus(audioPath, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    owner.cacheService.setStatus(audioPath, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else if (playerService.isPaused()) {
                                owner.cacheService.setStatus(audioPath, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    playlistChanged = changed;
                }
                else {
                    // Without a player service only the missing-file check runs.
                    boolean changed = false;
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioPath = item.uri;
                        // Do we have an entry in our cache?
                        if (owner.cacheService.contains(audioPath)) {
                            CacheItem cacheItem = owner.cacheService.getItem(audioPath);
                            // Does the file still exist?
                            if (cacheItem.downloaded) {
                                boolean exists = keepDownloadedMusic && owner.cacheService != null && audioPath != null
                                        && audioPath.length() > 0 && new File(owner.cacheService.getPath(audioPath)).exists();
                                if (!exists) {
                                    // File is missing, mark as removed
                                    owner.cacheService.setDownloaded(audioPath, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                    playlistChanged = changed;
                }
            }
            else {
                playlistChanged = false;
            }
            return playlistChanged;
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold; the list is
            // redrawn only when something changed and the task was not cancelled.
            Boolean doUpdate = (Boolean) o;
            if (!isCancelled() && doUpdate && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Versions before M need no runtime grant for writing settings, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * The same listener serves OK and Cancel, and the which value tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * OK opens the system screen for this package's write-settings permission with request code
     * 50; negative, other buttons and cancelling clear the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev689882.app761068"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * On return from the settings screen, a granted permission continues with the storage
     * permission step for the pending request; a refused one clears it. super runs for every
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

		/**
		 * Dialog 2 shows the track info and keeps its view in infoView for onPrepareDialog; OK or
		 * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
		 * cancel stops the load and removes it, so the next showDialog(3) builds a new one; that
		 * happens only when a load is running.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dlg = null;
			switch (id) {
				case 2:
				{
					infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
							.setView(infoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
				}
				break;

				case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dlg = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(3);
							}
						}
					});
				}
				break;

				default:
					dlg = super.onCreateDialog(id);
					break;
			}
			return dlg;
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		// Each section, with its heading, line and text, is shown only when its value is
		// non-empty; an empty title shows the "no title" text instead.
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView textView;
				textView = (TextView) infoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						textView.setText(infoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = infoView.findViewById(R.id.artist_heading);
				View artistLine = null;
				artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = null;
				artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.album_heading);
				View albumLine = null;
				albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = null;
				albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.year_heading);
				View yearLine = null;
				yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = null;
				yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = null;
				shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = null;
				shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = null;
				descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = null;
				descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the content height is
						// known; it is restored only when there is a description.
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Starts the info load for the stored item. Results arrive through showTrackInfo or
			// the track info callbacks, which remove dialog 3 and open dialog 2. A null item closes the
			// progress dialog with an error toast.
			final AudioItem item = pendingInfoItem;
			// Live streams skip the load when their uri equals lastBadHtml and show an empty
			// result instead. Assets are opened from the app's assets, others are fetched over
			// HTTP.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingInfoItem = item;
						LoadListener task = new LoadListener(new Radio218235LoadCallback(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						// Don't try to load a request we already tried once
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else {
					pendingInfoItem = item;
					final TrackInfoCallback callback = new Radio218235TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						infoTask = task;
						try {
							AssetManager assets = getAssets();
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is put in front of the uri; for example folder
							// "music" and uri "a.mp3" open "music/a.mp3". An empty or null folder
							// leaves the uri unchanged.
							if (folder != null && !"".equals(folder)) {
								folder += "/";
								path = folder + path;
							}
							AssetFileDescriptor fd = assets.openFd(path);
							task.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							// A missing asset clears the request and posts a runnable for the
							// item, so the progress dialog is not left open.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Radio218235TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// Without an item, an error runnable is posted instead of starting a load.
				if (handler != null) {
					handler.post(new Radio218235ErrorRunnable(this));
				}
			}
		}
	}

		// Called by the track info callbacks once a request has ended.
		void resetTrackInfoState() {
			infoTask = null;
			pendingInfoItem = null;
		}

		// A newly filled dialog starts at its top.
		void resetTrackInfoScroll() {
			infoScrollY = 0;
		}

		// The dialog's views are filled from the fields by onPrepareDialog when it is shown.
		void updateControlsForTrackInfo() {
		}

		/**
		 * Clears the running load first, then posts the dialog switch. An empty result shows only
		 * the item's title. A Shoutcast result appends two line separators and the song title,
		 * for example "Title\n\nSong", and lists status, listeners and bitrate.
		 */
		void showTrackInfo(final AudioItem item, final LoadResult result) {
			// Cleared at once on the calling thread, while the dialog switch runs later on the
			// handler's thread.
			infoTask = null;
			pendingInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						// Compares by identity with the LoadResult.empty instance; a null result
						// is treated the same way.
						if (result == null || result == LoadResult.empty()) {
							infoTitle = item.title;
							infoShoutcast = "";
						}
						else {
							String newline = System.getProperty("line.separator");
							if (result.getDescription().length() > 0) {
								infoTitle = item.title + newline + newline + result.getDescription();
							}
							else {
								infoTitle = item.title;
							}
							String listenersStr;
							// Any non-zero online value counts as online; the listener counts,
							// peak, maximum and bitrate follow on separate lines.
							if (result.online != 0) {
								listenersStr = getString(R.string.metadata_status_online);
							}
							else {
								listenersStr = getString(R.string.metadata_status_offline);
							}
							listenersStr += newline +
									getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
							listenersStr += newline +
									getString(R.string.metadata_peak_listeners, result.peakListeners);
							listenersStr += newline +
									getString(R.string.metadata_max_listeners, result.maxListeners);
							listenersStr += newline +
									getString(R.string.metadata_bitrate, result.bitrate);
							infoShoutcast = listenersStr;
						}
						// Artist, album and year are cleared so the dialog hides those sections;
						// the description comes from the item.
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
						infoDescription = item.description;
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				});
			}
		}

		/**
		 * False for a null path or for the uri stored in lastBadHtml; for example, with
		 * lastBadHtml set to a stream's uri, that stream's info is not loaded again.
		 */
		private boolean isNewHtml(String path) {
			return path != null && !path.equals(lastBadHtml);
		}
	}
