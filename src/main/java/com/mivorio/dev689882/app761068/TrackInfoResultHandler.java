/*
 * Fills Radio218239's track-info fields for one AudioItem, then removes dialog 3 and shows dialog
 * 2. Artist, album and year come from the lookup when info is non-null and are empty strings when
 * it is null. Title and description always come from the item.
 */
package com.mivorio.dev689882.app761068;

final class TrackInfoResultHandler implements TrackInfoCallback
{
	final Radio218239 outer;
	
	final AudioItem item;

	TrackInfoResultHandler(Radio218239 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.updateControlsForTrackInfo();
		outer.showDialog(2);
	}

}
