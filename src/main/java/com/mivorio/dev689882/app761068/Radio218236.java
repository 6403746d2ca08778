/*
 * Binds StationScreen to this station. The constructor passes its name, title, row layout and
 * track arrays. The manager methods delegate to Radio218236_PlaylistManager's static members, with
 * this screen as context where one is needed. The factories return this station's track info
 * callbacks and runnables, each given this screen.
 */
package com.mivorio.dev689882.app761068;

import android.app.Service;

/**
 * The Radio218236 station: a StationScreen with its playlist manager and its track info callbacks.
 */
public class Radio218236 extends StationScreen {

	public Radio218236()
	{
		// Array order matters: StationScreen puts files, titles, descriptions and types into the
		// expand request by index 0 to 3.
		super("Radio218236", R.string.Radio218236_activity_title, R.layout.audio_list_row_radio218236,
				R.array.Radio218236_track_files, R.array.Radio218236_track_titles, R.array.Radio218236_track_descriptions, R.array.Radio218236_track_types);
	}

	@Override
	Class<? extends Service> managerClass()
	{
		return Radio218236_PlaylistManager.class;
	}

	@Override
	boolean isManagerLoading()
	{
		return Radio218236_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isManagerSaving()
	{
		return Radio218236_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Radio218236_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Radio218236_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	LoadListener.LoadCallback newLoadCallback(AudioItem item)
	{
		return new TrackLoadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new TrackInfoCallbackImpl(this, item);
	}

	@Override
	Runnable newTitleOnlyRunnable(AudioItem item)
	{
		return new TrackInfoRunnable(this, item);
	}

	@Override
	Runnable newErrorRunnable()
	{
		return new TrackInfoFailureRunnable(this);
	}
}
