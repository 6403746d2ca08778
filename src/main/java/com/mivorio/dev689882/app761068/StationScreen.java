/*
 * Runs one station screen from first load to playback. onCreate asks the manager to LOAD unless it
 * is busy. PlaylistManagerReceiver then either builds a new list and asks for an EXPAND with
 * SAVE_AFTER_EXPANDING set, or takes the manager's list into a new adapter. onStart binds
 * AudioService and registers both receivers; onStop asks the manager to save the list and undoes
 * both. For track info, the context menu sets pendingTrackInfoItem and opens dialog 3, whose
 * onPrepareDialog starts a request. The subclass callbacks or showTrackInfo then fill the
 * trackInfo fields and open dialog 2, which onPrepareDialog renders from them.
 */
package com.mivorio.dev689882.app761068;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The station screens Radio218234, 236 and 238: a station's playlist (loaded, expanded and saved
 * by its playlist manager), playback through AudioService, and the track info of a row through
 * the station's own callbacks.
 */
public abstract class StationScreen extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	/**
	 * Prefix of every extra sent to a manager; unlike the prefix held in manager, it is the same
	 * for all stations.
	 */
	private static final String EXTRA = "com.mivorio.dev689882.app761068.PlaylistManager.extra.";

	private final String station;
	private final String manager;
	private final String filename;
	private final int titleResId;
	private final int rowLayoutId;
	/**
	 * Needs at least four ids, in the order files, titles, descriptions, track types, read by
	 * index 0 to 3.
	 */
	private final int[] trackArrayIds;

	/**
	 * Written by the callbacks and showTrackInfo, read by onPrepareDialog for dialog 2, and kept
	 * across a restart through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Offset restored in dialog 2; saved only while the dialog shows, and set to 0 for each new
	 * fill.
	 */
	int trackInfoScrollY;
	/**
	 * Set when a fill is done and cleared by OK or cancel in dialog 2; dialog 2 is filled only
	 * while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info dialog 3 fetches; set from the context menu and cleared once the request
	 * ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	Cancelable trackInfoTask;
	/**
	 * The last stream whose status page was bad; it is not fetched again. Written by the
	 * station's load callback.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	private RecyclerView recyclerView;
	/**
	 * Null until the manager's broadcast delivers a list; play, row clicks, prev and next, and
	 * saving do nothing before then.
	 */
	private Playlist playlist;
	/**
	 * Null before connecting and after onDestroy, and also when the binder's weak reference was
	 * already cleared.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Made on the main thread together with the activity, so whatever is posted to it runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Once connected, the screen switches to the service's list if the service is playing this
	 * one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			useServicePlaylist();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * @param station the station's name, e.g. "Radio218234"
	 * @param trackArrayIds its files, titles, descriptions and track types arrays
	 */
	StationScreen(String station, int titleResId, int rowLayoutId, int... trackArrayIds)
	{
		this.station = station;
		// Example: station Radio218234 gives the prefix
		// com.mivorio.dev689882.app761068.Radio218234.PlaylistManager. and the file
		// Radio218234_playlist.json.
		this.manager = "com.mivorio.dev689882.app761068." + station + ".PlaylistManager.";
		this.filename = station + "_playlist.json";
		this.titleResId = titleResId;
		this.rowLayoutId = rowLayoutId;
		this.trackArrayIds = trackArrayIds;
	}

	/* the station's playlist manager */

	abstract Class<? extends Service> managerClass();

	/**
	 * While true, onCreate sends no LOAD and relies on the manager's broadcast for the list.
	 */
	abstract boolean isManagerLoading();

	abstract boolean isManagerSaving();

	abstract Playlist getManagerPlaylist();

	/**
	 * Hands the list over before SAVE and EXPAND, whose intents carry only a file name and
	 * resource ids.
	 */
	abstract void setManagerPlaylist(Playlist playlist);

	/* the station's track info callbacks */

	abstract LoadListener.LoadCallback newLoadCallback(AudioItem item);

	abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	abstract Runnable newTitleOnlyRunnable(AudioItem item);

	abstract Runnable newErrorRunnable();

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(titleResId);

		// The controls fill the music_controls stub; NO_ID keeps the inflated layout's own id.
		final ViewStub contentStub = (ViewStub)findViewById(R.id.music_controls);
		contentStub.setLayoutResource(R.layout.radio_controls);
		contentStub.setInflatedId(ViewStub.NO_ID);
		contentStub.inflate();
		// prev and next call onClick from the layout
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		// this station has no shuffle, repeat or elapsed time (the row that holds all three)
		((View)findViewById(R.id.time_current).getParent()).setVisibility(View.GONE);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Keys must match those in onSaveInstanceState, LastBad7Html included, or the value comes
		// back null.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// A busy manager broadcasts its result to the receiver; otherwise the saved list is loaded
		// (one day at most) and, if there is none, expanded.
		if (!isManagerLoading())
		{
			Intent loadIntent = new Intent(manager + "action.LOAD", null, this, managerClass());
			loadIntent.putExtra(EXTRA + "FILENAME", filename);
			// 1000 × 60 × 60 × 24 = 86,400,000 ms.
			loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
			startService(loadIntent);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds on every start and is undone in onStop; player type 3 is the value the play button
		// also sends.
		Intent intent = new Intent("com.mivorio.dev689882.app761068.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

		// Registered per start and removed in onStop, so broadcasts sent while stopped are missed;
		// a reconnecting service refreshes the play and pause buttons.
		IntentFilter filterAudio = new IntentFilter("com.mivorio.dev689882.app761068.broadcast.STATE_CHANGED");
		filterAudio.addAction("com.mivorio.dev689882.app761068.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filterAudio.addAction("com.mivorio.dev689882.app761068.broadcast.ERROR");
		filterAudio.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		registerReceiver(audioServiceReceiver, filterAudio);

		IntentFilter filterPlaylist = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
		filterPlaylist.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
		filterPlaylist.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
		filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		registerReceiver(playlistManagerReceiver, filterPlaylist);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved, unless the manager is still writing one.
		if (playlist != null && !isManagerSaving())
		{
			Intent saveIntent = new Intent(manager + "action.SAVE", null, this, managerClass());
			saveIntent.putExtra(EXTRA + "FILENAME", filename);
			// The manager gets the list first, as the SAVE intent carries only the file name.
			setManagerPlaylist(playlist);
			startService(saveIntent);
		}

		// onStart binds every time, so a bind still pending or a service gone away is unbound too
		unbindService(audioServiceConnection);
		serviceBound = false;

		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(playlistManagerReceiver);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read only from a showing dialog; otherwise the key is absent and onCreate
		// falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	public void onClick(View view)
	{
		final int id = view.getId();
		// Every button needs the bound service, since all these intents target its class.
		if (audioService == null)
		{
			return;
		}

		if (id == R.id.play)
		{
			// Nothing to play before the list is there.
			if (playlist == null)
			{
				return;
			}
			// The service gets this list and player type 3 before the play intent, which starts at
			// the list's current index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", playlist.getCurrentIndex());
			intent.putExtra("com.mivorio.dev689882.app761068.extra.PLAYER_TYPE", 3);
			startService(intent);
		}
		else if (id == R.id.pause)
		{
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev || id == R.id.next)
		{
			// The service moves the list it plays; a list not playing only moves its selection.
			if (isPlayingThisPlaylist())
			{
				final String action = id == R.id.prev ? audioService.getRewindAction() : audioService.getSkipAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				if (id == R.id.prev)
				{
					playlist.previous();
				}
				else
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}

				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRowClick(int position)
	{
		// A tap selects the row and plays it once list and service exist; unlike the play button,
		// it sends no PLAYER_TYPE extra.
		if (position >= 0 && playlist != null && audioService != null)
		{
			playlist.setCurrentIndex(position);
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev689882.app761068.extra.TRACK_INDEX", position);
			startService(intent);
		}
	}

	@Override
	public void onRowContextMenu(final ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			menu.setHeaderTitle(playlist.getItem(position).title);
			// Group 6 is the track info, the item id the row
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		if (item.getGroupId() == 6 && playlist != null)
		{
			// The item id is the row position put in by onRowContextMenu; dialog 3's
			// onPrepareDialog then fetches info for this item.
			pendingTrackInfoItem = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		if (id == 2)
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					showingTrackInfo = false;
				}
			};
			final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, onOk).setOnCancelListener(onCancel).create();
		}
		else if (id == 3)
		{
			// Cancelling this progress dialog cancels the request, clears the pending item and
			// removes the dialog, so the next showDialog(3) builds it anew.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
					}

					resetTrackInfoState();
					removeDialog(3);
				}
			});
			return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 shows the fields; dialog 3 starts the request for the pending item: a stream's
	 * status, or the tags of an asset or of a remote file.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Filled only while the flag is set; a null or empty title shows track_has_no_title.
		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			// Posted so the scroll runs after the new text is laid out, when the saved offset can
			// be reached.
			scrollView.post(new Runnable() {
				@Override
				public void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == 3)
		{
			// Each preparation of dialog 3 starts one request, chosen by the item's kind.
			final AudioItem item = pendingTrackInfoItem;
			if (item == null)
			{
				// With nothing pending, the error runnable runs later on the handler.
				handler.post(newErrorRunnable());
			}
			else if (item.type.isLiveStream())
			{
				// A null uri, or the uri last stored in lastBadHtml, skips the request and shows
				// only the item's own fields through showTrackInfo.
				if (item.uri != null && !item.uri.equals(lastBadHtml))
				{
					LoadListener loader = new LoadListener(newLoadCallback(item));
					trackInfoTask = loader;
					loader.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, LoadResult.empty());
				}
			}
			else if (item.isAsset())
			{
				final MetadataLoader loader = new MetadataLoader(newTrackInfoCallback(item));
				trackInfoTask = loader;
				try
				{
					final String folder = playlist != null ? playlist.folder : null;
					// Folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder,
					// or no list yet, opens the uri as is.
					loader.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
				}
				catch (final IOException e)
				{
					// An asset that cannot be opened still shows its title and description.
					e.printStackTrace();
					handler.post(newTitleOnlyRunnable(item));
				}
			}
			else
			{
				final HttpTrackInfoTask loader = new HttpTrackInfoTask(newTrackInfoCallback(item));
				trackInfoTask = loader;
				loader.execute(item.uri);
			}
		}
	}

	// An empty value hides its heading, line and text
	private void showSection(int headingId, int lineId, int textId, String value)
	{
		// Null counts as empty: an empty year, for example, hides the year heading, line and text.
		final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		final TextView text = (TextView)trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	// Called by the track info callbacks once a request has ended.
	void resetTrackInfoState()
	{
		// Clearing the task means a later cancel of dialog 3 finds nothing stale to cancel.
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
	 * Shows a stream's status, or only the item's own fields for LoadResult.empty().
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info)
	{
		// The request state is cleared at once; the dialog changes are posted to the handler.
		resetTrackInfoState();

		handler.post(new Runnable() {
			@Override
			public void run()
			{
				removeDialog(3);

				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Compared by reference, so only a null info or the very object LoadResult.empty()
				// returns skips the status block.
				if (info != null && info != LoadResult.empty())
				{
					final String eol = System.getProperty("line.separator");
					// A non-empty status description goes under the title after a blank line:
					// title, eol, eol, description.
					if (info.getDescription().length() > 0)
					{
						trackInfoTitle = item.title + eol + eol + info.getDescription();
					}

					// Five lines: online or offline (any online value other than 0 counts as
					// online), then current and unique listeners, peak, maximum and bitrate.
					trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ eol + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ eol + getString(R.string.metadata_bitrate, info.bitrate);
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				resetTrackInfoScroll();
				showingTrackInfo = true;
				updateControlsForTrackInfo();
				// Shown last, after the flag is set, since onPrepareDialog fills dialog 2 only
				// while it is true.
				showDialog(2);
			}
		});
	}

	// A matching list the service plays replaces the loaded one, so both share the current track.
	private void useServicePlaylist()
	{
		if (isPlayingThisPlaylist())
		{
			// playlist is non-null here only after the manager's broadcast, which also set the
			// adapter, so the cast finds one.
			playlist = audioService.getPlaylist();
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}

		updateNowPlaying();
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// Pause replaces play only while this list is playing.
	private void updateNowPlaying()
	{
		final boolean playing = isPlayingThisPlaylist() && audioService.isPlaying();
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// The title changes only while this list plays and the service has a track; otherwise the
		// old text stays.
		if (isPlayingThisPlaylist() && audioService.hasTrack())
		{
			((TextView)findViewById(R.id.track_title)).setText(audioService.getTrackTitle());
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return new MivorioActivity.ParentChecker().canReach(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(titleResId);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/* AudioService control */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the list this screen plays is shown.
			if (isPlayingThisPlaylist())
			{
				// An ERROR broadcast puts its message in the title line; other actions refresh the
				// buttons, title and rows.
				if ("com.mivorio.dev689882.app761068.broadcast.ERROR".equals(intent.getAction()))
				{
					((TextView)findViewById(R.id.track_title)).setText(intent.getStringExtra("com.mivorio.dev689882.app761068.extra.ERROR_MESSAGE"));
				}
				else
				{
					updateNowPlaying();
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				// No saved list, so it is built from the track arrays and saved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(StationScreen.this);
				// Example: station Radio218234 gives
				// Radio218234/radio_playlist_761068_689882_218234, as substring(5) drops the five
				// letters of Radio.
				expander.id = station + "/radio_playlist_761068_689882_" + station.substring(5);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The running subclass's name is stored, for example that of Radio218234, not
				// StationScreen.
				expander.className = getClass().getName();
				// The built list goes to the manager first, since the EXPAND intent carries only
				// resource ids, the file name and the flag.
				setManagerPlaylist(expander.build());

				Intent expandIntent = new Intent(manager + "action.EXPAND", null, getApplicationContext(), managerClass());
				expandIntent.putExtra(EXTRA + "FILES_RES_ID", trackArrayIds[0]);
				expandIntent.putExtra(EXTRA + "TITLES_RES_ID", trackArrayIds[1]);
				expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrayIds[2]);
				expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrayIds[3]);
				expandIntent.putExtra(EXTRA + "FILENAME", filename);
				expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
				startService(expandIntent);
			}
			else
			{
				// Loaded and expanded both take the manager's list into a new adapter, then switch
				// to the service's list if the service plays this one.
				playlist = getManagerPlaylist();
				recyclerView.setAdapter(new PlaylistAdapter(StationScreen.this, StationScreen.this, StationScreen.this, playlist, rowLayoutId));
				useServicePlaylist();
			}
		}
	}
}
