/*
 * Fills the owner's track-info fields from the item and a TrackInfo lookup result, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev689882.app761068;

final class Radio218233TrackInfoCallback implements
		TrackInfoCallback {
	final Radio218233 owner;
	final AudioItem item;

	Radio218233TrackInfoCallback(Radio218233 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		owner.removeDialog(3);

		owner.resetTrackInfoState();

		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// This path never has shoutcast data, so that field is always blank here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;

		owner.updateControlsForTrackInfo();

		owner.showDialog(2);
	}
}
