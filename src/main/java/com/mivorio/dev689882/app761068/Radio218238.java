/*
 * Adapts StationScreen to this station. The constructor gives its name, title, row layout and the
 * four track arrays. The manager queries and the hand-over of the list go to static members of
 * Radio218238_PlaylistManager. The factories make the load callback, tag callback, title-only
 * runnable and error runnable that StationScreen posts or runs during a track info request, each
 * holding this screen.
 */
package com.mivorio.dev689882.app761068;

import android.app.Service;

/**
 * The Radio218238 station: a StationScreen with its playlist manager and its track info callbacks.
 */
public class Radio218238 extends StationScreen {

	public Radio218238()
	{
		// StationScreen reads these four arrays by position, files first and track types last,
		// when it builds the expand request.
		super("Radio218238", R.string.Radio218238_activity_title, R.layout.audio_list_row_radio218238,
				R.array.Radio218238_track_files, R.array.Radio218238_track_titles, R.array.Radio218238_track_descriptions, R.array.Radio218238_track_types);
	}

	@Override
	Class<? extends Service> managerClass()
	{
		return Radio218238_PlaylistManager.class;
	}

	@Override
	boolean isManagerLoading()
	{
		return Radio218238_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isManagerSaving()
	{
		return Radio218238_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Radio218238_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Radio218238_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	LoadListener.LoadCallback newLoadCallback(AudioItem item)
	{
		return new ShowTrackInfoLoadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item)
	{
		return new ShowTrackInfoCallback(this, item);
	}

	@Override
	Runnable newTitleOnlyRunnable(AudioItem item)
	{
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newErrorRunnable()
	{
		return new TrackInfoErrorRunnable(this);
	}
}
