/*
 * Copies the tags found for one AudioItem into the track info fields of its Radio218237; title and
 * description always come from the item itself.
 */
package com.mivorio.dev689882.app761068;

final class Radio218237TrackInfoCallback implements TrackInfoCallback {

	final Radio218237 owner;
	final AudioItem item;
	
	Radio218237TrackInfoCallback(Radio218237 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Closes dialog 3 and fills the track info fields before showing dialog 2.
		owner.removeDialog(3);
		owner.resetTrackInfoState();

		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no value from an earlier track remains.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is cleared on every call.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.updateControlsForTrackInfo();
		owner.showDialog(2);
	}
}
