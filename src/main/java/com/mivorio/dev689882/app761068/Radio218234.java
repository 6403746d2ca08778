/*
 * Fits StationScreen to this station. The constructor supplies its name, title, row layout and
 * track arrays. The manager methods forward to static members of Radio218234_PlaylistManager,
 * passing this screen where a context is needed. The four factories build the Radio218234
 * callbacks and runnables that StationScreen uses to fetch and show track info, each bound to this
 * screen.
 */
package com.mivorio.dev689882.app761068;

import android.app.Service;

/**
 * The Radio218234 station: a StationScreen with its playlist manager and its track info callbacks.
 */
public class Radio218234 extends StationScreen {

	public Radio218234()
	{
		// The arrays go files, titles, descriptions, types, the order in which StationScreen reads
		// them by index into its expand request.
		super("Radio218234", R.string.Radio218234_activity_title, R.layout.audio_list_row_radio218234,
				R.array.Radio218234_track_files, R.array.Radio218234_track_titles, R.array.Radio218234_track_descriptions, R.array.Radio218234_track_types);
	}

	@Override
	Class<? extends Service> managerClass()
	{
		return Radio218234_PlaylistManager.class;
	}

	@Override
	boolean isManagerLoading()
	{
		return Radio218234_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isManagerSaving()
	{
		return Radio218234_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Radio218234_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Radio218234_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	LoadListener.LoadCallback newLoadCallback(AudioItem item)
	{
		return new Radio218234LoadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new Radio218234TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTitleOnlyRunnable(AudioItem item)
	{
		return new Radio218234TrackInfoRunnable(this, item);
	}

	@Override
	Runnable newErrorRunnable()
	{
		return new Radio218234ErrorRunnable(this);
	}
}
