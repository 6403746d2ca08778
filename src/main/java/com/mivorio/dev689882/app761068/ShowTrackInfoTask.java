/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem, filling in only its title
 * and description and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev689882.app761068;

final class ShowTrackInfoTask implements Runnable
{
	final Radio218239 outer;
	
	final AudioItem item;

	ShowTrackInfoTask(Radio218239 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.updateControlsForTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
