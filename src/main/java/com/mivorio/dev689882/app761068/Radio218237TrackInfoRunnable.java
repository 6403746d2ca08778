/*
 * Holds its Radio218237 and the AudioItem to describe, and fills the screen's fields from that
 * item alone when run.
 */
package com.mivorio.dev689882.app761068;

/**
 * Shows dialog 2 with only the item's title and description. The other track info fields are
 * blanked.
 */
final class Radio218237TrackInfoRunnable implements Runnable {

	final Radio218237 owner;
	final AudioItem item;
	
	Radio218237TrackInfoRunnable(Radio218237 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		// Unlike the callback, this calls updateControlsForTrackInfo before the fields are set.
		owner.updateControlsForTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll reset and the showing flag come after the fields and before dialog 2, the
		// same order the callback uses.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
