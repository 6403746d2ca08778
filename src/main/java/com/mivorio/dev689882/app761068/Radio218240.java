/*
 * An activity that shows a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, using start intents for play, pause, stop, skip and rewind. The playlist is either
 * built straight from string-array resources in onCreate or, when those resources are expandable,
 * loaded, expanded and saved by Radio218240_PlaylistManager, which hands the result back through a
 * static current playlist and a broadcast. The activity and the service share the playlist object
 * and keep it in step through matches checks. Broadcasts from the service keep the buttons, title,
 * position text and blinking pause indicator current. onStart binds and registers receivers, and
 * onStop unbinds and unregisters them. Row context menus set ringtones behind two permission
 * steps, share tracks, drive the audio cache and open a two-dialog track info flow.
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

/**
 * PlaylistAdapter calls back here for row taps and row context menus, and the play, pause and stop
 * buttons report to onClick, so one instance serves as the listener for all of them.
 */
public class Radio218240 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Resolved once in onCreate through AppInfo and then passed to AppInfo.getAppName by both
     * share paths when no track text can be built.
     */
    int appNameResId = -1;
    private static boolean defaultEnabled = true;

    /**
     * Holds the sound code (1 ringtone, 2 notification, 3 alarm) across a permission request.
     * Every path that finishes, refuses or cancels a request sets this field and pendingTrackIndex
     * back to -1, and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the track waiting to become a system sound. onActivityResult resumes only when
     * both pending fields are not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and it
     * is compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * One Toast is created lazily and then reused by showToast, so quick mode changes replace the
     * text of the visible toast instead of queueing new ones.
     */
    private Toast toast = null;

    // Color info
    private int textColor = 0xDFFFFFFF;
    /**
     * applyThemeColor first sets this to textColor, then replaces it with the toolbar theme's
     * accent color when that theme attribute resolves.
     */
    private int tintedTextColor = 0xDFFFFFFF;
    /**
     * Background color last reported by onToolbarSwatchReady and painted onto the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. onStart binds only when
     * both this and serviceBinding are false, so the service is bound at most once per start.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so onStop knows to unbind
     * even if the connection never arrived.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    /**
     * Taken from the binder's serviceRef in onServiceConnected. It is null before the first
     * connection and after onDestroy, so nearly every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete context actions
     * start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * These flags decide which entries onRowContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start false, so those
     * entries are left out of the menu.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    /**
     * Controls whether the toolbar share item is forced to show as an always-visible action or
     * removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so it is registered at most once per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheListener cacheListener;

    /**
     * Created in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It comes from resources in onCreate, is replaced by the
     * service's instance when the two match on connection, and is replaced by the manager's
     * playlist on the LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the list
     * goes through the playlist manager, is saved in onStop and is refreshed in onRestart. It is
     * also kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean startPlaybackPending;

    /**
     * Found in onCreateOptionsMenu only while needRefresh is true, and null otherwise. The refresh
     * spinner is attached to this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh menu entry exists. It is set when the playlist is expandable and
     * is kept across recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Display rotation read at the end of onCreate, or -1 when no display is available.
     */
    private int lastRotationValue = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Views are looked up lazily by findViewById when null. onStop nulls trackTitleView and
     * seekBar, and playTrackAt nulls trackTitleView, because updatePlaybackUi writes the service's
     * title only while trackTitleView is null.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    /**
     * Created on the thread that builds the activity. Track info results and error toasts are
     * posted through it so they run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Track info
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2. onSaveInstanceState reads its scroll position while
     * the dialog shows.
     */
    private View trackInfoView;
    /**
     * Saved and restored with the instance state, and applied by a posted scrollTo when dialog 2
     * is prepared. showTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. A null or empty value hides that section's heading, line and text.
     * An empty title shows the track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as the Parcelable "GettingTrackInfo", and a
     * non-null value after a restore makes onCreate ask for a playlist load with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. onDestroy and the progress dialog's cancel both cancel it with
     * interruption allowed.
     */
    Cancelable trackInfoTask;
    /**
     * URL checked by isNewHtml. A live stream with this URL is not fetched again. Being volatile,
     * a write from any thread is visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on every blink tick. The run that sees false hides the time and the next one shows
     * it, so the paused position flashes.
     */
    private boolean blinkVisible = false;
    /**
     * Started when this playlist's playback is paused and stopped on play, prepare, stop and
     * onStop. Each stop also forces the time view back to VISIBLE, so the time is never left
     * hidden.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection for the player service bound in onStart and playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service's onBind result is cast to ServiceBinder, and its serviceRef supplies
            // the AudioService instance.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons as soon as the service is reachable, before the
            // playlist is synced below.
            updatePlaybackUi();

            // Resumes the blinking position when the service is already paused on this playlist,
            // for example after the screen is reopened.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's playlist
                // without starting playback, because autoplay is turned off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance, so index and state changes made by the service show in
                    // the adapter.
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A playback request made before the connection existed is carried out now, always
                // from the first track.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }

            }
        }

        // Only the flag is cleared. audioService keeps its old reference, so later null checks
        // still pass.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Radio218240_cache.dat");
        }

        // Clears the bound flag and cacheListener. audioCacheService keeps its reference.
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored, so only real rows
     * start playback.
     */
    @Override
    public void onRowClick(int aTrackIndex) {
        if (aTrackIndex >= 0) {
            playTrackAt(aTrackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the action as its group id and the track index as its item id.
     * onContextItemSelected reads both back. Rows outside the playlist get no entries.
     */
    @Override
    public void onRowContextMenu(ContextMenu aMenu, int aTrackIndex) {
        if (playlist != null && playlist.isValidIndex(aTrackIndex)) {
            AudioItem audioItem = playlist.getItem(aTrackIndex);
            if (audioItem != null) {
                aMenu.setHeaderTitle(audioItem.title);
                // The track info entry is added only when the row has an item. Otherwise only the
                // generic header is set.
                aMenu.add(6, aTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices that report no phone type never
            // offer it.
            if (showRingtoneMenu && hasTelephony()) {
                aMenu.add(1, aTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                aMenu.add(2, aTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                aMenu.add(3, aTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                aMenu.add(4, aTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gives the label for a RingtoneManager type, used inside the storage and live-stream error
     * toasts. Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int aRingtoneType) {
        switch (aRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
    }

    @SuppressWarnings("ResourceType")
    private void applySoundWithPermission(int aRequestCode, int aTrackIndex) {
        pendingRequestCode = aRequestCode;
        pendingTrackIndex = aTrackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request waits behind a confirm
            // dialog. Otherwise the system permission prompt opens at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is clicked, so the code
                                // stored before the dialog opened is the one sent.
                                ActivityCompat.requestPermissions(Radio218240.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface aDialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // showConfirmDialog uses one click listener for both buttons, so the switch on
                // which tells OK from Cancel.
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, aRequestCode);
            }

        } else {
            // With storage permission already granted, the sound is applied at once. Codes other
            // than 1 to 3 do nothing, and the pending state is cleared in every case.
            switch (aRequestCode) {
                case 1:
                    setTrackAsSound(aTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(aTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(aTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 (Marshmallow) the write-settings permission is granted at install time. From
     * API 23 the user must allow it on a system screen, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Stores the pending sound and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettingsPermission(int aRequestCode, int aTrackIndex) {
        pendingRequestCode = aRequestCode;
        pendingTrackIndex = aTrackIndex;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev689882.app761068"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface aDialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * Only request code 50 is handled here. aResultCode is not read; canWriteSettings is asked
     * again, and if it is now granted the pending sound goes on to the storage permission step in
     * applySoundWithPermission. If it is not granted, the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    /**
     * Codes 1, 2 and 3 are the ones applySoundWithPermission passes to requestPermissions. An
     * empty grant array, as an interrupted request gives, counts as denied. The pending state is
     * cleared after any result, including codes passed on to the superclass.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {

        switch (aRequestCode) {

            case 1: {
                if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as a
     * Wi-Fi-only tablet would. When the service is unavailable, telephony is assumed.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio218240_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Goes through the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReach(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The candidate parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {

        // super.onCreate must run before any findViewById below, because the views are looked up
        // in the layout the activity has set.
        super.onCreate(aSavedInstanceState);

        setToolbarTitle(R.string.Radio218240_activity_title);

        // The music_controls stub is filled with the radio control bar. With NO_ID the inflated
        // root keeps the id from its own layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired to onClick here. The lazy lookups match the ones in
        // updatePlayPauseButtons, so either path may find the buttons first.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is assumed to be in audio_main. Fixed size tells it that adapter changes do
        // not resize the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not resolved yet. The share text falls back to its app
        // name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean needTrackInfo = false;
        // Restores the track info state, title text and refresh flags written by
        // onSaveInstanceState. The key strings on both sides must stay identical.
        if (aSavedInstanceState != null) {
            showingTrackInfo = aSavedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = aSavedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)aSavedInstanceState.getParcelable("GettingTrackInfo");
            // True when an info request was in flight or the info dialog was open. Either case
            // makes the playlist load below skip its cached copy.
            needTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = aSavedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = aSavedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = aSavedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = aSavedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = aSavedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = aSavedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = aSavedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = aSavedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writes the restored title at once, so the control bar shows it before the
                // service connects.
                setTrackTitle(statusText);
            }

            progressWhenReady = aSavedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = aSavedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = aSavedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so playback is only auto-started by code that sets this flag
        // later.
        startPlaybackPending = false;
        // When the playlist manager is idle, this screen decides how to get its list. When it is
        // busy, the list arrives later by broadcast and only the flags are settled.
        boolean loading = Radio218240_PlaylistManager.isLoadingOrExpanding(this);
        if (loading == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio218240_track_types, R.array.Radio218240_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed when track info was showing or being fetched. Otherwise
                // it is one day. The value goes to the
                // manager as MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable list is built synchronously from the resource arrays. On a
                // fresh create both playlist and audioService are null, so getShuffleMode gives
                // SEQUENTIAL and repeat starts OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio218240/radio_playlist_761068_689882_218240";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio218240_track_files, R.array.Radio218240_track_titles, R.array.Radio218240_track_descriptions, R.array.Radio218240_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();

                // refreshPlaylistAdapter installs the adapter and restores the saved scroll
                // position for the new list.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed. After recreation the saved flags
            // are kept as they were.
            if (aSavedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio218240_track_types, R.array.Radio218240_track_files);
                needRefresh = playlistExpandable;
            }

            // The options menu does not exist yet, so startRefreshAnimation only records the
            // request in progressWhenReady.
            if (Radio218240_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme instead of a given
        // color.
        applyThemeColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running info fetch and drops the references to the item and the service, so
        // late callbacks find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onClick(View aView) {

        if (aView != null) {
            int viewId = aView.getId();
            if (viewId == R.id.play) {
                // Play first hands this playlist to the service, then starts the play action at
                // the list's current index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's list,
                // service or default order.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step. With no playlist the cycle starts from OFF, so the first tap sets
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
         }
    }

    /**
     * Writes the mode into both the activity's list and the service's list, which may be the same
     * object, then stores it under PLAYLIST_MODE. commit writes synchronously. A null or empty
     * toast text, as the menu paths pass, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode aShuffleMode, String aToastText) {
        if (playlist != null) {
            playlist.shuffleMode = aShuffleMode;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = aShuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", aShuffleMode.name());
                editor.commit();
            }
        }

        if (aToastText != null && aToastText.length() > 0) {
            showToast(aToastText);
        }
    }

    /**
     * Like setShuffleMode, but the service is updated through setRepeatMode, and the mode is
     * stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aToastText) {
        if (audioService != null) {
            audioService.setRepeatMode(aRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = aRepeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", aRepeatMode.name());
                editor.commit();
            }
        }

        if (aToastText != null && aToastText.length() > 0) {
            showToast(aToastText);
        }
    }

    private void applyThemeColor(int aThemeColor) {
        // -1 means "take the primary text color of the toolbar theme". Since -1 is also the int
        // value of opaque white, passing white gives the same result. If the theme attribute does
        // not resolve, textColor keeps its previous value.
        if (aThemeColor == -1) {
            int themeContextAttribute = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (themeContextAttribute != 0) {
                Context themedContext = ThemeUtil.withTheme(this, themeContextAttribute);
                textColor = ThemeUtil.getPrimaryTextColor(themedContext);
            }
        } else {
            textColor = aThemeColor;
        }

        tintedTextColor = textColor;
        int themeContextAttribute = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
        if (themeContextAttribute != 0) {
            Context themedContext = ThemeUtil.withTheme(this, themeContextAttribute);
            tintedTextColor = ThemeUtil.getAccentColor(themedContext, textColor);
        }

        // SRC_IN replaces each icon pixel's color with textColor and keeps its alpha, so the play,
        // pause and stop icons take the text color of the title and time.
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopButtonView = (ImageView)findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int aBackgroundColor, int aTextColor) {
        // -1 means no background color was found, so the control bar keeps its current background.
        // The text color is applied either way.
        if (aBackgroundColor != -1) {
            toolbarColor = aBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(aTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Refreshed on each start, so a preference change made on another screen is picked up.
        playMode = PodcastPreferences.getPlayMode(this);

        if (serviceBound == false && serviceBinding == false) {
            // Marked as binding before the call, so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            // The player type 3 used here is the same value written to playerType everywhere in this
            // class.
            Intent playIntent = new Intent("com.mivorio.dev689882.app761068.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type travel in the bind intent.
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service state, now-playing text, position, track change and error broadcasts are all
            // routed to AudioServiceReceiver.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev689882.app761068.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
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
            // Load, not-loaded, saved, expanded and error results from this screen's playlist
            // manager are routed to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws from the service reference held from an earlier connection, if there is one. The
        // new connection calls updatePlaybackUi again when it arrives.
        updatePlaybackUi();
    }

    /**
     * Overridden without calling super, so leaving the screen through Home takes no action here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change. onPause clears the
        // mark again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are re-synced when the screen returns. An EXPANDED manager status
        // leads to a new expansion, and a SAVED status leads to a reload that accepts data up to
        // one day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio218240_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on each stop unless the manager is already saving or
            // expanding, so two writes of the same file do not run at once.
            if (Radio218240_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only after a bind, pending or connected, since unbindService fails for
        // a connection that is not bound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onServiceConnected starts the paused time blinking again
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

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

        // Dropped so the next start looks the views up again, and so updatePlaybackUi rewrites the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        // Clears any spinner and the deferred request, because the manager's answer may arrive
        // while no receiver is registered.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle aSaveState){
        super.onSaveInstanceState(aSaveState);

        // The item is saved only while a fetch is pending. The scroll offset is saved only while
        // the info dialog is open and its scroll view exists.
        if (trackInfoItem != null) {
            aSaveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        aSaveState.putString("LastBad7Html", lastBadHtml);
        aSaveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    aSaveState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        aSaveState.putString("TrackInfoTitle", trackInfoTitle);
        aSaveState.putString("TrackInfoAlbum", trackInfoAlbum);
        aSaveState.putString("TrackInfoArtist", trackInfoArtist);
        aSaveState.putString("TrackInfoYear", trackInfoYear);
        aSaveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        aSaveState.putString("TrackInfoDescription", trackInfoDescription);

        aSaveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        aSaveState.putBoolean("NeedRefreshAction", needRefresh);
        aSaveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        aSaveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback cursor on every pause, before the screen can be
        // stopped or destroyed.
        savePlaylistState();

        retainingInstance = false;
    }

    private void expandPlaylist() {
        // The expand request carries resource ids and the file name, while the playlist settings
        // travel separately through the manager's static current playlist. That playlist must be
        // set before startService. SAVE_AFTER_EXPANDING asks for the result to be written to the
        // file, and the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio218240_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio218240/radio_playlist_761068_689882_218240";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio218240_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218240_track_files);
        expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218240_track_titles);
        expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218240_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218240_track_types);
        expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218240_playlist.json");
        expandIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * The manager reads the list to save from its static current playlist, so it is set before the
     * service starts. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.SAVE", null, this, Radio218240_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218240_playlist.json");
        Radio218240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
     * turns into an expansion.
     */
    private void loadPlaylist(long aMaxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.action.LOAD", null, this, Radio218240_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218240_playlist.json");
        loadIntent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeMillisecs);
        startService(loadIntent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, which comes from an empty list or no fully visible row, is stored as 0,
            // so refreshPlaylistAdapter always finds a valid position to scroll to.
            int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == RecyclerView.NO_POSITION) {
                firstVisibleListItem = 0;
            }

            // getPreferences gives a file private to this activity. listIndex is read back by
            // refreshPlaylistAdapter.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleListItem);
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
     * The result is the list's mode, else the service's, and SEQUENTIAL only when there is
     * neither.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as context, click listener
                // and context menu listener, using the radio row layout. Later calls only swap in
                // the current playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio218240));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleListItem = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // Scrolls to the row saved in savePlaylistState, or to 0 when none was saved.
                    layoutManager.scrollToPosition(firstVisibleListItem);
                }
            }

            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean matchesAudioServiceList = playlist.matches(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or when it is paused on a
                // different list. A list paused on this playlist is left alone. The pending flag
                // is cleared once service and list are both present.
                if (audioService.isStopped() || (audioService.isPaused() && matchesAudioServiceList == false)) {
                    playTrackAt(0);
                }

                startPlaybackPending = false;
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, even while stopped or paused. It
     * checks list identity, not playback.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist audioServiceList = audioService.getPlaylist();
        return (playlist.matches(audioServiceList));
    }

    // Carries the service's current track over into a newly loaded playlist and hands that playlist to the service.
    private void syncServicePlaylist(Playlist aNewPlaylist) {
        if (audioService != null && aNewPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another list object that matches the new one, the
                // service's current track is carried over. Its index is kept when that index still
                // points at the service's current item. Otherwise the item is searched in the new
                // list by item, then by uri. An index that is not valid leaves the new list's
                // cursor unchanged.
                if (!audioServicePlaylist.equals(playlist)) {
                    if (!audioServicePlaylist.matches(aNewPlaylist)) {
                        // A service list unrelated to the new one is left in place, and the new
                        // list is not handed over.
                        return;
                    }

                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = aNewPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = aNewPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (aNewPlaylist.isValidIndex(index)) {
                        aNewPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when the service already holds this activity's
                // own list object.
                aNewPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(aNewPlaylist);
            audioService.playerType = 3;
        }
    }

    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            // The cursor moves even when the adapter has no item at that index. Only the service
            // request below depends on the lookup.
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }

        // The track is played through a start intent with the chosen index. Nulling trackTitleView
        // makes the next updatePlaybackUi rewrite the title.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;

            // When the service is not bound, the play intent is also used to bind, and
            // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed at once.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service is holding this playlist. A position of -1 means none is
     * known and shows "0:00". While playing, progressUpdater is scheduled one second later to keep
     * the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            boolean matchesAudioServiceList = isPlayingThisPlaylist();
            if (matchesAudioServiceList) {
                boolean hasCurrentTrack = audioService.hasTrack();
                if (hasCurrentTrack) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekMSecs = audioService.getPosition();
                    if (seekMSecs != -1) {
                        setTimeText(TimeFormat.format(seekMSecs));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTimeText(String aTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(aTimeText);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops by not reposting once
     * playback ends. The seek bar gets the position when it exists, and the time text always does.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormat.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormat.format(seekPos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setTrackTitle(String aTitle) {
        // The text is recorded even when the view is missing, so it is still saved in the instance
        // state and restored.
        statusText = aTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(aTitle);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when the service is playing
        // and holding this playlist, so a different list playing elsewhere still shows play here.
        boolean thisPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (thisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (thisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackAsSound(int aTrackIndex, int aRingtoneType) {
        // The checks run in order: external storage mounted, a playlist present, a valid item, not
        // a live stream, and telephony when the type is ringtone. Each failure ends with a toast.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(aTrackIndex) ? playlist.getItem(aTrackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((hasTelephony() == false) && (aRingtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. Its result comes back through the broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(aRingtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, aMenu);

        // The share item, when kept, is always shown as a toolbar action with the share icon.
        if (showShareAction) {
            MenuItem shareItem = aMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            aMenu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefresh is true. A spinner requested earlier, when
        // no menu existed, is started now that the item has been found.
        if (needRefresh) {
            refreshMenuItem = aMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            aMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, aMenu, false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        boolean handled = false;
        switch (aMenuItem.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position first, because expanding replaces the list and
                // refreshPlaylistAdapter scrolls back to the saved row.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String trackDescription = "";
                // When the service has a track, the share text is listening_to with its title,
                // unless that title is the no_track placeholder, followed by a space and the uri
                // when the item shows its uri. Otherwise the list's current item is described by
                // getTrackDescription.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getTrackTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, track);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackDescription = getTrackDescription(audioItem);
                }

                // Without any track text, the share says the user is listening to the app itself.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
            // The shuffle menu entries leave handled false, so the superclass also receives the
            // item after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries count as handled only when a playlist exists. Without one,
                // the item goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry brings the current track's row into view, or shows the no_current_track
            // toast when the list has no current track.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(aMenuItem));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Lowercases the type name, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * An item with a title gives the title, followed by the artist, album and year that are
     * present, in parentheses and joined with ", ". For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)", plus a space and the uri when showsUri is true. An item
     * without a title falls back to its uri alone. The result is always wrapped in the
     * listening_to string.
     */
    private String getTrackDescription(AudioItem aAudioItem) {

        String trackDescription = "";
        if (aAudioItem != null) {
            trackDescription = aAudioItem.title;
            if (trackDescription == null || trackDescription.length() <= 0) {
                String url = aAudioItem.uri;
                if (url == null || url.length() <= 0) {
                    trackDescription = "";
                } else {
                    trackDescription = aAudioItem.uri;
                }

            } else {
                String artist = aAudioItem.artist;
                String album = aAudioItem.album;
                String year = aAudioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(trackDescription);
                    builder.append(" ");
                    builder.append("(");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }

                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }

                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }

                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");

                    trackDescription = builder.toString();
                }

                if (aAudioItem.showsUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += aAudioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // onRowContextMenu puts the track index in the item id, so -1 marks an entry that did not
        // come from a row and goes to the superclass.
        int trackIndex = aItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(aItem);
        }

        // Group ids must match the ones added in onRowContextMenu: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info. Groups 11 to 19 are also handled here by track index.
        switch(aItem.getGroupId()) {
            // The sound groups first make sure settings can be written, then go through the
            // storage permission step. The group's own show flag must be set, so a stale menu
            // entry does nothing.
            case 1: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            }
            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            }
            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            }
            // Stores the item and opens the progress dialog 3. Its onPrepareDialog starts the
            // fetch for trackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Shares the selected row rather than the playing track, with the same app-name
            // fallback as the toolbar share.
            case 4: {
                if (showShareMenu) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackDescription = getTrackDescription(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }

            // Pause and stop act only on the row that is both this list's current track and the
            // service's list. Taps on other rows are still consumed.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            }

            // On the current track, the service drops its current track and the cached progress is
            // reset to 0. On any other row only the cached progress is reset, and only when the
            // cache service is bound. The rows are redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isRestartCurrAudio = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean updatePlaylist = false;
                    if (isRestartCurrAudio) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.clearCurrentTrack();
                        updatePlaylist = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
                            updatePlaylist = true;
                        }
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14: {
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case 15: {
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            // Group 11 downloads with autoplay and group 12 downloads without it. Live streams and
            // items that are not downloadable are skipped. The bound cache service is used when
            // present, otherwise a DOWNLOAD intent starts it.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                return true;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev689882.app761068.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                return true;
            }
            // Cancel needs the bound cache service and does nothing without it, whereas delete
            // falls back to a DELETE intent.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev689882.app761068.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev689882.app761068.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(aItem);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            if (!"com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev689882.app761068.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {

            String action = aIntent.getAction();
            if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is checked against the list held before the replacement, so the
                // service is re-pointed only when it was following this screen or held no list. A
                // null service counts as not matching.
                boolean matchesAudioServiceList = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    matchesAudioServiceList = false;
                }

                // Repeat is reset to OFF, while shuffle is read before the replacement, so the old
                // list's shuffle mode carries over to the loaded one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio218240_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    if (matchesAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // As on connection, the blinking starts again when the service is paused on
                    // this list.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built again by expansion, whose result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without a save, because the expansion was
                // already asked to save its result, and with the refresh spinner stopped whether
                // or not a playlist arrived.
                boolean matchesAudioServiceList = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    matchesAudioServiceList = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio218240_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (matchesAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev689882.app761068.Radio218240.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = aIntent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status name is parsed with Enum.valueOf, which throws for a name
                    // PlaylistStatus does not define. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present, a progress layout replaces its icon. Otherwise the request is
     * kept in progressWhenReady until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    // Track info
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the fetch and
            // removes the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog
            // starts a new fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface aDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            case 2:
                // Dialog 2 inflates a new info view each time it is created, and onPrepareDialog
                // fills that view. Both OK and cancel clear showingTrackInfo, so a recreated
                // activity does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface aDialog, int aWhichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface aDialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The dialog is filled only while showingTrackInfo is true. Each section's heading,
        // divider and text are shown together for a non-empty value and hidden together for an
        // empty one.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out. An earlier scrollTo would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {

                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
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

        } else if (id == 3) {
            // Chooses the fetch by item kind: live streams use LoadListener, assets use
            // MetadataLoader, and anything else uses HttpTrackInfoTask. Each task is kept in
            // trackInfoTask so it can be cancelled.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live-stream url equal to lastBadHtml is not fetched again. The item's own
                    // title and description are shown alone.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        LoadListener task = new LoadListener(new PlaylistLoadCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        handler.post(new Radio218240TrackInfoRunnable(this, audioItem));
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new Radio218240TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            // Local items name asset paths, prefixed with playlist.folder when it
                            // is non-empty. For example, folder "audio" and url "a.mp3" give
                            // "audio/a.mp3". A restored dialog may come before the playlist.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. That path clears the request state and posts an error
                            // toast.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public final void run() {
                                        Toast.makeText(Radio218240.this, getString(R.string.error_getting_info, audioItem.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to describe, the progress dialog is closed with an error toast.
                handler.post(new Radio218240ErrorRunnable(this));
            }

        }
    }

    // Called by the track info callbacks once a request has ended.
    void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // A newly filled dialog starts at its top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // The dialog's views are filled from the fields by onPrepareDialog when it is shown.
    void updateControlsForTrackInfo() {
    }

    /**
     * Clears the request state at once, then does the UI work on the handler. It removes the
     * progress dialog, builds the texts and opens dialog 2. Artist, album and year are emptied, so
     * those sections stay hidden for live streams.
     */
    void showTrackInfo(final AudioItem aItem, final LoadResult aResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    // A null result, or the shared LoadResult.empty() instance, compared by
                    // identity, leaves only the item title. A result with a description puts it
                    // under the title after two line separators.
                    if (aResult != null && aResult != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (aResult.getDescription().length() > 0) {
                            trackInfoTitle = aItem.title + newline + newline + aResult.getDescription();
                        } else {
                            trackInfoTitle = aItem.title;
                        }
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak listeners, max listeners and bitrate. Each line is a
                        // string resource formatted with the result's fields.
                        trackInfoShoutcast = ((aResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                            newline + getString(R.string.metadata_current_listeners, aResult.currentListeners, aResult.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, aResult.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners, aResult.maxListeners) +
                            newline + getString(R.string.metadata_bitrate, aResult.bitrate));
                    } else {
                        trackInfoTitle = aItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(aItem.uri);
                }
            });
        }
    }

    /**
     * A null url is never new, so nothing is fetched for it. While lastBadHtml is null, every
     * non-null url is new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Reconciles cache records with the playlist off the UI thread and returns whether any record
     * changed. onPostExecute then redraws the rows unless the task was cancelled. The activity
     * field must be set before execute, and the loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio218240 activity;

        @Override
        protected final Object doInBackground(Object[] aParameterArray) {

            int size;
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteEnabled = CachePreferences.isEnabled();

                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesAudioServiceList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the lists differ, currentItem is AudioItem.empty(), and the status
                    // updates below also require matchesAudioServiceList.
                    AudioItem currentItem = matchesAudioServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            CacheItem cacheItem;
                            CacheItem.Status status;
                            if (activity.audioCacheService.contains(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded entry keeps its flag only when
                                // CachePreferences.isEnabled() is true and the file at getPath
                                // exists. Otherwise it is set to not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (deleteEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                String path = activity.audioCacheService.getPath(url);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (fileExists == false) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                status = cacheItem.status;
                                // QUEUED entries start downloading when auto-download is on.
                                // PLAYING or STREAMING entries that are no longer the service's
                                // current item are set to STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!matchesAudioServiceList || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's cache status follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves it as it is.
                            if (matchesAudioServiceList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded-file check runs.
                    size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        boolean fileExists = false;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (deleteEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                String path = activity.audioCacheService.getPath(url);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (fileExists == false) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object aResult) {

            // The result is the boxed changed flag from doInBackground. A cancelled task skips the
            // redraw.
            Boolean changed = (Boolean)aResult;
            if (isCancelled() == false) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED".equals(action)) {
                    String state = aIntent.getStringExtra("com.mivorio.dev689882.app761068.extra.STATE");
                    aIntent.getIntExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 0);

                    // The state name is parsed with Enum.valueOf, so a missing or unknown STATE
                    // extra throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing: {
                            // Playing refreshes from the service, which also starts the progress
                            // updates, shows pause and stops any blinking.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }
                        // Preparing shows the new title, treats the controls as playing and resets
                        // the position to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // Stopped looks up the seek bar if needed, resets position and buttons
                            // and stops the blinking. The title is blanked unless it is the
                            // no_track placeholder.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }

                    // The rows are redrawn after every state change so the adapter can mark the
                    // current track's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without the position extra counts as position 0.
                        int seekPosition = aIntent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        int seekPosition = aIntent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msgTxt = aIntent.getStringExtra("com.mivorio.dev689882.app761068.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Non-empty text that arrives while
                    // stopped is blanked, unless the current title is already the placeholder.
                    if (msgTxt == null || msgTxt.length() == 0) {
                        msgTxt = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msgTxt = "";
                        }
                    }

                    setTrackTitle(msgTxt);
                } else if ("com.mivorio.dev689882.app761068.broadcast.ERROR".equals(action)) {
                    String msgTxt = aIntent.getStringExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE");
                    if (msgTxt != null) {
                        setTrackTitle(msgTxt);
                    }
                }
            }
        }
    }

    /**
     * Empty text is ignored. Otherwise the shared toast gets the new text and is shown again.
     */
    private void showToast(String aToastText) {
        if (aToastText != null && aToastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(aToastText);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String aMessage, DialogInterface.OnClickListener aClickListener, DialogInterface.OnCancelListener aCancelListener) {
        // The same click listener handles OK and Cancel, and the cancel listener handles Back or
        // an outside tap. Callers must reset their pending state in both.
        new AlertDialog.Builder(this)
            .setMessage(aMessage)
            .setPositiveButton(android.R.string.ok, aClickListener)
            .setNegativeButton(android.R.string.cancel, aClickListener)
            .setOnCancelListener(aCancelListener)
            .create()
            .show();
    }
}
