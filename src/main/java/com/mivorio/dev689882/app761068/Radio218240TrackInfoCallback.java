/*
 * Shows the tags read for one AudioItem on its Radio218240. Dialog 3 is removed and
 * resetTrackInfoState is called. Title and description come from the item and the tag values from
 * trackInfo. Then the controls are updated and dialog 2 opens.
 */
package com.mivorio.dev689882.app761068;

final class Radio218240TrackInfoCallback implements TrackInfoCallback {
	
	Radio218240TrackInfoCallback(Radio218240 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo clears artist, album and year. The fields are set before
		// resetTrackInfoScroll so the view shows them.
		owner.removeDialog(3);

		owner.resetTrackInfoState();

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {			
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
				
		// Shoutcast is emptied on every call, with or without tags.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		
        owner.updateControlsForTrackInfo();

        owner.showDialog(2);
	}

	private final Radio218240 owner;
	final AudioItem item;
}
