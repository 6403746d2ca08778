/*
 * Shows a playlist in a RecyclerView through PlaylistAdapter and drives a bound AudioService by
 * sending it play, pause, stop, skip and rewind intents. The list is built straight from resource
 * arrays, or, when Playlist.isExpandable says so, it comes from Radio218237_PlaylistManager. That
 * manager is handed work through startService plus its static current playlist and answers with
 * broadcasts to PlaylistManagerReceiver. Playback state returns through AudioServiceReceiver
 * broadcasts and the audioConnection callback, which update the title, time text, seek bar and
 * play/pause buttons. onStart binds the service and registers the receivers and onStop undoes
 * both, so broadcasts reach this screen only while it is started. Context menu actions cover track
 * info, sharing, cached downloads and setting a track as a system sound after write-settings and
 * storage permission steps, and the track info loading state survives restarts through the saved
 * instance state.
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
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * listener handed to PlaylistAdapter, so all button and list input lands in this one instance.
 */
public class Radio218237 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener
{
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio218237_activity_title);
    }

    private static String getEventName()
    {
        // Lowercases the fixed word and adds the suffix, so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the names from the string array resource activity_000_classes each time it is
        // called.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether
     * "material" can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 marks the resource id as not yet looked up; onCreate fills it once through AppInfo, and
     * the share actions use it for the fallback text naming the app.
     */
    int appNameResId = -1;

    private static boolean sFirstRun = true;

    /**
     * Together with pendingRequestValue this carries a sound request across asynchronous steps:
     * the rationale dialog, the system permission prompt and the write-settings screen. The type
     * is one of the REQUEST_SAVE_ codes and the value is the playlist row index; -1 in either
     * means nothing is pending, and each path that ends a request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; it is saved
     * with the instance state and compared against the no_track string when playback stops.
     */
    private String statusText;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
     * serviceBinding turns true when bindService is called and stays true until onStop. onStart
     * checks both so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * As initialised, onRowContextMenu adds no ringtone, notification or alarm entries and the
     * matching context handlers skip their work, while the share entry and action stay enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item stays in the options menu as an always-shown action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Phase of the clock flash: the blinker shows the time view when this is true and hides it
     * when false, flipping it on each run.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated by onCreateDialog each time dialog 2 is built; onPrepareDialog fills its sections
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured on save only while the
     * dialog is showing, restored with a default of 0, and applied in a posted runnable after the
     * description text is set.
     */
    int trackInfoScrollY;
    private int toolbarSwatchColor;
    /**
     * The trackInfo strings hold the dialog content apart from its views so it survives a restart
     * through the saved state; onPrepareDialog shows each section only when its string is
     * non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), cleared when a
     * result arrives or the load is cancelled, and saved as a parcelable so a recreated progress
     * dialog can start the load again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the network request
     * and shows an empty result. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Looked up lazily when playback stops and cleared in onStop; while it is null, position
     * updates skip it and only set the time text.
     */
    private SeekBar seekBar;
    @SuppressWarnings("unused")
    private int lastRotation = -1;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so its background loop stops at its next isCancelled check
     * once the screen stops.
     */
    private CacheStateSyncTask cacheTask;
    /**
     * True when the track resources describe a list the playlist manager must load or expand; it
     * decides between the manager path and building the list directly, and gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
     * flag; onCreate starts it as false.
     */
    private boolean awaitingPlaylistRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; while null,
     * startRefreshAnimation only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private CacheListener dataSource;
    /**
     * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
     * start it later. It is saved with the instance state, so a pending spinner request survives a
     * restart.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist turns out to be
     * expandable and is saved across restarts.
     */
    private boolean needRefreshAction;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null the download and delete actions fall back to
     * intents sent to AudioCacheService, and cancelling a download does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * The list shown by the adapter. Once the service is connected and holds a matching list, this
     * points at the service's instance, so index and state changes made by either side are seen by
     * both.
     */
    private Playlist playlist;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; saved so the dialog
     * content is kept over a restart, and while set onCreate passes 0 instead of one day as the
     * playlist's maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Formats an item for the listening_to string. With a title it builds "title (album, artist,
     * year)" from the non-empty parts, then adds the uri when showsUri is true; without a title it
     * uses the bare uri. For example title "Morning", album empty, artist "Trio" and year "1999"
     * give "Morning (Trio, 1999)". A null item, or one with neither title nor uri, formats an
     * empty name.
     */
    private String listeningToText(AudioItem item)
    {
        String trackName = "";
        if (item != null) {
            trackName = item.title;
            if (trackName == null || trackName.length() <= 0) {
                trackName = item.uri;
                if (trackName == null || trackName.length() <= 0) {
                    trackName = "";
                }
            }
            else {
                // The parenthesised details are only added when there is a title; a uri used in
                // place of the title gets none.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between parts that exist, so any one of the three on its own has
                // no leading comma, and with none of them no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist)
                            trackName += ", " + artist;
                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasYear)
                                trackName += ", " + year;
                        }
                        else if (hasYear) {
                            trackName += year;
                        }
                    }
                    trackName += ")";
                }
                // The uri follows the details after a space, or stands alone when the text so far
                // came out empty.
                if (item.showsUri()) {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackName);
    }

    /**
     * The three codes serve as the pending request type, as the permission request code passed to
     * requestPermissions and matched in onRequestPermissionsResult, and the context menu groups 1
     * to 3 map onto them in order.
     */
    final private static int REQUEST_SAVE_RINGTONE = 1;
    final private static int REQUEST_SAVE_NOTIFICATION = 2;
    final private static int REQUEST_SAVE_ALARM = 3;

    /**
     * Runs the sound request once WRITE_EXTERNAL_STORAGE is held. When it already is, setAsSound
     * runs at once and the pending fields are cleared; otherwise the user sees a rationale dialog
     * or the system prompt, and onRequestPermissionsResult finishes the request with the stored
     * track index.
     */
    private void ensureStoragePermission(int requestType, int requestValue)
    {
        // Stored first because both the dialog and the system prompt answer later, and
        // onRequestPermissionsResult reads the track index from pendingRequestValue.
        pendingRequestType = requestType;
        pendingRequestValue = requestValue;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the system says an explanation is due, as after an earlier denial; OK
                // asks again with the stored type as request code, and Cancel, back or an outside
                // tap drop the request.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Try again.
                                ActivityCompat.requestPermissions(Radio218237.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                // pendingRequestType and pendingRequestValue reset after user responds to permissions request.
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Abort.
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Abort.
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
            } else {
                // Request missing permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // pendingRequestType and pendingRequestValue reset after user responds to permissions request.
            }
        } else {
            // Permission already granted.
            switch (requestType) {
                // Permission already held: the request code picks the sound type; an unknown code
                // runs nothing but still clears the pending state below.
                case REQUEST_SAVE_RINGTONE:
                {
                    setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SAVE_NOTIFICATION:
                {
                    setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SAVE_ALARM:
                {
                    setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestValue = -1;
        }
    }

    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode playMode = null;
        if (playMode == null) {
            // Shuffle mode used for new lists: the activity's own playlist wins, then the
            // service's setting, and SEQUENTIAL when neither exists.
            if (playlist != null)
                playMode = playlist.shuffleMode;
            else if (audioService != null)
                playMode = audioService.getShuffleMode();
            else
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playMode;
    }

    /**
     * Treats an absent TelephonyManager as a phone; only PHONE_TYPE_NONE counts as no telephony.
     * The result hides the ringtone menu entry and blocks setting a ringtone in setAsSound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Delivers a finished track info load. The pending item and task are cleared at once, so a
     * save taken before the posted runnable runs no longer restarts the load; the dialog work
     * itself is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem resultItem, final LoadResult loadResult)
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Removes the progress dialog entirely rather than hiding it, so the next
                    // showDialog(3) builds it anew.
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // A null result or the empty singleton (compared by identity) shows just the
                    // title and leaves the stream status text empty, which hides that section.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = resultItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The description goes under the title after one blank line: title "News"
                        // with description "Talk" gives "News", an empty line, then "Talk".
                        if (loadResult.getDescription().length() > 0) {
                            trackInfoTitle = resultItem.title + lineSeparator + lineSeparator + loadResult.getDescription();
                        }
                        else {
                            trackInfoTitle = resultItem.title;
                        }
                        // Five status lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each joined by the platform
                        // line separator.
                        trackInfoShoutcast =
                                (loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, loadResult.bitrate)
                        ;
                    }
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden for results shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = resultItem.description;
                    // A new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while showingTrackInfo is true.
                    showDialog(2);
                    isNewHtml(resultItem.uri);
                }
            });
        }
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

    /**
     * A null url never counts as new, so a live stream without a uri goes straight to the empty
     * result.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the repeat mode to the service and to the activity's list, then stores its name
     * under REPEAT_MODE in the preference file shared with the shuffle mode; commit writes
     * synchronously. The toast appears only for non-empty text, so menu choices pass null and stay
     * silent while the indicator button announces the change.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same object
     * after a connect, then stores it under PLAYLIST_MODE next to the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev689882.app761068.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Before Android M no runtime grant is needed to write system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can = Settings.System.canWrite(this);
        return can;
    }

    /**
     * Asks the user to allow writing settings. OK opens the system screen for this package with
     * request code 50, and onActivityResult then continues with the storage permission step using
     * the stored type and index. Cancel, back or an outside tap clear them.
     */
    private void requestWriteSettingsPermission(int requestType, int requestValue)
    {
        pendingRequestType = requestType;
        pendingRequestValue = requestValue;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev689882.app761068"));
                        startActivityForResult(intent, 50);
                        // pendingRequestType and pendingRequestValue reset after user responds to permissions request.
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Abort.
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Abort.
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of one already showing instead of
     * queueing behind it. Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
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
     * mainColor -1 means no swatch colour, which leaves the controls bar as it is; the text colour
     * is passed on to tint the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor)
    {
        if (mainColor != -1) {
            toolbarSwatchColor = mainColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Picks the control colour: -1 means take the primary text colour of the theme named by the
     * toolbar_theme attribute, and if that attribute does not resolve the previous toolbarColor
     * stays. Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
     * replaces its colour, and the title and time text take the same colour.
     */
    private void applyToolbarColors(int mainColor)
    {
        if (mainColor == -1) {
            int toolbarTheme = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.withTheme(this, toolbarTheme));
            }
        }
        else {
            toolbarColor = mainColor;
        }
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtil.getAccentColor(ThemeUtil.withTheme(this, toolbarTheme), toolbarColor);
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(toolbarColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(toolbarColor);
        v = (ImageView)findViewById(R.id.stop);
        if (v != null)
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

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

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.canReach(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio218237_activity_title);
        // The controls come from inflating radio_controls into the stub; NO_ID lets the inflated
        // root keep the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when not already cached; each routes its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout is expected to contain the recycler; setHasFixedSize tells it that changes to
        // its items do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // True when a track info dialog was showing or being loaded before the restart.
        boolean restoringTrackInfo;
        // Restores the track info content, the load state, the status text and the refresh flags
        // written by onSaveInstanceState, and puts the saved status back into the title view.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Restoring counts when a load was pending or the dialog was showing; either keeps the
            // maximum age for the playlist load at 0 below.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        awaitingPlaylistRefresh = false;
        // Unless the manager is loading or expanding, the activity decides itself whether the list
        // is expandable and loads it. Otherwise the manager's result arrives by broadcast.
        if (!Radio218237_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager: loadPlaylist asks for the saved file if it
            // is at most one day old (24 * 60 * 60 * 1000 = 86,400,000 ms), or passes 0 when track
            // info is showing or being restored. The answer arrives later as a broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio218237_track_types,
                    R.array.Radio218237_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // A fixed list is built straight from the four resource arrays. At this point
                // neither playlist nor audioService is set, so getPlaylistOrder yields SEQUENTIAL,
                // and repeat starts OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio218237/radio_playlist_761068_689882_218237";
                Playlist.PlaylistExpander loaded = builder.withResources(this,
                        R.array.Radio218237_track_files,
                        R.array.Radio218237_track_titles,
                        R.array.Radio218237_track_descriptions,
                        R.array.Radio218237_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is loading or expanding, the flags are recomputed. After a
            // restart the saved values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio218237_track_types,
                        R.array.Radio218237_track_files);
            }
            // If the menu is not built yet, startRefreshAnimation only records the request and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio218237_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyToolbarColors take the theme colour until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen. The setting is read
        // again with canWriteSettings rather than relying on resultCode; when allowed and a
        // request is pending it moves on to the storage permission step, otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1)
                    ensureStoragePermission(pendingRequestType, pendingRequestValue);
            }
            else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode is the REQUEST_SAVE_ code the request was made with. A grant runs setAsSound for
     * the stored row; a denial, or an empty result array as when the prompt is interrupted, runs
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SAVE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SAVE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is a ringtone. Each failure shows a long toast; passing all of them
     * starts SetRingtoneService with the item, the playlist folder and the type. An alarm sound on
     * a device without telephony, for example, passes, since only TYPE_RINGTONE needs a phone.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(Radio218237.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * in turn expands the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.action.LOAD", null,
                Radio218237.this, Radio218237_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218237_playlist.json");
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, keeping
     * the same adapter instance on the RecyclerView.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio218237);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the first fully visible row recorded by savePreferences, or to row 0 when
            // none was stored.
            int listIndex = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // A deferred play of track 0 happens here only when the service is stopped, or paused
            // on a different list; a service paused on this list keeps its position. The flag is
            // cleared either way.
            if (awaitingPlaylistRefresh && playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                boolean matches = playlist.matches(p);
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                awaitingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Sets the row as current, hands the whole list to the service with autoplay off and asks it
     * to play that index. The item comes from the adapter, so nothing plays before the adapter
     * exists or while there is no service.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playNewTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playNewTrackIntent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", trackIndex);
            startService(playNewTrackIntent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and reload
            // the title from the service.
            trackTitleView = null;
            // An unbound activity binds with the same intent and onServiceConnected then refreshes
            // the controls; serviceBinding is set first so onStart does not bind a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playNewTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
                // Then the controls are updated when the onServiceConnected method gets called.
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True when the service's list matches the activity's list, whatever the playback state; false
     * when either is absent.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.matches(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * False without a bound cache service or with an empty uri; otherwise checks that the file the
     * cache service maps the uri to exists on disk.
     */
    private boolean hasCachedFile(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Carries the service's position over to a freshly loaded list and then makes it the service's
     * list. If the service holds another list that does not match the new one, it returns and
     * leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepare();
                // When the service's list is the activity's current object, the index mapping is
                // skipped and only the playback state is copied.
                if (!existing.equals(playlist)) {
                    if (!existing.matches(newPlaylist)) {
                        return;
                    }
                    int index = existing.getCurrentIndex();
                    // The existing index is kept when it still points at the service's current
                    // track; otherwise the current item is looked up in the new list, first as an
                    // item and then by its uri. For example, a service on uri X with no current
                    // index in its list, where X is row 2 of the new list, makes row 2 current.
                    if (index == -1 || !AudioItem.isSameTrack(existing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same state as the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Keeps the cache service reference while bound; on connect it switches the service to this
     * screen's cache file, and on disconnect it clears the bound flag and dataSource.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Radio218237_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            dataSource = null;
        }
    };

    /**
     * Hands the manager an empty playlist with this screen's id, modes and owner, plus the
     * resource arrays that fill it. The static setCurrentPlaylist must come before startService so
     * the manager finds the list.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio218237_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio218237/radio_playlist_761068_689882_218237";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio218237_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the four resource array ids, the file name and a flag asking it to
        // save once expanded.
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio218237_track_files);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio218237_track_titles);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio218237_track_descriptions);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio218237_track_types);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218237_playlist.json");
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR broadcast with status
        // ERROR_EXPANDING, or onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Same handoff as expandPlaylist: the static setCurrentPlaylist comes before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.action.SAVE", null,
                Radio218237.this, Radio218237_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.FILENAME", "Radio218237_playlist.json");
        Radio218237_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service through serviceRef; the reference is read once per
            // connection.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this list restarts the clock flashing that onStop turned off.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with a non-empty list keeps it, and a matching one replaces the
                // activity's own. A service with no list or an empty one is given the activity's
                // list instead.
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;  // AudioService's copy, not Activity's copy, whenever they're the same.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Runs a play of track 0 that was deferred until the service was available.
                if (awaitingPlaylistRefresh) {
                    playTrack(0);
                    awaitingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reacts to playback broadcasts only while the service is on this list, so another screen's
     * playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button, stops the clock flashing and resets
                        // the position to 0:00.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            // Turn off flashing.
                            blinkerStop();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // The seek bar is looked up here because onStop clears it. Unless the
                        // status shows the no_track text, the title is blanked.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Turn off flashing.
                            blinkerStop();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        // updatePlaybackUi also schedules progressUpdater, which keeps the time
                        // moving while playing.
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            // Turn off flashing.
                            blinkerStop();
                            break;
                        }
                        // A paused track makes the clock flash until another state turns it off.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            // Flash the clock.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their play state follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is in milliseconds; with no seek bar only the time text
                    // changes.
                    if (seekBar != null) {
                        int positionInMilliseconds = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionInMilliseconds);
                        setCurrentTimeText(TimeFormat.format(positionInMilliseconds));
                    }
                    else {
                        int positionInMilliseconds = intent.getIntExtra("com.mivorio.dev689882.app761068.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(positionInMilliseconds));
                    }
                }
                else if ("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped, a
                    // non-empty text is replaced by an empty title whenever the current status is
                    // set and is not the no_track text, matching the Stopped case.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    nowPlayingText = "";
                            }
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev689882.app761068.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED is registered but changes
                    // nothing here. A null message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev689882.app761068.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Caches the view after the first successful lookup, so later calls skip findViewById.
     */
    private void setCurrentTimeText(String message)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs: id 2 is the track info alert and id 3 the indeterminate
     * progress dialog shown while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so the dialog is no longer
                                // treated as showing when state is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts a running load, clears the pending item and removes the dialog
                // so the next showDialog(3) builds a fresh one. With no task running, cancel only
                // closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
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
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    // Toggles the visibility of the current time view to make it flash.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips the clock between visible and invisible; the RepeatingTask
                // decides how often it runs.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops the flashing and leaves the clock visible, so a stop during the invisible phase does
     * not hide the time. It does nothing until the time view has been looked up.
     */
    private void blinkerStop()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service for its position and reposts itself one second later while the service is
     * playing, so it stops by itself once playback ends. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int positionInMilliseconds = audioService.getPosition();
                    if (positionInMilliseconds != -1) {
                        seekBar.setProgress(positionInMilliseconds);
                        setCurrentTimeText(TimeFormat.format(positionInMilliseconds));
                    }
                    else {
                        seekBar.setProgress(positionInMilliseconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int positionInMilliseconds = audioService.getPosition();
                    if (positionInMilliseconds != -1) {
                        setCurrentTimeText(TimeFormat.format(positionInMilliseconds));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };

    /**
     * Runs on every showDialog, after onCreateDialog for a new dialog, so the content is refilled
     * from the fields each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                titleView.setText(trackInfoTitle);
                            else
                                titleView.setText(getString(R.string.track_has_no_title));
                        }

                        // Artist, album, year, stream status and description each have a heading,
                        // a divider line and a text view, shown together when the field is
                        // non-empty and all set to GONE otherwise, so empty sections take no
                        // space.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; ScrollView clamps scrollTo to the content height,
                                    // so scrolling earlier could land short.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // The progress dialog starts the load for pendingTrackInfoItem. With no item, as
                // after a restore once the load had ended, it closes itself with an error toast.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are fetched with LoadListener unless the uri equals
                        // lastBadHtml; the result reaches showTrackInfo through
                        // Radio218237LoadCallback.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final LoadListener.LoadCallback loadCallback = new Radio218237LoadCallback(this, item);
                            final LoadListener httpTrackInfoListener = new LoadListener(loadCallback);
                            trackInfoTask = httpTrackInfoListener;
                            httpTrackInfoListener.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback loadListener = new Radio218237TrackInfoCallback(this, item);
                        // Assets are opened relative to the playlist folder, so folder "tracks"
                        // and uri "a.mp3" open "tracks/a.mp3"; an empty or absent folder uses the
                        // uri as it is.
                        if (item.isAsset()) {
                            MetadataLoader assetInfoTask = new MetadataLoader(loadListener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                AssetFileDescriptor afd = null;
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened shows the title-only info and
                                // clears the pending state, so a later save does not restart the
                                // load.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio218237TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Other tracks are fetched by uri with HttpTrackInfoTask, reporting to
                            // the same callback as assets.
                            HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(loadListener);
                            this.trackInfoTask = httpTrackInfoTask;
                            httpTrackInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // The error runnable is posted so it runs after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Radio218237ErrorRunnable(this));
                    }
                }

            }
        }
    }

    /**
     * Only expandable lists are refreshed. A manager status of EXPANDED expands again from
     * resources, SAVED reloads the file with the one-day limit, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio218237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(Radio218237.this);
        // Binds only when neither bound nor binding. The intent carries the START action and a
        // player type hint, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev689882.app761068.audio.action.START", null, Radio218237.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);  // Hint as to new player's type.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and nulls the field so
        // the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev689882.app761068.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev689882.app761068.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev689882.app761068.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev689882.app761068.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // Does nothing while audioService is null; onServiceConnected refreshes again once the
        // bind completes.
        updatePlaybackUi();
    }

    /**
     * Writes everything onCreate reads back. The scroll offset is stored only while the dialog is
     * showing, and onCreate reads it with a default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        // The item is written only while a load is pending; an absent key restores null, and a
        // recreated progress dialog then closes with an error toast.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves only while the manager is not already saving or expanding, so neither is
        // disturbed.
        if (playlistExpandable && !Radio218237_PlaylistManager.isSavingOrExpanding(Radio218237.this)) {
            savePlaylist();
        }
        // Cancelling with interruption makes the loop in doInBackground stop at its next check of
        // isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds after any bind, pending or completed, then clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the paused clock flashing again
        blinkerStop();
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again; clearing trackTitleView
        // also makes updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback position on every pause, before a stop or destroy
        // can follow.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Brings the cache state of the playlist items in line with the cache files and the player state.
    final class CacheStateSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, services and
         * cache fields through it on a background thread.
         */
        Radio218237 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a cache service nothing is touched and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isEnabled();
                boolean startDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as current and any cached PLAYING or STREAMING row is stopped.
                    boolean playingSameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the cached
                                // file is gone; with caching off every downloaded item is marked
                                // not downloaded.
                                if (info.downloaded && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = info.status;
                                // Queued items start downloading when auto-download is on, except
                                // items that are not downloadable and live streams.
                                if (startDownloads && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingSameList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the played list gets STREAMING, PLAYING or PAUSED
                            // from the service; changed is set whenever one is written, even if
                            // the status was already the same.
                            if (playingSameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when the task ran to the end and changed something.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's answers: PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * current list, PLAYLIST_NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING
     * stops the spinner. PLAYLIST_SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or its
                // list matches the old activity list, in which case it is handed the new list
                // below.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio218237.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist p = Radio218237_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // A loaded playlist always starts with repeat off and the shuffle mode from
                    // getPlaylistOrder, whatever the file held.
                    Radio218237.this.playlist = p;
                    Radio218237.this.playlist.repeatMode = repeatMode;
                    Radio218237.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio218237.this.playlist);
                    refreshPlaylistView();
                    // Asks the manager to save the adopted list with the repeat and shuffle modes
                    // just applied.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Flashing resumes when the service is paused on the newly adopted list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist with specific tracks.
                expandPlaylist();
            }
            else if ("com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio218237.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist p = Radio218237_PlaylistManager.getCurrentPlaylist();
                // Same adoption as for a loaded list, but without saving or flashing; the spinner
                // stops even when the manager returned no list.
                if (p != null) {
                    Radio218237.this.playlist = p;
                    Radio218237.this.playlist.repeatMode = repeatMode;
                    Radio218237.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio218237.this.playlist);
                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev689882.app761068.Radio218237.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev689882.app761068.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A playing state only counts when the service is on this list, so another screen's playback
     * shows the play button here. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing;
        if (isPlaying)
            isPlaying = isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the service is bound and on this list. The title is reloaded only when
     * trackTitleView was cleared, so titles from broadcasts are not overwritten on every refresh;
     * while playing, progressUpdater is scheduled one second out.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                // Without a track the time shows 0:00 and the title is left as it is.
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int positionInMilliseconds = audioService.getPosition();
                    if (positionInMilliseconds != -1) {
                        setCurrentTimeText(TimeFormat.format(positionInMilliseconds));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * With the menu built, replaces the refresh item with the spinner layout; before that, only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's playback state name and
     * current index when there is a list, in this activity's private preferences; commit writes
     * synchronously.
     */
    private void savePreferences()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels a running track info load and drops the pending item and service reference along
        // with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is not found, so the saved state and later
        // comparisons see the latest title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Keeps share as an always-shown action with its icon when shareMenuVisible, and removes
        // it otherwise.
        if (shareMenuVisible) {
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
        // The refresh item is kept and remembered only when the list is expandable; a spinner
        // requested earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls to the current row, or shows a toast when there is no list or no current
            // row.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Records the scroll position, then rebuilds the list from resources through the
                // manager.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices need a list and report handled only then; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_off: {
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
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.share: {
                // Prefers the service's title when it has a track, skipping the no_track text, and
                // appends the uri when the item shows it; without a service track it describes the
                // list's current item. For example title "Jazz Hour" with showsUri true shares the
                // listening_to text for it, a space and the uri. An empty result falls back to the
                // app name.
                String sharedContent = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            sharedContent = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (sharedContent.length() > 0)
                                sharedContent += " ";
                            sharedContent += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        sharedContent = listeningToText(playlist.getCurrentItem());
                    }
                }
                if (sharedContent.length() == 0)
                    sharedContent = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedContent);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Without a service the stop item is still reported as handled and does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio218237.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id carries the row position and the group id selects the action, as set up by
        // onRowContextMenu. An id of -1 goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // Sound actions first get permission to write settings, then storage, before
                    // setAsSound; each step keeps the type and row in the pending fields.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SAVE_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, itemIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SAVE_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SAVE_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SAVE_ALARM, itemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareTxt = listeningToText(audioItem);
                                if (shareTxt.length() == 0)
                                    shareTxt = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // onPrepareDialog for the progress dialog starts the load for this
                            // item, so pendingTrackInfoItem must be set before showDialog(3).
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are downloaded. A bound cache
                            // service is asked directly; otherwise an intent starts
                            // AudioCacheService with the uri and autoplay true.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String uri = audioItem.uri;
                                if (cacheService != null)
                                    cacheService.download(uri, false, true);
                                else {
                                    String ACTION_DOWNLOAD = "com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD";
                                    String EXTRA_FROM_URI = "com.mivorio.dev689882.app761068.extra.FROM_URI";
                                    String EXTRA_AUTOPLAY = "com.mivorio.dev689882.app761068.extra.AUTOPLAY";
                                    // Start download of otherwise uncached remote item and setup for play after that.
                                    Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Same as group 11 but with autoplay false.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String uri = audioItem.uri;
                                if (cacheService != null)
                                    cacheService.download(uri, false, false);
                                else {
                                    // Start download of otherwise uncached remote item.
                                    String ACTION_DOWNLOAD = "com.mivorio.dev689882.app761068.AudioCache.action.DOWNLOAD";
                                    String EXTRA_FROM_URI = "com.mivorio.dev689882.app761068.extra.FROM_URI";
                                    String EXTRA_AUTOPLAY = "com.mivorio.dev689882.app761068.extra.AUTOPLAY";
                                    Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one the action does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected row.
                case 14:
                case 15: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Only applies when the selected row is the current track of the playlist being played.
                            boolean operationApplies = playlist.matches(audioService.getPlaylist());
                            if (operationApplies) {
                                operationApplies = playlist.isCurrentIndex(itemIndex);
                                if (operationApplies) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, Radio218237.this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Only applies when the selected row is the current track of the playlist being played.
                            boolean operationApplies = playlist.matches(audioService.getPlaylist());
                            if (operationApplies) {
                                operationApplies = playlist.isCurrentIndex(itemIndex);
                                if (operationApplies) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, Radio218237.this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    break;
                }
                // Resets the row's saved progress to 0. When the row is the current track of the
                // played list the service's current track is cleared too; the reset needs both a
                // service and a list, and the rows are redrawn when something was done.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean operationApplies = playlist.matches(audioService.getPlaylist());
                            if (operationApplies) {
                                operationApplies = playlist.isCurrentIndex(itemIndex);
                                if (operationApplies) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.clearCurrentTrack();
                                    if (cacheService != null)
                                        cacheService.setProgress(playlist.uriAt(itemIndex), 0);
                                    operationApplies = true;
                                }
                            }
                            if (!operationApplies) {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.uriAt(itemIndex), 0);
                                    operationApplies = true;
                                }
                            }
                            if (operationApplies) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Deletes the cached file through a bound cache service, or through a
                            // DELETE intent to AudioCacheService otherwise.
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                            else {
                                String ACTION_DELETE = "com.mivorio.dev689882.app761068.AudioCache.action.DELETE";
                                String EXTRA_FROM_URI = "com.mivorio.dev689882.app761068.extra.FROM_URI";
                                Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a row's context menu with the row position as each item id, which
     * onContextItemSelected reads back. Track info is offered when the row has an item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasTelephony())
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is only a hint; it is 0 without a list and can be -1 when
                    // the list has no current row.
                    playIntent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0); // Hint.
                    playIntent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);  // Hint as to new player's type.
                    this.startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio218237.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this list, prev and next act on playback; otherwise they
                // only move the list's selection and redraw the rows.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getRewindAction(), null, Radio218237.this, audioService.getClass()));
                else {
                    // Only move the selection in the list.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getSkipAction(), null, Radio218237.this, audioService.getClass()));
                else {
                    // Only move the selection in the list.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode with a toast.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast at each step;
                // without a list it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

}
